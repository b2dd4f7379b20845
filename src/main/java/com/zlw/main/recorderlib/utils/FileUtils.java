/*
 * Small file and time helpers: making a folder when it is absent, and formatting the current time
 * with a SimpleDateFormat the caller supplies.
 */
package com.zlw.main.recorderlib.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {
    /**
     * True when the folder exists or was made.
     */
    public static boolean createOrExistsDir(String dirPath) {
        File dir = new File(dirPath);
        // A plain file at the path gives false.
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }

    public static String getNowString(SimpleDateFormat format) {
        return format.format(new Date());
    }
}
