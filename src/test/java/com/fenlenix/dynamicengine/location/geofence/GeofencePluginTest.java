/*
 * Drives the geofencing service from the page side and checks the region callbacks the page
 * receives. Fences are started and stopped through AppDriver requests, and the device is moved
 * with simulated GPS fixes. moveTo advances a shared clock, lets the main looper run, and hands
 * each started service intent to GeofenceIntentService, so transitions reach the page the way
 * Android would deliver them. The single test depends on its order: fences start before the moves,
 * the activity is paused before the notification check, and the connection failure comes last
 * because it leaves the manager refusing requests.
 */
package com.fenlenix.dynamicengine.location.geofence;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static com.fenlenix.dynamicengine.location.LocationTesting.fix;
import static com.fenlenix.dynamicengine.location.LocationTesting.locationManager;
import static com.fenlenix.testing.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.fenlenix.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DEGeofencingService: fences kept by the geofencing stand-in, transitions sent to the page. */
@RunWith(RobolectricTestRunner.class)
public class GeofencePluginTest {
    private AppDriver app;
    /**
     * Each moveTo adds one minute to this clock, so successive fixes carry strictly increasing
     * times: three moves give fixes at start+60000, start+120000 and start+180000 ms.
     */
    private long time = System.currentTimeMillis();

    /**
     * The key is what app.response later uses to read this request's answer.
     */
    private void send(String key, String op, String requestData) {
        app.service("DEGeofencingService", key, op, requestData);
    }

    /** A fix at the place; the transitions it causes travel as Android carries them to the page. */
    private void moveTo(double lat, double lon) {
        time += 60000;
        locationManager().simulateLocation(fix(GPS_PROVIDER, lat, lon, 10, time));
        // Idling first lets the location update be handled, so any service it starts is already
        // queued when the loop below looks for it.
        AppDriver.idle();
        Application application = RuntimeEnvironment.getApplication();
        Intent service;
        // The loop runs until no started service is left, so services started while earlier
        // intents are handled are drained too.
        while ((service = shadowOf(application).getNextStartedService()) != null) {
            Robolectric.buildIntentService(GeofenceIntentService.class, service).create().handleIntent();
        }
        // The second idle runs the work the intent service posted, such as the calls to the page,
        // before the caller asserts.
        AppDriver.idle();
    }

    @Test
    public void fencesReportEnterAndExitAlsoThroughTheBackgroundNotification() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        app = new AppDriver().start();
        // Home is centred on 45.5, 9.2 with radius 100. 0.0003 degrees of latitude is about 33 m,
        // so the fix at 45.5003 is inside the fence. 0.01 degrees is about 1.1 km, so the fix at
        // 45.51 is outside it.
        String home = "{\"regionID\":\"home\",\"latitude\":45.5,\"longitude\":9.2,\"radius\":100}";

        send("g1", "startMonitoring", home);
        assertEquals("STATUS_OK {}", text(app.response("g1")));
        // These two moves give the first enter and exit in the expected list.
        moveTo(45.5003, 9.2);
        moveTo(45.51, 9.2);

        // in the background the page still hears the event, and a notification brings it again
        app.main.pause();
        // Returning to the centre while paused gives the third expected call and posts
        // notification 2, whose text is the region ID.
        moveTo(45.5, 9.2);
        NotificationManager nm = (NotificationManager) AppDriver.context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(2);
        assertEquals("home", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Replaying the notification's saved intent through newIntent and resume gives the fourth
        // call, tagged NOTIFICATION.
        app.main.newIntent(shadowOf(notification.contentIntent).getSavedIntent()).resume();
        AppDriver.idle();

        send("g2", "startMonitoringArray", "{\"regionArray\":["
                + "{\"regionID\":\"a\",\"latitude\":10,\"longitude\":10,\"radius\":50},"
                + "{\"regionID\":\"b\",\"latitude\":20,\"longitude\":20,\"radius\":50}]}");
        assertEquals("STATUS_OK {}", text(app.response("g2")));
        // Going from home to (10, 10) both enters a and leaves home, the last two calls in the
        // expected list.
        moveTo(10, 10);
        send("g3", "stopMonitoring", "{\"regionID\":\"a\"}");
        send("g4", "stopMonitoringArray", "{\"regionIDArray\":[\"b\"]}");
        assertEquals("STATUS_OK {}", text(app.response("g3")));
        assertEquals("STATUS_OK {}", text(app.response("g4")));
        // b was stopped, so arriving at its centre adds no call.
        moveTo(20, 20);
        send("g5", "startMonitoring", home);
        send("g6", "stopMonitoringAll", "{}");
        assertEquals("STATUS_OK {}", text(app.response("g6")));
        // After stopMonitoringAll, coming back to home's centre adds nothing, so the list ends
        // with the events from (10, 10).
        moveTo(45.5, 9.2);

        assertEquals("[DEGeofencingService._regionEnter(\"home\", \"GEOFENCE\"), "
                + "DEGeofencingService._regionExit(\"home\", \"GEOFENCE\"), "
                + "DEGeofencingService._regionEnter(\"home\", \"GEOFENCE\"), "
                + "DEGeofencingService._regionEnter(\"home\", \"NOTIFICATION\"), "
                + "DEGeofencingService._regionEnter(\"a\", \"GEOFENCE\"), "
                + "DEGeofencingService._regionExit(\"home\", \"GEOFENCE\")]", app.calls("DEGeofencingService._region").toString());

        // Play services lose the connection: requests are refused until it is back
        GeofenceManager.getInstance().onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_DISABLED));
        // The refusal comes back as a STATUS_ERROR answer with GENERIC_ERROR, not as an exception.
        send("g7", "startMonitoring", home);
        assertEquals("STATUS_ERROR {\"error\":{\"errorCode\":\"GENERIC_ERROR\","
                + "\"errorMessage\":\"The geofence service is not ready yet.\"}}", text(app.response("g7")));
    }
}
