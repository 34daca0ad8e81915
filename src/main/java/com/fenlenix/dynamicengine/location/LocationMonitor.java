/*
 * Wraps the platform LocationManager. start asks both the network and GPS providers for readings
 * every 30 s with no minimum distance. onLocationChanged keeps only readings that
 * LocationUtils.isBetterLocation judges better than the last accepted one, and sends each accepted
 * reading to every registered listener. Removing the last listener stops all updates.
 * getBestLastKnownLocation reads a cached fix without starting any updates.
 */
package com.fenlenix.dynamicengine.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.fenlenix.dynamicengine.utils.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class LocationMonitor implements LocationListener {

    private Context context;
    private LocationManager locationManager;
    private List<LocationUpdateListener> listeners;
    private Location lastLocation;
    private boolean tracking;
    private Criteria criteria;

    public LocationMonitor(Context context) {
        this.context = context;
        this.tracking = false;
        this.listeners = new ArrayList<>();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // These criteria are used only to pick the provider for the last-known fix: fine accuracy,
        // and no provider that may incur cost.
        criteria = new Criteria();
        criteria.setCostAllowed(false);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
    }

    private boolean hasEnabledProvider() {
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public void addListener(LocationUpdateListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns false and requests nothing when neither GPS nor network is enabled. Otherwise both
     * providers are registered, even if only one of them is on.
     */
    public boolean start() {
        if (hasEnabledProvider()) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000L, 0, this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000L, 0, this);
            tracking = true;
            return true;
        } else {
            return false;
        }
    }

    public void stop() {
        tracking = false;
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    public void removeListener(LocationUpdateListener listener) {
        listeners.remove(listener);
        if (listeners.size() == 0)
            stop();
    }

    public Location getBestLastKnownLocation() {
        // Only enabled providers are considered, so the result is null when none fits the
        // criteria.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null)
            return locationManager.getLastKnownLocation(provider);
        else
            return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (LocationUtils.isBetterLocation(lastLocation, location, 30000L)) {
            lastLocation = location;
            AppLogger.debug("new location reading: " + location.getLatitude() + " : " + location.getLongitude());
            // Iterating over a copy lets a listener remove itself while being notified, as
            // LocationTracker's one-time listener does.
            for (LocationUpdateListener listener : new ArrayList<>(listeners)) {
                listener.onLocationUpdate(location);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
