// Stand-in for Firebase's FirebaseApp: the apps initialized in this process, by name. As in
// Firebase, initializeApp without a name makes the "[DEFAULT]" app, and a second one of the same
// name is refused. Firebase also makes the "[DEFAULT]" app itself when the process starts (its
// FirebaseInitProvider, from the ids the google-services build step adds); this stand-in makes it
// when it is first asked for, without ids, as no Google server is asked here.
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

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
            d();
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

    /** getInstance: the default app of the running application (one per process, as on a device). */
    public static FirebaseApp d() {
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

    /** getOptions */
    public FirebaseOptions c() {
        return options;
    }
}
