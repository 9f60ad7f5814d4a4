/*
 * Opens a local file in whatever app handles its type, handing it over as a FileProvider content
 * URI with read permission granted.
 */
package com.syvitec.xfwsfw.browser;

import android.content.Context;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import com.syvitec.xfwsfw.utils.CameraTools;

import java.io.File;
import java.util.Locale;

public class FileManageUtils {

    /**
     * Opens the file in an app for its type.
     *
     * @throws android.content.ActivityNotFoundException when no app can open it
     */
    public static void openFileByType(Context context, File file) {
        String name = file.getName();
        // The extension is the text after the last dot, lowercased, so "Report.PDF" looks up
        // "pdf"; a name without a dot passes the whole name to the lookup.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(CameraTools.getUriByPhotoFile(context, file), mimeType == null ? "*/*" : mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
