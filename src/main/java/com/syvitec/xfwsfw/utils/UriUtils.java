/*
 * Resolves a URI to a file system path: file URIs give their path, content URIs are asked for
 * their media data column, and any other scheme gives an empty string.
 */
package com.syvitec.xfwsfw.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class UriUtils {
    private static final String TAG = "UriUtils";

    /**
     * The file path behind a file or content URI, empty when there is none.
     */
    public static String getUriRealPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                // A null cursor, a cursor with no rows or a null column value all end in the empty
                // string.
                if (cursor != null && cursor.moveToFirst()) {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    return path == null ? "" : path;
                }
            } catch (Exception e) {
                // A missing data column makes getColumnIndexOrThrow throw, which lands here and
                // falls through to the empty result.
                Log.e(TAG, "can not query the path of " + uri, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return "";
    }
}
