/*
 * Start and stop pair that LocationTracker implements for its background location updates.
 */
package com.fenlenix.dynamicengine.location;

public interface LocationLifecycle {

    void start();

    void stop();


}
