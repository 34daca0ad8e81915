// Stand-in for Google Play services' LocationRequest: the wanted interval, fastest interval,
// smallest displacement and priority (100 = high accuracy). Defaults are Play services' own.
package com.google.android.gms.location;

public class LocationRequest {
    long interval = 3600000;
    long fastestInterval = 600000;
    float smallestDisplacement = 0;
    int priority = 102;

    public LocationRequest() {
    }

    /** setFastestInterval */
    public LocationRequest c(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** setInterval */
    public LocationRequest a(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    /** setPriority */
    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }
}
