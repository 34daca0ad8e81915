/*
 * Keeps the registered controllers by key and runs them for the page in two ways. present launches
 * a controller's Intent for result on the stored Activity, after asking the permission manager for
 * any permissions the controller requires, and records one PendingRequest. onActivityResult later
 * matches that request by its code, parses the result through the same controller and fires the
 * callback. requestData instead calls the controller's execute directly and relays its callback.
 * setActivity must be called before present, and only one presentation can be pending at a time.
 */
package com.fenlenix.dynamicengine.controller;

import android.app.Activity;
import android.content.Intent;

import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

public class ControllerManager implements ControllerRegistry {

    public interface PresentCallback {
        void onResult(JSONObject result, String errorCode, String errorDescr);
    }

    public interface DataCallback {
        void onResult(JSONObject result, String errorCode, String errorDescr);
    }

	private static ControllerManager instance;
	/**
	 * Optional; while it is null, present cannot ask for permissions.
	 */
	private PermissionRequester permissionManager = null;
	private HashMap<String, Controller> controllers = new HashMap<String, Controller>();
	/**
	 * At most one outstanding presentation. It is set once the activity has been started and
	 * cleared after its result is delivered.
	 */
	private PendingRequest pendingRequest;
	private Random random = new SecureRandom();

    /**
     * Request codes run from the base to base + range - 1, here 1000 to 1999.
     */
    private static int requestCodeBase = 1000;
    private static int requestCodeRange = 1000;
    private Activity activity;

	public static ControllerManager getInstance() {
		if (instance == null) {
			instance = new ControllerManager();
		}
		return instance;
	}
	
	private ControllerManager() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingRequest == null)
            return;
        // Results with other request codes, such as those of activities started elsewhere, are
        // ignored and leave the pending request in place.
        if (pendingRequest.getRequestCode() != requestCode)
            return;
		Controller controller = controllers.get(pendingRequest.getControllerKey());
		JSONObject result = controller.parseResult(resultCode, data);
		// A controller that parses no result still answers the page with an empty object.
		if (result == null)
			result = new JSONObject();
		pendingRequest.getCallback().onResult(result, null, null);
		// Cleared only after the callback, so any new present is refused until this point.
		pendingRequest = null;
	}

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

	@Override
	public void register(Controller controller) {
		// A second controller with the same key replaces the first.
		controllers.put(controller.getControllerKey(), controller);
	}

    public void setPermissionManager(PermissionRequester permissionManager){
        this.permissionManager = permissionManager;
        // Only controllers registered so far receive the manager; controllers registered later are
        // not updated by this call.
        for(Controller controller : controllers.values()){
            controller.attachPermissionManager(permissionManager);
        }
    }

	public void present(final String controllerKey, final JSONObject data, final PresentCallback callback) {
		Controller controller = controllers.get(controllerKey);
		if (controller != null) {
            // A second presentation is refused while one is pending, whatever its key.
            if (pendingRequest != null) {
                callback.onResult(new JSONObject(), "CONTROLLER_ALREADY_ON_SCREEN", "Another controller is already on screen." );
            } else {
                final Intent intent = controller.buildIntent(data);
                if (intent == null) {
                    callback.onResult(new JSONObject(), "CONTROLLER_NOT_INITIALIZED", "The controller did not return a valid intent.");
                    return;
                }
                final int requestCode = nextRequestCode();
                // Without a permission manager nothing can be checked: the controller's own list
                // stands, and a controller that needs any permission gets PERMISSION_ERROR below.
                String[] permissionRequested = permissionManager == null ? controller.getRequiredPermissions()
                        : permissionManager.getPermissionsToRequire(controller.getRequiredPermissions());
                // A null list means nothing has to be requested, so the activity starts right
                // away.
                if(permissionRequested == null){
                    activity.startActivityForResult(intent, requestCode);
                    pendingRequest = new PendingRequest(controllerKey, requestCode, callback);
                }
                else{
                    AppLogger.info("Presentation controller require permission", Arrays.toString(permissionRequested));
                    if(permissionManager != null) {
                        permissionManager.requirePermissions(permissionRequested, new PermissionRequester.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                AppLogger.info("Permissions granted");
                                activity.startActivityForResult(intent, requestCode);
                                // The launch and the pending request happen only after the grant,
                                // inside the callback.
                                pendingRequest = new PendingRequest(controllerKey, requestCode, callback);
                            }

                            @Override
                            public void onDenied(String[] permissions, int[] grantResults) {
                                AppLogger.error("Permissions denied: ", Arrays.toString(permissions) + " => " + Arrays.toString(grantResults));
                                callback.onResult(new JSONObject(), "PERMISSION_ERROR", "User reject any required permission");
                            }
                        });
                    }else{
                        AppLogger.error("Permission manager is not available");
                        callback.onResult(new JSONObject(), "PERMISSION_ERROR", "Permission manager is not available: cannot check your permission");
                    }
                }
            }
		} else {
            callback.onResult(new JSONObject(), "CONTROLLER_NOT_FOUND", "Controller for the key" + controllerKey + " not found." );
		}
	}

	public void requestData(final String controllerKey, final JSONObject data, final DataCallback callback) {
		 Controller controller = controllers.get(controllerKey);
        if (controller != null) {
            // There is no pending-request check here, so execute may run while a presentation is
            // on screen. Its result, including any error code, is relayed unchanged.
            controller.execute(data, new Controller.ResultCallback() {
                @Override
                public void onResult(JSONObject result, String errorCode, String errorDescr) {
                    callback.onResult(result, errorCode, errorDescr);
                }
            });
        } else {
            callback.onResult(new JSONObject(), "CONTROLLER_NOT_FOUND", "Controller for the key" + controllerKey + " not found.");
        }
	}

    int nextRequestCode() {
        // nextInt(1000) gives 0 to 999, so a draw of 42 yields request code 1042.
        return requestCodeBase + random.nextInt(requestCodeRange);
    }
	
}
