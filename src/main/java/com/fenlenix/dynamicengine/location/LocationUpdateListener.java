package com.fenlenix.dynamicengine.location;

import android.location.Location;

/**
 * Callback used by LocationMonitor for each accepted location reading.
 */
public interface LocationUpdateListener {

    //called when the location has changed
    void onLocationUpdate(Location location);

}
