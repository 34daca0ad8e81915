/*
 * Drives DEBeaconService from the page by starting and stopping monitored regions. Scan cycles are
 * fed straight into the BeaconManager to simulate seeing the beacon or not. In the foreground,
 * enter and exit reach the page as DEBeaconService._beacon calls with source 'BEACON'. While the
 * app is paused, an enter posts notification 3 with the welcome text, and opening it delivers an
 * enter with source 'NOTIFICATION'. The test then covers stop, stopAll, a strategy that refuses to
 * register, a malformed UUID and a device without Bluetooth LE.
 */
package com.fenlenix.dynamicengine.location.beacon;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.fenlenix.testing.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.testing.AppDriver;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/** DEBeaconService: monitored iBeacon regions, their enter/exit sent to the page. */
@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {
    /**
     * The UUID in region r1 and in every simulated sighting.
     */
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    private AppDriver app;

    private void send(String key, String op, String requestData) {
        app.service("DEBeaconService", key, op, requestData);
    }

    /** One scan cycle of the radio, seeing the beacon UUID/major/minor or nothing. */
    private void scan(boolean seen) {
        // A sighting has UUID, major 1 and minor 2, matching region r1 exactly.
        List<Identifier[]> beacons = seen ? Collections.singletonList(new Identifier[]{Identifier.parse(UUID), Identifier.fromInt(1), Identifier.fromInt(2)})
                : Collections.<Identifier[]>emptyList();
        BeaconManager.getInstanceForApplication(AppDriver.context()).onScanCycle(beacons);
        AppDriver.idle();
    }

    @Test
    public void regionsReportEnterAndExitAlsoThroughTheBackgroundNotification() throws Exception {
        shadowOf(AppDriver.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        app = new AppDriver().start();
        String r1 = "{\"regionID\":\"r1\",\"beaconID\":\"" + UUID + "\",\"major\":1,\"minor\":2,"
                + "\"welcomeMessage\":\"Welcome\",\"goodbyeMessage\":\"Bye\"}";

        send("b1", "startMonitoring", r1);
        assertEquals("STATUS_OK {}", text(app.response("b1")));
        // Seen then not seen: one enter and one exit for r1.
        scan(true);
        scan(false);

        // Paused, the activity is in the background, so the next enter shows up as a notification.
        app.main.pause();
        scan(true);
        NotificationManager nm = (NotificationManager) AppDriver.context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(3);
        assertEquals("Welcome", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Opening the notification's saved intent and resuming delivers the enter to the page with
        // source 'NOTIFICATION'.
        app.main.newIntent(shadowOf(notification.contentIntent).getSavedIntent()).resume();
        AppDriver.idle();

        send("b2", "stopMonitoring", "{\"regionID\":\"r1\"}");
        assertEquals("STATUS_OK {}", text(app.response("b2")));
        // With r1 stopped, losing the beacon sends no exit.
        scan(false);
        send("b3", "startMonitoring", r1.replace("r1", "r2"));
        // Region r2 is removed by stopMonitoringAll, so the sighting that follows sends no enter.
        send("b4", "stopMonitoringAll", "{}");
        assertEquals("STATUS_OK {}", text(app.response("b4")));
        scan(true);

        String ids = "'r1','" + UUID + "',1,2,";
        // The page saw exactly four beacon calls in this order; the calls after the stops add
        // nothing.
        assertEquals("[DEBeaconService._beaconEnter(" + ids + "'BEACON');, DEBeaconService._beaconExit(" + ids + "'BEACON');, "
                + "DEBeaconService._beaconEnter(" + ids + "'BEACON');, DEBeaconService._beaconEnter(" + ids + "'NOTIFICATION');]",
                app.calls("DEBeaconService._beacon").toString());

        // An enter that the strategy does not register shows no notification, not the goodbye.
        Field strategy = AppConfig.class.getDeclaredField("beaconStrategy");
        // The strategy is a private field of the AppConfig singleton, so the test replaces it by
        // reflection.
        strategy.setAccessible(true);
        strategy.set(AppConfig.getInstance(), new DefaultBeaconStrategy() {
            @Override
            public boolean register(Context context, BeaconData beacon) {
                return false;
            }
        });
        send("b7", "startMonitoring", r1);
        app.main.pause();
        nm.cancelAll();
        scan(true);
        // The cancelAll above means that a notification 3 here could only come from this enter.
        assertNull(shadowOf(nm).getNotification(3));
        app.main.resume();

        // A beaconID that is not a UUID is rejected with GENERIC_ERROR and the format message.
        send("b5", "startMonitoring", "{\"regionID\":\"r3\",\"beaconID\":\"not-a-uuid\"}");
        assertEquals("STATUS_ERROR {\"error\":{\"errorCode\":\"GENERIC_ERROR\",\"errorMessage\":\"One or more ids are in an "
                + "invalid format. beaconID must be an UUID or null and minor and major must be an integer or null\"}}",
                text(app.response("b5")));
        // With Bluetooth LE reported missing, even the valid region r1 is answered NOT_SUPPORTED.
        shadowOf(AppDriver.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        send("b6", "startMonitoring", r1);
        assertEquals("STATUS_ERROR {\"error\":{\"errorCode\":\"NOT_SUPPORTED\","
                + "\"errorMessage\":\"The service is not supported on this device.\"}}", text(app.response("b6")));
    }
}
