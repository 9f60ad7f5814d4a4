/*
 * Robolectric tests that call the page's rpc method through DWebView's bridge and read back what
 * the app evaluated in the page. rpc wraps a method and its params in a JSON-RPC 2.0 request with
 * id "1" and callback "cb"; answer unpacks the last evaluated script into that reply. Bridge calls
 * made on the test's main thread run at once, so synchronous answers can be read directly, while
 * uploads use awaitAnswer.
 */
package com.syvitec.xfwsfw;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.ixdato.DWebView;
import com.syvitec.xfwsfw.utils.AppDirectory;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page's rpc calls through the JeWebView's JavaScript bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Calls rpc as the page does, with callback "cb".
     */
    static void rpc(Activity activity, int webViewId, String method, String params) {
        WebView webView = activity.findViewById(webViewId);
        // The bridge object is the one the view registered under _dwebview, so calls go through
        // the same method lookup the page would use.
        DWebView.Bridge bridge = (DWebView.Bridge) shadowOf(webView).getJavascriptInterface(DWebView.BRIDGE_NAME);
        // The method name "rpc" has no dot, so it reaches the object added without a namespace;
        // params travel as a quoted JSON string, not an object.
        bridge.call("rpc", "{\"jsonrpc\":\"2.0\",\"id\":\"1\",\"method\":\"" + method + "\",\"params\":" + JSONObject.quote(params) + "}", "cb");
    }

    /**
     * The answer that reached the page's callback, or null before there is one.
     */
    static JSONObject answer(Activity activity, int webViewId) throws Exception {
        String script = shadowOf((WebView) activity.findViewById(webViewId)).getLastEvaluatedJavascript();
        if (script == null) {
            return null;
        }
        // callPage writes window["cb"](value,done) with the value as a quoted JSON string; only a
        // final call ends in ",true)".
        String prefix = "window[\"cb\"](";
        String suffix = ",true)";
        assertTrue(script, script.startsWith(prefix) && script.endsWith(suffix));
        // The tokenizer unquotes the string, which is then parsed as the JSON-RPC reply.
        String value = (String) new JSONTokener(script.substring(prefix.length(), script.length() - suffix.length())).nextValue();
        JSONObject json = new JSONObject(value);
        assertEquals("1", json.getString("id"));
        return json;
    }

    private static JSONObject awaitAnswer(final Activity activity, final int webViewId) throws Exception {
        // Passes once any script has been evaluated in the page, since an upload's answer arrives
        // only after the HTTP call.
        DownloadTest.idleUntil(new DownloadTest.Condition() {
            @Override
            public boolean holds() {
                return shadowOf((WebView) activity.findViewById(webViewId)).getLastEvaluatedJavascript() != null;
            }
        });
        return answer(activity, webViewId);
    }

    @Test
    public void windowsAndAgreementsOpenAndCloseAndNoMethodAnswers402() throws Exception {
        MainActivity main = FileChooserTest.startMain();
        String[][] opens = {
                {"window.open", "{\"url\":\"https://example.com/open\"}", "https://example.com/open"},
                {"agreement.showServiceAgreement", "{}", "file:///android_asset/tos.html"},
                {"agreement.showPrivacyAgreement", "{}", "file:///android_asset/privacy.html"},
        };
        for (String[] open : opens) {
            // Each open starts an activity whose browser URL must match the third column; the
            // method name is the assertion message.
            rpc(main, R.id.webView, open[0], open[1]);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(open[0], open[2], MainPageTest.browserUrl(started));
        }
        // None of the three evaluated any script, so they send no answer to the page.
        assertNull(answer(main, R.id.webView));

        // An empty method name is answered with error code 402.
        rpc(main, R.id.webView, "", "{}");
        assertEquals("402", answer(main, R.id.webView).getJSONObject("error").getString("code"));

        AppWebViewActivity browser = BrowserTest.open("https://example.com/page");
        rpc(browser, R.id.webview, "window.close", "{}");
        assertEquals("true", answer(browser, R.id.webview).getString("result"));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void formUploadPostsTheFileAndAnswersWithTheServersJsonOr400() throws Exception {
        MockWebServer server = new MockWebServer();
        // Port 0 picks a free port on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            // The file sits in the app's video folder, which uploads accept.
            File file = new File(AppDirectory.getVideoDirectory(), "clip.mp4");
            FileWriter writer = new FileWriter(file);
            writer.write("video bytes");
            writer.close();
            String params = "{\"url\":\"" + server.url("/upload") + "\",\"filePath\":\"" + file + "\",\"name\":\"video\"}";

            server.enqueue(new MockResponse().setBody("{\"code\":0,\"fileId\":\"f-9\"}"));
            MainActivity main = FileChooserTest.startMain();
            rpc(main, R.id.webView, "file.formUpload", params);
            // The progress dialog shows while the upload is in flight and is gone once the answer
            // arrives.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            JSONObject result = awaitAnswer(main, R.id.webView).getJSONObject("result");
            assertFalse(progress.isShowing());
            // The result carries the server's JSON body fields, here fileId.
            assertEquals("f-9", result.getString("fileId"));
            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
            String body = request.getBody().readUtf8();
            assertTrue(body, body.contains("name=\"video\"; filename=\"clip.mp4\""));
            assertTrue(body, body.contains("video bytes"));

            // A server error status turns into the bridge's 400 answer rather than a result.
            server.enqueue(new MockResponse().setResponseCode(500));
            AppWebViewActivity browser = BrowserTest.open("https://example.com/page");
            rpc(browser, R.id.webview, "file.formUpload", params);
            JSONObject error = awaitAnswer(browser, R.id.webview).getJSONObject("error");
            assertEquals("400", error.getString("code"));
            assertEquals("upload failed", error.getString("message"));

            MainActivity other = FileChooserTest.startMain();
            // A missing file is rejected before any request and the answer comes at once, so
            // answer is read without waiting.
            rpc(other, R.id.webView, "file.formUpload", params.replace("clip.mp4", "missing.mp4"));
            error = answer(other, R.id.webView).getJSONObject("error");
            assertEquals("400", error.getString("code"));
            assertEquals("parameter error", error.getString("message"));

            // a file outside the app's folder stays on the device
            File secret = new File(RuntimeEnvironment.getApplication().getFilesDir(), "secret.txt");
            secret.createNewFile();
            MainActivity third = FileChooserTest.startMain();
            rpc(third, R.id.webView, "file.formUpload", params.replace(file.getPath(), secret.getPath()));
            assertEquals("parameter error", answer(third, R.id.webView).getJSONObject("error").getString("message"));
            // Two requests prove that neither the missing file nor the file outside the app folder
            // reached the server.
            assertEquals(2, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }
}
