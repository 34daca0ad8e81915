package com.fenlenix.dynamicengine.location;

import android.location.Location;

/**
 * Target for background locations delivered by DELocationMonitoringService.
 */
public interface LocationReceiver {

    //called when the location has changed
    void onLocation(Location location);

}
