/*
 * Boots the app under Robolectric the way the launcher would and prints the view tree of the
 * activity that ends up on top. It is an inspection tool and has no assertions. start builds each
 * activity through setup and drains the main looper so any activity it starts is queued. launch
 * follows that chain, and print walks the views depth-first, indenting two spaces per level.
 */
package com.syvitec.xfwsfw;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the system would: XFApplication, then the manifest's launcher activity, and
 * any activity that it starts on top. Prints the screen of the activity on top.
 * Run with {@code mvn -q test -Dtest=LaunchApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity top = start(intent);
        Intent next;
        // Stops at the first activity that starts nothing, or that starts an intent without a
        // component, since only explicit intents can be built here.
        while ((next = shadowOf(top).getNextStartedActivity()) != null && next.getComponent() != null) {
            top = start(next);
        }
        System.out.println("Activity on top: " + top.getClass().getName());
        print(top.getWindow().getDecorView(), "");
    }

    private Activity start(Intent intent) throws ClassNotFoundException {
        // The class is loaded from the component's name, so any activity of the app can be
        // followed rather than a fixed list.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs posted work that is due, so an activity started from a posted task is queued before
        // launch asks for the next one.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    private void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // An id prints as its resource entry name, for example a button with id ok and text OK
        // prints as Button #ok "OK".
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof WebView) {
            line.append(" url=").append(shadowOf((WebView) view).getLastLoadedUrl());
        }
        System.out.println(line);
        // A WebView's internal children are skipped; its last loaded URL is printed instead.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
