package com.syvitec.xfwsfw.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Files for the camera to write and the content URIs that hand them to other apps.
 */
public class CameraTools {
    /**
     * Must match the FileProvider's authority in the manifest.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.syvitec.xfwsfw.fileprovider";

    /**
     * @param dirPath the folder for the file; null or empty for the app's image folder
     */
    public static File createImageFile(String dirPath) throws IOException {
        File dir = TextUtils.isEmpty(dirPath) ? AppDirectory.getImageDirectory() : new File(dirPath);
        File file = new File(dir, BitmapUtils.getPhotoFileName());
        file.createNewFile();
        return file;
    }

    public static Uri getUriByPhotoFile(Context context, File file) {
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }
}
