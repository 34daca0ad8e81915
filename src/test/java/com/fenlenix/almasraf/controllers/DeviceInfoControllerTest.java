/*
 * Sends operations to the device-info controller through RunningApp and checks the replies. The
 * first test reads the device info and checks that the deviceId it returns is the UDID the app was
 * given at start, recovered from the first call the AppDriver recorded. The second checks the
 * error replies for an unknown operation and for a request with no operation.
 */
package com.fenlenix.almasraf.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Build;

import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoControllerTest {

    @Rule
    public final RunningApp running = new RunningApp();

    @Test
    public void pageGetsTheDeviceInfoAndTheIdItWasStartedWith() throws Exception {
        // The returned AppDriver records calls made during start; its first recorded call is read
        // back further down.
        AppDriver app = running.start();

        JSONObject response = running.sendData("DeviceInfoController", "getDeviceInfo", "{}");
        assertEquals("STATUS_OK", response.getString("status"));
        JSONObject info = response.getJSONObject("responseData").getJSONObject("dataResult").getJSONObject("deviceInfo");
        assertFalse(info.getBoolean("ShowExtendedInfo"));
        // These expected strings are literals, so they must change whenever the app's version or
        // flavor settings change.
        assertEquals("ExampleBank 1.4.7 (110407000)", info.getJSONObject("baseInfo").getString("AppVersionComplete"));
        assertEquals("1.7.2", info.getJSONObject("baseInfo").getString("BundleAssetVersion"));
        JSONObject extended = info.getJSONObject("extendedInfo");
        // Build values come from the Robolectric environment, so the test holds on whatever SDK
        // level the runner uses.
        assertEquals(Build.MODEL, extended.getString("DeviceModel"));
        assertEquals(Build.VERSION.SDK_INT, extended.getInt("DeviceApiLevel"));
        assertEquals("prodStore", extended.getString("AppFlavor"));

        response = running.sendData("DeviceInfoController", "deviceId", null);
        // The text between the first '{' and the last '}', both included, is parsed as JSON; for
        // the call text f({"UDID":"x"}) it yields {"UDID":"x"}.
        String initApp = app.calls().get(0);
        JSONObject startInfo = new JSONObject(initApp.substring(initApp.indexOf('{'), initApp.lastIndexOf('}') + 1));
        // The id returned now must match the one given at start.
        assertEquals(startInfo.getString("UDID"),
                response.getJSONObject("responseData").getJSONObject("dataResult").getString("deviceId"));
    }

    @Test
    public void unknownOrMissingOperationIsAnError() throws Exception {
        AppDriver app = running.start();

        JSONObject unknown = running.sendData("DeviceInfoController", "getBattery", null);
        // Calls "sendData" through the driver with no operation name, a case sendData on
        // RunningApp does not build.
        JSONObject missing = app.response(app.controller(null, "sendData", "DeviceInfoController", "{}"));

        assertEquals("STATUS_ERROR", unknown.getString("status"));
        // The whole error object is compared as a string, so its key order and any added field
        // affect the result.
        assertEquals("{\"errorCode\":\"AM_ERROR_DOMAIN\",\"errorMessage\":\"No handler for operation\"}",
                unknown.getJSONObject("responseData").getJSONObject("error").toString());
        assertEquals("{\"errorCode\":\"AM_ERROR_DOMAIN\",\"errorMessage\":\"Could not get operationdata\"}",
                missing.getJSONObject("responseData").getJSONObject("error").toString());
    }
}
