/*
 * Hosts the app's main web page in a JeWebView and serves as both its controller and its JS API
 * handler. On creation it wires up the web view and drops a duplicate launcher start. It then
 * either opens the privacy agreement screen for a result or loads the start page at once; a
 * RESULT_OK from that screen loads the page, and any other result finishes. File uploads from the
 * page pass a camera/audio permission check, then a chooser whose result goes back to the page
 * through mUploadMessages. Page media requests are parked in mPendingRequest until
 * onRequestPermissionsResult routes the outcome by request code.
 */
package com.syvitec.xfwsfw;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvitec.xfwsfw.browser.IJsApiHandler;
import com.syvitec.xfwsfw.browser.JeWebView;
import com.syvitec.xfwsfw.browser.JeWebViewController;
import com.syvitec.xfwsfw.browser.JsAPI;
import com.syvitec.xfwsfw.data.LocalConfigs;
import com.syvitec.xfwsfw.utils.CameraTools;
import com.syvitec.xfwsfw.utils.JMDialogs;
import com.syvitec.xfwsfw.utils.UriUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements JeWebViewController, IJsApiHandler {
    /**
     * Request code for the chooser started by selectFile; onActivityResult matches it to answer
     * the pending upload callback.
     */
    public static final int FILECHOOSER_RESULTCODE = 1004;
    /**
     * The three permission request codes pick the handler in onRequestPermissionsResult: storage,
     * page media requests and file uploads.
     */
    private static final int WRITE_STORAGE_CODE = 0x07;
    private static final int CAMERA_AUDIO_CODE = 0x08;
    private static final int REQUEST_PERMISSIONS_CODE = 0x03ef;

    /**
     * Request code for the privacy agreement screen; its result decides whether the page loads or
     * the activity finishes.
     */
    private static final int REQUEST_CODE = 100;
    private final String TAG = MainActivity.class.getSimpleName();
    private JeWebView mWebView;
    /**
     * Single-file callback kept only while openFileChooser's wrapper in mUploadMessages is
     * pending.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Callback the page waits on for chosen files; each upload path answers it once and then sets
     * it to null.
     */
    private ValueCallback<Uri[]> mUploadMessages;
    private JsAPI mJsApi;
    /**
     * Page media request waiting for the runtime permission dialog; only one is held, so a newer
     * request replaces it.
     */
    private PermissionRequest mPendingRequest;
    /**
     * Set when a tap on the error page reloads, so the next finished load removes the error page
     * from back history.
     */
    private boolean clearHistory;
    /**
     * Time of the last reload from the error page; starts at 0, so the first tap always reloads.
     */
    private long lastTouchTimestamp;

    /**
     * Camera output location for the current chooser; used when the result carries no data.
     */
    private Uri mPhotoUri = null;

    /**
     * Reads only the first grant result. On grant it loads the start page; on denial both dialog
     * buttons do the same thing: return RESULT_CANCELED with a "reason" extra and finish.
     */
    private void handleStoragePermissionResult(String[] permissions, int[] grantResults) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "权限申请成功");
            loadUrl();
        } else {
            Log.e(TAG, "权限申请失败");
            JMDialogs.showPermissionsDeniedDialog(this,
                    getString(R.string.permission_rationale_dialog_content),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("reason", "privilege grant failed");
                            setResult(RESULT_CANCELED, intent);
                            finish();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("reason", "privilege grant failed");
                            setResult(RESULT_CANCELED, intent);
                            finish();
                        }
                    });
        }
    }

    /**
     * Every grant result must be granted; for example, camera granted and audio denied gives
     * false. An empty result array leaves the flag true and opens the chooser.
     */
    private void handleCameraAudioPermissionResultBySelf(String[] permissions, int[] grantResults) {
        boolean status = true;
        for (int i : grantResults) {
            boolean rs = i == PackageManager.PERMISSION_GRANTED;
            status &= rs;
        }

        if (status) {
            Log.e(TAG, "权限申请成功");
            selectFile();
        } else {
            // The page's file request gets a null answer here, so it is not left waiting after the
            // denial.
            if (mUploadMessages != null) {
                mUploadMessages.onReceiveValue(null);
                mUploadMessages = null;
            }
            Log.e(TAG, "权限申请失败");
            // Both dialog buttons are no-ops; the activity stays open and the upload is already
            // answered.
            JMDialogs.showPermissionsDeniedDialog(this,
                    getString(R.string.permission_dialog_content),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
        }
    }

    /**
     * Hands the stored page request and the results to the web chrome client; the request is
     * cleared whether or not one was stored.
     */
    private void handleCameraAudioPermissionResult(String[] permissions, int[] grantResults) {
        if (mPendingRequest != null) {
            mWebView.getWebChromeClient().handlePermissionResult(this, mPendingRequest, permissions, grantResults);
        }
        mPendingRequest = null;
    }

    /**
     * Routes results by request code; codes other than the three known ones are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == WRITE_STORAGE_CODE) {
            handleStoragePermissionResult(permissions, grantResults);
        } else if (requestCode == CAMERA_AUDIO_CODE) {
            handleCameraAudioPermissionResult(permissions, grantResults);
        } else if (requestCode == REQUEST_PERMISSIONS_CODE) {
            handleCameraAudioPermissionResultBySelf(permissions, grantResults);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The view is set up before the task-root check, so even a duplicate start inflates it
        // before finishing.
        initView();
        Intent intent = getIntent();
        Log.i(TAG, "isTaskRoot:" + isTaskRoot() + ", intent:" + intent);
        // If we are not the task root and were launched again from the launcher, just finish
        if (!isTaskRoot() && intent != null) {
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                Log.e(TAG, "avoid starting main activity again while not in task root, just finish.");
                finish();
                return;
            }
        }
        Log.i(TAG, "onCreate:" + this);
        // This is reached only when the activity stays; the agreement check decides when the page
        // first loads.
        showAgreementActivity();

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume:" + this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause:" + this);
    }

    /**
     * Registers this activity as controller, exposes mJsApi to page scripts, and enables multiple
     * windows so that window.open requests reach onCreateView.
     */
    private void initView() {
        mJsApi = new JsAPI(this);
        mWebView = findViewById(R.id.webView);
        mWebView.setJeWebViewController(this);
        mWebView.addJavascriptObject(mJsApi, null);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping the error page reloads, at most once every 3 seconds
                if (mWebView != null && mWebView.getUrl() != null) {
                    if (mWebView.getUrl().contains("android_asset/error")) {
                        // For example, a tap at t reloads, a tap at t+2000 ms is ignored, and a
                        // tap at t+3500 ms reloads again.
                        if (System.currentTimeMillis() - lastTouchTimestamp > 3000) {
                            loadUrl();
                            lastTouchTimestamp = System.currentTimeMillis();
                            clearHistory = true;
                        }
                    }
                }
                // Returning false lets the touch still reach the web view.
                return false;
            }
        });
    }

    /**
     * Loads the fixed start page; it is called after agreement, after a storage grant and from
     * error-page taps.
     */
    private void loadUrl() {
        Log.i(TAG, "loadUrl");
        mWebView.loadUrl("https://xfwsfw.119.gov.cn/#/");

    }

    public boolean isPermissionGranted(final String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds the bundled error page URL, with title and message query parameters taken from string
     * resources.
     */
    private String getNetWorkErrorPageUrl(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("file:///android_asset/error_network.html");
        builder.append("?title=" + context.getResources().getString(R.string.qx_weberror));
        builder.append("&message=" + context.getResources().getString(R.string.qxtaptoreload));
        return builder.toString();
    }

    /**
     * Back steps through web history first; at the first page it sends a Home intent instead of
     * finishing, so the activity and page stay alive. Menu is consumed with no action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //判断是否是按下BACK键
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
            // A failure to start the home screen is only logged; the back key is still reported as
            // handled.
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            } catch (Exception e) {
                Log.w(TAG, "on key down exception:" + e);
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            //菜单键不作处理
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onLoadStart() {

    }

    /**
     * The history is cleared only once per flag, so later loads keep normal back navigation.
     */
    @Override
    public void onPageLoadFinish() {
        if (clearHistory) {
            clearHistory = false;
            mWebView.clearHistory();
        }
    }

    @Override
    public void updateTitle(String title) {

    }

    @Override
    public void updateProgress(int progress) {

    }

    @Override
    public boolean onHideCustomView() {
        return false;
    }

    @Override
    public boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public boolean onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        return false;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // The old single-file API is adapted: the stored callback is wrapped so that the shared
        // code answering mUploadMessages can serve it too.
        mUploadMessage = uploadMsg;
        // Every path below answers mUploadMessages, so it hands the first item on.
        mUploadMessages = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] uris) {
                // Multiple picks are cut to the first; for example, [a, b] delivers a, and null
                // delivers null.
                mUploadMessage.onReceiveValue(uris == null ? null : uris[0]);
                mUploadMessage = null;
            }
        };

        handleOpenFile();

    }

    /**
     * Only the callback is kept; the chooser parameters from the page are not used.
     */
    @Override
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        mUploadMessages = filePathCallback;

        handleOpenFile();
    }


    /**
     * Asks only for the missing permissions. For example, with camera granted and audio missing it
     * requests just RECORD_AUDIO; when none are missing the chooser opens at once.
     */
    private void handleOpenFile() {
        List<String> needPermissions = new ArrayList<>();

        if (!isPermissionGranted(Manifest.permission.CAMERA)) {
            needPermissions.add(Manifest.permission.CAMERA);
        }
        if (!isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            needPermissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (needPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, needPermissions.toArray(new String[0]), REQUEST_PERMISSIONS_CODE);
        } else {
            selectFile();
        }
    }

    /**
     * mPhotoUri is reset before building the intent, because openCamera sets it only when a file
     * is created, so an earlier photo is never reused.
     */
    private void selectFile() {
        mPhotoUri = null;
        Intent intent = createFileChooserIntent(this);
        proxyStartActivityForResult(intent, FILECHOOSER_RESULTCODE);
    }

    /**
     * The chooser's main intent is the generic content picker, and the camera and gallery intents
     * are offered as extra choices.
     */
    private Intent createFileChooserIntent(Context context) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);

        chooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        // 调用外部存储相机
        Intent camera = openCamera(context);
        // 选取外部存储相册
        Intent image = openImagePick();
        Intent[] intentArray = new Intent[]{camera, image};
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        Intent content = openExplorer();

        chooser.putExtra(Intent.EXTRA_INTENT, content);
        return chooser;
    }

    private Intent openExplorer() {
        Intent explorer = new Intent(Intent.ACTION_GET_CONTENT);
        explorer.addCategory(Intent.CATEGORY_OPENABLE);
        explorer.setType("*/*");
        return explorer;
    }

    /**
     * If file creation throws, the intent has no EXTRA_OUTPUT and mPhotoUri stays null, so a
     * camera result can then only come through the returned data.
     */
    private Intent openCamera(Context context) {
        Intent imageCapture = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            photoFile = CameraTools.createImageFile(null);
        } catch (IOException e) {
        }
        if (photoFile != null) {
            mPhotoUri = CameraTools.getUriByPhotoFile(context, photoFile);
            imageCapture.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        }
        return imageCapture;
    }


    private Intent openImagePick() {
        Intent image = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        image.setType("image/*");
        return image;
    }

    @Override
    public void onCreateView(WebView view, Message msg) {
        WebView.HitTestResult result = view.getHitTestResult();
        if (result != null) {
            String extra = result.getExtra();
            if (!TextUtils.isEmpty(extra) && result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                Log.i(TAG, "using extra data to create browser");
                AppWebViewActivity.openBrowser(view.getContext(), extra);
                return;
            }
        }

        WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
        if (transport != null) {
            Log.i(TAG, "using view transport to create browser");

            WebView newView = new WebView(this);
            transport.setWebView(newView);
            // The message must be sent after setWebView so the page receives the new window.
            msg.sendToTarget();
            newView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    AppWebViewActivity.openBrowser(view.getContext(), url);
                    return true;
                }
            });
        }

    }

    @Override
    public void onCloseView(WebView view) {
        finish();
    }

    /**
     * If camera and audio are both granted, every resource the page asked for is granted at once.
     * Otherwise the request is parked and the missing permissions are requested under
     * CAMERA_AUDIO_CODE.
     */
    @Override
    public void requestPermission(PermissionRequest request) {
        List<String> needPermissions = new ArrayList<>();

        if (!isPermissionGranted(Manifest.permission.CAMERA)) {
            needPermissions.add(Manifest.permission.CAMERA);
        }
        if (!isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            needPermissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (needPermissions.size() > 0) {
            mPendingRequest = request;
            ActivityCompat.requestPermissions(this, needPermissions.toArray(new String[0]), CAMERA_AUDIO_CODE);
        } else {
            request.grant(request.getResources());
        }


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // With no pending callback, there is nothing to answer.
            if (mUploadMessages == null) {
                return;
            }
            if (resultCode == RESULT_CANCELED) {
                mUploadMessages.onReceiveValue(null);
                mUploadMessages = null;
                return;
            }

            Uri[] uris = null;
            try {
                // Picks the result in order: a camera shot (no data and a photo URI) first, then
                // the returned data. That data is turned into a file URI when it resolves to a
                // path, or passed through raw when it does not. If neither applies, or anything
                // throws, the page receives null.
                if ((intent == null || intent.getDataString() == null) && mPhotoUri != null) {
                    uris = new Uri[]{mPhotoUri};
                } else if (intent != null && intent.getDataString() != null) {
                    String path = UriUtils.getUriRealPath(MainActivity.this, Uri.parse(intent.getDataString()));
                    if (TextUtils.isEmpty(path)) {
                        uris = new Uri[]{Uri.parse(intent.getDataString())};
                    } else {
                        File file = new File(path);
                        uris = new Uri[]{Uri.fromFile(file)};
                    }
                }
            } catch (Exception e) {
                uris = null;
            }

            mUploadMessages.onReceiveValue(uris);
            mUploadMessages = null;

        } else if (requestCode == REQUEST_CODE) {
            // Only RESULT_OK loads the page; the reject button and the back key both give
            // RESULT_CANCELED and finish.
            if (resultCode == Activity.RESULT_OK)   //判断是否同意，进入APP
            {
                performCreate();
            } else {   //若不同意则退出
                Log.e(TAG, "USER NOT AGREE THE PRIVACY AGREEMENT");
                finish();
            }
        }
        // Also lets the JS API object handle results for requests it started through
        // proxyStartActivityForResult.
        mJsApi.proxyActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void proxyStartActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    private void performCreate() {
        loadUrl();
    }


    /**
     * The stored flag stays true until the user agrees, so the agreement screen shows on each
     * start before that.
     */
    private void showAgreementActivity() {
        if (LocalConfigs.getShowPrivacyAgreement(this)) {
            ShowPrivacyAgreementActivity.showPrivacyAgreement(MainActivity.this, REQUEST_CODE);
        } else {
            performCreate();
        }
    }
}
