package com.fenlenix.dynamicengine.location.geofence;

import com.fenlenix.dynamicengine.utils.KeyValue;

/**
 * Key is used as notification text and value as its title; a null value is replaced by the app
 * name.
 */
public class GeofenceMessage extends KeyValue {
   
	public GeofenceMessage() {
	}
}
