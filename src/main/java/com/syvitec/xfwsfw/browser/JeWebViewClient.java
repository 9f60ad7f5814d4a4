/*
 * Steers page loading for a JeWebView. http and https links stay in the view, and other schemes go
 * to an external activity. Page start and finish are reported to the view. Load errors swap in a
 * bundled error page that isLoadedError recognises.
 */
package com.syvitec.xfwsfw.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvitec.xfwsfw.R;

public class JeWebViewClient extends WebViewClient {
    private static final String TAG = "JeWebViewClient";
    private Context mContext;
    private JeWebView mJeWebView;

    public JeWebViewClient(JeWebView jeWebView) {
        mJeWebView = jeWebView;
        mContext = jeWebView.getContext();
    }

    public boolean isLoadedError() {
        if (!TextUtils.isEmpty(mJeWebView.getUrl())) {
            return mJeWebView.getUrl().contains("android_asset/error");
        }
        return false;
    }

    private String getErrorPageUrl() {
        StringBuilder builder=new StringBuilder();
        builder.append("file:///android_asset/error_network.html?");
        builder.append("title=");
        builder.append(mContext.getResources().getString(R.string.qx_weberror));
        builder.append("&");
        builder.append("message=");
        builder.append(mContext.getResources().getString(R.string.qxtaptoreload));
        return builder.toString();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            // A true result from the superclass wins; an exception from it is logged and routing
            // continues.
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "super.shouldOverrideUrlLoading " + e);
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }

        try {
            // Any other scheme, such as tel: or mailto:, is offered to the system as ACTION_VIEW;
            // if that throws, the exception is logged and true is still returned, so WebView never
            // loads the URL itself.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mContext.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "shouldOverrideUrlLoading " + e);
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mJeWebView.onLoadStart();
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mJeWebView.onLoadFinish();
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e(TAG, "onReceivedError errorCode:" + errorCode + ", description:" + description);
        // ERROR_UNKNOWN is left alone; every other code replaces the page with the error page.
        if (errorCode != ERROR_UNKNOWN) {
            String url = getErrorPageUrl();
            mJeWebView.loadUrl(url);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any certificate error cancels that load, with no prompt.
        handler.cancel();
    }
}
