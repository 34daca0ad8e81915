/*
 * Checks startLocationUpdate and stopLocationUpdate with both location permissions granted. Fixes
 * are played into the shadow location manager, and the accepted ones reach the page as
 * Communicator.newLocation calls. After the stop no listener is left, and a later fix is not sent.
 */
package com.fenlenix.dynamicengine.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static com.fenlenix.dynamicengine.location.LocationTesting.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fenlenix.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** startLocationUpdate / stopLocationUpdate: a position per better fix until stopped. */
@RunWith(RobolectricTestRunner.class)
public class LocationMonitorTest {

    @Test
    public void trackingSendsEachBetterFixUntilStopped() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        AppDriver app = new AppDriver().start();
        ShadowLocationManager lm = LocationTesting.locationManager();
        long t = System.currentTimeMillis();

        app.command("startLocationUpdate");
        lm.simulateLocation(fix(GPS_PROVIDER, 1, 1, 10, t));
        // within 30 s: a less accurate fix is dropped, a more accurate one is taken
        lm.simulateLocation(fix(NETWORK_PROVIDER, 2, 2, 500, t + 10000));
        // This fix is 40 s after the last one taken, past the 30 s window, so it is taken even
        // though accuracy 50 is worse than 10.
        lm.simulateLocation(fix(GPS_PROVIDER, 3, 3, 50, t + 40000));
        // Only 5 s after the fix at 40 s, but accuracy 5 beats 50, so it is taken.
        lm.simulateLocation(fix(NETWORK_PROVIDER, 4, 4, 5, t + 45000));
        // Idling delivers the queued fixes before the stop.
        AppDriver.idle();
        app.command("stopLocationUpdate");
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        // Sent after the stop with no listener left, this fix never reaches the page.
        lm.simulateLocation(fix(GPS_PROVIDER, 5, 5, 1, t + 100000));
        AppDriver.idle();

        assertEquals("[Communicator.newLocation(1.0, 1.0), Communicator.newLocation(3.0, 3.0), "
                + "Communicator.newLocation(4.0, 4.0)]", app.calls("Communicator.newLocation").toString());
    }
}
