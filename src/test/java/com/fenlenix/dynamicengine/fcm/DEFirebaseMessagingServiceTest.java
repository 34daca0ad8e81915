/*
 * Checks how push messages reach the user. While the main activity is paused, a message becomes a
 * system notification. While it is resumed, the message's custom payload goes to the page through
 * a NotificationManager call instead. Messages are delivered by starting the messaging service
 * with an FCM intent, then waiting on a no-op work request and idling. The second test checks the
 * fallbacks used when the title, body or text is missing, and that a newer push replaces the
 * notification.
 */
package com.fenlenix.dynamicengine.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DEFirebaseMessagingServiceTest {

    /**
     * Worker with no effect; receive enqueues it only to have a request to wait on.
     */
    public static class NoWork extends Worker {
        public NoWork(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public Result doWork() {
            return Result.success();
        }
    }

    /** FCM delivers a message: Android starts the service the manifest names for the FCM action; its work is run. */
    private static void receive(String... extras) throws Exception {
        Context context = AppDriver.context();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        // Extras come as key, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Resolving the intent through the package manager shows that the manifest routes the FCM
        // action to this service.
        assertEquals(DEFirebaseMessagingService.class.getName(), context.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // The intent is handed to the service with flags 0 and start id 1.
        Robolectric.buildService(DEFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        WorkManager.getInstance().enqueue(new OneTimeWorkRequest.Builder(NoWork.class).build()).get();
        AppDriver.idle();
    }

    private static NotificationManager manager() {
        return (NotificationManager) AppDriver.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushIsANotificationInBackgroundAndGoesToThePageInFront() throws Exception {
        AppDriver app = new AppDriver().start();
        app.main.pause();
        receive("from", "123", "gcm.notification.title", "Bank", "gcm.notification.body", "Hi", "message", "Salary paid", "custom", "{\"id\":7}");
        // Notifications are posted with id 1000.
        Notification n = shadowOf(manager()).getNotification(1000);
        assertEquals("Bank", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification text is taken from the message extra rather than from the notification
        // body.
        assertEquals("Salary paid", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("{\"id\":7}", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("custom"));
        // While the activity is paused, nothing is sent to the page.
        assertNull(app.last("NotificationManager."));

        app.main.resume();
        receive("from", "123", "message", "Card used", "custom", "{\"id\":8}");
        // With the app in front the payload goes to the page, and the only notification is still
        // the one posted while paused.
        assertEquals("NotificationManager.notificationWithAppActive({\"id\":8})", app.last("NotificationManager."));
        assertEquals(1, shadowOf(manager()).size());
    }

    @Test
    public void missingPartsFallBackAndTheTapOpensTheNewestPush() throws Exception {
        AppDriver app = new AppDriver().start();
        app.main.pause();
        receive("from", "123", "gcm.notification.body", "Hi");
        Notification n = shadowOf(manager()).getNotification(1000);
        // Without a title extra, the notification falls back to a fixed title and to the icon set
        // in AppConfig.
        assertEquals("ExampleBank", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AppConfig.getInstance().getNotificationIcon(), n.getSmallIcon().getResId());

        // Every push reuses id 1000, so each replaces the last and its content intent carries the
        // newest payload.
        receive("from", "123", "gcm.notification.body", "Hi", "custom", "{}");
        assertEquals("Hi", shadowOf(manager()).getNotification(1000).extras.getString(Notification.EXTRA_TEXT));

        receive("from", "123", "custom", "{}");
        n = shadowOf(manager()).getNotification(1000);
        // With neither a message nor a body, the text is empty.
        assertEquals("", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("{}", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("custom"));
    }
}
