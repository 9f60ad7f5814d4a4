/*
 * Shows the privacy agreement text, with two clickable phrases that open bundled HTML pages, and
 * returns the user's choice to the activity that started it. Agreeing stores the flag so the
 * screen is skipped later, sets RESULT_OK and finishes. Rejecting finishes without a result, which
 * the caller receives as RESULT_CANCELED. The web view controller methods are empty
 * implementations.
 */
package com.syvitec.xfwsfw;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvitec.xfwsfw.browser.JeWebViewController;
import com.syvitec.xfwsfw.data.LocalConfigs;

public class ShowPrivacyAgreementActivity extends AppCompatActivity implements JeWebViewController {
    private final static String TAG = ShowPrivacyAgreementActivity.class.getSimpleName();

    /**
     * Starts the screen for a result under the caller's request code, so the answer arrives in the
     * caller's onActivityResult.
     */
    public static void showPrivacyAgreement(Activity activity, int reqCode) {
        activity.startActivityForResult(new Intent(activity, ShowPrivacyAgreementActivity.class), reqCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_privacy_agreement);
        initView();
        setListeners();
    }

    private void setListeners() {
        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is saved before finishing, so a later start skips the agreement even if
                // the caller's handling fails.
                LocalConfigs.setShowPrivacyAgreement(ShowPrivacyAgreementActivity.this, false);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.btn_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No result is set here, so the caller gets RESULT_CANCELED.
                finish();
            }
        });
    }

    @Override
    public Resources getResources() {
        // 还原字体大小
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    private void initView() {
        // Any exception while building the spans is swallowed, and the text view then keeps its
        // layout text.
        TextView tvContent = findViewById(R.id.tv_content);
        try {
            SpannableStringBuilder style = new SpannableStringBuilder();
            String content = getString(R.string.instruction_for_use);
            style.append(content);


            setGzbSpan(style, content, getString(R.string.about_us_privacy_agreement), new MyClickableSpan() {
                @Override
                public void onClick(View widget) {
                    AppWebViewActivity.openBrowser(ShowPrivacyAgreementActivity.this, "file:///android_asset/privacy.html");
                }
            });

            setGzbSpan(style, content, getString(R.string.user_usage_protocol), new MyClickableSpan() {
                @Override
                public void onClick(View widget) {
                    AppWebViewActivity.openBrowser(ShowPrivacyAgreementActivity.this, "file:///android_asset/tos.html");
                }
            });
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());// 实现spanne可点击  否则点击无效
            tvContent.setText(style);
            // A transparent highlight hides the pressed-link background.
            tvContent.setHighlightColor(ContextCompat.getColor(this, android.R.color.transparent));
        } catch (Exception e) {
        }
    }

    /**
     * Draws link phrases in the app's blue and without an underline.
     */
    abstract class MyClickableSpan extends ClickableSpan {

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(getResources().getColor(R.color.blue_2582d1));
            ds.setUnderlineText(false);
        }
    }


    // Spans the word together with the character on each side of it
    private void setGzbSpan(final SpannableStringBuilder style, String content, String word, ClickableSpan clickableSpan) {
        int start = content.indexOf(word) - 1;
        style.setSpan(clickableSpan, start, start + word.length() + 2, 0);
    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onPageLoadFinish() {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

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
    public boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        return false;
    }

    @Override
    public boolean onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback customViewCallback) {
        return false;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> valueCallback) {

    }

    @Override
    public void showFileChooser(ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {

    }

    @Override
    public void onCreateView(WebView webView, Message message) {

    }

    @Override
    public void onCloseView(WebView webView) {

    }

    @Override
    public void requestPermission(PermissionRequest permissionRequest) {

    }
}
