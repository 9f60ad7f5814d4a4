/*
 * Robolectric tests of AppWebViewActivity, the in-app browser: loading and text zoom from the URL,
 * title and progress display, back and close buttons, the more menu, an empty URL and fullscreen
 * video. Each test opens the browser the way the app does, through openBrowser, and drives the
 * WebView's chrome client and shadow directly.
 */
package com.syvitec.xfwsfw;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitec.xfwsfw.browser.FullscreenHolder;
import com.syvitec.xfwsfw.browser.JeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-app browser.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * The setTextZoom=150 query sets the page's text zoom, and the whole URL, query included, is
     * what gets loaded.
     */
    private static final String URL = "https://example.com/page?setTextZoom=150";

    static AppWebViewActivity open(String url) {
        // A plain activity acts as the opener so the intent openBrowser starts can be captured and
        // replayed into the browser.
        Activity opener = Robolectric.buildActivity(Activity.class).setup().get();
        AppWebViewActivity.openBrowser(opener, url);
        Intent intent = shadowOf(opener).getNextStartedActivity();
        // Building with the captured intent runs the browser through create, start and resume.
        return Robolectric.buildActivity(AppWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void showsTitleAndProgressAndZoomThenBackWalksHistoryAndCloseFinishes() {
        AppWebViewActivity browser = open(URL);
        JeWebView webView = browser.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(webView);
        assertEquals(URL, page.getLastLoadedUrl());
        assertEquals(150, webView.getSettings().getTextZoom());

        page.pushEntryToHistory("https://example.com/title");
        page.getWebChromeClient().onReceivedTitle(webView, "Page title");
        assertEquals("Page title", ((TextView) browser.findViewById(R.id.tv_app_name)).getText().toString());
        ProgressBar progress = browser.findViewById(R.id.webview_progressBar);
        // Below 100 the progress bar shows the value; at 100 it is hidden.
        page.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        page.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // Back goes one step back in history while the page can go back, and finishes the activity
        // only when it cannot.
        page.setCanGoBack(true);
        browser.findViewById(R.id.iv_back).performClick();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(browser.isFinishing());
        page.setCanGoBack(false);
        browser.findViewById(R.id.iv_back).performClick();
        assertTrue(browser.isFinishing());

        AppWebViewActivity other = open(URL);
        other.findViewById(R.id.iv_close).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void moreMenuRefreshesAndOpensTheSystemBrowser() {
        AppWebViewActivity browser = open(URL);
        ShadowWebView page = shadowOf((JeWebView) browser.findViewById(R.id.webview));
        View more = browser.findViewById(R.id.iv_more);

        more.performClick();
        // The more button shows a popup whose two items are refresh and open in the system
        // browser.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        ViewGroup items = (ViewGroup) menu.getContentView();
        assertEquals(2, items.getChildCount());
        // Refresh dismisses the menu, clears the cache and reloads.
        items.getChildAt(0).performClick();
        assertFalse(menu.isShowing());
        assertTrue(page.wasClearCacheCalled());
        assertEquals(1, page.getReloadInvocations());

        more.performClick();
        items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The second item hands the loaded URL to another app with ACTION_VIEW.
        items.getChildAt(1).performClick();
        Intent system = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, system.getAction());
        assertEquals(Uri.parse(URL), system.getData());
    }

    @Test
    public void emptyUrlHidesTheWebView() {
        // An intent without a URL extra hides the WebView.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppWebViewActivity.class);
        AppWebViewActivity browser = Robolectric.buildActivity(AppWebViewActivity.class, intent).setup().get();
        assertEquals(View.GONE, browser.findViewById(R.id.webview).getVisibility());
    }

    @Test
    public void fullscreenVideoShowsInLandscapeAndIsRestoredWhenItEnds() {
        AppWebViewActivity browser = open(URL);
        JeWebView webView = browser.findViewById(R.id.webview);
        ViewGroup decor = (ViewGroup) browser.getWindow().getDecorView();
        // The decor's child count beforehand, to show the fullscreen holder is removed again
        // afterwards.
        int before = decor.getChildCount();
        View video = new View(browser);
        final boolean[] hidden = {false};

        // Showing a custom view wraps it in a FullscreenHolder added straight to the decor view,
        // turns to sensor landscape and sets the fullscreen window flag.
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        assertTrue(video.getParent() instanceof FullscreenHolder);
        assertSame(decor, video.getParent().getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, browser.getRequestedOrientation());
        assertTrue((browser.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Hiding calls the page's callback, removes the holder and restores the unspecified
        // orientation and the non-fullscreen window.
        shadowOf(webView).getWebChromeClient().onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(before, decor.getChildCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, browser.getRequestedOrientation());
        assertEquals(0, browser.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
