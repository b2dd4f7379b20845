/*
 * Formats the args with String.format and writes the result to the Android error log.
 */
package com.zlw.main.recorderlib.utils;

import android.util.Log;

public class Logger {
    public static void e(String tag, String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }
}
