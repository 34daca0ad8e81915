/*
 * Drives the watch controller through a helper that asserts STATUS_OK and returns dataResult as a
 * string. One test stores login info and a PIN, reads them back, and asks for the
 * battery-optimisation exemption while the app is not ignoring optimisations. The other starts
 * with optimisations ignored and covers PIN status before any PIN is set and after deletion, login
 * info with no substate, and which settings screen opens. Each test sets the PowerManager shadow
 * state right after start and before any watch call.
 */
package com.fenlenix.almasraf.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.fenlenix.almasraf.util.storage.SessionStore;
import com.fenlenix.testing.RunningApp;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinPowerControllerTest {

    @Rule
    public final RunningApp running = new RunningApp();

    /**
     * Robolectric's application, used for its PowerManager shadow, its record of started
     * activities and SessionStore.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    private String watch(String operation, String data) throws Exception {
        JSONObject response = running.sendData("WatchController", operation, data);
        assertEquals(response.toString(), "STATUS_OK", response.getString("status"));
        // With no dataResult key optString returns null, so replies such as askPermissionEnergy's
        // come back as null and not as "".
        return response.getJSONObject("responseData").optString("dataResult", null);
    }

    private void ignoringBatteryOptimizations(boolean ignoring) {
        PowerManager power = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        // Sets the shadow's answer only for this app's package name.
        shadowOf(power).setIgnoringBatteryOptimizations(application.getPackageName(), ignoring);
    }

    @Test
    public void pageSetsLoginPinAndBatterySettingsForTheWatch() throws Exception {
        running.start();
        ignoringBatteryOptimizations(false);

        assertEquals("{}", watch("setLoginInfo", "{\"user\":\"u1\",\"token\":\"t1\",\"substate\":\"s1\"}"));
        assertEquals("{}", watch("setPin", "{\"pin\":\"1234\"}"));
        assertEquals("{\"pin\":\"1234\"}", watch("getPin", "{}"));
        assertEquals("{\"pinStatus\":\"PIN_ENABLED\"}", watch("getPinStatus", "{}"));
        SessionStore session = SessionStore.get(application);
        // Joining the three fields checks user, token and substate in one assertion: "u1 t1 s1".
        assertEquals("u1 t1 s1", session.getUser() + " " + session.getToken() + " " + session.getSubstate());

        assertEquals("{\"supportsEnergyOptimizations\":true}", watch("supportsEnergyOptimizations", null));
        assertEquals("{\"isIgnoringEnergyOptimizations\":false}", watch("isIgnoringEnergyOptimizations", null));
        assertNull(watch("askPermissionEnergy", null));
        Intent ask = shadowOf(application).getNextStartedActivity();
        // While not ignoring, askPermissionEnergy opens the exemption request for this package,
        // with data "package:" plus the package name.
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", ask.getAction());
        assertEquals("package:" + application.getPackageName(), ask.getDataString());
    }

    @Test
    public void pinStatesIncompleteLoginAndBatterySettingsWhenAlreadyIgnoring() throws Exception {
        running.start();
        ignoringBatteryOptimizations(true);

        // Before any PIN is set the status is PIN_NOT_INITIALIZED; after setPin and then deletePin
        // it becomes PIN_DISABLED.
        assertEquals("{\"pinStatus\":\"PIN_NOT_INITIALIZED\"}", watch("getPinStatus", null));
        watch("setPin", "{\"pin\":\"1234\"}");
        assertEquals("{}", watch("deletePin", null));
        // After deletePin, getPin returns {} with no pin field.
        assertEquals("{}", watch("getPin", null));
        assertEquals("{\"pinStatus\":\"PIN_DISABLED\"}", watch("getPinStatus", null));
        watch("setLoginInfo", "{\"user\":\"u1\",\"token\":\"t1\"}");
        // Login info without a substate stores no user.
        assertNull(SessionStore.get(application).getUser());

        watch("askPermissionEnergy", null);
        watch("goToEnergyPermissions", null);
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS",
                shadowOf(application).getNextStartedActivity().getAction());
        // Only one activity starts, so askPermissionEnergy starts none while already ignoring and
        // goToEnergyPermissions opens the settings list.
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
