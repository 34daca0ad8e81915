/*
 * Receives Firebase Cloud Messaging messages and passes each one to a `DENotificationWorker` run
 * through WorkManager, so the notification is built outside the messaging callback. The message's
 * notification and data payloads are flattened into the worker's input `Data` under `title`,
 * `message` and `custom`. A new token and deleted messages are only logged.
 */
package com.fenlenix.dynamicengine.fcm;

import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.work.DENotificationWorker;

public class DEFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLogger.debug("FCMService", "onMessageReceived: " + remoteMessage.getFrom());

        scheduleNotification(remoteMessage);
    }

    /**
     * Each message is enqueued as its own one-time request with no unique name, so two identical
     * messages schedule two workers. The no-argument `WorkManager.getInstance()` needs
     * WorkManager's default initialization.
     */
    private void scheduleNotification(RemoteMessage remoteMessage) {

        OneTimeWorkRequest notificationWork = new OneTimeWorkRequest
                .Builder(DENotificationWorker.class)
                .setInputData(buildNotificationData(remoteMessage))
                .build();

        WorkManager.getInstance().enqueue(notificationWork);
    }

    /**
     * The notification payload fills `title` and `message` first; a data `message` then overwrites
     * the latter. Body "Hi" with data message "Hello" gives "Hello". `custom` is written whenever
     * the data map has any entry, as null if that key is absent.
     */
    private Data buildNotificationData(RemoteMessage remoteMessage) {
        Data.Builder data = new Data.Builder();

        if (remoteMessage.getNotification() != null) {
            data.putString("title", remoteMessage.getNotification().getTitle());
            data.putString("message", remoteMessage.getNotification().getBody());
        }

        // Data payload values take precedence over the notification payload
        if (remoteMessage.getData().size() > 0) {
            data.putString("custom", remoteMessage.getData().get("custom"));
            if (remoteMessage.getData().containsKey("message")) {
                data.putString("message", remoteMessage.getData().get("message"));
            }
        }

        return data.build();
    }

    @Override
    public void onNewToken(String token) {
        // The token is only logged here; nothing in this class sends it anywhere.
        super.onNewToken(token);
        AppLogger.debug("FCMService", "onNewToken received! Registered with token: " + token);
    }

    @Override
    public void onDeletedMessages() {
        // Only logs; messages dropped on the server side are not recovered.
        Log.i("onDeletedMessages", "message deleted");
    }

}
