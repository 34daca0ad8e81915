package com.fenlenix.dynamicengine.security;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Maps each permission request code to its callback until handlePermissionResult delivers the
 * outcome. The activity is held weakly, so requests fail as denials once it is gone.
 */
public class PermissionRequester
{


    public interface PermissionCallback
    {
        /**
         * Gets called if all permissions were granted.
         */
        void onGranted();

        /**
         * Gets called if at least one permission was denied, no results were received or the base activity is gone.
         *
         * @param permissions
         * @param grantResults The results passed to the onRequestPermissionsResult callback.
         */
        void onDenied(String[] permissions, int[] grantResults);
    }

    /**
     * The counter is static, so request codes stay unique across all instances; it starts at 0.
     */
    private static AtomicInteger requestCodeCounter = new AtomicInteger(0);

    private WeakReference<Activity> activityRef;

    private Map<Integer, PermissionCallback> callbacks = new ConcurrentHashMap<>();

    private PermissionRequester(Activity baseActivity)
    {
        activityRef = new WeakReference<>(baseActivity);
    }

    private static int nextRequestCode() {
        return requestCodeCounter.getAndIncrement();
    }

    /**
     * Create new instance of {@link PermissionRequester}
     * Activity reference is keep as WeakReference
     * @param baseActivity for checking permission
     * @return new instance
     */
    public static PermissionRequester create(Activity baseActivity)
    {
        return new PermissionRequester(baseActivity);
    }

    /**
     * Notifies {@link PermissionRequester} of a request permissions result via the grantResults array.
     * This method should be called with the values passed to <code>onRequestPermissionsResult</code> of the called activity.
     *
     * @param requestCode  the request code associated to the permission call
     * @param permissions
     * @param grantResults
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        com.fenlenix.dynamicengine.utils.AppLogger.info(PermissionRequester.class.getCanonicalName(), "onRequestPermissionsResult :" + requestCode);
        // Removing the entry makes each callback fire at most once. A repeated or unknown code is
        // only logged.
        PermissionCallback permissionCallback = callbacks.remove(requestCode);
        if (permissionCallback != null)
        {
            // Empty results, as with an interrupted request, are reported as a denial.
            if (grantResults.length > 0)
            {
                boolean granted = true;
                for (int result : grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    permissionCallback.onGranted();
                }
                else
                {
                    permissionCallback.onDenied(permissions, grantResults);
                }
            }
            else
            {
                permissionCallback.onDenied(permissions, grantResults);
            }
        } else {
            com.fenlenix.dynamicengine.utils.AppLogger.error("onRequestPermissionsResult invoked without callback");
        }
    }

    /**
     * Requests the given permissions.
     * Callback is saved by request code and is called by invoking {@link #handlePermissionResult}
     *
     * @param permissions permission to request
     * @param callback    to be called after the request
     */
    public void requirePermissions(String[] permissions, PermissionCallback callback) {
        Activity activity = activityRef.get();
        if (activity == null) {
            com.fenlenix.dynamicengine.utils.AppLogger.error("requirePermissions called but permissionManager is invalid because base activity is null");
            // The results array keeps its default zeros, which equal PERMISSION_GRANTED. Here the
            // onDenied call itself carries the meaning, not the values.
            int[] errorResults = new int[permissions.length];
            callback.onDenied(permissions, errorResults);
        } else {
            int myRequestCode = nextRequestCode();
            // The callback is stored before the request so that an immediate result finds it.
            callbacks.put(myRequestCode, callback);

            for (String permission : permissions) {
                // The rationale is only logged; the request proceeds either way.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    com.fenlenix.dynamicengine.utils.AppLogger.warn("Permission "+ permission +" require permissionRationale!");
                }
            }
            ActivityCompat.requestPermissions(activity, permissions, myRequestCode);
        }
    }

    /**
     * Test if request code belongs to a pending permission request
     * @param requestCode to test
     * @return true if a callback is still saved for the request code
     */
    public boolean hasCallback(int requestCode)
    {
        return callbacks.containsKey(requestCode);
    }

    /**
     * get list of permission to require
     * if a permission is granted is not returned
     * if activity is null method return all permission on params
     *
     * @param permissions to test
     * @return list of permission to require or null if no request
     */
    public String[] getPermissionsToRequire(String [] permissions) {
        Activity activity = activityRef.get();

        // Null input returns null even when the activity is gone.
        if (permissions == null) {
            return null;
        }
        if (activity == null) {
            com.fenlenix.dynamicengine.utils.AppLogger.error("getPermissionToRequire called but permissionManager is invalid because base activity is null");
            // Without an activity nothing can be checked, so the same array is returned unchanged.
            return permissions;

        } else {
            List<String> permissionToRequire = new ArrayList<>();
            for (String permission : permissions) {
                int granted = ContextCompat.checkSelfPermission(activity, permission);
                if (granted != PackageManager.PERMISSION_GRANTED) {
                    permissionToRequire.add(permission);
                }
            }
            // Null, not an empty array, means nothing needs requesting.
            if (permissionToRequire.size() > 0) {
                return permissionToRequire.toArray(new String[permissionToRequire.size()]);
            } else {
                return null;
            }
        }
    }
}
