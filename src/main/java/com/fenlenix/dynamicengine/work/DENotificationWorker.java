package com.fenlenix.dynamicengine.work;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fenlenix.dynamicengine.notification.NotificationPoster;

/**
 * Shows a received push message, scheduled by DEFirebaseMessagingService with the inputs "title",
 * "message" and "custom". Every push uses the same notification id, so a new one replaces the one
 * still shown.
 */
public class DENotificationWorker extends Worker {

    private static final int NOTIFICATION_ID = 1000;

    public DENotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        NotificationPoster.NotificationPayload payload = new NotificationPoster.NotificationPayload(NOTIFICATION_ID);
        payload.setTitle(getInputData().getString("title"));
        payload.setText(getInputData().getString("message"));
        payload.setCustomData(getInputData().getString("custom"));
        NotificationPoster.getInstance().postNotification(getApplicationContext(), payload);
        return Result.success();
    }
}
