/*
 * Writes Android log messages through one process-wide level that every call checks.
 */
package com.calnotix.callkit.util;

import android.util.Log;

/**
 * Log gate of the kit: only messages at or above the level are written. SdkHelper.setDebug
 * switches between DEBUG and WARN.
 */
public class Logger {
    private static int level = Log.WARN;

    public static void setLevel(int level) {
        Logger.level = level;
    }

    /**
     * Android priorities rise from VERBOSE to ERROR, so the default WARN drops debug messages
     * while warnings pass.
     */
    public static boolean isLoggable(int priority) {
        return priority >= level;
    }

    public static void debug(String tag, String msg) {
        if (isLoggable(Log.DEBUG)) Log.d(tag, String.valueOf(msg));
    }

    public static void debug(Class<?> clazz, String msg) {
        debug(clazz.getSimpleName(), msg);
    }

    public static void warn(Class<?> clazz, String msg) {
        if (isLoggable(Log.WARN)) Log.w(clazz.getSimpleName(), String.valueOf(msg));
    }

    public static void error(Class<?> clazz, String msg) {
        // Errors skip the level check and are always written; String.valueOf turns a null message
        // into "null".
        Log.e(clazz.getSimpleName(), String.valueOf(msg));
    }
}
