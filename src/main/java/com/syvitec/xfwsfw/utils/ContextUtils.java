/*
 * Starts an activity for a result through the given activity and request code.
 */
package com.syvitec.xfwsfw.utils;

import android.app.Activity;
import android.content.Intent;

public class ContextUtils {

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
