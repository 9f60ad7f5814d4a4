/*
 * Builds and shows a material dialog whose buttons appear only when given a label, and returns the
 * dialog already on screen so callers can dismiss it.
 */
package com.syvitec.xfwsfw.browser;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 *Dialog
 *
 * */

public class JMDialogs {
    public static Dialog showCommonDialog(Context context, String title, String message,
                                          String positiveText, String negativeText,
                                          MaterialDialog.SingleButtonCallback onPositiveListener,
                                          MaterialDialog.SingleButtonCallback onNegativeListener) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.title(title).content(message);
        // An empty or null label leaves the button out, so its listener is never registered; a
        // label with a null listener, as JeDownloadListener passes for cancel, still adds the
        // button.
        if (!TextUtils.isEmpty(positiveText)) {
            builder.positiveText(positiveText);
            builder.onPositive(onPositiveListener);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            builder.negativeText(negativeText);
            builder.onNegative(onNegativeListener);
        }
        final MaterialDialog materialDialog = builder.build();
        materialDialog.show();
        return materialDialog;
    }

}
