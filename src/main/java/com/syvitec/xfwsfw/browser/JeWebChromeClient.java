/*
 * Passes WebView chrome events on to the host. Progress and titles go to JeWebView.update.
 * Windows, fullscreen custom views, file choosers and permission requests go to the
 * JeWebViewController held by that view. Each of these reads the controller at event time, so one
 * must be set on the view first. Two flows are handled here: geolocation prompts are answered
 * through a confirm dialog, and handlePermissionResult turns runtime permission results into a
 * grant or deny of a PermissionRequest.
 */
package com.syvitec.xfwsfw.browser;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syvitec.xfwsfw.R;

public class JeWebChromeClient extends WebChromeClient {
    private static final String TAG = "JeWebChromeClient";
    private JeWebView mJeWebView;

    public JeWebChromeClient(JeWebView jeWebView) {
        mJeWebView = jeWebView;
    }

    /**
     * Grants only if every entry of grantResults is PERMISSION_GRANTED: the loop stops at the
     * first other value, so {granted, denied} stops at 1 and denies. An empty array leaves granted
     * at 0, equal to its length, and grants. The permissions array is not read.
     */
    public void handlePermissionResult(Context context, PermissionRequest request, String[] permissions, int[] grantResults) {
        int granted = 0;
        while (granted < grantResults.length && grantResults[granted] == PackageManager.PERMISSION_GRANTED) {
            ++granted;
        }
        if (granted == grantResults.length) {
            try {
                // Every resource the page asked for is granted, not a subset.
                request.grant(request.getResources());
            } catch (Exception e) {
                Log.e(TAG, "handlePermissionResult grant error:" + e);
            }
        } else {
            try {
                request.deny();
            } catch (Exception e) {
                Log.e(TAG, "handlePermissionResult deny error:" + e);
            }
            // Denial also shows a dialog from the utils package's JMDialogs; both click listeners
            // passed take no action of their own.
            com.syvitec.xfwsfw.utils.JMDialogs.showPermissionsDeniedDialog(context,
                    context.getString(R.string.permission_dialog_content),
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

    @Override
    public boolean onCreateWindow(final WebView view, boolean dialog, boolean userGesture, final Message resultMsg) {
        // Returning true tells WebView the host takes the new window; the controller receives
        // resultMsg to complete it.
        mJeWebView.getJeWebViewController().onCreateView(view, resultMsg);
        return true;
    }

    @Override
    public void onCloseWindow(WebView view) {
        super.onCloseWindow(view);
        mJeWebView.getJeWebViewController().onCloseView(view);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        mJeWebView.update(newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // The current URL travels with the title; JeWebView drops the title when its custom title
        // flag is set.
        mJeWebView.update(title, view.getUrl());
    }

    @Deprecated
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        mJeWebView.getJeWebViewController().onShowCustomView(view, requestedOrientation, callback);
        super.onShowCustomView(view, requestedOrientation, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        mJeWebView.getJeWebViewController().onShowCustomView(view, callback);
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        mJeWebView.getJeWebViewController().onHideCustomView();
        super.onHideCustomView();
    }

    /**
     * All three openFileChooser forms drop acceptType and capture and forward only the callback.
     */
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
        mJeWebView.getJeWebViewController().openFileChooser(valueCallback);
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback) {
        mJeWebView.getJeWebViewController().openFileChooser(valueCallback);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        mJeWebView.getJeWebViewController().openFileChooser(valueCallback);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning true commits the app, through the controller, to invoking filePathCallback.
        mJeWebView.getJeWebViewController().showFileChooser(filePathCallback, fileChooserParams);
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // The user answers for each origin, and the answer is not kept.
        MaterialDialog.SingleButtonCallback answer = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Both buttons share this callback; only POSITIVE allows the origin.
                callback.invoke(origin, which == DialogAction.POSITIVE, false);
            }
        };
        Context context = mJeWebView.getContext();
        JMDialogs.showCommonDialog(context, context.getString(R.string.tip),
                context.getString(R.string.geolocation_prompt, origin),
                context.getString(R.string.ok), context.getString(R.string.cancel), answer, answer);
    }

    @Override
    public View getVideoLoadingProgressView() {
        return super.getVideoLoadingProgressView();
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // The request stays pending until the controller grants or denies it.
        mJeWebView.getJeWebViewController().requestPermission(request);
    }
}
