/*
 * Serves engine operations for login session data, a stored PIN, and the system battery
 * optimization exemption. Session fields go to SessionStore, while the PIN is stored, read,
 * cleared and checked through PinValidator. The energy operations query PowerManager or open
 * system settings screens posted to the main thread, and each of them acts only on API level 23
 * and above. Each handler reports back through the callback, mostly with an empty or small JSON
 * object.
 */
package com.fenlenix.almasraf.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.fenlenix.almasraf.services.PinValidator;
import com.fenlenix.almasraf.util.storage.SessionStore;

import org.json.JSONException;
import org.json.JSONObject;

public class PinPowerController extends OperationController {

    private static final String OPERATION_SET_LOGIN_INFO = "setLoginInfo";
    private static final String USER_KEY = "user";
    private static final String TOKEN_KEY = "token";
    private static final String SUBSTATE_KEY = "substate";

    private static final String OPERATION_GET_PIN = "getPin";
    private static final String OPERATION_SET_PIN = "setPin";
    private static final String OPERATION_DELETE_PIN = "deletePin";
    private static final String OPERATION_GET_PIN_STATUS = "getPinStatus";
    private static final String PIN_KEY = "pin";
    private static final String PIN_STATUS_KEY = "pinStatus";

    private static final String OPERATION_IS_IGNORING_ENERGY = "isIgnoringEnergyOptimizations";
    private static final String IS_IGNORING_ENERGY_KEY = "isIgnoringEnergyOptimizations";
    private static final String OPERATION_ASK_PERMISSION_ENERGY = "askPermissionEnergy";
    private static final String OPERATION_GO_TO_ENERGY_PERMISSIONS = "goToEnergyPermissions";
    private static final String OPERATION_SUPPORTS_ENERGY = "supportsEnergyOptimizations";
    private static final String SUPPORTS_ENERGY_KEY = "supportsEnergyOptimizations";

    /**
     * Kept in its own field and used by the session and PIN handlers; the status and energy
     * handlers use the constructor parameter instead.
     */
    private Context appContext;

    public PinPowerController(String controllerKey, Context context) {
        super(controllerKey, context);
        appContext = context;

        // Expects "user", "token" and "substate" strings in the data object.
        registerHandler(OPERATION_SET_LOGIN_INFO, new OperationHandler() {
            @Override
            public void handle(JSONObject operationData, ResultCallback resultCallback) {
                // Each field stays null unless it is present in the data, and a JSON error partway
                // through keeps whatever was read before it.
                String user = null;
                String token = null;
                String substate = null;
                try {
                    if (operationData.has(USER_KEY)) user = operationData.getString(USER_KEY);
                    if (operationData.has(TOKEN_KEY))
                        token = operationData.getString(TOKEN_KEY);
                    if (operationData.has(SUBSTATE_KEY))
                        substate = operationData.getString(SUBSTATE_KEY);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The session is written only when all three fields arrived; a partial set leaves
                // the store untouched.
                if (appContext != null && user != null && token != null && substate != null) {
                    SessionStore.get(appContext).setUser(user);
                    SessionStore.get(appContext).setToken(token);
                    SessionStore.get(appContext).setSubstate(substate);
                }

                // The caller gets an empty object whether or not anything was stored.
                resultCallback.onResult(new JSONObject(), null, null);
            }
        });

        registerHandler(OPERATION_GET_PIN, new OperationHandler() {
            @Override
            public void handle(JSONObject operationData, ResultCallback resultCallback) {
                // Answers {"pin": value} when a PIN is stored and {} when none is, so callers test
                // for the key rather than for an error.
                String storedPin = PinValidator.getStoredPin(appContext);
                if (storedPin != null) {
                    JSONObject response = null;
                    try {
                        response = new JSONObject();
                        response.put(PIN_KEY, storedPin);
                        resultCallback.onResult(response, null, null);
                        // Returning here stops the fallback empty response from firing as a second
                        // callback.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                resultCallback.onResult(new JSONObject(), null, null);
            }
        });

        registerHandler(OPERATION_SET_PIN, new OperationHandler() {
            @Override
            public void handle(JSONObject operationData, ResultCallback resultCallback) {
                try {
                    // A missing or JSON null pin is skipped without clearing the existing PIN; the
                    // caller gets an empty object either way.
                    if (operationData.has(PIN_KEY) && !operationData.isNull(PIN_KEY)) {
                        String pinToStore = operationData.getString(PIN_KEY);
                        PinValidator.savePin(pinToStore, appContext);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                resultCallback.onResult(new JSONObject(), null, null);
            }
        });

        registerHandler(OPERATION_DELETE_PIN, new OperationHandler() {
            @Override
            public void handle(JSONObject operationData, ResultCallback resultCallback) {
                // Clears without any condition and reads no data, so operationData may be null
                // here.
                PinValidator.clearPin(appContext);
                resultCallback.onResult(new JSONObject(), null, null);
            }
        });

        registerHandler(OPERATION_GET_PIN_STATUS, new OperationHandler() {
            @Override
            public void handle(JSONObject operationData, ResultCallback resultCallback) {
                PinValidator.PinState pinState = PinValidator.getPinState(context);

                JSONObject response = new JSONObject();
                try {
                    // Sent as the state's toString text; unless PinState overrides it, that text
                    // is the constant name, so renaming a constant changes the value callers see.
                    response.put(PIN_STATUS_KEY, pinState.toString());
                    resultCallback.onResult(response, null, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    resultCallback.onResult(null, "SERIALIZATION_ERROR", null);
                }
            }
        });

        registerHandler(OPERATION_IS_IGNORING_ENERGY, new OperationHandler() {
            @Override
            public void handle(JSONObject operationData, ResultCallback resultCallback) {
                boolean isIgnoringEnergyOptimizations;
                // PowerManager.isIgnoringBatteryOptimizations exists only from API 23 (M), so
                // older devices report false without calling it.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String packageName = context.getPackageName();
                    // The power service is fetched on every call rather than held, so nothing
                    // carries over between requests.
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    isIgnoringEnergyOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
                } else {
                    // it is not supported
                    isIgnoringEnergyOptimizations = false;
                }

                JSONObject response = new JSONObject();
                try {
                    response.put(IS_IGNORING_ENERGY_KEY, isIgnoringEnergyOptimizations);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                resultCallback.onResult(response, null, null);
            }
        });

        registerHandler(OPERATION_ASK_PERMISSION_ENERGY, new OperationHandler() {
            @Override
            public void handle(JSONObject operationData, ResultCallback resultCallback) {
                // Shows the system request screen only when the app is not exempt yet; if it
                // already is, nothing is opened.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String packageName = context.getPackageName();
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                        // Posting to the main looper starts the settings screen on the UI thread,
                        // whichever thread called the handler.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                // NEW_TASK is needed because the start goes through a Context that
                                // is not necessarily an Activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                                // The package URI tells the request screen which app to exempt, in
                                // the form "package:" followed by this app's package name.
                                intent.setData(Uri.parse("package:" + packageName));
                                context.startActivity(intent);
                            }
                        });
                    }
                }
                // The callback fires right away with no result, before the posted screen appears,
                // so it says nothing about the user's choice.
                resultCallback.onResult(null, null, null);
            }
        });

        registerHandler(OPERATION_GO_TO_ENERGY_PERMISSIONS, new OperationHandler() {
            @Override
            public void handle(JSONObject operationData, ResultCallback resultCallback) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Opens the general list of battery optimization settings rather than
                            // a request for this package, and does not check the current exemption
                            // first.
                            intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                            context.startActivity(intent);
                        }
                    });
                }
                // As with the request operation, the reply is sent at once, and on API levels
                // below 23 nothing is opened at all.
                resultCallback.onResult(null, null, null);
            }
        });

        registerHandler(OPERATION_SUPPORTS_ENERGY, new OperationHandler() {
            @Override
            public void handle(JSONObject operationData, ResultCallback resultCallback) {
                boolean supportsEnergyOptimizations;
                // Support here means only that the API level is 23 or higher; PowerManager is not
                // consulted.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    supportsEnergyOptimizations = true;
                } else {
                    // it is not supported
                    supportsEnergyOptimizations = false;
                }

                JSONObject response = new JSONObject();
                try {
                    response.put(SUPPORTS_ENERGY_KEY, supportsEnergyOptimizations);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                resultCallback.onResult(response, null, null);
            }
        });
    }
}
