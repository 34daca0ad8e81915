package com.fenlenix.dynamicengine.location.geofence;

import com.google.android.gms.location.k;

import java.util.List;

/**
 * Called by GeofenceManager on enter or exit with the triggering geofences and the parsed event
 * type.
 */
public interface GeofenceListener {
    public void onRegionEnter(List<k> geofences,  GeofenceEventType type);
    public void onRegionExit(List<k> geofences,  GeofenceEventType type);

}
