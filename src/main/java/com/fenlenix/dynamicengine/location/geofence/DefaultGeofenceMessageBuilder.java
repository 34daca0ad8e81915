package com.fenlenix.dynamicengine.location.geofence;

import android.content.Context;

import java.util.Set;

/**
 * Default message builder: every enter and exit is notified, with the region ids as text; the title
 * is left null so the app name is shown.
 */
public class DefaultGeofenceMessageBuilder extends GeofenceMessageBuilder {

	@Override
	public boolean shouldNotifyExit(Context context, Set<String> geofenceIds) {
		return true;
	}

	@Override
	public void buildExitMessage(Context context, GeofenceMessage message, Set<String> geofenceIds) {
		buildEnterMessage(context, message, geofenceIds);
	}

	@Override
	public boolean shouldNotifyEnter(Context context, Set<String> geofenceIds) {
		return true;
	}

	@Override
	public void buildEnterMessage(Context context, GeofenceMessage message, Set<String> geofenceIds) {
		message.setKey(String.join(", ", geofenceIds));
		message.setValue(null);
	}
}
