/*
 * Stateless static helpers that forward each call to the FirebaseApp passed in. Nothing is stored
 * between calls.
 */
package com.google.firebase.internal;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApiNotAvailableException;
import com.google.firebase.FirebaseApp;

/**
 * Static helpers that delegate to the given app instance.
 */
@Deprecated
@com.google.android.gms.common.annotation.KeepForSdk
public class FirebaseAppHelper {
    /**
     * Passes refresh straight to the given app and returns its task unchanged.
     */
    @com.google.android.gms.common.annotation.KeepForSdk
    public static Task<com.google.firebase.auth.GetTokenResult> getToken(FirebaseApp app, boolean refresh) {
        // A null app fails here with a NullPointerException before any token work starts.
        return app.getToken(refresh);
    }

    @com.google.android.gms.common.annotation.KeepForSdk
    public static String getUid(FirebaseApp app) throws FirebaseApiNotAvailableException {
        // The checked FirebaseApiNotAvailableException from app.getUid passes through uncaught.
        return app.getUid();
    }

    @com.google.android.gms.common.annotation.KeepForSdk
    public static void addIdTokenListener(FirebaseApp app, FirebaseApp.IdTokenListener listener) {
        // The listener is handed over as given; any check on it happens in FirebaseApp.
        app.addIdTokenListener(listener);
    }

    @com.google.android.gms.common.annotation.KeepForSdk
    public static void removeIdTokenListener(FirebaseApp app, FirebaseApp.IdTokenListener listener) {
        // Mirrors addIdTokenListener and hands the listener straight to the app.
        app.removeIdTokenListener(listener);
    }
}
