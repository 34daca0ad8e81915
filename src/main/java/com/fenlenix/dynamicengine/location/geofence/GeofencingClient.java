/*
 * Geofence creation, registration and listener management, implemented by GeofenceManager. Add and
 * remove report their outcome through a Status callback.
 */
package com.fenlenix.dynamicengine.location.geofence;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;

import java.util.List;

/**
 * Geofence operations used by GeofencePlugin. GeofenceManager ignores add, remove and
 * removeAllGeofences while disconnected, so callers check isConnected first.
 */
public interface GeofencingClient {

	/**
	 * Builds a circular fence from the given centre and radius without registering it, and
	 * addGeofences registers it later.
	 */
	public abstract Geofence createGeofence(String regionId,
			double latitude, double longitude, int radius);

	public abstract void removeAllGeofences(ResultCallback<Status> geofenceResultCallback);

	public abstract void removeListener(GeofenceListener listener);
	public abstract void addGeofences(List<Geofence> geofences, ResultCallback<Status> geofenceResultCallback);
	public abstract boolean isConnected();
	public abstract void addListener(GeofenceListener listener);
	public abstract void removeGeofences(List<String> ids,
			ResultCallback<Status> geofenceResultCallback);


}
