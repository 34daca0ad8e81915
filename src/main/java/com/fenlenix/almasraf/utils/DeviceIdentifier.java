package com.fenlenix.almasraf.utils;

import android.content.Context;

import org.deviceid.DeviceIdProvider;

/**
 * Device id of the app layer: the same per-install id the engine gives the page (DeviceIdProvider).
 */
public class DeviceIdentifier {

    public static String getDeviceId(Context context) {
        DeviceIdProvider.init(context);
        return DeviceIdProvider.getDeviceId();
    }
}
