/*
 * Bridge service answering "getAuthorizationStatus" queries for the permission groups geolocation,
 * addressbook, camera and cameraroll. The constructor fills the group map and then registers the
 * operation handler. That handler looks up the group named by the request's "authID" and asks the
 * PermissionRequester which of its permissions are still missing. The answer carries an overall
 * "authStatus" plus an "authStatusEx" entry per permission marked authorized or unauthorized,
 * while unknown groups and failures map to PermissionError codes. It only reports status and never
 * asks the user.
 */
package com.fenlenix.dynamicengine.security;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.fenlenix.dynamicengine.service.OperationService;
import com.fenlenix.dynamicengine.service.ServiceRequest;
import com.fenlenix.dynamicengine.service.ServiceResponse;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BrowserView;

public class PermissionsCommandHandler extends OperationService {

    /**
     * Error values sent back to the page: code is the machine-readable value and message the text
     * passed along with it to createErrorResponse.
     */
    public enum PermissionError {
        UNAVAILABLE_GROUP("UNAVAILABLE", "group is undefined"),
        GENERIC_ERROR("GENERIC_ERROR", "an error has occurred");

        private String code;

        private String message;

        PermissionError(String code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private Map<String, PermissionGroup> groups;

    private PermissionRequester checker;

    public PermissionsCommandHandler(PermissionRequester checker) {
        super();
        this.checker = checker;
        registerGroups();
        registerCommands();
    }

    private ServiceResponse unavailableResponse(ServiceRequest req) {
        return responseForError(req, PermissionError.UNAVAILABLE_GROUP);
    }

    private ServiceResponse responseForError(ServiceRequest req, PermissionError error) {
        return createErrorResponse(req, error.code, error.getMessage());
    }

    /**
     * Marks the group and every one of its permissions as authorized.
     */
    private ServiceResponse authorizedResponse(ServiceRequest req, PermissionGroup group) {
        try {
            JSONObject response = new JSONObject();
            response.put("authStatus", "authorized");
            String[] permissions = group.getPermissions();
            // A group with null permissions gets only authStatus and no authStatusEx list.
            if (permissions == null) {
                return createOkResponse(req, response);
            }
            JSONArray extendedStatus = new JSONArray();
            for (String permission : permissions) {
                JSONObject value = new JSONObject();
                value.put("permission", permission);
                value.put("value", "authorized");
                extendedStatus.put(value);
            }
            response.put("authStatus", "authorized");
            response.put("authStatusEx", extendedStatus);
            return createOkResponse(req, response);
        } catch (Exception e) {
            AppLogger.error("createPermissionDeniedResponse", e);
            return genericErrorResponse(req);
        }
    }

    /**
     * Lists granted permissions first, then forbidden ones. The overall status is authorized while
     * at least one permission is granted: for geolocation's two permissions with one forbidden, 1
     * < 2 gives authorized, and with both forbidden, 2 < 2 is false and gives unauthorized.
     */
    private ServiceResponse partialResponse(ServiceRequest req, PermissionGroup group, String[] forbidden) {
        try {
            JSONObject response = new JSONObject();
            JSONArray extendedStatus = new JSONArray();
            String[] granted = difference(group.getPermissions(), forbidden);
            for (String permission : granted) {
                JSONObject value = new JSONObject();
                value.put("permission", permission);
                value.put("value", "authorized");
                extendedStatus.put(value);
            }
            for (String permission : forbidden) {
                JSONObject value = new JSONObject();
                value.put("permission", permission);
                value.put("value", "unauthorized");
                extendedStatus.put(value);
            }
            boolean ok = forbidden.length < group.getPermissions().length;
            response.put("authStatus", ok ? "authorized" : "unauthorized");
            response.put("authStatusEx", extendedStatus);
            return createOkResponse(req, response);
        } catch (Exception e) {
            AppLogger.error("createPermissionDeniedResponse", e);
            return genericErrorResponse(req);
        }
    }

    /**
     * A null group means the requested authID is not registered. A group without permissions is
     * authorized without consulting the checker. Otherwise a null answer from the checker means
     * all are granted and anything else gives the mixed answer.
     */
    private ServiceResponse checkAuthorization(PermissionGroup group, ServiceRequest req) {
        if (group == null) return unavailableResponse(req);
        String[] permissions = group.getPermissions();
        if (permissions == null || permissions.length == 0) {
            return authorizedResponse(req, group);
        }
        String[] forbidden = checker.getPermissionsToRequire(permissions);
        // authorized case
        if (forbidden == null) {
            return authorizedResponse(req, group);
        } else {
            // partial authorization case
            return partialResponse(req, group, forbidden);
        }
    }

    private void registerGroups() {
        groups = new HashMap<>();
        groups.put("geolocation", PermissionGroup.geolocation());
        groups.put("addressbook", PermissionGroup.addressBook());
        groups.put("camera", PermissionGroup.camera());
        groups.put("cameraroll", PermissionGroup.cameraRoll());
    }

    /**
     * Returns origin minus any entry found in filter, keeping origin's order, e.g. origin [A, B]
     * and filter [B] give [A]. The result is sized origin.length - filter.length, so it assumes
     * each filter entry occurs in origin exactly once.
     */
    private String[] difference(String[] origin, String[] filter) {
        String[] result = new String[origin.length - filter.length];
        int index = 0;
        for (String permission : origin) {
            boolean push = true;
            for (String exclude : filter) {
                if (exclude.equals(permission)) {
                    push = false;
                    break;
                }
            }
            if (push) {
                result[index] = permission;
                index++;
            }
        }
        return result;
    }

    private ServiceResponse genericErrorResponse(ServiceRequest req) {
        return responseForError(req, PermissionError.GENERIC_ERROR);
    }

    private void registerCommands() {

        operationHandlers.put("getAuthorizationStatus", new ServiceRequest.OperationHandler() {
            @Override
            public ServiceResponse handle(ServiceRequest request, BrowserView view) {

                //Log Service Request
                AppLogger.info("DEPermissionsCommandHandler", "getAuthorizationStatus called");
                JSONObject parameters = request.getRequestData();
                if (parameters != null) {
                    try {
                        AppLogger.info("parameters", parameters.toString());
                        // getString throws when "authID" is absent, which ends in GENERIC_ERROR
                        // below, while an unknown name yields a null group and the UNAVAILABLE
                        // answer.
                        PermissionGroup group = groups.get(parameters.getString("authID"));
                        return checkAuthorization(group, request);
                    } catch (Exception e) {
                        AppLogger.error("getAuthorizationStatus", e);
                    }
                } else {
                    AppLogger.error("parameters is null");
                }
                // Reached when request data is null or anything above throws.
                return genericErrorResponse(request);
            }
        });
    }
}
