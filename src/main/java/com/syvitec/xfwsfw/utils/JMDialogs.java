/*
 * Shows the permission-denied prompt through the browser package's common dialog, adapting plain
 * view click listeners to the dialog library's button callbacks.
 */
package com.syvitec.xfwsfw.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syvitec.xfwsfw.R;

/**
 * Dialogs about permissions, shown through the browser's common dialog.
 */
public class JMDialogs {

    public static Dialog showPermissionsDeniedDialog(Context context, String message,
                                                     View.OnClickListener onPositiveListener,
                                                     View.OnClickListener onNegativeListener) {
        // Title and button labels come from string resources; the positive listener's callback is
        // passed before the negative one's.
        return com.syvitec.xfwsfw.browser.JMDialogs.showCommonDialog(context,
                context.getString(R.string.tip), message,
                context.getString(R.string.ok), context.getString(R.string.cancel),
                buttonCallback(onPositiveListener), buttonCallback(onNegativeListener));
    }

    /**
     * Hands the tapped button to the listener.
     */
    private static MaterialDialog.SingleButtonCallback buttonCallback(final View.OnClickListener listener) {
        // Each listener receives the dialog's button view for the tapped action; listeners must be
        // non-null, as they are called without a check.
        return new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                listener.onClick(dialog.getActionButton(which));
            }
        };
    }
}
