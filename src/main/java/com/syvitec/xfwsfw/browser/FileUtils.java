package com.syvitec.xfwsfw.browser;

import java.io.File;

public class FileUtils {

    /**
     * @return true when the file is gone afterwards
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        return !file.exists() || file.delete();
    }
}
