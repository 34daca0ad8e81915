// Stand-in for Firebase's FirebaseApp: the apps initialized in this process, by name. As in
// Firebase, initializeApp without a name makes the "[DEFAULT]" app, and a second one of the same
// name is refused. Firebase also makes the "[DEFAULT]" app itself when the process starts (its
// FirebaseInitProvider, from the ids the google-services build step adds); this stand-in makes it
// when it is first asked for, without ids, as no Google server is asked here. There is no Firebase
// Auth here either: the token calls fail as Firebase's do when firebase-auth is not in the app.
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.GetTokenResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseApp {
    private static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> APPS = new LinkedHashMap<String, FirebaseApp>();

    private final String name;
    private final Context applicationContext;
    private final FirebaseOptions options;

    private FirebaseApp(String name, Context applicationContext, FirebaseOptions options) {
        this.name = name;
        this.applicationContext = applicationContext;
        this.options = options;
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (APPS) {
            getInstance();
            return new ArrayList<FirebaseApp>(APPS.values());
        }
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        synchronized (APPS) {
            if (APPS.containsKey(DEFAULT_APP_NAME)) {
                throw new IllegalStateException("FirebaseApp name " + DEFAULT_APP_NAME + " already exists!");
            }
            FirebaseApp app = new FirebaseApp(DEFAULT_APP_NAME, context.getApplicationContext(), options);
            APPS.put(DEFAULT_APP_NAME, app);
            return app;
        }
    }

    /** The default app of the running application (one per process, as on a device). */
    public static FirebaseApp getInstance() {
        synchronized (APPS) {
            Context application = ActivityThread.currentApplication();
            FirebaseApp app = APPS.get(DEFAULT_APP_NAME);
            if (app == null || app.applicationContext != application) {
                app = new FirebaseApp(DEFAULT_APP_NAME, application, new FirebaseOptions.Builder().build());
                APPS.put(DEFAULT_APP_NAME, app);
            }
            return app;
        }
    }

    public String getName() {
        return name;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public Task<GetTokenResult> getToken(boolean forceRefresh) {
        return Tasks.forException(new FirebaseApiNotAvailableException("firebase-auth is not linked"));
    }

    public String getUid() throws FirebaseApiNotAvailableException {
        throw new FirebaseApiNotAvailableException("firebase-auth is not linked");
    }

    /** No token ever changes here, so a listener has nothing to hear. */
    public void addIdTokenListener(IdTokenListener listener) {
    }

    public void removeIdTokenListener(IdTokenListener listener) {
    }

    /** Stand-in for FirebaseApp.IdTokenListener. */
    public interface IdTokenListener {
    }
}
