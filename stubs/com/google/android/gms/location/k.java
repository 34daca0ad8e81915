// Stand-in for Google Play services' Geofence (obfuscated k): a circle with a request id and the
// transitions (1 enter, 2 exit) it reports.
package com.google.android.gms.location;

import android.os.Bundle;

public class k {
    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final int transitionTypes;

    private k(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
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

    static k fromBundle(Bundle bundle) {
        return new k(bundle.getString("requestId"), bundle.getDouble("latitude"), bundle.getDouble("longitude"),
                bundle.getFloat("radius"), bundle.getInt("transitionTypes"));
    }

    /** getRequestId */
    public String a() {
        return requestId;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + ", " + longitude + " r=" + radius + "]";
    }

    /** Stand-in for Geofence.Builder. */
    public static class a_2 {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;

        public a_2() {
        }

        /** setCircularRegion */
        public a_2 a(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /** setNotificationResponsiveness: fixes are checked as they come, so it is not needed. */
        public a_2 c(int millis) {
            return this;
        }

        /** setExpirationDuration: only NEVER_EXPIRE (-1) is used, so fences are kept until removed. */
        public a_2 a(long millis) {
            return this;
        }

        /** setRequestId */
        public a_2 a(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /** setTransitionTypes */
        public a_2 a(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /** build */
        public k a() {
            return new k(requestId, latitude, longitude, radius, transitionTypes);
        }
    }
}
