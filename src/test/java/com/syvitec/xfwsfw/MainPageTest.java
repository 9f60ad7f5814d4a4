/*
 * Exercises MainActivity's JeWebView through the clients the activity installs. The tests cover
 * the error page and tap-to-reload, the back and menu keys, other URL schemes, SSL errors,
 * geolocation prompts, new windows and window closing. Each test builds a fresh activity with the
 * privacy agreement already off and keeps the web view and its shadow. Client callbacks are then
 * fired directly on the shadow.
 */
package com.syvitec.xfwsfw;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syvitec.xfwsfw.browser.JeWebView;
import com.syvitec.xfwsfw.data.LocalConfigs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main page in MainActivity's JeWebView.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    /**
     * The page the client loads on a failed load; its query carries the title and message that the
     * error page shows.
     */
    private static final String ERROR_PAGE =
            "file:///android_asset/error_network.html?title=网络连接失败&message=轻触屏幕重新加载";
    private MainActivity main;
    private JeWebView webView;
    private ShadowWebView page;

    @Before
    public void startAfterAgreement() {
        LocalConfigs.setShowPrivacyAgreement(RuntimeEnvironment.getApplication(), false);
        main = Robolectric.buildActivity(MainActivity.class, StartTest.launcherIntent()).setup().get();
        webView = main.findViewById(R.id.webView);
        page = shadowOf(webView);
    }

    private void tap() {
        // Only a down event is sent, so the reload must be triggered by the touch down alone.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private void failLoad() {
        // The failing URL is the site itself, so a reload is expected to go back to
        // StartTest.SITE.
        page.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no network", StartTest.SITE);
        assertEquals(ERROR_PAGE, page.getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsErrorPageAndATapReloadsAtMostOnceIn3sThenHistoryIsCleared() throws InterruptedException {
        failLoad();
        // Back from the error page has nowhere to go.
        assertFalse(webView.canGoBack());
        tap();
        assertEquals(StartTest.SITE, page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(webView, StartTest.SITE);
        // Once the reloaded site finishes, history is cleared so back cannot return to the error
        // page.
        assertTrue(page.wasClearHistoryCalled());

        failLoad();
        tap();
        // This tap comes within 3 s of the last reload, so it is ignored and the error page stays.
        assertEquals(ERROR_PAGE, page.getLastLoadedUrl());
        Thread.sleep(3001); // the page's clock is the wall clock
        tap();
        assertEquals(StartTest.SITE, page.getLastLoadedUrl());
    }

    @Test
    public void backWalksHistoryThenGoesHomeAndMenuDoesNothing() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        page.setCanGoBack(true);
        // true means the key was consumed and the activity handled it itself.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, page.getGoBackInvocations());
        assertNull(shadowOf(main).getNextStartedActivity());

        page.setCanGoBack(false);
        // With no history left, back starts the home screen and the activity keeps running instead
        // of finishing.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        Intent home = shadowOf(main).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());

        // Menu is consumed too, and it starts nothing.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void otherSchemesLeaveThroughActionViewAndSslErrorsCancel() {
        WebViewClient client = page.getWebViewClient();
        // false lets https links load inside the web view itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:10086"), call.getData());

        final boolean[] cancelled = {false};
        // Only cancel is recorded. The SslError passed is null, so the client must decide without
        // reading it.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void geolocationIsAskedForNewWindowsOpenTheBrowserAndClosingFinishes() {
        final Boolean[] allowed = {null};
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                allowed[0] = allow;
            }
        };
        // Both answers are tried with the same callback, which is reset to null each round so a
        // stale value cannot pass.
        for (DialogAction answer : new DialogAction[]{DialogAction.POSITIVE, DialogAction.NEGATIVE}) {
            allowed[0] = null;
            page.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
            assertNull("the user is asked first", allowed[0]);
            MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
            // The prompt text begins with the origin followed by a space.
            assertTrue(prompt.getContentView().getText().toString().startsWith("https://example.com "));
            prompt.getActionButton(answer).performClick();
            assertEquals(answer == DialogAction.POSITIVE, allowed[0]);
        }

        // a link under the finger
        page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/a"));
        // A user gesture over a link hit-test result opens that link in AppWebViewActivity, so no
        // message or new view is needed.
        page.getWebChromeClient().onCreateWindow(webView, false, true, null);
        assertEquals("https://example.com/a", browserUrl(shadowOf(main).getNextStartedActivity()));

        // window.open from script: the new view's first load goes to the browser
        page.setHitTestResult(null);
        // The client hands back its new WebView through the transport carried in the message.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        page.getWebChromeClient().onCreateWindow(webView, false, false, message);
        WebView child = transport.getWebView();
        // The child view catches its first navigation and returns true, so it never loads the page
        // itself.
        assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, "https://example.com/b"));
        assertEquals("https://example.com/b", browserUrl(shadowOf(main).getNextStartedActivity()));

        page.getWebChromeClient().onCloseWindow(webView);
        assertTrue(main.isFinishing());
    }

    /**
     * AppWebViewActivity reads its URL from a bundle nested under the web_bundle extra.
     */
    static String browserUrl(Intent intent) {
        assertEquals(AppWebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getBundleExtra("web_bundle").getString("web_url");
    }
}
