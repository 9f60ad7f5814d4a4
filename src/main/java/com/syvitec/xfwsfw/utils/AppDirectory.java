/*
 * Resolves an app folder on external storage and hands out named subfolders beneath it, creating
 * each one on demand. The base path is cached in one static field, computed lazily from the
 * external storage root unless setExternalDirectory has stored another. Every subfolder getter
 * goes through getDirectory, which reads that base on each call, so changing it only affects later
 * calls.
 */
package com.syvitec.xfwsfw.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * 应用目录
 */
public class AppDirectory {
    // 外部存储根路径
    private static String mExternalDirectory;

    public static String getExternalDirectory() {
        // 初始化路径
        if (TextUtils.isEmpty(mExternalDirectory)) {
            mExternalDirectory = Environment.getExternalStorageDirectory().getPath() + "/XFWSFW/";
        }
        return mExternalDirectory;
    }

    public static void setExternalDirectory(String externalDirectory) {
        mExternalDirectory = externalDirectory;
    }

    private static File getDirectory(String dir) {
        File f = new File(getExternalDirectory());
        f = new File(f, dir);
        // mkdirs also creates missing parents, so the first request for any subfolder creates the
        // base folder as well.
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    /**
     * 获取临时目录
     */
    public static File getTempDirectory() {
        return getDirectory("temp");
    }

    /**
     * 获取图像缓存目录
     */
    public static File getImageCacheDirectory() {
        return getDirectory(".imageCache");
    }

    /**
     * 获取视频目录
     */
    public static File getVideoDirectory() {
        return getDirectory("video");
    }

    /**
     * 获取图像目录
     */
    public static File getImageDirectory() {
        return getDirectory("image");
    }

    /**
     * 获取文档目录
     */
    public static File getFileDirectory() {
        return getDirectory("file");
    }

    /**
     * 获取音频目录
     */
    public static File getVoiceDirectory() {
        return getDirectory("voice");
    }

    /**
     * 获取媒体文件目录
     */
    public static File getMediaDirectory() {
        return getDirectory("media");
    }

    /**
     * 获取日志目录
     */
    public static File getLogDirectory() {
        return getDirectory("log");
    }
}
