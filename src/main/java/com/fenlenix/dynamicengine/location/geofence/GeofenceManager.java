/*
 * Singleton that connects to the Play services location API and offers geofence add and remove
 * calls plus a list of listeners. The connection callbacks set the connected flag, and that flag
 * gates every add and remove, so calls made before onConnected do nothing. Registered fences
 * report transitions through one cached broadcast PendingIntent. handleGeofenceIntent later turns
 * such a transition into onRegionEnter or onRegionExit calls on each listener.
 */
package com.fenlenix.dynamicengine.location.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class GeofenceManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		GeofencingClient {

	private static GeofenceManager INSTANCE;

	/**
	 * Only the first call builds the instance, and later calls ignore their context.
	 */
	public static void init(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new GeofenceManager(context);
		}
	}

	public static GeofenceManager getInstance() {
		return INSTANCE;
	}

	private Context context;
	private GoogleApiClient client;
	private List<GeofenceListener> listeners;
	private PendingIntent pendingIntent;
	private boolean connected;

	public GeofenceManager(Context context) {
		// The application context is kept, so the long-lived singleton does not hold the context
		// that was passed in.
		this.context = context.getApplicationContext();
		listeners = new ArrayList<GeofenceListener>();
		client = new GoogleApiClient.Builder(this.context)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.addApi(LocationServices.API).build();
		// Connecting starts here, but connected stays false until onConnected runs, so requests made
		// before then are ignored.
		client.connect();
	}

	/**
	 * Matches case-insensitively, so "notification" gives GeofenceNotificationEvent and any
	 * unknown string falls back to GeofenceEvent. The type must not be null.
	 */
	private GeofenceEventType parseEventType(String type) {
		if (type.equalsIgnoreCase("GEOFENCE")) {
			return GeofenceEventType.GeofenceEvent;
		}
		if (type.equalsIgnoreCase("NOTIFICATION")) {
			return GeofenceEventType.GeofenceNotificationEvent;
		}
		return GeofenceEventType.GeofenceEvent;
	}

	private void notifyEnterListeners(List<Geofence> geofences,
			GeofenceEventType type) {
		AppLogger.info("notifyListenersEnterRegions "
				+ type.toString());
		// Listeners are called in the order they were added, on the caller's thread.
		for (GeofenceListener listener : listeners) {
			AppLogger.info("notify to", listener.getClass()
					.getCanonicalName());
			listener.onRegionEnter(geofences, type);
		}
		AppLogger.info("notifyListenersEnterEnd");

	}

	private void notifyExitListeners(List<Geofence> geofences,
			GeofenceEventType type) {
		for (GeofenceListener listener : listeners) {
			listener.onRegionExit(geofences, type);
		}

	}

	/**
	 * Built once and reused, so removeAllGeofences removes by the same PendingIntent that
	 * addGeofences registered with.
	 */
	private PendingIntent getPendingIntent() {
		if (pendingIntent == null) {
			Intent intent = new Intent(context,
					GeofenceBroadcastReceiver.class);
			pendingIntent = PendingIntent.getBroadcast(context, 0,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntent;
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnected(Bundle bundle) {
		connected = true;
	}

	@Override
	public void removeAllGeofences(ResultCallback<Status> geofenceResultCallback) {
		if (isConnected()) {
			LocationServices.GeofencingApi.removeGeofences(client, getPendingIntent())
					.setResultCallback(geofenceResultCallback);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Once the connection fails, adds and removes are ignored until onConnected sets the flag
		// again.
		connected = false;
	}

	@Override
	public void removeListener(GeofenceListener listener) {
		listeners.remove(listener);
	}

	@Override
	public Geofence createGeofence(String regionId, double latitude,
			double longitude, int radius) {
		Geofence.Builder builder = new Geofence.Builder();

		builder.setCircularRegion(latitude, longitude, radius);
		builder.setLoiteringDelay(10000);
		builder.setExpirationDuration(Geofence.NEVER_EXPIRE);

		builder.setRequestId(regionId);
		// enter (1) and exit (2) transitions
		builder.setTransitionTypes(3);

		return builder.build();
	}

	/**
	 * Runs only for intents carrying the arrival action, otherwise checkState throws
	 * IllegalStateException. An intent already marked handled is skipped. With toFrontend true the
	 * intent is marked before the event is parsed, so an error or a null fence list still leaves
	 * it marked. The service passes GEOFENCE, so its listeners receive GeofenceEvent.
	 */
	public void handleGeofenceIntent(GeofenceIntent intent,
			boolean toFrontend) {
		com.google.common.base.Preconditions.checkState(intent.isArrivalEvent(),
				"Given intent is not an intent related to geofencing.");
		if (intent.isHandled()) {
			return;
		}
		AppLogger.info("handleGeofenceIntent");

		if (toFrontend) {
			intent.setHandled(true);
		}
		GeofencingEvent event = intent.getGeofencingEvent();
		if (event.hasError()) {
			AppLogger.error("Geofencing error: " + event.getErrorCode());
			return;
		}
		List<Geofence> geofences = event.getTriggeringGeofences();
		if (geofences == null) {
			AppLogger.warn("Geofences are null...");
			return;
		}
		AppLogger.info("handleGeofenceIntent after safety check");
		GeofenceEventType type = parseEventType(intent
				.getEventType());
		// Only enter and exit reach listeners, and any other transition is logged and dropped.
		switch (event.getGeofenceTransition()) {
		case Geofence.GEOFENCE_TRANSITION_ENTER:
			AppLogger.info("notifyListenersEnterRegions");
			notifyEnterListeners(geofences, type);
			AppLogger.info("notifyListenersEnterRegions end");
			break;
		case Geofence.GEOFENCE_TRANSITION_EXIT:
			notifyExitListeners(geofences, type);
			break;
		default:
			AppLogger.warn("unexpected transition");
			break;
		}

	}

	@Override
	public void addGeofences(List<Geofence> geofences,
			ResultCallback<Status> geofenceResultCallback) {
		if (isConnected()) {
			LocationServices.GeofencingApi.addGeofences(client, geofences,
					getPendingIntent()).setResultCallback(geofenceResultCallback);
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void addListener(GeofenceListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeGeofences(List<String> ids,
			ResultCallback<Status> geofenceResultCallback) {
		if (isConnected()) {
			// Removes only the fences with these request ids, unlike removeAllGeofences, which
			// removes by the shared PendingIntent.
			LocationServices.GeofencingApi.removeGeofences(client, ids).setResultCallback(geofenceResultCallback);
		}
	}

}
