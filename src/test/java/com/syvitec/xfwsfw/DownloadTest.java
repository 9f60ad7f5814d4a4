/*
 * Drives the web view's download listener against a local MockWebServer and checks what the app
 * does with the response. The flow is a confirm dialog, then a progress dialog that closes when
 * the transfer ends, then either a view intent for the saved file or a toast. Each test gets a
 * fresh server and a fresh MainActivity. The FileProvider cache is cleared first so the content
 * URI is built for this test's folders. idleUntil is static so other tests can wait on background
 * work the same way.
 */
package com.syvitec.xfwsfw;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syvitec.xfwsfw.utils.AppDirectory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A download link in the page.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private MockWebServer server;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // Called by hand because another class's @Before does not run here, and the viewer
        // intent's content URI must be built for this test's folders.
        new FileChooserTest().forgetFileProviderFolders();
        server = new MockWebServer();
        // Port 0 lets the system pick a free port, so the tests reach the server only through
        // server.url.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        main = FileChooserTest.startMain();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Runs the main thread's messages until the condition holds; the transfer runs on its own threads.
     */
    static void idleUntil(Condition condition) throws InterruptedException {
        // At most 500 rounds with a 10 ms sleep each, so a condition that never holds fails the
        // test after roughly five seconds instead of hanging it.
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails here when the loop ran out, so a stuck transfer shows up as this assertion rather
        // than as a later null or wrong state.
        assertTrue(condition.holds());
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Taps the link, confirms, and waits until the progress dialog closes.
     */
    private void download(String path) throws InterruptedException {
        WebView webView = main.findViewById(R.id.webView);
        // The arguments are URL, user agent, content disposition, MIME type and length. The
        // disposition is null so any file name must come from the response itself.
        shadowOf(webView).getDownloadListener().onDownloadStart(server.url(path).toString(),
                "agent", null, "application/pdf", 3);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.confirm_download_file), confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // The progress dialog becomes the latest dialog only after the positive click, so it
        // cannot be looked up earlier.
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                return !progress.isShowing();
            }
        });
    }

    @Test
    public void okFetchesTheFileUnderItsServerNameAndOpensItByType() throws Exception {
        // The URL's last segment is "download", so finding report.pdf proves the name was taken
        // from the Content-Disposition header.
        server.enqueue(new MockResponse().setBody("pdf").setHeader("Content-Disposition", "attachment; filename=\"report.pdf\""));
        download("/download?id=7");
        File file = new File(AppDirectory.getFileDirectory(), "report.pdf");
        assertTrue(file.exists());
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("content", viewer.getData().getScheme());
        // Without the read grant the viewer app could not open the app's content URI.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedFetchOrNoViewerShowsAMessage() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        download("/missing.pdf");
        assertEquals(main.getString(R.string.cannot_open_link), ShadowToast.getTextOfLatestToast());

        // With activity checking on, starting an intent that no activity resolves throws, which
        // drives the no-viewer branch for the second download.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        server.enqueue(new MockResponse().setBody("pdf"));
        download("/other.pdf");
        assertEquals(main.getString(R.string.cannot_find_open), ShadowToast.getTextOfLatestToast());
        // The 404 must not leave a file with content under the requested name.
        assertFalse(new File(AppDirectory.getFileDirectory(), "missing.pdf").length() > 0);
    }
}
