/*
 * Bridge request handler that gates a request on a fixed set of permissions. onRequest asks the
 * PermissionRequester which of them still need granting. When none do, it calls the subclass's
 * onPermissionGranted at once; otherwise it asks for the missing ones and routes the outcome to
 * onPermissionGranted or onPermissionDenied. The denied path reports to the page by running a
 * Communicator.onPermissionDenied JavaScript call with a JSON list of permissions and their result
 * codes.
 */
package com.fenlenix.dynamicengine.security;

import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.dynamicengine.view.RequestRouter;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PermissionRequestHandler implements RequestRouter.RequestHandler {
    private PermissionRequester checker;
    private String[] permissions;

    public PermissionRequestHandler(PermissionRequester checker, String[] permissions) {
        this.checker = checker;
        this.permissions = permissions;
    }

    /**
     * Pairs each permission with the result at the same index, e.g. (["CAMERA"], [-1]) gives
     * {"permissions":[{"permission":"CAMERA","value":-1}]}. grants must be at least as long as
     * deniedPermissions; any exception yields an empty object.
     */
    private JSONObject createDeniedJson(String[] deniedPermissions, int[] grants) {
        try {
            JSONObject response = new JSONObject();
            JSONArray permissionList = new JSONArray();
            for (int i = 0; i < deniedPermissions.length; i++) {
                JSONObject value = new JSONObject();
                value.put("permission", deniedPermissions[i]);
                value.put("value", grants[i]);
                permissionList.put(value);
            }
            response.put("permissions", permissionList);
            return response;
        } catch (Exception e) {
            AppLogger.error("createPermissionDeniedResponse", e);
            return new JSONObject();
        }
    }

    @Override
    public void onRequest(final BridgeRequest request, final BrowserView view) {

        String[] forbidden = checker.getPermissionsToRequire(permissions);
        // Only a null answer means nothing is missing; an empty array still goes through
        // requirePermissions.
        if (forbidden == null) {
            onPermissionGranted(request, view);
        } else {
            checker.requirePermissions(
                    forbidden,
                    new PermissionRequester.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            AppLogger.info("handle success permission check");
                            onPermissionGranted(request, view);
                        }

                        @Override
                        public void onDenied(String[] permissions, int[] results) {
                            AppLogger.warn("handle fail permission check");
                            onPermissionDenied(request, view, permissions, results);
                        }
                    }
            );
        }
    }

    /**
     * Overridable; the default logs the refusal and notifies the page, skipping the page call when
     * no view is given.
     */
    public void onPermissionDenied(BridgeRequest request, BrowserView view, String[] originalRequestedPermissions, int[] results) {
        AppLogger.error("Permission denied: " + Arrays.toString(originalRequestedPermissions) + "| result: " + Arrays.toString(results));
        if (view != null) {
            JSONObject detail = createDeniedJson(originalRequestedPermissions, results);
            view.runJavascript(AppLogger.buildNativeCall("Communicator.onPermissionDenied", new String[]{detail.toString()}));
        } else {
            AppLogger.error("onPermissionDenied called with null webview");
        }
    }

    public abstract void onPermissionGranted(BridgeRequest request, BrowserView view);
}
