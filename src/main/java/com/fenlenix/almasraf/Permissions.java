/*
 * Groups permission-name constants; Messaging holds the push message permission suffix.
 */
package com.fenlenix.almasraf;

/**
 * Permission name constants
 */
public final class Permissions {
    public static final class Messaging {
        public static final String messagePermissionSuffix = ".permission.C2D_MESSAGE";
    }
}
