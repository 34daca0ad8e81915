/*
 * Runs four location commands against a connector from PlayServicesConnector and the system
 * LocationManager. execute dispatches on the "command" field. The current-location and tracking
 * commands first check that GPS or network location is on, then that location permissions are
 * held, requesting them if not, and only then connect and ask for updates. Tracking listeners are
 * kept by trackingId, and the connector is stopped whenever a stop or a single fix leaves that map
 * empty.
 */
package com.fenlenix.dynamicengine.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.fenlenix.dynamicengine.controller.Controller;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the four location commands sent to execute and reports every outcome through
 * ResultCallback as (result, error code, message). Tracking sessions are keyed by the caller's
 * trackingId.
 */
public class LocationServiceHandler extends Controller implements PlayServicesConnector.ConnectionListener {

    /**
     * Fine and coarse location; the status report and both request commands check this same list.
     */
    private static final String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};


    private Context context;
    private PlayServicesConnector locationClient;
    /**
     * Holds the active tracking listener for each trackingId. Entries are added only after a
     * successful connection, and the map being empty is what lets stopServiceIfNoListeners stop
     * the connector.
     */
    private Map<String, LocationListener> listeners;

    public LocationServiceHandler(Context context) {
        super("DELocationServiceHandler");
        this.context = context;
        listeners = new ConcurrentHashMap<>();
        // This handler is the connector's standing listener, but its own connection callbacks only
        // log; each request passes its own ConnectionListener to connect, and that is where the
        // work happens.
        locationClient = PlayServicesConnector.getInstance(context);
        locationClient.setListener(this);
    }

    @Override
    public Intent buildIntent(JSONObject data) {
        return null;
    }

    @Override
    public JSONObject parseResult(int requestCode, Intent intent) {
        return null;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        AppLogger.debug("DELocationServiceHandler onConnectionSuspended");
    }

    @Override
    public void onConnected(Bundle bundle) {
        AppLogger.debug("DELocationServiceHandler onConnect");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLogger.debug("onConnectionFailed");
    }

    @Override
    public void execute(JSONObject data, final ResultCallback callback) {
        try {
            // A missing "command" field throws JSONException and ends in the same UNKNOWN reply as
            // an unrecognised command.
            String command = data.getString("command");
            if ("getCurrentLocation".equals(command)) {
                handleGetCurrentLocation(data, callback);
            } else if ("startLocationTracking".equals(command)) {
                handleStartLocationUpdate(data, callback);
            } else if ("stopLocationTracking".equals(command)) {
                handleStopLocationTracking(data, callback);
            } else if ("getLocationServiceStatus".equals(command)) {
                handleGetLocationServiceStatus(data, callback);
            } else {
                callback.onResult(new JSONObject(), "UNKNOWN", "An unexpected error has occurred");
            }
        } catch (JSONException ex) {
            AppLogger.error("Exception in handleData", ex);
            callback.onResult(new JSONObject(), "UNKNOWN", "An unexpected error has occurred");
        }
    }

    private void handleGetLocationServiceStatus(JSONObject data, ResultCallback callback) {
        AppLogger.debug("handleGetLocationServiceStatus");
        try {
            // Uses the same GPS-or-network rule as isLocationAvailable, but here an exception
            // produces an UNKNOWN error instead of a false flag.
            LocationManager manager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
            boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Only reports status and never prompts; a null from getPermissionsToRequire is read
            // as every listed permission already held.
            String[] permissions = getPermissionManager().getPermissionsToRequire(LOCATION_PERMISSIONS);
            boolean serviceAuthorized = permissions == null;

            JSONObject locationServiceStatus = new JSONObject();
            locationServiceStatus.put("serviceEnabled", gpsEnabled || networkEnabled);
            locationServiceStatus.put("serviceAuthorized", serviceAuthorized);
            // If getPermissionsToRequire returned only fine location, the result is
            // {"serviceEnabled":true,"serviceAuthorized":false,"serviceAuthorizationEx":[{"permission":"android.permission.ACCESS_FINE_LOCATION"}]}.
            if (permissions != null) {
                putPermissionDenied(permissions, locationServiceStatus, "serviceAuthorizationEx");
            }

            callback.onResult(locationServiceStatus, null, null);
        } catch (Exception ex) {
            AppLogger.error("Exception in handleGetLocationServiceStatus", ex);
            callback.onResult(new JSONObject(), "UNKNOWN", "An unexpected error has occurred");
        }
    }

    private void handleStopLocationTracking(JSONObject data, ResultCallback callback) {
        try {
            String trackId = data.getString("trackingId");
            // Removing first means a repeated stop for the same id finds nothing and gets
            // GENERIC_ERROR. A stop sent before the start's connection completed gets the same
            // reply, since the listener is stored only on connect.
            LocationListener listener = listeners.remove(trackId);
            if (listener != null) {
                locationClient.removeUpdates(listener);
                // Runs after the removal, so the emptiness check already sees this session gone.
                stopServiceIfNoListeners();
                callback.onResult(new JSONObject(), null, null);
            } else {
                callback.onResult(new JSONObject(), "GENERIC_ERROR", "listener not exists");
            }

        } catch (Exception ex) {
            AppLogger.warn("Exception in handleStopLocationTracking");
            callback.onResult(new JSONObject(), "UNKNOWN", "An unexpected error has occurred");
        }
    }

    private void handleStartLocationUpdate(final JSONObject data, final ResultCallback callback) {
        // Availability is checked before permissions, so with location switched off the caller
        // gets SERVICE_NOT_ENABLED without any permission prompt.
        if (!isLocationAvailable()) {
            sendServiceNotEnabled(callback);
            return;
        }
        String[] permissions = getPermissionManager().getPermissionsToRequire(LOCATION_PERMISSIONS);
        // Already-held permissions start updates at once; otherwise the start continues in
        // onGranted or ends with PERMISSION_DENIED in onDenied.
        if (permissions == null) {
            startLocationUpdates(data, callback);
        } else {
            getPermissionManager().requirePermissions(permissions, new PermissionRequester.PermissionCallback() {
                @Override
                public void onGranted() {
                    startLocationUpdates(data, callback);
                }

                @Override
                public void onDenied(String[] denied, int[] errors) {
                    AppLogger.warn("Permission denied", "handleStartLocationUpdate");
                    sendPermissionDenied(denied, errors, callback);
                }
            });
        }
    }

    private void stopServiceIfNoListeners() {
        // Reached after a stop and after each single fix; an empty map means no tracking session
        // still needs the connector.
        if (listeners.size() <= 0) {
            locationClient.stop();
        }
    }


    private void startLocationUpdates(final JSONObject data, final ResultCallback callback) {
        try {
            // Read before connecting, so a request without trackingId fails with UNKNOWN and never
            // touches the connector.
            final String trackId = data.getString("trackingId");

            // Each fix goes through the same callback, so one start command yields a callback per
            // location until the session is stopped.
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    sendLocation(data, callback, location);
                }
            };

            locationClient.connect(new PlayServicesConnector.ConnectionListener() {
                @Override
                public void onConnected(Bundle bundle) {
                    // A session started again with the same trackingId replaces the earlier one.
                    LocationListener previous = listeners.put(trackId, listener);
                    // Dropping the old listener's updates keeps the earlier caller's callback from
                    // receiving fixes alongside the new one.
                    if (previous != null)
                        locationClient.removeUpdates(previous);
                    LocationRequest locationRequest = createLocationRequest(data);
                    locationClient.requestUpdates(locationRequest, listener);
                }

                @Override
                public void onConnectionSuspended(int cause) {

                }

                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    // A failed connection stores no listener, so a later stop for this trackingId
                    // returns GENERIC_ERROR.
                    sendConnectionFailed(callback);
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
            callback.onResult(new JSONObject(), "UNKNOWN", "An unexpected error has occurred");
        }
    }

    /**
     * A one-shot request never enters the listeners map, so stopLocationTracking cannot cancel it.
     */
    private void requestCurrentLocation(final JSONObject data, final ResultCallback callback) {
        locationClient.connect(new PlayServicesConnector.ConnectionListener() {
            @Override
            public void onConnected(Bundle bundle) {
                LocationRequest locationRequest = createLocationRequest(data);
                locationClient.requestSingleUpdate(locationRequest, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        sendLocation(data, callback, location);
                        // Stops the connector after the single fix only when no tracking session
                        // is active, so a one-shot request never cuts off running tracking.
                        stopServiceIfNoListeners();
                    }
                });
            }

            @Override
            public void onConnectionSuspended(int cause) {

            }

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                sendConnectionFailed(callback);
            }
        });
    }

    private void handleGetCurrentLocation(final JSONObject data, final ResultCallback callback) {

        // Same order as the tracking start: service check, then permissions, then connect.
        if (!isLocationAvailable()) {
            sendServiceNotEnabled(callback);
            return;
        }
        String[] permissions = getPermissionManager().getPermissionsToRequire(LOCATION_PERMISSIONS);
        if (permissions == null) {
            requestCurrentLocation(data, callback);
        } else {
            getPermissionManager().requirePermissions(permissions, new PermissionRequester.PermissionCallback() {
                @Override
                public void onGranted() {
                    requestCurrentLocation(data, callback);
                }

                @Override
                public void onDenied(String[] denied, int[] errors) {
                    AppLogger.warn("Permission denied", "handleGetCurrentLocation");
                    sendPermissionDenied(denied, errors, callback);
                }
            });
        }
    }

    @NonNull
    private LocationRequest createLocationRequest(final JSONObject data) {
        // Missing or non-numeric fields fall back to defaults. For {"interval":10000}, the request
        // gets a 10000 ms interval, fastest interval 0, smallest displacement 1 metre and
        // PRIORITY_HIGH_ACCURACY.
        int fasterIntervall = data.optInt("fasterIntervall", 0);
        int smallestDisplacement = data.optInt("smallestDisplacement", 1);
        int interval = data.optInt("interval", 5000);
        int priority = data.optInt("priority", LocationRequest.PRIORITY_HIGH_ACCURACY);
        return new LocationRequest().
                setFastestInterval(fasterIntervall).setInterval(interval)
                .setSmallestDisplacement(smallestDisplacement).
                        setPriority(priority);
    }

    private boolean isLocationAvailable() {
        try {
            LocationManager manager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
            boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return gpsEnabled || networkEnabled;
        } catch (Exception ex) {
            // Any failure, such as a null LocationManager, counts as unavailable, so callers
            // answer SERVICE_NOT_ENABLED.
            AppLogger.error("Exception in location available", ex);
        }
        return false;
    }

    private void sendServiceNotEnabled(ResultCallback callback) {
        callback.onResult(new JSONObject(), "SERVICE_NOT_ENABLED", "Location services are not enabled.");
    }

    private void sendPermissionDenied(String denied[], int errors[], ResultCallback callback) {
        callback.onResult(new JSONObject(), "PERMISSION_DENIED", "permission denied");
    }

    private void sendLocation(JSONObject data, ResultCallback callback, Location location) {
        try {
            // Success replies have the shape {"coordinates":{"latitude":...,"longitude":...}} with
            // a null error code and message.
            JSONObject result = new JSONObject();
            JSONObject locationObj = new JSONObject();
            locationObj.put("latitude", location.getLatitude());
            locationObj.put("longitude", location.getLongitude());
            result.put("coordinates", locationObj);
            callback.onResult(result, null, null);
        } catch (Exception ex) {
            AppLogger.error("Exception in send location", ex);
            callback.onResult(new JSONObject(), "UNKNOWN_ERROR", "Unexpected error il location decoding");
        }
    }


    private void sendConnectionFailed(ResultCallback callback) {
        callback.onResult(new JSONObject(), "CONNECTION_FAILED", "Connection failed with google play services");
    }

    private void putPermissionDenied(String denied[], JSONObject result, String key) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < denied.length; i++) {
                JSONObject dObj = new JSONObject();
                dObj.put("permission", denied[i]);
                jsonArray.put(dObj);
            }
            // The key is put only after the whole array is built, so if building fails the result
            // simply lacks it.
            result.put(key, jsonArray);
        } catch (Exception ex) {
            AppLogger.error("createPermissionDeniedResponse", ex);
        }
    }
}
