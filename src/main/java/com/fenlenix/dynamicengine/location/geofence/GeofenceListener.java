/*
 * Receives the list of triggering geofences on enter or exit, tagged with how the event arrived.
 */
package com.fenlenix.dynamicengine.location.geofence;

import com.google.android.gms.location.Geofence;

import java.util.List;

public interface GeofenceListener {
    public void onRegionEnter(List<Geofence> geofences,  GeofenceEventType type);
    public void onRegionExit(List<Geofence> geofences,  GeofenceEventType type);

}
