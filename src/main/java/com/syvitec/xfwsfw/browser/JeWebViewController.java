/*
 * Host-side callbacks that JeWebView and JeWebChromeClient call for progress, titles, load start
 * and finish, new and closed windows, fullscreen custom views, file choosers and permission
 * requests.
 */
package com.syvitec.xfwsfw.browser;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public interface JeWebViewController {

    void updateProgress(int progress);

    void updateTitle(String title);

    void onLoadStart();

    void onPageLoadFinish();

    void onCreateView(WebView view, Message resultMsg);

    void onCloseView(WebView view);

    /**
     * JeWebChromeClient ignores the boolean results of the custom view methods.
     */
    boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    boolean onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback);

    boolean onHideCustomView();

    void openFileChooser(ValueCallback<Uri> uploadMsg);

    void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    void requestPermission(PermissionRequest request);
}
