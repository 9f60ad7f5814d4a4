/*
 * Robolectric tests of how the app starts and of the privacy agreement that guards the first
 * start. On a first launch, MainActivity starts ShowPrivacyAgreementActivity and loads nothing in
 * its web view. Agreeing stores the choice and returns RESULT_OK, and MainActivity then loads
 * SITE. Rejecting keeps the flag and closes MainActivity. The stored choice carries over within
 * one test, and the end of the first test relies on that to show that a later launch skips the
 * agreement.
 */
package com.syvitec.xfwsfw;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.syvitec.xfwsfw.data.LocalConfigs;
import com.syvitec.xfwsfw.utils.AppDirectory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start and the privacy agreement.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The exact URL MainActivity's web view must show after agreement. Tests compare it as a whole
     * string, trailing "#/" included.
     */
    static final String SITE = "https://xfwsfw.119.gov.cn/#/";

    /**
     * The intent the launcher would send. The third test needs a real launcher start, because it
     * expects such a start outside the task root to finish at once.
     */
    static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Gives the last URL that Robolectric's shadow saw passed to the web view, or null if none was
     * loaded yet. The id must name a WebView in that activity, or the cast fails. MainActivity
     * uses R.id.webView and AppWebViewActivity uses R.id.webview.
     */
    static String loadedUrl(Activity activity, int webViewId) {
        return shadowOf((android.webkit.WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    /**
     * getNextStartedActivity takes the entry off the queue, so this may run only once per start.
     * The intent it returns is used both to build the agreement activity and to hand the result
     * back to main.
     */
    private Intent agreementRequest(MainActivity main) {
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowPrivacyAgreementActivity.class.getName(), request.getComponent().getClassName());
        assertNull(loadedUrl(main, R.id.webView));
        return request;
    }

    @Test
    public void firstStartShowsAgreementWithLinksThenAgreeLoadsSiteAndLaterStartsSkipIt() {
        // The default root for app folders is the app's external files folder plus "/XFWSFW/".
        // HelpersTest builds its folders under this same root.
        assertEquals(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath() + "/XFWSFW/",
                AppDirectory.getExternalDirectory());
        // setup() runs create, start and resume, so whatever MainActivity does on a start has
        // already happened here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        Intent request = agreementRequest(main);

        ShowPrivacyAgreementActivity agreement =
                Robolectric.buildActivity(ShowPrivacyAgreementActivity.class, request).setup().get();
        TextView content = agreement.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // The two links are expected in text order. The first covers the privacy-policy title, and
        // the pages array below follows the same order.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        String[] pages = {"file:///android_asset/privacy.html", "file:///android_asset/tos.html"};
        for (int i = 0; i < links.length; i++) {
            // Each click must start exactly one AppWebViewActivity, and that activity must load
            // the matching asset page.
            links[i].onClick(content);
            Intent page = shadowOf(agreement).getNextStartedActivity();
            assertEquals(AppWebViewActivity.class.getName(), page.getComponent().getClassName());
            AppWebViewActivity browser = Robolectric.buildActivity(AppWebViewActivity.class, page).setup().get();
            assertEquals(pages[i], loadedUrl(browser, R.id.webview));
        }

        agreement.findViewById(R.id.btn_agree).performClick();
        assertTrue(agreement.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
        assertFalse(LocalConfigs.getShowPrivacyAgreement(agreement));
        // Robolectric does not pass results between activities built on their own, so the test
        // hands the result over by hand. Passing the same request intent lets the shadow find the
        // request code that main used.
        shadowOf(main).receiveResult(request, shadowOf(agreement).getResultCode(), null);
        assertEquals(SITE, loadedUrl(main, R.id.webView));
        assertFalse(main.isFinishing());

        // A fresh MainActivity in the same test sees the stored choice. It starts nothing and
        // loads the site straight away.
        MainActivity later = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        assertNull(shadowOf(later).getNextStartedActivity());
        assertEquals(SITE, loadedUrl(later, R.id.webView));
    }

    @Test
    public void rejectClosesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        Intent request = agreementRequest(main);
        ShowPrivacyAgreementActivity agreement =
                Robolectric.buildActivity(ShowPrivacyAgreementActivity.class, request).setup().get();

        agreement.findViewById(R.id.btn_reject).performClick();
        assertTrue(agreement.isFinishing());
        // After a reject the flag is still set, so the next start would ask again.
        assertTrue(LocalConfigs.getShowPrivacyAgreement(agreement));
        // The reject's result code is passed on without being checked. Whatever it is, main must
        // finish on it.
        shadowOf(main).receiveResult(request, shadowOf(agreement).getResultCode(), null);
        assertTrue(main.isFinishing());
        assertNull(loadedUrl(main, R.id.webView));
    }

    @Test
    public void secondLauncherStartOutsideTaskRootFinishesAtOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent());
        // This is set before setup() so that the value is already in place when the lifecycle
        // runs.
        shadowOf(controller.get()).setIsTaskRoot(false);
        MainActivity main = controller.setup().get();
        assertTrue(main.isFinishing());
        // Nothing started means that such a start never shows the agreement.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
