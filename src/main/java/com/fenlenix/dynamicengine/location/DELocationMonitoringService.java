/*
 * Started service that receives fused location results sent by the PendingIntent from
 * LocationUpdateRequester. It passes the latest fix to the LocationReceiver held by AppConfig.
 * Intents without a result, a null last location or a missing receiver are ignored, and the
 * service stops itself after each intent.
 */
package com.fenlenix.dynamicengine.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.google.android.gms.location.LocationResult;
import com.fenlenix.dynamicengine.bridge.AppConfig;

public class DELocationMonitoringService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and works only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (LocationResult.hasResult(intent)) {
            LocationResult locationResult = LocationResult.extractResult(intent);
            Location location = locationResult.getLastLocation();
            if (location != null) {
                LocationReceiver locationReceiver = AppConfig.getInstance().getLocationReceiver();
                if (locationReceiver != null) {
                    locationReceiver.onLocation(location);
                }
            }
        }
        // Each intent is handled at once; the service stops once the latest one is done.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }
}
