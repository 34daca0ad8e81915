// Stand-in for Google Play services' GeofencingApi (LocationServices.GeofencingApi). It keeps the
// fences with the PendingIntent each was added with and follows the GPS and network fixes of
// LocationManager. A fix inside a fence the device was not in is an enter (1), a fix outside a
// fence it was in an exit (2); each is sent through the fence's PendingIntent with the extras
// {@link GeofencingEvent} reads. Fences start outside, so a first fix inside is an enter.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private final List<Fence> fences = new ArrayList<Fence>();
    private LocationManager locationManager;
    private Context context;

    private final android.location.LocationListener fixListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }
    };

    /** A fence with the id of a kept one replaces it. */
    public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent intent) {
        synchronized (fences) {
            for (Geofence geofence : geofences) {
                removeFences(null, geofence.getRequestId());
                fences.add(new Fence(geofence, intent));
            }
            if (locationManager == null) {
                context = client.getContext().getApplicationContext();
                locationManager = LocationServices.locationManager(client);
                for (String provider : locationManager.getAllProviders()) {
                    if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                        // Fences are watched only while this process runs and holds these
                        // listeners. Play services keeps monitoring an app's fences when the app's
                        // process is not running.
                        locationManager.requestLocationUpdates(provider, 0, 0, fixListener, Looper.getMainLooper());
                    }
                }
            }
        }
        // This stub always reports success (status 0), even when no location provider is on. Play
        // services instead reports an error status when geofencing is unavailable.
        return new Done();
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        synchronized (fences) {
            removeFences(intent, null);
        }
        return new Done();
    }

    /** By request id. */
    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> ids) {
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
            if (fence.intent.equals(intent) || (id != null && id.equals(fence.geofence.getRequestId()))) {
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
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                if ((fence.geofence.transitionTypes & transition) != 0) {
                    Map<PendingIntent, ArrayList<Bundle>> group = inside ? entered : exited;
                    if (!group.containsKey(fence.intent)) {
                        group.put(fence.intent, new ArrayList<Bundle>());
                    }
                    group.get(fence.intent).add(fence.geofence.toBundle());
                }
            }
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER, location);
        send(exited, Geofence.GEOFENCE_TRANSITION_EXIT, location);
    }

    private void send(Map<PendingIntent, ArrayList<Bundle>> group, int transition, Location location) {
        for (Map.Entry<PendingIntent, ArrayList<Bundle>> entry : group.entrySet()) {
            Intent event = new Intent();
            event.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            event.putParcelableArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_LIST, entry.getValue());
            event.putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location);
            try {
                entry.getKey().send(context, 0, event);
            } catch (PendingIntent.CanceledException e) {
                Log.w("GeofencingApi", "geofence intent cancelled", e);
            }
        }
    }

    private static class Fence {
        final Geofence geofence;
        final PendingIntent intent;
        boolean inside;

        Fence(Geofence geofence, PendingIntent intent) {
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
