/*
 * Thin wrapper over android.util.Log with one tag. Every method except release_e checks
 * Log.isLoggable at each call, so a change to the tag's log level takes effect without restarting
 * the app.
 */
package com.lanretix.android.lola.client.util;

import android.util.Log;

/**
 * Debug lines go to android.util.Log only while the tag is loggable at DEBUG. release_e always
 * writes.
 */
public class LogUtil {
    private static final String TAG = "LOLa";

    private LogUtil() {
    }

    private static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    private static String caller() {
        // Index 0 is caller() itself, 1 is methodStart or methodEnd, and 2 is the method that
        // called them; for example, it yields "OidcParam#getOidcAuthzAuReqUrl". The index fits
        // only those two callers.
        StackTraceElement e = new Throwable().getStackTrace()[2];
        return e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1) + "#" + e.getMethodName();
    }

    public static void methodStart(String msg) {
        if (isDebug()) {
            Log.d(TAG, caller() + " start " + msg);
        }
    }

    public static void methodEnd(String msg) {
        if (isDebug()) {
            Log.d(TAG, caller() + " end " + msg);
        }
    }

    public static void i(String msg) {
        if (isDebug()) {
            Log.i(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (isDebug()) {
            // String.valueOf prints a null message as "null".
            Log.e(TAG, String.valueOf(msg));
        }
    }

    public static void printStackTrace(Throwable t) {
        if (isDebug()) {
            Log.e(TAG, "", t);
        }
    }

    public static void release_e(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Debug logging must be off for the release environment.
     */
    public static boolean isLogSettingValid(String serverEnv) {
        // False only for "release" with debug logging on; any other environment passes whatever
        // the log level.
        return !("release".equals(serverEnv) && isDebug());
    }
}
