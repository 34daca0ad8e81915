/*
 * Starts the engine's services in a fixed order from one Context, then reports success to the
 * security listener registered in AppConfig. EnginePreferences.init runs first so its instance
 * exists before any later step. Geofencing starts only when AppConfig enables it.
 */
package com.fenlenix.dynamicengine.bridge;

import android.content.Context;

import com.fenlenix.dynamicengine.calendar.CalendarService;
import com.fenlenix.dynamicengine.contacts.ContactService;
import com.fenlenix.dynamicengine.database.DatabaseDeployer;
import com.fenlenix.dynamicengine.location.LocationTracker;
import com.fenlenix.dynamicengine.location.geofence.GeofenceManager;
import com.fenlenix.dynamicengine.network.ConnectivityChecker;
import com.fenlenix.dynamicengine.security.PermissionRequester;

public class EngineBootstrap {

    /**
     * Set only after every service has started, and never reset.
     */
    private static boolean initialized;

    public static void initialize(Context context){
        // Passes a null listener through to onSecuritySuccess.
        initializeWithListener(context, null);
    }

    public static void initializeWithListener(Context context, PermissionRequester permissionListener) {
        EnginePreferences.init(context);
        LocationTracker.initialize(context);
        DatabaseDeployer.initialize(context);
        ContactService.init(context);
        CalendarService.initialize(context);
        ConnectivityChecker.init(context);
        if (AppConfig.getInstance().isGeofencingEnabled()) {
            GeofenceManager.init(context);
        }
        // The flag is set before the listener fires, so the listener already sees isInitialized()
        // as true.
        initialized = true;
        if(AppConfig.getInstance().getSecurityListener() != null)
            AppConfig.getInstance().getSecurityListener().onSecuritySuccess(permissionListener);
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
