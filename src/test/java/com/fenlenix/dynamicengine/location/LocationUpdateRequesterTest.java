/*
 * Checks the background tracker returned by EngineFactory.getLocationManager. Once started, each
 * GPS fix starts DELocationMonitoringService, with the Location in the intent under
 * KEY_LOCATION_CHANGED. The service is then run on that intent. The tracker is stopped and started
 * again to show that it registers for updates once more.
 */
package com.fenlenix.dynamicengine.location;

import static android.location.LocationManager.GPS_PROVIDER;
import static com.fenlenix.dynamicengine.location.LocationTesting.fix;
import static com.fenlenix.dynamicengine.location.LocationTesting.locationManager;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.fenlenix.dynamicengine.factory.EngineFactory;
import com.fenlenix.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Background location for the host app: fixes start DELocationMonitoringService. */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdateRequesterTest {

    @Test
    public void startedTrackerSendsEachFixToTheMonitoringService() {
        EngineFactory.getLocationManager(AppDriver.context()).start();
        // Idling lets the start finish registering before the first fix is played.
        AppDriver.idle();
        locationManager().simulateLocation(fix(GPS_PROVIDER, 45.5, 9.2, 10, System.currentTimeMillis()));
        AppDriver.idle();

        // getNextStartedService takes the intent off the queue, so the later call sees only the
        // service started by the second fix.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DELocationMonitoringService.class.getName(), started.getComponent().getClassName());
        Location location = started.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        assertEquals(45.5, location.getLatitude(), 0);
        // No receiver is configured (AppConfig has no setter for it): the fix is dropped.
        Robolectric.buildService(DELocationMonitoringService.class, started).create().startCommand(0, 1);

        // Stopped and started again, the tracker gets its updates again.
        EngineFactory.getLocationManager(AppDriver.context()).stop();
        EngineFactory.getLocationManager(AppDriver.context()).start();
        AppDriver.idle();
        // A time one minute later gives the second fix a newer stamp than the first.
        locationManager().simulateLocation(fix(GPS_PROVIDER, 46, 10, 10, System.currentTimeMillis() + 60000));
        AppDriver.idle();
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The second fix's latitude 46 shows that updates arrive again after the restart.
        assertEquals(46, ((Location) started.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED)).getLatitude(), 0);
    }
}
