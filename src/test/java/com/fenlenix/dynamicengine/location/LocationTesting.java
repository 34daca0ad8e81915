package com.fenlenix.dynamicengine.location;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.fenlenix.testing.AppDriver;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Plays the device's location fixes, the user's permission answer and the page's service calls. */
public class LocationTesting {
    private static final String ANSWER = "DEBaseService.serviceResponse(";

    /** A fix taken at the given time (wall clock and elapsed time, as LocationManager stamps it). */
    public static Location fix(String provider, double lat, double lon, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    public static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) AppDriver.context().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Answers the last permission request for every permission it asked, as the user would. */
    public static void answerPermissions(AppDriver app, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        app.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AppDriver.idle();
    }

    /** The page calls service `service` with operation `op` under request key `key`. */
    public static void send(AppDriver app, String service, String key, String op, String requestData) {
        app.command(service, "{\"serviceName\":\"" + service + "\",\"requestKey\":\"" + key
                + "\",\"serviceOperation\":\"" + op + "\",\"requestData\":" + requestData + "}");
    }

    /** Every answer to `key`, as "STATUS_OK {responseData}". */
    public static List<String> answers(AppDriver app, String key) {
        List<String> out = new ArrayList<>();
        for (String call : app.calls()) {
            if (call.startsWith(ANSWER)) {
                try {
                    JSONObject answer = new JSONObject(call.substring(ANSWER.length(), call.length() - 1));
                    if (key.equals(answer.optString("requestKey"))) {
                        out.add(answer.getString("status") + " " + answer.opt("responseData"));
                    }
                } catch (JSONException e) {
                    throw new AssertionError(call, e);
                }
            }
        }
        return out;
    }

    /** Waits for the n-th answer to `key` and returns it. */
    public static String await(AppDriver app, String key, int n) {
        AppDriver.waitFor(() -> answers(app, key).size() >= n);
        return answers(app, key).get(n - 1);
    }
}
