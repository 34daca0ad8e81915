package com.fenlenix.almasraf.util;

import android.util.Log;

/**
 * Log helper of the app layer. EngineStarter switches it on or off at start up.
 */
public class AppLogger {

    private static final String TAG = "AlMasraf";

    private static boolean enabled;

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static void info(String message) {
        if (!enabled) {
            return;
        }

        Log.i(TAG, message);
    }

    public static void error(String message) {
        if (!enabled) {
            return;
        }

        Log.e(TAG, message);
    }
}
