/*
 * Checks the page's one-shot getLocation. With permissions denied, the page gets
 * onPermissionDenied listing both permissions with value -1 (PERMISSION_DENIED), and no position.
 * Once granted, a last known fix one minute old is sent at once. A last fix ten minutes old is
 * skipped, and the next live fix is sent once, after which its listener is removed.
 */
package com.fenlenix.dynamicengine.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.fenlenix.dynamicengine.location.LocationTesting.fix;
import static com.fenlenix.dynamicengine.location.LocationTesting.locationManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.fenlenix.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** getLocation: the page's one-shot position. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    @Test
    public void getLocationAnswersFromAFreshLastFixOrTheNextFix() {
        AppDriver app = new AppDriver().start();
        ShadowLocationManager lm = locationManager();
        long now = System.currentTimeMillis();

        app.command("getLocation");
        // Every requested permission is denied, which is why both appear with value -1.
        app.answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals("Communicator.onPermissionDenied({\"permissions\":["
                + "{\"permission\":\"android.permission.ACCESS_FINE_LOCATION\",\"value\":-1},"
                + "{\"permission\":\"android.permission.ACCESS_COARSE_LOCATION\",\"value\":-1}]})",
                app.last("Communicator.onPermissionDenied"));
        assertNull(app.last("Communicator.newLocation"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // now minus 60000 ms is one minute old, inside three minutes, so this last fix is answered
        // straight away.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 45.5, 9.2, 10, now - 60000));
        app.command("getLocation");
        assertEquals("Communicator.newLocation(45.5, 9.2)", app.last("Communicator.newLocation"));

        // A last fix older than three minutes is not sent; the next fix is, once.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1, 2, 10, now - 600000));
        app.command("getLocation");
        // The latest newLocation is still 45.5, 9.2, so the ten-minute-old last fix was not sent.
        assertEquals("Communicator.newLocation(45.5, 9.2)", app.last("Communicator.newLocation"));
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 46, 10, 10, now));
        AppDriver.idle();
        assertEquals("Communicator.newLocation(46.0, 10.0)", app.last("Communicator.newLocation"));
        // After sending the one live fix, getLocation leaves no location listener registered.
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
    }
}
