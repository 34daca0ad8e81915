package com.fenlenix.dynamicengine.utils;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted: a build signed with test keys, an su binary in one of
 * the usual Android locations, or the Superuser app.
 */
public class RootDetector {

    private static final String[] ROOT_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
    };

    public static boolean isRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            AppLogger.debug("build signed with test-keys");
            return true;
        }
        for (String path : ROOT_PATHS) {
            if (new File(path).exists()) {
                AppLogger.debug("root indicator found: " + path);
                return true;
            }
        }
        return false;
    }

}
