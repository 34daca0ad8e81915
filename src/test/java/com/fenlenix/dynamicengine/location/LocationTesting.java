package com.fenlenix.dynamicengine.location;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.fenlenix.testing.AppDriver;

import org.robolectric.shadows.ShadowLocationManager;

/** Plays the device's location fixes. */
public class LocationTesting {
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
}
