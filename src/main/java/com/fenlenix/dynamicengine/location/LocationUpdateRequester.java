package com.fenlenix.dynamicengine.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.k;
import com.google.android.gms.common.c_2;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.s;
import com.fenlenix.dynamicengine.bridge.AppConfig;

/**
 * This class represents the location service used in background
 */
class LocationUpdateRequester implements k.b,
        k.c {

    private k client;
    private Context context;


    /**
     * Connecting starts here; the location request is made later, in a(Bundle).
     */
    LocationUpdateRequester(Context context) {
        this.context = context;
        client = new k.a_2(context)
                .a((k.b) this)
                .a((k.c) this)
                .a(s.a)
                .c();
        client.e();
    }

    /**
     * Connecting again requests the updates again, in a(Bundle).
     */
    public void connect() {
        client.e();
    }

    public void disconnect() {
        if (client.j()) {
            // The updates requested with the PendingIntent outlast the connection: remove them.
            Intent i = new Intent(context, DELocationMonitoringService.class);
            s.b.a(client, PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
            client.g();
        }
    }

    /**
     * Suspension and failure are ignored, and no retry happens here.
     */
    @Override
    public void a(int i) {

    }

    @Override
    public void a(c_2 connectionResult) {

    }

    @Override
    public void a(Bundle bundle) {
        LocationRequest locationRequest = new LocationRequest()
                .c(AppConfig.getInstance().getRefreshInterval());
        locationRequest.a(AppConfig.getInstance().getLocationPriority());
        Intent i = new Intent(context, DELocationMonitoringService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every connect.
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        s.b.a(client, locationRequest, pi);
    }
}
