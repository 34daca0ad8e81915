/*
 * Tells whether an event reached listeners directly or came through a tapped notification.
 */
package com.fenlenix.dynamicengine.location.geofence;

public enum GeofenceEventType {
    GeofenceEvent,
    GeofenceNotificationEvent;
}
