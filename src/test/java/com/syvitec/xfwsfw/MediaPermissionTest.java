/*
 * Checks how a page's camera and microphone PermissionRequest is settled in both activities. The
 * request is held until the system permission answer arrives, denied with the permission dialog
 * when refused, and granted at once when both permissions are already held. PageRequest records
 * what the chrome client does with it, in place of a WebView's own request.
 */
package com.syvitec.xfwsfw;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A page's request for the camera and the microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPermissionTest {
    /**
     * Returned by getResources, so a full grant passes this same array back.
     */
    private static final String[] VIDEO_CAPTURE = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};

    static class PageRequest extends PermissionRequest {
        String[] granted;
        boolean denied;

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://example.com");
        }

        @Override
        public String[] getResources() {
            return VIDEO_CAPTURE;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    private PageRequest ask(Activity activity, int webViewId) {
        WebView webView = activity.findViewById(webViewId);
        PageRequest request = new PageRequest();
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        return request;
    }

    private void answer(Activity activity, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Both entries get the same result, so the request is either wholly granted or wholly
        // denied.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result, result});
    }

    @Test
    public void requestIsGrantedOrDeniedByTheAnswerAndAtOnceWhenHeld() {
        MainActivity main = FileChooserTest.startMain();
        PageRequest request = ask(main, R.id.webView);
        assertNull(request.granted);
        // A system refusal denies the page's request rather than leaving it waiting.
        answer(main, PackageManager.PERMISSION_DENIED);
        assertTrue(request.denied);
        assertNull(request.granted);
        FileChooserTest.assertDeniedDialog();

        AppWebViewActivity browser = BrowserTest.open("https://example.com/call");
        request = ask(browser, R.id.webview);
        answer(browser, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(VIDEO_CAPTURE, request.granted);

        // With both permissions held, no system request is made and the grant happens inside
        // onPermissionRequest itself.
        FileChooserTest.grantCameraAndMicrophone();
        request = ask(main, R.id.webView);
        assertArrayEquals(VIDEO_CAPTURE, request.granted);
        assertFalse(request.denied);
    }
}
