/*
 * Singleton, made once by initialize, that sends device locations to a BrowserView as calls to
 * Communicator.newLocation. startTracking registers the tracker with its LocationMonitor, so every
 * accepted reading reaches the stored view until release. requestLocation answers a single request
 * from a recent cached fix or from the next reading. start and stop drive a separate
 * LocationUpdateRequester for background updates; those reach the app through
 * DELocationMonitoringService instead of this class.
 */
package com.fenlenix.dynamicengine.location;

import android.content.Context;
import android.location.Location;

import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BrowserView;

import java.lang.ref.WeakReference;

public class LocationTracker implements LocationLifecycle,
        LocationUpdateListener {

    private static LocationTracker instance;
    private Context context;
    private BrowserView view;
    private LocationMonitor monitor;
    private LocationUpdateRequester updater;

    private LocationTracker(Context context) {
        this.context = context;
        monitor = new LocationMonitor(this.context);
    }

    public static void initialize(Context context) {
        // Only the first call creates the tracker and later contexts are ignored. getInstance
        // returns null until this has run.
        if (instance == null)
            instance = new LocationTracker(context);
    }

    public static LocationTracker getInstance() {
        return instance;
    }

    @Override
    public void start() {
        // Only one requester is ever made. Stop disconnects it but keeps it, so a later start
        // connects it again instead of making a new one.
        if (updater == null)
            updater = new LocationUpdateRequester(context);
        else
            updater.connect();
    }

    @Override
    public void onLocationUpdate(Location location) {
        dispatchLocation(location, view);
    }

    public void dispatchLocation(Location location, BrowserView view) {
        // A null location is still sent, as latitude 0 and longitude 0. A reading at 48.1, 11.5 is
        // passed as the strings "48.1" and "11.5".
        double lat = 0;
        double lon = 0;
        if (location != null) {
            lat = location.getLatitude();
            lon = location.getLongitude();
        }

        AppLogger.debug("location changed: " + location);

        if (view != null)
            view.runJavascript(AppLogger.buildNativeCall("Communicator.newLocation", Double.toString(lat), Double.toString(lon)));
    }

    public void startTracking(BrowserView view) {
        this.view = view;
        monitor.addListener(this);
        monitor.start();
    }

    @Override
    public void stop() {
        if (this.updater != null)
            this.updater.disconnect();
    }

    public void requestLocation(final BrowserView view) {
        Location loc = monitor.getBestLastKnownLocation();

        // A last-known fix younger than 180 s (3 minutes) is used at once. Otherwise a
        // one-time listener waits for the next reading.
        if (loc != null && !LocationUtils.isOlderThan(loc, 180L)) {
            dispatchLocation(loc, view);
        } else {
            // The weak reference keeps the waiting listener from holding the view alive. If the
            // view is gone, the reading is dropped, but the listener still removes itself.
            final WeakReference<BrowserView> ref = new WeakReference<>(view);
            LocationUpdateListener listener = new LocationUpdateListener() {
                @Override
                public void onLocationUpdate(Location location) {
                    BrowserView currentView = ref.get();
                    if (currentView != null)
                        dispatchLocation(location, currentView);
                    monitor.removeListener(this);
                }
            };
            monitor.addListener(listener);
            monitor.start();
        }
    }

    public void release() {
        // One-time listeners still waiting stay registered with the monitor. They get no readings
        // until the monitor is started again.
        monitor.stop();
        monitor.removeListener(this);
        view = null;
    }
}
