/*
 * Wires its own download listener, page client and chrome client into a DWebView at construction,
 * applies fixed settings, and forwards page events to a JeWebViewController. Each constructor
 * creates the three helpers before initWebView installs them. The controller starts null, and the
 * update and load methods call it without a check, so setJeWebViewController must come before a
 * page loads. Those forwarding methods and destroy lock on the view itself.
 */
package com.syvitec.xfwsfw.browser;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.ixdato.DWebView;

public class JeWebView extends DWebView {
    private static final String TAG = "JeWebView";
    private Context mContext;
    private JeWebViewController webViewController = null;
    private JeDownloadListener downloadListener;
    private JeWebViewClient webViewClient;
    private JeWebChromeClient webChromeClient;
    /**
     * When true, page titles are not forwarded, so a title set by the host stays.
     */
    private boolean isCustomTitle;

    public JeWebView(Context context) {
        super(context);
        mContext=context;
        webViewClient = new JeWebViewClient(this);
        webChromeClient = new JeWebChromeClient(this);
        downloadListener=new JeDownloadListener(mContext);
        initWebView();
        initWebSettings();
    }

    public JeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
        webViewClient = new JeWebViewClient(this);
        webChromeClient = new JeWebChromeClient(this);
        downloadListener=new JeDownloadListener(mContext);
        initWebView();
        initWebSettings();
    }

    public JeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext=context;
        webViewClient = new JeWebViewClient(this);
        webChromeClient = new JeWebChromeClient(this);
        downloadListener=new JeDownloadListener(mContext);
        initWebView();
        initWebSettings();
    }

    public JeWebViewController getJeWebViewController() {
        return webViewController;
    }

    public void setJeWebViewController(JeWebViewController jeWebViewController) {
        this.webViewController = jeWebViewController;
    }

    /**
     * Returns this view's own chrome client typed as JeWebChromeClient, which exposes
     * handlePermissionResult.
     */
    @Override
    public JeWebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    public void setCustomTitleFlag(boolean flag){
        isCustomTitle = flag;
    }

    private synchronized void initWebView() {
        setDownloadListener(downloadListener);
        setWebViewClient(webViewClient);
        setWebChromeClient(webChromeClient);

    }

    private synchronized void initWebSettings() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setDomStorageEnabled(true);


        getSettings().setUseWideViewPort(true);// 将图片调整到适合webview的大小
        getSettings().setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        getSettings().setSupportZoom(true);
        // 设置出现缩放工具
        getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        getSettings().setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getSettings().setSavePassword(false);
        }
        // Let media play without a user gesture
        getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Compatibility mode lets an HTTPS page load some HTTP subresources, and third-party
        // cookies are accepted for this view.
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);

        // custom ua
        StringBuilder sb = new StringBuilder(getSettings().getUserAgentString());
        // The tag is appended to the default agent, so ...Safari/537.36 becomes
        // ...Safari/537.36/XFWSFW/2.0.8.
        sb.append("/XFWSFW/").append("2.0.8");
        getSettings().setUserAgentString(sb.toString());
        getSettings().setSavePassword(false);
    }


    public synchronized void update(int progress) {
        webViewController.updateProgress(progress);

    }

    public synchronized void update(String title, String url) {
        if (!isCustomTitle){
            webViewController.updateTitle(title);
        }
    }

    public synchronized void onLoadStart(){
        webViewController.onLoadStart();
    }

    public synchronized void onLoadFinish(){
        webViewController.onPageLoadFinish();
    }

    @Override
    public synchronized void destroy() {
        // Loading stops and the view is paused, cleared and hidden before super.destroy, since the
        // view can't be used after that call.
        this.stopLoading();
        this.onPause();
        this.clearHistory();
        this.setVisibility(GONE);
        this.removeAllViews();
        this.destroyDrawingCache();
        super.destroy();
    }

    @Override
    public boolean canGoBack() {
        // While the asset error page is showing, no back history is reported, whatever the real
        // history holds.
        if (webViewClient.isLoadedError()) {
            return false;
        }
        return super.canGoBack();
    }


}
