/*
 * Drives the location controller through sendData. The steps run in order: the status before any
 * permission, a current-position request that is denied, and tracking refused while both providers
 * are off. Then tracking and a one-shot position are served from the same GPS fixes, and tracking
 * is stopped twice. Last, the PlayServicesConnector gets two overlapping connects. Answers are
 * read by key; response(key, n) reads the key's n-th answer.
 */
package com.fenlenix.dynamicengine.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static com.fenlenix.dynamicengine.location.LocationTesting.fix;
import static com.fenlenix.dynamicengine.location.LocationTesting.locationManager;
import static com.fenlenix.testing.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fenlenix.testing.AppDriver;
import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** The DELocationServiceHandler controller, reached through ExternalControllerService sendData. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceHandlerTest {
    private AppDriver app;

    private void send(String key, String data) {
        app.controller(key, "sendData", "DELocationServiceHandler", data);
    }

    @Test
    public void locationControllerAnswersStatusPositionsAndTracking() {
        app = new AppDriver().start();
        ShadowLocationManager lm = locationManager();

        send("s", "{\"command\":\"getLocationServiceStatus\"}");
        // Before permissions are granted, the service counts as enabled but not authorized, and
        // both missing permissions are listed.
        assertEquals("STATUS_OK {\"dataResult\":{\"serviceEnabled\":true,\"serviceAuthorized\":false,"
                + "\"serviceAuthorizationEx\":[{\"permission\":\"android.permission.ACCESS_FINE_LOCATION\"},"
                + "{\"permission\":\"android.permission.ACCESS_COARSE_LOCATION\"}]}}", text(app.response("s")));

        send("c", "{\"command\":\"getCurrentLocation\"}");
        app.answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals("STATUS_ERROR {\"error\":{\"errorCode\":\"PERMISSION_DENIED\",\"errorMessage\":\"permission denied\"}}",
                text(app.response("c")));

        lm.setProviderEnabled(GPS_PROVIDER, false);
        lm.setProviderEnabled(NETWORK_PROVIDER, false);
        // With both providers off, tracking answers SERVICE_NOT_ENABLED even though permissions
        // are still not granted.
        send("t0", "{\"command\":\"startLocationTracking\",\"trackingId\":\"t0\"}");
        assertEquals("STATUS_ERROR {\"error\":{\"errorCode\":\"SERVICE_NOT_ENABLED\","
                + "\"errorMessage\":\"Location services are not enabled.\"}}", text(app.response("t0")));

        lm.setProviderEnabled(GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        long t = System.currentTimeMillis();

        send("t1", "{\"command\":\"startLocationTracking\",\"trackingId\":\"t1\",\"interval\":5000,\"priority\":100}");
        send("c2", "{\"command\":\"getCurrentLocation\"}");
        // Both requests must have a GPS listener registered before the first fix is played, or one
        // of them would miss it.
        AppDriver.waitFor(() -> lm.getLocationUpdateListeners(GPS_PROVIDER).size() == 2);
        lm.simulateLocation(fix(GPS_PROVIDER, 45.5, 9.2, 10, t));
        AppDriver.idle();
        // This fix comes 6000 ms after the first, longer than the requested 5000 ms interval, and
        // becomes tracking t1's second answer.
        lm.simulateLocation(fix(GPS_PROVIDER, 45.6, 9.3, 10, t + 6000));
        assertEquals("STATUS_OK {\"dataResult\":{\"coordinates\":{\"latitude\":45.6,\"longitude\":9.3}}}", text(app.response("t1", 2)));
        // The one-shot request answers with the first fix only.
        assertEquals("STATUS_OK {\"dataResult\":{\"coordinates\":{\"latitude\":45.5,\"longitude\":9.2}}}", text(app.response("c2")));

        send("stop", "{\"command\":\"stopLocationTracking\",\"trackingId\":\"t1\"}");
        assertEquals("STATUS_OK {\"dataResult\":{}}", text(app.response("stop")));
        // Stopping the same id a second time finds no listener and answers GENERIC_ERROR.
        send("stop2", "{\"command\":\"stopLocationTracking\",\"trackingId\":\"t1\"}");
        assertEquals("STATUS_ERROR {\"error\":{\"errorCode\":\"GENERIC_ERROR\",\"errorMessage\":\"listener not exists\"}}",
                text(app.response("stop2")));
        lm.simulateLocation(fix(GPS_PROVIDER, 46, 10, 10, t + 20000));
        AppDriver.idle();
        // The fix after the stop adds nothing: t1 stays at two answers and c2 at one, and no
        // listener is left on any provider.
        assertEquals(2, app.answers("t1").size());
        assertEquals(1, app.answers("c2").size());
        assertTrue(lm.getLocationUpdateListeners().isEmpty());

        // The client is stopped; a second connect while the first is under way waits for it too.
        PlayServicesConnector connector = PlayServicesConnector.getInstance(AppDriver.context());
        // A one-element array so the anonymous listener can count its callbacks.
        int[] connected = {0};
        PlayServicesConnector.ConnectionListener listener = new PlayServicesConnector.ConnectionListener() {
            public void onConnectionSuspended(int cause) { }
            public void onConnected(Bundle hint) { connected[0]++; }
            public void onConnectionFailed(ConnectionResult result) { }
        };
        connector.connect(listener);
        connector.connect(listener);
        // Neither connect calls back synchronously; after idling, both listeners' onConnected have
        // run.
        assertEquals(0, connected[0]);
        AppDriver.idle();
        assertEquals(2, connected[0]);
    }
}
