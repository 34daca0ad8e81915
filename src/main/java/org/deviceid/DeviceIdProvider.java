package org.deviceid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stable per-install device id: a random UUID made on first use and kept in the private
 * "DeviceIdProvider" preferences file. init must run before getDeviceId.
 */
public class DeviceIdProvider {

    private static final String PREFERENCES_NAME = "DeviceIdProvider";
    private static final String DEVICE_ID_KEY = "deviceId";

    private static Context appContext;

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        getDeviceId();
    }

    public static synchronized String getDeviceId() {
        SharedPreferences preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(DEVICE_ID_KEY, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID_KEY, deviceId).commit();
        }
        return deviceId;
    }
}
