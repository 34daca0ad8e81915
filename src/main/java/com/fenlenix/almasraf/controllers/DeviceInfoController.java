/*
 * Answers two engine operations about the running app and device: one returns an identifier from
 * DeviceIdentifier, the other a JSON description of the build and hardware. The description is
 * assembled on the first request and kept in a field, so later requests return the same object
 * without reading Build or ReleaseConfig again. It is split into a short base section and a longer
 * extended section, next to a flag that tells the caller whether extended details should be shown.
 */
package com.fenlenix.almasraf.controllers;

import ae.almasraf.mobileapp.R;

import android.content.Context;
import android.os.Build;

import com.fenlenix.almasraf.ReleaseConfig;
import com.fenlenix.almasraf.utils.DeviceIdentifier;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoController extends OperationController {


    private static final String ENGINE_NAME_KEY = "EngineName";
    private static final String DEVICE_ID_KEY = "deviceId";
    /**
     * Holds the same text as the operation name, so the operation "deviceId" answers with a field
     * that is also called "deviceId".
     */
    private static final String DEVICE_ID_KEY_ALIAS = "deviceId";
    private static final String OPERATION_GET_DEVICE_INFO = "getDeviceInfo";
    private static final String DEVICE_INFO_KEY = "deviceInfo";
    private static final String SHOW_EXTENDED_INFO_KEY = "ShowExtendedInfo";

    private static final String BASE_INFO_KEY = "baseInfo";
    private static final String EXTENDED_INFO_KEY = "extendedInfo";

    private static final String APP_VERSION_COMPLETE_KEY = "AppVersionComplete";
    private static final String APP_NAME_KEY = "AppName";
    private static final String APP_VERSION_NAME_KEY = "AppVersionName";
    private static final String APP_VERSION_CODE_KEY = "AppVersionCode";
    private static final String APP_BUILD_DATE_KEY = "AppBuildDate";
    private static final String APP_FLAVOR_KEY = "AppFlavor";
    private static final String APP_BUILD_TYPE_KEY = "AppBuildType";
    private static final String APP_SERVER_KEY = "AppServer";

    private static final String DE_VERSION_KEY = "DEVersion";

    private static final String BUNDLE_ASSET_VERSION_KEY = "BundleAssetVersion";
    private static final String ASSET_MANAGER_ENABLED_KEY = "AssetManagerEnabled";

    private static final String DEVICE_MANUFACTURER_KEY = "DeviceManufacturer";
    private static final String DEVICE_MODEL_KEY = "DeviceModel";
    private static final String DEVICE_BRAND_KEY = "DeviceBrand";

    private static final String DEVICE_OS_KEY = "DeviceOS";
    private static final String DEVICE_OS_VERSION_KEY = "DeviceOSVersion";
    private static final String DEVICE_API_LEVEL_KEY = "DeviceApiLevel";

    private static final String ASSET_NAME_KEY = "AssetName";

    /**
     * Null until the first getDeviceInfo request, then reused for the life of this controller, so
     * values read from the device or ReleaseConfig reflect that first call.
     */
    private JSONObject cachedDeviceInfo;
    /**
     * Environment names checked when deciding whether the extended section should be shown.
     */
    private Set<String> knownEnvironments;

    public DeviceInfoController(String controllerKey, Context context) {
        super(controllerKey, context);
        knownEnvironments = new HashSet<>(Arrays.asList(
                "dev",
                "uat",
                "uatnp",
                "development",
                "preprod",
                "t24sit",
                "t24uat",
                "t24preprod"));

        // Registered under the response key constant, which holds the operation name "deviceId".
        registerHandler(DEVICE_ID_KEY, new OperationHandler() {
            @Override
            public void handle(JSONObject operationData, ResultCallback resultCallback) {
                sendDeviceId(resultCallback);
            }
        });

        registerHandler(OPERATION_GET_DEVICE_INFO, new OperationHandler() {
            @Override
            public void handle(JSONObject operationData, ResultCallback resultCallback) {
                sendDeviceInfo(resultCallback);
            }
        });
    }

    private void sendDeviceId(ResultCallback resultCallback) {
        String deviceId = DeviceIdentifier.getDeviceId(getContext());
        JSONObject response = new JSONObject();
        try {
            response.put(DEVICE_ID_KEY_ALIAS, deviceId);
            resultCallback.onResult(response, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
            // This error path uses the domain "ERROR" rather than the shared ERROR_DOMAIN.
            resultCallback.onResult(null, "ERROR", "Error building response");
        }
    }

    private void sendDeviceInfo(ResultCallback resultCallback) {
        try {
            JSONObject response = new JSONObject();
            // Wraps the info under "deviceInfo", giving a response like {"deviceInfo":
            // {"ShowExtendedInfo": ..., "baseInfo": {...}, "extendedInfo": {...}}}.
            response.put(DEVICE_INFO_KEY, buildDeviceInfo());
            resultCallback.onResult(response, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
            resultCallback.onResult(null, "SERIALIZATION_ERROR", e.getMessage());
        }
    }

    private JSONObject buildDeviceInfo() {
        if (cachedDeviceInfo == null) {
            cachedDeviceInfo = new JSONObject();
            String appName = getContext().getResources().getString(R.string.app_name);
            // A fixed millisecond timestamp used as the build date; it is not read from the device
            // clock.
            Date dateOfBuild = new Date(1580218809665L);

            try {
                // Looks up the flavor string "prodStore" in the environment set; it is not one of
                // the eight listed names, so with this set the flag is false.
                boolean showExtendedInfo = knownEnvironments.contains("prodStore");
                cachedDeviceInfo.put(SHOW_EXTENDED_INFO_KEY, showExtendedInfo);

                JSONObject baseInfo = new JSONObject();
                // The version text is fixed in code, so for an app name "X" this entry reads "X
                // 1.4.7 (110407000)", matching the separate name and code entries below.
                baseInfo.put(APP_VERSION_COMPLETE_KEY, appName + " 1.4.7 (110407000)");
                // Formatted with the default locale's date style, so the text changes with the
                // device language.
                baseInfo.put(APP_BUILD_DATE_KEY, DateFormat.getDateInstance().format(dateOfBuild));
                baseInfo.put(BUNDLE_ASSET_VERSION_KEY, ReleaseConfig.getInstance().getAssetBundleVersion());

                JSONObject extendedInfo = new JSONObject();
                extendedInfo.put(APP_NAME_KEY, appName);
                extendedInfo.put(APP_VERSION_NAME_KEY, "1.4.7");
                extendedInfo.put(APP_VERSION_CODE_KEY, 110407000);
                extendedInfo.put(APP_FLAVOR_KEY, "prodStore");
                extendedInfo.put(APP_BUILD_TYPE_KEY, "release");

                extendedInfo.put(DE_VERSION_KEY, "1.5.1");

                extendedInfo.put(DEVICE_MANUFACTURER_KEY, Build.MANUFACTURER);
                extendedInfo.put(DEVICE_MODEL_KEY, Build.MODEL);
                extendedInfo.put(DEVICE_BRAND_KEY, Build.BRAND);

                extendedInfo.put(DEVICE_OS_KEY, "Android");
                extendedInfo.put(DEVICE_OS_VERSION_KEY, Build.VERSION.RELEASE);
                // The API level is stored as an integer, while the OS version above is the release
                // string.
                extendedInfo.put(DEVICE_API_LEVEL_KEY, Build.VERSION.SDK_INT);

                extendedInfo.put(APP_SERVER_KEY, ReleaseConfig.getInstance().getServerUrl());

                extendedInfo.put(ASSET_MANAGER_ENABLED_KEY, ReleaseConfig.getInstance().isAssetManagerEnabled());
                extendedInfo.put(ASSET_NAME_KEY, ReleaseConfig.getInstance().getAssetBundleName());

                extendedInfo.put(ENGINE_NAME_KEY, ReleaseConfig.getInstance().getEngineName());

                // Both sections are attached last, after every field has been put into them.
                cachedDeviceInfo.put(BASE_INFO_KEY, baseInfo);
                cachedDeviceInfo.put(EXTENDED_INFO_KEY, extendedInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cachedDeviceInfo;
    }
}
