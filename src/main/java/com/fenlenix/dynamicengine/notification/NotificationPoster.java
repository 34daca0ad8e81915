/*
 * Singleton that delivers a notification payload in two ways. postNotification first broadcasts
 * the payload inside the app through LocalBroadcastManager. Then, only when DEMainActivity reports
 * the app inactive and a NotificationManager is available, it posts a system notification whose
 * tap reopens DEMainActivity with the same extras. Title, icons and, on Android O and later, the
 * channel come from the payload or fall back to AppConfig. The payload's id keys both the tap
 * intent and the posted notification.
 */
package com.fenlenix.dynamicengine.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.fenlenix.dynamicengine.DEMainActivity;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.StringUtils;

/**
 * Class used to handle the PUSH notification when the app is inactive
 */
public class NotificationPoster {
    private static NotificationPoster instance;

    /**
     * Constructor - Singleton
     */
    private NotificationPoster() {
    }

    public static synchronized NotificationPoster getInstance() {
        if (instance == null) instance = new NotificationPoster();
        return instance;
    }

    /**
     * Broadcast a custom intent to application receivers
     */
    private void broadcastActivePush(String data, Context context) {
        // Receivers registered with LocalBroadcastManager for this action in the same process get
        // the marker extra, the send time in milliseconds and, when present, the payload's custom
        // data under "custom".
        Intent intent = new Intent("com.fenlenix.dynamicengine.APP_ACTIVE_PUSH_NOTIFICATION");
        intent.putExtra("push_notification_intent", "push_notification_intent");
        intent.putExtra("push_notification_timestamp", System.currentTimeMillis());
        if (data != null)
            intent.putExtra("custom", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Broadcasts the payload to application receivers and, when the app is not in foreground,
     * posts it as a notification
     *
     * @param context - Application Context
     * @param notificationPayload - The notification content
     */
    public void postNotification(Context context, NotificationPayload notificationPayload) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        String data = notificationPayload.getCustomData();
        // The broadcast comes before the foreground check, so in-app receivers get every payload
        // whether or not a notification is shown.
        broadcastActivePush(data, context);

        if (DEMainActivity.isAppActive()) {
            AppLogger.info("App is in foreground", "skip notification");
            return;
        }

        if (notificationManager == null) {
            return;
        }

        //Create the intent that’ll fire when the user taps the notification//

        Intent intent = new Intent(context, DEMainActivity.class);
        // These extras mirror the broadcast's, so the activity can read a tapped notification the
        // same way as an in-app push.
        intent.putExtra("push_notification_intent", "push_notification_intent");
        intent.putExtra("push_notification_timestamp", System.currentTimeMillis());
        if (data != null) {
            intent.putExtra("custom", data);
        }
        // If DEMainActivity is already on top, it gets this intent as a new intent instead of a
        // new instance is made. Any activities above an existing instance are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code is the notification id, and FLAG_UPDATE_CURRENT puts this post's extras
        // in place of an untapped earlier one's; FLAG_ONE_SHOT lets this intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationPayload.getNotificationId(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(notificationPayload.getIcon() != 0 ? notificationPayload.getIcon() : AppConfig.getInstance().getNotificationIcon());
        // An empty title, as judged by StringUtils.isEmpty, falls back to the app name.
        builder.setContentTitle(StringUtils.isEmpty(notificationPayload.getTitle()) ? AppConfig.getInstance().getAppName() : notificationPayload.getTitle());
        // The shown number is the count kept in AppConfig, not a value taken from this payload.
        builder.setNumber(AppConfig.getInstance().getNotificationCount());
        String text = notificationPayload.getText();
        // A null text becomes an empty string, for both the expanded and the collapsed text.
        if (text == null) {
            text = "";
        }
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        // Public visibility shows the full content on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // This runs on every post. Android keeps an existing channel's importance and only
            // updates its name and description, so the high importance applies only when the
            // channel is first made.
            NotificationChannel notificationChannel = new NotificationChannel(AppConfig.getInstance().getNotificationChannelId(), AppConfig.getInstance().getNotificationChannelName(), importance);
            notificationChannel.setDescription(AppConfig.getInstance().getNotificationChannelDescription());
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);

            builder.setChannelId(AppConfig.getInstance().getNotificationChannelId());
        }

        // A large icon of 0 means not set and falls back to the configured one.
        int largeIcon = notificationPayload.getLargeIcon() != 0 ? notificationPayload.getLargeIcon() : AppConfig.getInstance().getNotificationLargeIcon();
        if (largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }

        builder.setContentText(text);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Posting with an id that is already shown replaces that notification, so payloads with
        // equal ids appear as one.
        notificationManager.notify(notificationPayload.getNotificationId(), notification);

    }

    /**
     * Class used to populate the notification
     */
    public static class NotificationPayload {
        /**
         * Used both as the tap intent's request code and as the posted notification's id.
         */
        private int notificationId;
        /**
         * JSON text passed on as the "custom" extra of both the broadcast and the tap intent; a
         * null value leaves that extra out.
         */
        private String customData;
        private String title;
        private int icon;
        private int largeIcon;
        private String text;

        public NotificationPayload(int notificationId) {
            this.notificationId = notificationId;
        }

        public String getCustomData() {
            return customData;
        }

        public void setCustomData(String customData) {
            this.customData = customData;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public int getNotificationId() {
            return notificationId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setLargeIcon(int largeIcon) {
            this.largeIcon = largeIcon;
        }

        public int getLargeIcon() {
            return largeIcon;
        }

        public int getIcon() {
            return icon;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }
    }

}
