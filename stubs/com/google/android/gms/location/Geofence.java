// Stand-in for Google Play services' Geofence: a circle with a request id and the transitions
// (1 enter, 2 exit) it reports.
package com.google.android.gms.location;

import android.os.Bundle;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final int transitionTypes;

    private Geofence(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
    }

    /** The fence as plain values, so it can ride in a GeofencingEvent intent. */
    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("requestId", requestId);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        bundle.putFloat("radius", radius);
        bundle.putInt("transitionTypes", transitionTypes);
        return bundle;
    }

    static Geofence fromBundle(Bundle bundle) {
        return new Geofence(bundle.getString("requestId"), bundle.getDouble("latitude"), bundle.getDouble("longitude"),
                bundle.getFloat("radius"), bundle.getInt("transitionTypes"));
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + ", " + longitude + " r=" + radius + "]";
    }

    /** Stand-in for Geofence.Builder. */
    public static class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;

        public Builder() {
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /** The delay only matters for dwell transitions, which are not asked for here. */
        public Builder setLoiteringDelay(int millis) {
            return this;
        }

        /** Only NEVER_EXPIRE is used, so fences are kept until removed. */
        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            return new Geofence(requestId, latitude, longitude, radius, transitionTypes);
        }
    }
}
