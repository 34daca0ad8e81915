// Stand-in for Google Play services' LocationServices: the API name, the fused location provider
// and geofencing. Both hand on to android.location.LocationManager, with listeners called on the
// main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final com.google.android.gms.common.api.Api<Void> API = new com.google.android.gms.common.api.Api<Void>();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
