/*
 * Named sets of Android runtime permissions exposed to the bridge; each factory builds a fresh
 * group whose name matches the key under which PermissionsCommandHandler registers it.
 */
package com.fenlenix.dynamicengine.security;

import android.Manifest;
import android.os.Build;

public class PermissionGroup {

    private String name;

    private String[] permissions;

    public PermissionGroup(String name, String[] permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    public static PermissionGroup geolocation() {
        return new PermissionGroup("geolocation", new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        });
    }

    public static PermissionGroup camera() {
        return new PermissionGroup("camera", new String[]{
                Manifest.permission.CAMERA
        });
    }

    public static PermissionGroup cameraRoll() {
        // From API 16 on, camera roll access needs READ_EXTERNAL_STORAGE; below it the group holds
        // no permissions, which checkAuthorization reports as authorized without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return new PermissionGroup("cameraroll", new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE
            });
        } else {
            return new PermissionGroup("cameraroll", new String[0]);
        }
    }

    public static PermissionGroup addressBook() {
        return new PermissionGroup("addressbook", new String[]{
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
        });
    }

    /**
     * Returns the stored array itself, so a caller that changes it changes the group.
     */
    public String[] getPermissions() {
        return permissions;
    }
}
