/*
 * Exercises the page commands activatePush and areNotificationsEnabled. A successful registration
 * stores the token and the app version code in EnginePreferences and calls
 * NotificationManager.setPushToken. Failures reach pushRegistrationError with a code and the
 * exception text. The cases cover no network, a timeout forced by an executor that drops tasks,
 * Play services missing through a Robolectric shadow, and mock mode through the private
 * mockEnabled flag. mockOff resets that flag after every test.
 */
package com.fenlenix.dynamicengine.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.bridge.EnginePreferences;
import com.fenlenix.testing.AppDriver;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @Test
    public void activatePushStoresTheTokenAndGivesItToThePage() {
        AppDriver app = new AppDriver().start();
        app.command("activatePush");
        // await returns the first page call with this prefix once it arrives, since registration
        // finishes off the calling thread.
        String call = app.await("NotificationManager.");
        String token = EnginePreferences.getInstance().getString("registration_id");
        assertFalse(token.isEmpty());
        assertEquals("NotificationManager.setPushToken(" + token + ")", call);
        // The version code is stored with the token, and areNotificationsEnabled compares against
        // it.
        assertEquals(EnginePreferences.getInstance().getAppVersionCode(), EnginePreferences.getInstance().getInt("registered_version_code"));
    }

    @Test
    public void areNotificationsEnabledTellsWhetherATokenIsStoredForThisVersion() {
        AppDriver app = new AppDriver().start();
        // cb1 comes before any token, so it is false. cb2 comes after registration, so it is true.
        // cb3, with an extra argument, gets no answer at all. cb4, with a stored version of 99, is
        // false again.
        app.command("areNotificationsEnabled", "cb1");
        app.command("activatePush");
        app.await("NotificationManager.setPushToken");
        app.command("areNotificationsEnabled", "cb2");
        app.command("areNotificationsEnabled", "cb3", "extra");
        // The stored token came from another version of the app.
        EnginePreferences.getInstance().setInt("registered_version_code", 99);
        app.command("areNotificationsEnabled", "cb4");
        assertEquals(Arrays.asList("NotificationManager._notificationStatusRetrieved(cb1, false)",
                "NotificationManager._notificationStatusRetrieved(cb2, true)",
                "NotificationManager._notificationStatusRetrieved(cb4, false)"), app.calls("NotificationManager._notification"));
    }

    @Test
    public void registrationFailuresReachThePage() {
        AppDriver app = new AppDriver().start();
        ConnectivityManager cm = (ConnectivityManager) AppDriver.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network, registration fails as PUSH_NETWORK_ERROR, carrying an IOException with
        // SERVICE_NOT_AVAILABLE.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.command("activatePush");
        assertEquals("NotificationManager.pushRegistrationError(PUSH_NETWORK_ERROR, java.io.IOException: SERVICE_NOT_AVAILABLE)",
                app.await("NotificationManager.pushRegistrationError"));

        // FCM does not answer in time: the token task never runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        AppConfig.getInstance().setPushRegistrationTimeout(100);
        app.command("activatePush");
        AppDriver.waitFor(() -> app.calls("NotificationManager.").size() == 2);
        assertEquals("NotificationManager.pushRegistrationError(PUSH_REGISTRATION_TIMEOUT, java.lang.Exception: Timeout while waiting for registration.)",
                app.calls("NotificationManager.").get(1));
        // Neither failure stored a token, so registration_id is still empty.
        assertEquals("", EnginePreferences.getInstance().getString("registration_id"));
    }

    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesMissing {
        /**
         * This replaces GoogleApiAvailability's check, and instrumentedPackages lets Robolectric
         * shadow that library class.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return 1; // SERVICE_MISSING
        }
    }

    @Test
    @Config(shadows = PlayServicesMissing.class, instrumentedPackages = "com.google.android.gms.common")
    public void withoutPlayServicesTheUserIsToldAndThePageGetsAGeneralError() {
        AppDriver app = new AppDriver().start();
        app.command("activatePush");
        assertEquals(Arrays.asList("NotificationManager.pushRegistrationError(PUSH_GENERAL_ERROR, java.lang.Exception: Google play services are not installed on the device.)"),
                app.calls("NotificationManager."));
        // Besides the page's error, the user is shown a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void setMock(boolean on) throws Exception {
        Field flag = AppConfig.FeatureFlags.class.getDeclaredField("mockEnabled");
        flag.setAccessible(true);
        // AppConfig holds one FeatureFlags, so the flag outlives the test unless it is reset.
        flag.setBoolean(AppConfig.getInstance().getFeatureFlags(), on);
    }

    @After
    public void mockOff() throws Exception {
        // Running after every test resets the flag even when an assertion failed.
        setMock(false);
    }

    @Test
    public void mockPushGivesTheFixedToken() throws Exception {
        // Mock mode is switched on before start so the new engine sees it from the beginning.
        setMock(true);
        AppDriver app = new AppDriver().start();
        app.command("activatePush");
        app.command("areNotificationsEnabled", "cb1");
        assertEquals(Arrays.asList("NotificationManager.setPushToken(mock_token_12345678901)",
                "NotificationManager._notificationStatusRetrieved(cb1, true)"), app.calls("NotificationManager."));
        // The mock token is given to the page but not stored, yet areNotificationsEnabled still
        // answers true.
        assertEquals("", EnginePreferences.getInstance().getString("registration_id"));
    }
}
