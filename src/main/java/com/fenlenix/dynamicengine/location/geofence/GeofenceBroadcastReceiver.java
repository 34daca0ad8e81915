/*
 * Receives the geofence broadcast fired by the PendingIntent that GeofenceManager registers, and
 * forwards the same intent to GeofenceIntentService.
 */
package com.fenlenix.dynamicengine.location.geofence;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.fenlenix.dynamicengine.utils.AppLogger;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppLogger.debug("Geofence intent received. Calling Geofence intent service.");
		// Retargeting the received intent keeps its extras, and the service parses the geofencing
		// event from those extras.
		intent.setComponent(new ComponentName(context, GeofenceIntentService.class));
		context.startService(intent);
	}
}
