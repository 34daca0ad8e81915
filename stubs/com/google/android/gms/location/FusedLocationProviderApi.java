// Stand-in for Google Play services' FusedLocationProviderApi (LocationServices.FusedLocationApi):
// hands each request on to android.location.LocationManager, listeners called on the main looper.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    /** High accuracy is served by GPS, every other priority by the network provider. */
    private static String provider(LocationRequest request) {
        return request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        synchronized (listeners) {
            listeners.put(listener, forward);
        }
        // Unlike Play services, this stub ignores the request's fastestInterval, uses only the GPS
        // or network provider rather than fusing them, and returns nothing where Play services
        // returns a PendingResult<Status>.
        LocationServices.locationManager(client).requestLocationUpdates(provider(request), request.interval,
                request.smallestDisplacement, forward, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward;
        synchronized (listeners) {
            forward = listeners.remove(listener);
        }
        if (forward != null) {
            LocationServices.locationManager(client).removeUpdates(forward);
        }
    }

    /** Each fix comes in the intent's "location" extra. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent intent) {
        LocationServices.locationManager(client).requestLocationUpdates(provider(request), request.interval,
                request.smallestDisplacement, intent);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
        LocationServices.locationManager(client).removeUpdates(intent);
    }
}
