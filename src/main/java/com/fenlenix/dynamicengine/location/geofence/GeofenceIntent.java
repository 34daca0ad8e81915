/*
 * Wraps an activity intent that carries a geofence trigger, reading its action, event type and
 * trigger intent from extras and keeping a handled flag on the intent itself.
 */
package com.fenlenix.dynamicengine.location.geofence;

import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;

public class GeofenceIntent {

	private Intent intent;

	public GeofenceIntent(Intent intent) {
		this.intent = intent;
	}

	public void setHandled(boolean val) {
		intent.putExtra("com.fenlenix.dynamicengine.geofence_event_handled", val);
	}

	public boolean isArrivalEvent() {
		return "com.fenlenix.dynamicengine.geofence_arrived_and_should_be_sent_to_webview"
				.equals(intent.getAction());
	}

	public String getEventType() {
		if (intent.hasExtra("com.fenlenix.dynamicengine.geofence_event_type")) {
			return intent.getStringExtra("com.fenlenix.dynamicengine.geofence_event_type");
		} else {
			return null;
		}
	}

	/**
	 * Unwraps the trigger intent stored as a parcelable extra and parses the geofencing event from
	 * it.
	 */
	public GeofencingEvent getGeofencingEvent() {
		return GeofencingEvent.fromIntent(intent
				.getParcelableExtra("geofence_intent_trigger_intent"));
	}

	/**
	 * Defaults to false, so an intent never marked by setHandled counts as unhandled.
	 */
	public boolean isHandled() {
		return intent.getBooleanExtra(
				"com.fenlenix.dynamicengine.geofence_event_handled", false);
	}
}
