/*
 * Sends localNotification commands to DENotificationServiceHandler and checks what follows in each
 * activity state. While paused, a system notification is posted with the given id, title and body.
 * While resumed, none is posted and extraParams goes to the page at once. A tap is simulated by
 * sending the notification's content PendingIntent and feeding the started activity intent to
 * newIntent. The page must get each notification's extraParams once. Each test starts its own
 * AppDriver.
 */
package com.fenlenix.dynamicengine.notification;

import static com.fenlenix.testing.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fenlenix.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationHandlerTest {

    private static String send(AppDriver app, String key, String data) {
        // The controller answer is rendered as its status followed by its JSON.
        return text(app.response(app.controller(key, "sendData", "DENotificationServiceHandler", data)));
    }

    private static NotificationManager manager() {
        return (NotificationManager) AppDriver.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The user taps the notification: Android sends its PendingIntent. */
    private static Intent tap(int id) throws PendingIntent.CanceledException {
        // Sending the PendingIntent records the activity it starts, so the application's next
        // started activity is the intent a real tap would deliver.
        shadowOf(manager()).getNotification(id).contentIntent.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void localNotificationIsShownInBackgroundAndGoesToThePageInFront() {
        AppDriver app = new AppDriver().start();
        app.main.pause();
        assertEquals("STATUS_OK {\"dataResult\":{}}",
                send(app, "n1", "{\"command\":\"localNotification\",\"body\":\"Hello\",\"options\":{\"notificationId\":7,\"alertTitle\":\"Bank\"},\"extraParams\":{\"k\":\"v\"}}"));
        Notification n = shadowOf(manager()).getNotification(7);
        assertEquals("Bank", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
        // While paused, no NotificationManager call reaches the page.
        assertNull(app.last("NotificationManager."));

        app.main.resume();
        send(app, "n2", "{\"command\":\"localNotification\",\"body\":\"Again\",\"options\":{\"notificationId\":8},\"extraParams\":{\"k\":\"w\"}}");
        // In front, nothing is posted for id 8; the data goes to the page instead.
        assertNull(shadowOf(manager()).getNotification(8));
        assertEquals("NotificationManager.notificationWithAppActive({\"k\":\"w\"})", app.last("NotificationManager."));
    }

    @Test
    public void badRequestsGetAGenericErrorAndOtherCommandsNoAnswer() {
        AppDriver app = new AppDriver().start();
        // An unknown command gets no answer at all, which answers("x") confirms below.
        app.controller("x", "sendData", "DENotificationServiceHandler", "{\"command\":\"other\"}");
        // A missing extraParams gives the JSON library's "No value for extraParams" message.
        // Missing options also fails, but its message is not pinned down. Neither request posts a
        // notification.
        assertEquals("STATUS_ERROR {\"error\":{\"errorCode\":\"GENERIC_ERROR\",\"errorMessage\":\"No value for extraParams\"}}",
                send(app, "n1", "{\"command\":\"localNotification\",\"body\":\"Hello\",\"options\":{}}"));
        assertTrue(send(app, "n2", "{\"command\":\"localNotification\",\"body\":\"Hello\",\"extraParams\":{}}")
                .startsWith("STATUS_ERROR {\"error\":{\"errorCode\":\"GENERIC_ERROR\""));
        assertTrue(app.answers("x").isEmpty());
        assertEquals(Collections.emptyList(), shadowOf(manager()).getAllNotifications());
    }

    @Test
    public void tappingTheNotificationGivesItsDataToThePageOncePerNotification() throws Exception {
        AppDriver app = new AppDriver().start();
        app.main.pause();
        send(app, "n1", "{\"command\":\"localNotification\",\"body\":\"Hello\",\"options\":{\"notificationId\":7},\"extraParams\":{\"k\":\"v\"}}");
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        send(app, "n2", "{\"command\":\"localNotification\",\"body\":\"Hello\",\"options\":{\"notificationId\":8},\"extraParams\":{\"k\":\"w\"}}");
        app.main.newIntent(tap(7)).resume();
        // A pause and resume with no new intent must not replay 7's data, so the expected list
        // holds just one call per tapped notification.
        app.main.pause().resume();
        app.main.pause().newIntent(tap(8)).resume();
        assertEquals(Arrays.asList("NotificationManager.resumedWithNotification({\"k\":\"v\"})",
                "NotificationManager.resumedWithNotification({\"k\":\"w\"})"), app.calls("NotificationManager."));
    }
}
