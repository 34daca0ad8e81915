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

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
