// Stand-in for Google Play services' LocationServices (obfuscated s): the API name (a), the fused
// location provider (b) and geofencing (c). Both hand on to android.location.LocationManager, with
// listeners called on the main looper.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class s {
    /** API */
    public static final com.google.android.gms.common.api.Api<Void> a = new com.google.android.gms.common.api.Api<Void>();
    /** FusedLocationApi */
    public static final FusedLocationProviderApi b = new FusedLocationProviderApi();
    /** GeofencingApi */
    public static final GeofencingApi c = new GeofencingApi();

    private static LocationManager locationManager(com.google.android.gms.common.api.GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** High accuracy (100) is served by GPS, every other priority by the network provider. */
    private static String provider(LocationRequest request) {
        return request.priority == 100 ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    /** Stand-in for FusedLocationProviderApi. */
    public static class FusedLocationProviderApi {
        private final Map<r, LocationListener> listeners = new HashMap<r, LocationListener>();

        /** requestLocationUpdates with a listener */
        public void a(com.google.android.gms.common.api.GoogleApiClient client, LocationRequest request, final r listener) {
            LocationListener forward = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.a(location);
                }
            };
            synchronized (listeners) {
                listeners.put(listener, forward);
            }
            locationManager(client).requestLocationUpdates(provider(request), request.interval,
                    request.smallestDisplacement, forward, Looper.getMainLooper());
        }

        /** removeLocationUpdates */
        public void a(com.google.android.gms.common.api.GoogleApiClient client, r listener) {
            LocationListener forward;
            synchronized (listeners) {
                forward = listeners.remove(listener);
            }
            if (forward != null) {
                locationManager(client).removeUpdates(forward);
            }
        }

        /** requestLocationUpdates with a PendingIntent; each fix comes in its "location" extra. */
        public void a(com.google.android.gms.common.api.GoogleApiClient client, LocationRequest request, PendingIntent intent) {
            locationManager(client).requestLocationUpdates(provider(request), request.interval,
                    request.smallestDisplacement, intent);
        }

        /** removeLocationUpdates of a PendingIntent */
        public void a(com.google.android.gms.common.api.GoogleApiClient client, PendingIntent intent) {
            locationManager(client).removeUpdates(intent);
        }
    }

    /**
     * Stand-in for GeofencingApi. It keeps the fences with the PendingIntent each was added with and
     * follows the GPS and network fixes of LocationManager. A fix inside a fence the device was not
     * in is an enter (1), a fix outside a fence it was in an exit (2); each is sent through the
     * fence's PendingIntent with the extras {@link o} reads. Fences start outside, so a first fix
     * inside is an enter.
     */
    public static class GeofencingApi {
        private final List<Fence> fences = new ArrayList<Fence>();
        private LocationManager locationManager;
        private Context context;

        private final LocationListener fixListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onFix(location);
            }
        };

        /** addGeofences: a fence with the id of a kept one replaces it. */
        public PendingResult<Status> a(com.google.android.gms.common.api.GoogleApiClient client, List<k> geofences, PendingIntent intent) {
            synchronized (fences) {
                for (k geofence : geofences) {
                    removeFences(null, geofence.a());
                    fences.add(new Fence(geofence, intent));
                }
                if (locationManager == null) {
                    context = client.getContext().getApplicationContext();
                    locationManager = locationManager(client);
                    for (String provider : locationManager.getAllProviders()) {
                        if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                            locationManager.requestLocationUpdates(provider, 0, 0, fixListener, Looper.getMainLooper());
                        }
                    }
                }
            }
            return new Done();
        }

        /** removeGeofences of a PendingIntent */
        public PendingResult<Status> a(com.google.android.gms.common.api.GoogleApiClient client, PendingIntent intent) {
            synchronized (fences) {
                removeFences(intent, null);
            }
            return new Done();
        }

        /** removeGeofences by request id */
        public PendingResult<Status> a(com.google.android.gms.common.api.GoogleApiClient client, List<String> ids) {
            synchronized (fences) {
                for (String id : ids) {
                    removeFences(null, id);
                }
            }
            return new Done();
        }

        private void removeFences(PendingIntent intent, String id) {
            for (Iterator<Fence> it = fences.iterator(); it.hasNext(); ) {
                Fence fence = it.next();
                if (fence.intent.equals(intent) || (id != null && id.equals(fence.geofence.a()))) {
                    it.remove();
                }
            }
            if (fences.isEmpty() && locationManager != null) {
                locationManager.removeUpdates(fixListener);
                locationManager = null;
            }
        }

        private void onFix(Location location) {
            Map<PendingIntent, ArrayList<Bundle>> entered = new LinkedHashMap<PendingIntent, ArrayList<Bundle>>();
            Map<PendingIntent, ArrayList<Bundle>> exited = new LinkedHashMap<PendingIntent, ArrayList<Bundle>>();
            synchronized (fences) {
                for (Fence fence : fences) {
                    float[] distance = new float[1];
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                            fence.geofence.latitude, fence.geofence.longitude, distance);
                    boolean inside = distance[0] <= fence.geofence.radius;
                    if (inside == fence.inside) {
                        continue;
                    }
                    fence.inside = inside;
                    int transition = inside ? 1 : 2;
                    if ((fence.geofence.transitionTypes & transition) != 0) {
                        Map<PendingIntent, ArrayList<Bundle>> group = inside ? entered : exited;
                        if (!group.containsKey(fence.intent)) {
                            group.put(fence.intent, new ArrayList<Bundle>());
                        }
                        group.get(fence.intent).add(fence.geofence.toBundle());
                    }
                }
            }
            send(entered, 1, location);
            send(exited, 2, location);
        }

        private void send(Map<PendingIntent, ArrayList<Bundle>> group, int transition, Location location) {
            for (Map.Entry<PendingIntent, ArrayList<Bundle>> entry : group.entrySet()) {
                Intent event = new Intent();
                event.putExtra(o.EXTRA_TRANSITION, transition);
                event.putParcelableArrayListExtra(o.EXTRA_GEOFENCE_LIST, entry.getValue());
                event.putExtra(o.EXTRA_TRIGGERING_LOCATION, location);
                try {
                    entry.getKey().send(context, 0, event);
                } catch (PendingIntent.CanceledException e) {
                    Log.w("GeofencingApi", "geofence intent cancelled", e);
                }
            }
        }
    }

    private static class Fence {
        final k geofence;
        final PendingIntent intent;
        boolean inside;

        Fence(k geofence, PendingIntent intent) {
            this.geofence = geofence;
            this.intent = intent;
        }
    }

    /** A call that has succeeded: its callback gets Status 0 on the main looper. */
    private static class Done extends PendingResult<Status> {
        @Override
        public void setResultCallback(final ResultCallback<? super Status> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(new Status(0));
                }
            });
        }
    }
}
