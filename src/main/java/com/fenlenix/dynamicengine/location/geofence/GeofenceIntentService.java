/*
 * Handles geofence transitions on the IntentService worker thread. For an enter or exit it passes
 * a GEOFENCE-typed copy of the trigger straight to GeofenceManager, which notifies listeners. When
 * the main activity is not active it also posts a notification, and tapping it opens that activity
 * with a NOTIFICATION-typed copy. The configured GeofenceMessageBuilder decides whether a
 * notification is shown and supplies its text. GeofenceManager.init must have run first, because
 * getInstance returns null until then.
 */
package com.fenlenix.dynamicengine.location.geofence;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.fenlenix.dynamicengine.DEMainActivity;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.util.HashSet;
import java.util.Set;

public class GeofenceIntentService extends IntentService {

	public GeofenceIntentService(String name) {
		super(name);
	}
	
	/**
	 * The system instantiates the service through this no-argument constructor, and the name
	 * labels the worker thread.
	 */
	public GeofenceIntentService() {
		super("GeofenceIntentService");
	}

	private void sendNotification(Intent intent) {
		AppLogger.info("sendNotification payload");
		AppLogger.logIntent(intent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		builder.setSmallIcon(AppConfig.getInstance().getNotificationIcon());
		builder.setDefaults(3);

		// This intent wraps the original trigger under an extra, so the event is read through
		// GeofenceIntent rather than from the intent itself.
		GeofencingEvent geofencingEvent = new GeofenceIntent(
				intent).getGeofencingEvent();
		Set<String> geofenceIds = new HashSet<>();
		for (Geofence g : geofencingEvent.getTriggeringGeofences()) {
			geofenceIds.add(g.getRequestId());
		}

		GeofenceMessageBuilder messageBuilder = AppConfig.getInstance()
				.getGeofenceMessageBuilder();
		GeofenceMessage message = new GeofenceMessage();

		// transition 2 is an exit, 1 an enter
		if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT
				&& messageBuilder.shouldNotifyExit(getApplicationContext(),
						geofenceIds)) {
			messageBuilder.buildExitMessage(getApplicationContext(), message,
					geofenceIds);
		} else if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER
				&& messageBuilder.shouldNotifyEnter(getApplicationContext(),
						geofenceIds)) {
			messageBuilder.buildEnterMessage(getApplicationContext(), message,
					geofenceIds);
		} else {
			// Any other transition, or a builder that declines, ends here without a notification.
			return;
		}
		String title = message.getValue();
		builder.setContentTitle(title == null ? AppConfig.getInstance().getAppName() : title);
		builder.setDefaults(Notification.DEFAULT_ALL);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		String text = message.getKey();
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
		builder.setContentText(text);
		// Tapping launches the main activity once with the NOTIFICATION-typed intent, and every
		// such PendingIntent shares request code 0.
		builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT));
		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Every geofence notification uses id 2, so a new one replaces any that is still showing.
		notificationManager.notify(2, notification);
	}

	@Override
	protected void onHandleIntent(Intent input) {
		// When event.hasError() is true the event is logged as an error and dropped before any intent is
		// built.
		GeofencingEvent event = GeofencingEvent.fromIntent(input);
		if (event.hasError()) {
			AppLogger.error("Geofencing error happened. Error code is: "
					+ event.getErrorCode());
			return;
		}

		int transition = event.getGeofenceTransition();

		if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
			Intent enter = new Intent(this, DEMainActivity.class);
			// handleGeofenceIntent checks for this action, and an intent without it fails that
			// precondition.
			enter.setAction("com.fenlenix.dynamicengine.geofence_arrived_and_should_be_sent_to_webview");
			enter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			enter.putExtra("geofence_intent_trigger_intent", input);
			enter.putExtra("com.fenlenix.dynamicengine.geofence_event_type", "GEOFENCE");
			// Passing true marks the intent handled, so a repeat call with the same object returns
			// early.
			GeofenceManager.getInstance().handleGeofenceIntent(
					new GeofenceIntent(enter), true);

			// A notification is posted only when the activity is not active. It uses a separate
			// intent so that its type can be NOTIFICATION.
			if (!DEMainActivity.isAppActive()) {
				Intent intent = new Intent(this, DEMainActivity.class);
				intent.setAction("com.fenlenix.dynamicengine.geofence_arrived_and_should_be_sent_to_webview");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("geofence_intent_trigger_intent", input);
				intent.putExtra("com.fenlenix.dynamicengine.geofence_event_type", "NOTIFICATION");
				sendNotification(intent);
			}
		}
	}
}
