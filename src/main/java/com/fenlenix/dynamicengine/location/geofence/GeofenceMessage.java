package com.fenlenix.dynamicengine.location.geofence;

import com.fenlenix.dynamicengine.utils.KeyValue;

/**
 * Key is used as notification title and value as its text; a null value is replaced by the app
 * name.
 */
public class GeofenceMessage extends KeyValue {
   
	public GeofenceMessage() {
	}
}
