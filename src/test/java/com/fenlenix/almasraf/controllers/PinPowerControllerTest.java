package com.fenlenix.almasraf.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.fenlenix.almasraf.ControllerCalls;
import com.fenlenix.almasraf.util.storage.SessionStore;
import com.fenlenix.testing.AppDriver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinPowerControllerTest {

    private final Application application = RuntimeEnvironment.getApplication();

    private static String watch(AppDriver app, String operation, String data) throws Exception {
        JSONObject response = ControllerCalls.sendData(app, "WatchController", operation, data == null ? null : new JSONObject(data));
        assertEquals(response.toString(), "STATUS_OK", response.getString("status"));
        return response.getJSONObject("responseData").optString("dataResult", null);
    }

    private void ignoringBatteryOptimizations(boolean ignoring) {
        PowerManager power = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(application.getPackageName(), ignoring);
    }

    @Test
    public void pageSetsLoginPinAndBatterySettingsForTheWatch() throws Exception {
        AppDriver app = new AppDriver().start();
        ignoringBatteryOptimizations(false);

        assertEquals("{}", watch(app, "setLoginInfo", "{\"user\":\"u1\",\"token\":\"t1\",\"substate\":\"s1\"}"));
        assertEquals("{}", watch(app, "setPin", "{\"pin\":\"1234\"}"));
        assertEquals("{\"pin\":\"1234\"}", watch(app, "getPin", "{}"));
        assertEquals("{\"pinStatus\":\"PIN_ENABLED\"}", watch(app, "getPinStatus", "{}"));
        SessionStore session = SessionStore.get(application);
        assertEquals("u1 t1 s1", session.getUser() + " " + session.getToken() + " " + session.getSubstate());

        assertEquals("{\"supportsEnergyOptimizations\":true}", watch(app, "supportsEnergyOptimizations", null));
        assertEquals("{\"isIgnoringEnergyOptimizations\":false}", watch(app, "isIgnoringEnergyOptimizations", null));
        assertNull(watch(app, "askPermissionEnergy", null));
        Intent ask = shadowOf(application).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", ask.getAction());
        assertEquals("package:" + application.getPackageName(), ask.getDataString());
    }

    @Test
    public void pinStatesIncompleteLoginAndBatterySettingsWhenAlreadyIgnoring() throws Exception {
        AppDriver app = new AppDriver().start();
        ignoringBatteryOptimizations(true);

        assertEquals("{\"pinStatus\":\"PIN_NOT_INITIALIZED\"}", watch(app, "getPinStatus", null));
        watch(app, "setPin", "{\"pin\":\"1234\"}");
        assertEquals("{}", watch(app, "deletePin", null));
        assertEquals("{}", watch(app, "getPin", null));
        assertEquals("{\"pinStatus\":\"PIN_DISABLED\"}", watch(app, "getPinStatus", null));
        watch(app, "setLoginInfo", "{\"user\":\"u1\",\"token\":\"t1\"}");
        assertNull(SessionStore.get(application).getUser());

        watch(app, "askPermissionEnergy", null);
        watch(app, "goToEnergyPermissions", null);
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS",
                shadowOf(application).getNextStartedActivity().getAction());
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
