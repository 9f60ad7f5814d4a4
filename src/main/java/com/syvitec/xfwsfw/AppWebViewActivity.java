/*
 * Hosts a single JeWebView that shows the address passed in the launching intent, and serves as
 * both the web view's controller and the handler for its JavaScript API. onCreate reads the
 * address, builds the toolbar, configures the web view and loads the page, in that order. The page
 * then calls back here to set the title and progress bar, open new windows, enter fullscreen
 * video, ask for camera and microphone access, and pick files to upload. A file upload passes
 * through shared fields: the pending callback and the camera photo uri are stored first, a
 * permission request may follow, and the chooser result answers and clears the callback. Windows
 * the page opens become new instances of this activity, launched through openBrowser.
 */
package com.syvitec.xfwsfw;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.syvitec.xfwsfw.browser.AppConstant;
import com.syvitec.xfwsfw.browser.FullscreenHolder;
import com.syvitec.xfwsfw.browser.IJsApiHandler;
import com.syvitec.xfwsfw.browser.JeWebView;
import com.syvitec.xfwsfw.browser.JeWebViewController;
import com.syvitec.xfwsfw.browser.JsAPI;
import com.syvitec.xfwsfw.browser.SubMenuPopupWindow;
import com.syvitec.xfwsfw.utils.CameraTools;
import com.syvitec.xfwsfw.utils.JMDialogs;
import com.syvitec.xfwsfw.utils.UriUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands itself to the web view as JeWebViewController and to JsAPI as IJsApiHandler, so the page's
 * requests come back through the override methods below.
 */
public class AppWebViewActivity extends AppCompatActivity implements JeWebViewController, IJsApiHandler {
    public static final String TAG = "AppWebViewActivity";

    public static final String LANGUAGE_PARAM = "_lang";

    /**
     * Request code of the file chooser started by selectFile; onActivityResult passes any other
     * code on to JsAPI.
     */
    public static final int FILECHOOSER_RESULTCODE = 1004;
    /**
     * Permission request made before a file chooser opens, kept apart from
     * REQUEST_CAMERA_AUDIO_CODE so onRequestPermissionsResult can tell which flow to resume.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 1007;
    private JeWebView mWebView;

    /**
     * The page's camera or microphone request that is waiting for the runtime permission dialog;
     * only one is kept, so a second request made before the answer replaces it.
     */
    private PermissionRequest mPendingRequest;
    private final int REQUEST_CAMERA_AUDIO_CODE = 1008;

    private Handler mHandler;

    private String mUrl = "";
    private boolean clearHistory;

    /**
     * Pending upload callbacks; each must get exactly one onReceiveValue, null meaning no file,
     * and is cleared afterwards so it is never answered twice.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessages;
    /**
     * Where openCamera tells the camera app to save its photo; onActivityResult falls back to it
     * when the chooser returns no data.
     */
    private Uri mPhotoUri = null;
    private JsAPI mJsApi;

    // 视频播放
    private VideoView mVideoView;
    private View mCustomView;
    private FullscreenHolder mFullscreenHolder;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * The orientation in force before fullscreen video, put back by onHideCustomView.
     */
    private int mOriginalOrientation;

    private ProgressBar mProgressBar;

    private TextView tv_app_name;
    private ImageView iv_back, iv_more, iv_close;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the bundle, mUrl stays empty and doLoadUrl hides the web view instead of loading
        // it.
        Bundle bundle = getIntent().getBundleExtra(AppConstant.WEBVIEW_BUNDLE);
        if (bundle != null) {
            mUrl = bundle.getString(AppConstant.WEBVIEW_URL);
        }
        setContentView(R.layout.activity_webview);

        // Views must exist before loadUrl, because doLoadUrl returns without loading while
        // mWebView is null.
        initToolBar();

        initViews();
        loadUrl();

    }

    /**
     * Removes the web view's children and detaches it from its parent before destroying it, then
     * drops the reference so the null checks elsewhere skip it.
     */
    public void onFinish() {
        if (mWebView != null) {
            mWebView.removeAllViews();
            if (mWebView.getParent() != null && mWebView.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) mWebView.getParent();
                parent.removeView(mWebView);
            }
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Clears everything queued on the main-thread handler before the web view is
            // destroyed.
            mHandler.removeCallbacksAndMessages(null);
        }
        onFinish();
    }


    private void initToolBar() {

        mProgressBar = findViewById(R.id.webview_progressBar);

        iv_back = findViewById(R.id.iv_back);
        iv_more = findViewById(R.id.iv_more);
        iv_close = findViewById(R.id.iv_close);

        Drawable backgroundDrawable = findViewById(R.id.ll_right_action_container).getBackground();
        DrawableCompat.setTint(backgroundDrawable, getResources().getColor(R.color.color_sub_bg));

        Drawable backDrawable = iv_back.getDrawable();
        DrawableCompat.setTint(backDrawable, getResources().getColor(R.color.color_maintext));
        Drawable moreDrawable = iv_more.getDrawable();
        DrawableCompat.setTint(moreDrawable, getResources().getColor(R.color.color_maintext));
        Drawable closeDrawable = iv_close.getDrawable();
        DrawableCompat.setTint(closeDrawable, getResources().getColor(R.color.color_maintext));


        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppWebViewActivity.this.finish();
            }
        });
        iv_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu();
            }
        });

    }

    /**
     * Builds a two-item popup, refresh and open in an external app, and places it under the more
     * button.
     */
    private void showMenu() {
        final SubMenuPopupWindow popup = new SubMenuPopupWindow(this);
        String content = getResources().getString(R.string.qx_refresh);
        popup.addSubMenuItem(null, content, new SubMenuPopupWindow.SubMenuClickListener() {
            @Override
            public void onClick() {
                // Cache and form data are cleared before the reload, so the page is fetched again
                // rather than served from cache.
                clearCache();
                mWebView.reload();
            }
        });
        // the longest item text decides the popup offset
        String longestString = content;
        content = getResources().getString(R.string.qx_openurlwithsafari);
        popup.addSubMenuItem(null, content, new SubMenuPopupWindow.SubMenuClickListener() {
            @Override
            public void onClick() {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The page shown now; with none, or the error page, the address that was opened.
                    String url = mWebView.getUrl();
                    intent.setData(Uri.parse(url == null || url.contains("android_asset/error") ? mUrl : url));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        // Keeps whichever of the two item labels is longer, since measureWidth works from one
        // string.
        if (content.length() > longestString.length()) {
            longestString = content;
        }

        if (mWebView == null) return;

        int width = SubMenuPopupWindow.measureWidth(this, longestString, false);
        // Shifts the popup left by its own width so its right part lines up near the button; e.g.
        // a 300 px popup, a 48 px button and 60 px for dim_20_dp give an x offset of -300 + 24 +
        // 60 = -216.
        popup.showAsDropDown(iv_more,
                -width + iv_more.getWidth() / 2
                        + getResources().getDimensionPixelSize(R.dimen.dim_20_dp),
                getResources().getDimensionPixelSize(R.dimen.dim_5_dp));

    }

    private void initViews() {
        mWebView = findViewById(R.id.webview);

        tv_app_name = findViewById(R.id.tv_app_name);

        // Hardware layers render the web view on the GPU.
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if(null == mHandler){
            mHandler = new Handler(Looper.getMainLooper());
        }

        mWebView.setJeWebViewController(this);

        // With multiple windows on, links and scripts that open a new window ask the web view for
        // one rather than loading in place, which leads to onCreateView.
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Pages loaded from file urls may not read other files or make cross-origin requests.
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        mJsApi = new JsAPI(this);
        // Exposes JsAPI to page scripts; JsAPI receives this activity as its handler.
        mWebView.addJavascriptObject(mJsApi, null);

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the bundled error page is showing, a tap reloads the original address, at
                // most once every 3000 ms; clearHistory makes onPageLoadFinish drop the error page
                // from history so back does not return to it.
                if (mWebView != null && mWebView.getUrl() != null && mWebView.getUrl().contains("android_asset/error") && System.currentTimeMillis()-lastTouchTimestamp > 3000) {
                    loadUrl();
                    lastTouchTimestamp = System.currentTimeMillis();
                    clearHistory = true;
                }
                // Returning false lets the web view handle the touch as usual.
                return false;
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.tv_app_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    private void loadUrl() {
        doLoadUrl(mUrl);
    }

    /**
     * An empty address hides the web view; otherwise an optional setTextZoom query value sets the
     * text zoom before loading.
     */
    private void doLoadUrl(String url) {
        if (mWebView == null) {
            return;
        }

        if (TextUtils.isEmpty(url)) {
            mWebView.setVisibility(View.GONE);
        } else {
            // set text zoom
            int textZoom = 0;
            if (url.contains("setTextZoom")) {
                textZoom = 100;
            }
            try {
                // The address is decoded first so an encoded query still yields the parameter;
                // e.g. "...?setTextZoom=120" gives 120, while a value that is not a number throws,
                // is logged, and leaves the earlier value.
                Uri jumpUri = Uri.parse(URLDecoder.decode(url));
                String setTextZoom = jumpUri.getQueryParameter("setTextZoom");
                if (!TextUtils.isEmpty(setTextZoom)) {
                    textZoom = Integer.valueOf(setTextZoom);
                }
            } catch (Exception e) {
                Log.e(TAG, "setTextZoom failed:", e);
            }
            if (textZoom > 0) {
                mWebView.getSettings().setTextZoom(textZoom);
            }
            mWebView.loadUrl(url);
        }
    }

    private void clearCache() {
        if (mWebView != null) {
            mWebView.clearCache(true);
            mWebView.clearFormData();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void updateTitle(String title) {
        tv_app_name.setText(title);
    }


    /**
     * The bar is hidden once progress reaches 100 and shown at any lower value.
     */
    @Override
    public void updateProgress(int progress) {
        mProgressBar.setProgress(progress);
        mProgressBar.setVisibility(progress == 100 ? View.GONE:View.VISIBLE);
    }

    /**
     * Runs after each page load; history is cleared only once per reload started from the error
     * page.
     */
    @Override
    public void onPageLoadFinish() {
        if (clearHistory) {
            clearHistory = false;
            mWebView.clearHistory();
        }
    }

    /**
     * Steps back through the page history first, and leaves the activity only when there is none.
     */
    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key while web history remains, so the system does not close the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission is treated as granted only if every result is granted; an empty result array
        // leaves it true.
        boolean granted = true;
        for (int grantResult : grantResults) {
            granted &= (grantResult == PackageManager.PERMISSION_GRANTED);
        }
        if (requestCode == REQUEST_PERMISSIONS_CODE) {
            if (granted) {
                Log.e(TAG, "权限申请成功");
                selectFile();
            } else {
                // Answers the waiting upload with null so the page stops waiting for a file.
                if (mUploadMessages != null) {
                    mUploadMessages.onReceiveValue(null);
                    mUploadMessages = null;
                }

                Log.e(TAG, "权限申请失败");
                // Both dialog buttons do nothing beyond the dialog's own handling.
                JMDialogs.showPermissionsDeniedDialog(this, getString(R.string.permission_dialog_content), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        } else if (requestCode == REQUEST_CAMERA_AUDIO_CODE) {
            handleCameraAudioPermissionResult(permissions, grantResults);
        }
    }

    /**
     * Passes the answer to the web view's chrome client together with the waiting request, then
     * forgets the request whether or not one was there.
     */
    private void handleCameraAudioPermissionResult(String[] permissions, int[] grantResults) {
        if (mPendingRequest != null) {
            mWebView.getWebChromeClient().handlePermissionResult(this, mPendingRequest, permissions, grantResults);
        }
        mPendingRequest = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // With no pending callback there is nobody to answer, so the result is ignored.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (mUploadMessages == null) {
                return;
            }
            // A cancelled chooser gives the page null, meaning no file was picked.
            if(resultCode == Activity.RESULT_CANCELED){
                mUploadMessages.onReceiveValue(null);
                mUploadMessages = null;
                return;
            }
            Uri[] result = null;
            try {
                // A returned uri is turned into a file uri when UriUtils finds a real path, else
                // kept as is; with no data the camera's output uri is used, and any exception
                // gives null.
                if (intent != null && intent.getDataString() != null) {
                    String path = UriUtils.getUriRealPath(this, Uri.parse(intent.getDataString()));
                    if(TextUtils.isEmpty(path)){
                        result = new Uri[]{Uri.parse(intent.getDataString())};
                    }else {
                        result = new Uri[]{Uri.fromFile(new File(path))};
                    }
                } else if (mPhotoUri != null) {
                    result = new Uri[]{mPhotoUri};
                }
            } catch (Exception e) {
                result = null;
            }
            mUploadMessages.onReceiveValue(result);
            mUploadMessages = null;
        }else {
             // Any other request code belongs to an activity JsAPI started through
             // proxyStartActivityForResult.
             mJsApi.proxyActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Time of the last tap that retried the error page, used for the 3000 ms spacing.
     */
    private long lastTouchTimestamp;

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        this.mUploadMessage = uploadMsg;
        // Every path below answers mUploadMessages, so it hands the first item on.
        this.mUploadMessages = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] uris) {
                mUploadMessage.onReceiveValue(uris == null ? null : uris[0]);
                mUploadMessage = null;
            }
        };
        handleOpenFile();
    }

    @Override
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        this.mUploadMessages = filePathCallback;
        handleOpenFile();
    }

    /**
     * The chooser offers the camera, so camera and microphone permission are asked for first; the
     * chooser opens once both are held, at once or from onRequestPermissionsResult.
     */
    private void handleOpenFile() {
        List<String> perList = new ArrayList<>();
        if (!isPermissionGranted(Manifest.permission.CAMERA)) {
            perList.add(Manifest.permission.CAMERA);
        }
        if (!isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            perList.add(Manifest.permission.RECORD_AUDIO);
        }
        if (perList.size() > 0) {
            ActivityCompat.requestPermissions(this, perList.toArray(new String[]{}), REQUEST_PERMISSIONS_CODE);
        } else {
            selectFile();
        }
    }

    @Override
    public void onCreateView(WebView view, Message msg) {
        WebView.HitTestResult result = view.getHitTestResult();
        if(result != null){
            String data = result.getExtra();
            // Only a link under the hit point names the window; an image's extra is the image.
            if(!TextUtils.isEmpty(data) && result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE){
                Log.i(TAG, "using extra data to create browser");
                // 直接打开
                openBrowser(view.getContext(), data);
                return;
            }
        }
        WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
        if(transport != null){
            Log.i(TAG, "using view transport to create browser");
            WebView childWebView = new WebView(this);
            transport.setWebView(childWebView);
            // Delivers the transport to the web view, which then loads the new window's content
            // into childWebView.
            msg.sendToTarget();
            childWebView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The child web view is never shown; its first navigation is sent to a new
                    // activity instead, and returning true stops the child loading it.
                    openBrowser(AppWebViewActivity.this, url);
                    return true;
                }
            });
        }
    }

    @Override
    public void onCloseView(WebView view) {
        finish();
    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public boolean onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // This variant declines, leaving fullscreen to the web view's default handling.
        return false;
    }

    @Override
    public boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (view == null) {
            return false;
        }

        // While a custom view is already showing, the new one is declined and its callback told it
        // is hidden at once.
        if(!(mCustomView == null || callback == null)) {
            callback.onCustomViewHidden();
            return false;
        }

        mCustomView = view;
        // Save the wanted orientation and restore it when exiting fullscreen
        mOriginalOrientation = getRequestedOrientation();
        // We add the video view to custom fullscreen holder, not the content view
        mFullscreenHolder = new FullscreenHolder(this);
        mFullscreenHolder.addView(mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Adding the holder to the window's decor view puts the video above the toolbar and the
        // whole layout.
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        decor.addView(mFullscreenHolder, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mCustomView.setKeepScreenOn(true);
        setCustomFullscreen(true);

        // The VideoView, when the web view supplies one as the focused child, gets listeners so
        // that playback ending leaves fullscreen on its own.
        if (view instanceof FrameLayout) {
            // 从视频全屏的FrameLayout中找VideoView
            View focusedChild = ((FrameLayout) view).getFocusedChild();
            if (focusedChild instanceof VideoView) {
                mVideoView = (VideoView) focusedChild;
                mVideoView.setOnErrorListener(new VideoCompletionListener());
                mVideoView.setOnCompletionListener(new VideoCompletionListener());
            }
        }
        mCustomViewCallback = callback;
        // Fullscreen video follows the sensor between the two landscape orientations.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        return true;
    }

    @Override
    public boolean onHideCustomView() {
        // Returns false when nothing is in fullscreen, so a second call, for example after the
        // completion listener already ran, does nothing.
        if (mCustomView == null || mCustomViewCallback == null)    // 不是全屏播放状态
            return false;

        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        if (decorView != null) {
            decorView.removeView(mFullscreenHolder);
        }

        mCustomView.setKeepScreenOn(false);
        // Runs before mCustomView is cleared, so setCustomFullscreen can still reset the view's
        // system UI flags.
        setCustomFullscreen(false);
        mFullscreenHolder = null;
        mCustomView = null;

        if (mVideoView != null) {
            mVideoView.setOnErrorListener(null);
            mVideoView.setOnCompletionListener(null);
            mVideoView = null;
        }

        // Show the content view.
        try {
            // Tells the web view to show its content again; a failure is logged so the orientation
            // is still restored below.
            mCustomViewCallback.onCustomViewHidden();
        } catch (Exception e) {
            Log.e(TAG, "CALL onCustomViewHidden FAILED:", e);
        }
        // Restore the old orientation.
        setRequestedOrientation(mOriginalOrientation);

        return true;
    }

    @Override
    public void requestPermission(PermissionRequest request) {
        final List<String> perList = new ArrayList<>();
        if (!isPermissionGranted(Manifest.permission.CAMERA)) {
            perList.add(Manifest.permission.CAMERA);
        }
        if (!isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            perList.add(Manifest.permission.RECORD_AUDIO);
        }
        if (perList.size() > 0) {
            mPendingRequest = request;
            ActivityCompat.requestPermissions(AppWebViewActivity.this, perList.toArray(new String[]{}), REQUEST_CAMERA_AUDIO_CODE);
        } else {
            request.grant(request.getResources());
        }
    }

    /**
     * Starts a new instance of this activity for the address, in the same bundle shape onCreate
     * reads; an empty address is logged and ignored.
     */
    public static void openBrowser(Context context, String url){
        Log.d(TAG, "openBrowser(Context context, String url)");
        if(TextUtils.isEmpty(url)){
            Log.e(TAG, "openBrowser(Context context, String url) -> url is null");
            return;
        }

        Bundle settings = new Bundle();
        settings.putString(AppConstant.WEBVIEW_URL, url);

        Intent intent = new Intent(context, AppWebViewActivity.class);
        intent.putExtra(AppConstant.WEBVIEW_BUNDLE, settings);
        context.startActivity(intent);
    }


    /**
     * Returning false from onError leaves the error unhandled, after which MediaPlayer calls the
     * completion listener, so both paths leave fullscreen.
     */
    private class VideoCompletionListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            onHideCustomView();
        }
    }


    /**
     * Sets or clears the window's fullscreen flag, and on leaving also makes the system UI visible
     * again on the custom view.
     */
    private void setCustomFullscreen(boolean fullscreen) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if (fullscreen) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (mCustomView != null) {
                mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }

        getWindow().setAttributes(attrs);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The photo uri is cleared first because openCamera sets it again while the chooser is built.
     */
    private void selectFile() {
        mPhotoUri = null;
        proxyStartActivityForResult(createFileChooserIntent(this), FILECHOOSER_RESULTCODE);
    }

    /**
     * The file browser is the chooser's main intent; camera and gallery pick are added as extra
     * choices.
     */
    private Intent createFileChooserIntent(Context context){
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{openCamera(context), openImagePick()});
        chooser.putExtra(Intent.EXTRA_INTENT, openExplorer());
        return chooser;
    }


    private Intent openExplorer() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any file type may be picked.
        intent.setType("*/*");
        return intent;
    }

    /**
     * When an image file can be created, its uri becomes the camera's output and is kept in
     * mPhotoUri, because the camera then returns no data for onActivityResult to read.
     */
    private Intent openCamera(Context context){
        Intent intentImageCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imageFile = null;
        try {
            imageFile = CameraTools.createImageFile(null);
        } catch (IOException e) {
            // without an image file the camera intent carries no output uri
        }
        if(imageFile != null){
            mPhotoUri = CameraTools.getUriByPhotoFile(context, imageFile);
            intentImageCapture.putExtra(MediaStore.EXTRA_OUTPUT,mPhotoUri);
        }
        return intentImageCapture;
    }

    private Intent openImagePick(){
        Intent intentImagePick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intentImagePick.setType("image/*");
        return intentImagePick;
    }


    public boolean isPermissionGranted(String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void proxyStartActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }
}
