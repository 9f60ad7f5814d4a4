/*
 * Checks how a page's file input is answered in MainActivity and in AppWebViewActivity. The chrome
 * client starts a chooser whose main choice is the document picker, with camera and gallery as
 * extra choices. The activity's result then decides which URI array goes back to the page's
 * callback. One scenario, choosesAFileAPhotoOrNothing, runs against both activities, with the web
 * view id passed in because their layouts differ. When the camera and microphone permissions are
 * not yet held, the chooser waits for the permission answer. startMain, grantCameraAndMicrophone
 * and assertDeniedDialog are reused by other tests in the package.
 */
package com.syvitec.xfwsfw;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syvitec.xfwsfw.browser.JeWebChromeClient;
import com.syvitec.xfwsfw.data.LocalConfigs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A page's file input, in both activities.
 */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    /**
     * What the page's file input got; answered[0] tells whether it got anything at all.
     */
    static class PageInput implements ValueCallback<Uri[]> {
        /**
         * Set even when the value is null, so a cancel with no value can be told apart from never
         * being called.
         */
        boolean answered;
        Uri[] value;

        @Override
        public void onReceiveValue(Uri[] uris) {
            answered = true;
            value = uris;
        }
    }

    /**
     * FileProvider keeps the folders of its first use for the life of the class; each test has
     * folders of its own.
     */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // Reached by reflection because the field is private. Clearing the map makes the next URI
        // lookup build its paths from the current test's directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static MainActivity startMain() {
        // The agreement flag is cleared before the activity is built so startup goes straight to
        // the page that the tests drive.
        LocalConfigs.setShowPrivacyAgreement(RuntimeEnvironment.getApplication(), false);
        return Robolectric.buildActivity(MainActivity.class, StartTest.launcherIntent()).setup().get();
    }

    static void grantCameraAndMicrophone() {
        // Both are granted together because the chooser asks for CAMERA and RECORD_AUDIO as one
        // request, as the permission test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    private PageInput openChooser(Activity activity, int webViewId) {
        WebView webView = activity.findViewById(webViewId);
        PageInput input = new PageInput();
        // Returning true tells the WebView that the client kept the callback and will answer it
        // later.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, input, null));
        return input;
    }

    private ShadowActivity.IntentForResult chooserOffersCameraGalleryAndFiles(Activity activity) {
        // The chooser is started for a result, and its request code is what routes the answer back
        // to the file input.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.FILECHOOSER_RESULTCODE, started.requestCode);
        Intent chooser = started.intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // EXTRA_INTENT holds the main choice, the document picker. EXTRA_INITIAL_INTENTS lists the
        // camera first and the gallery second, so the indexes below depend on that order.
        Intent files = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
        assertTrue(files.hasCategory(Intent.CATEGORY_OPENABLE));
        Intent[] extra = (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, extra[0].getAction());
        Uri photo = extra[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is given a content URI from the app's own FileProvider authority, not a file
        // URI.
        assertEquals("content", photo.getScheme());
        assertEquals("com.syvitec.xfwsfw.fileprovider", photo.getAuthority());
        assertEquals(Intent.ACTION_PICK, extra[1].getAction());
        assertEquals("image/*", extra[1].getType());
        return started;
    }

    private void choosesAFileAPhotoOrNothing(Activity activity, int webViewId) throws Exception {
        // A real file is created so the file URI handed back points at an existing path.
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.txt");
        picked.createNewFile();
        PageInput input = openChooser(activity, webViewId);
        ShadowActivity.IntentForResult started = chooserOffersCameraGalleryAndFiles(activity);
        // The result's data URI is what the page must receive, wrapped as a one-element array.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertArrayEquals(new Uri[]{Uri.fromFile(picked)}, input.value);

        // an older WebView asks through the single-item callback
        final Uri[] single = {null};
        WebView webView = activity.findViewById(webViewId);
        ((JeWebChromeClient) shadowOf(webView).getWebChromeClient()).openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri uri) {
                single[0] = uri;
            }
        }, "*/*");
        // The single-item callback path also starts a chooser for result, and only its intent is
        // needed to route the answer.
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Uri.fromFile(picked), single[0]);

        // a content URI whose path is unknown goes back as given
        input = openChooser(activity, webViewId);
        started = shadowOf(activity).getNextStartedActivityForResult();
        Uri document = Uri.parse("content://com.example.documents/document/7");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new Uri[]{document}, input.value);

        // the camera wrote its photo into the file it was given
        input = openChooser(activity, webViewId);
        started = shadowOf(activity).getNextStartedActivityForResult();
        // The camera intent's output URI is read before answering so it can be compared with what
        // the page gets.
        Intent camera = ((Intent[]) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        // RESULT_OK with no data is how a camera capture answers, so the page must get the URI the
        // camera was told to write to.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{(Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, input.value);

        input = openChooser(activity, webViewId);
        started = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel still calls the page's callback, but with null, as the answered flag and null
        // value show.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(input.answered);
        assertNull(input.value);
    }

    @Test
    public void mainActivityHandsTheChosenItemToThePage() throws Exception {
        grantCameraAndMicrophone();
        choosesAFileAPhotoOrNothing(startMain(), R.id.webView);
    }

    @Test
    public void browserHandsTheChosenItemToThePage() throws Exception {
        grantCameraAndMicrophone();
        // AppWebViewActivity's layout names its web view webview in lower case, unlike
        // MainActivity's webView.
        choosesAFileAPhotoOrNothing(BrowserTest.open("https://example.com/form"), R.id.webview);
    }

    @Test
    public void missingPermissionsAreAskedForAndADenialGivesThePageNothing() {
        MainActivity main = startMain();
        PageInput input = openChooser(main, R.id.webView);
        // Neither permission is held in this test, so opening the chooser asks for both instead of
        // starting it.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // Taken off the queue so the later null check sees only activities started after the
        // answer.
        shadowOf(main).getNextStartedActivityForResult(); // the system's permission screen

        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(input.answered);
        assertNull(input.value);
        // No chooser is started after a denial.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertDeniedDialog();

        AppWebViewActivity browser = BrowserTest.open("https://example.com/form");
        input = openChooser(browser, R.id.webview);
        asked = shadowOf(browser).getLastRequestedPermission();
        shadowOf(browser).getNextStartedActivityForResult();
        browser.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // After both grants the page is not answered yet, because the chooser is started instead
        // and the page waits for its result.
        assertFalse(input.answered);
        chooserOffersCameraGalleryAndFiles(browser);
    }

    static void assertDeniedDialog() {
        // Reads whatever dialog is newest, so it must run right after the denial and before any
        // other dialog opens.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.permission_dialog_content),
                ((MaterialDialog) dialog).getContentView().getText().toString());
    }
}
