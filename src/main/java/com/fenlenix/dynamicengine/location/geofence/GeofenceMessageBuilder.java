package com.fenlenix.dynamicengine.location.geofence;

import android.content.Context;

import java.util.Set;

/**
 * Decides whether an enter or exit gets a notification and fills the message: its key becomes the
 * text, its value the title.
 */
public abstract class GeofenceMessageBuilder {
	
	public abstract boolean shouldNotifyExit(Context context,
			Set<String> geofenceIds);

	public abstract void buildExitMessage(Context context, GeofenceMessage message, Set<String> geofenceIds);

	public abstract boolean shouldNotifyEnter(Context context,
			Set<String> geofenceIds);

	public abstract void buildEnterMessage(Context context,
			GeofenceMessage message, Set<String> geofenceIds);

}
