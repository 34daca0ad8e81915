/*
 * Sets up Firebase for the engine once, either by checking that the default `FirebaseApp` already
 * exists or by initializing one from given options. `initialize` must be called exactly once,
 * before `getInstance`. A repeat call throws, and `getInstance` throws until the first call.
 * `getSenderId` reads the sender id from the default app's options.
 */
package com.fenlenix.dynamicengine.fcm;

import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public class FirebaseHelper {

    private static final String TAG = "DEFirebaseHelper";
    /**
     * Name Firebase gives its default app; `findDefaultApp` matches registered apps against it.
     */
    private static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static FirebaseHelper instance;

    /**
     * Logs every registered app's name while searching. It returns the first one named as the
     * default, or null when none is registered.
     */
    private FirebaseApp findDefaultApp(Context context) {
        Iterable<FirebaseApp> apps = FirebaseApp.getApps(context);

        for (FirebaseApp app : apps) {
            Log.i(TAG, "app registered:" + app.getName());
            if (DEFAULT_APP_NAME.equals(app.getName())) {
                return app;
            }
        }
        return null;
    }

    /**
     * Does not create anything; it only fails with `IllegalStateException` when no default app is
     * registered.
     */
    private FirebaseHelper(Context context) {
        FirebaseApp defaultApp = findDefaultApp(context);
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp not initialized");
        }
    }

    private FirebaseHelper(Context context, FirebaseOptions options) {
        // Initializing without an app name registers these options as the default app, which
        // `getSenderId` later reads.
        FirebaseApp.initializeApp(context, options);
    }

    public static FirebaseHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseHelper not initialized: use initialize api");
        }
        return instance;
    }

    /**
     * A repeat call throws a plain `Exception` here but `IllegalStateException` from the other
     * overload.
     */
    public static FirebaseHelper initialize(Context context, FirebaseOptions options) throws Exception {
        if (instance != null) {
            throw new Exception("initialize already done!!");
        }
        instance = new FirebaseHelper(context, options);
        return instance;
    }

    /**
     * With `useDefault` true, the key, sender id and project id are ignored. Otherwise they become
     * options whose application id is the package name.
     */
    public static FirebaseHelper initialize(Context context, String apiKey, String senderId, String projectId, boolean useDefault) throws Exception {
        if (instance != null) {
            throw new IllegalStateException("initialize already done!!");
        }
        if (useDefault) {
            instance = new FirebaseHelper(context);
            return instance;
        }
        return initialize(context, new FirebaseOptions.Builder()
                .setApplicationId(context.getPackageName())
                .setApiKey(apiKey)
                .setGcmSenderId(senderId)
                .setProjectId(projectId)
                .build()
        );
    }


    /**
     * Falls back to an empty string only when `FirebaseApp.getInstance()` returns null.
     */
    public String getSenderId() {
        String senderId;
        if (FirebaseApp.getInstance() == null) {
            senderId = "";
        } else {
            senderId = FirebaseApp.getInstance().getOptions().getGcmSenderId();
        }
        return senderId;
    }
}
