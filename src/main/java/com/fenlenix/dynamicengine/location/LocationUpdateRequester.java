/*
 * Keeps a Google Play services client for the fused location API, so that background location
 * updates reach DELocationMonitoringService as PendingIntent starts. Each time the client
 * connects, onConnected requests updates at AppConfig's fastest interval and priority. disconnect
 * removes that request and then drops the connection. The request and the removal build the
 * PendingIntent from the same service intent and request code 0, so the removal matches the
 * PendingIntent used for the request.
 */
package com.fenlenix.dynamicengine.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.fenlenix.dynamicengine.bridge.AppConfig;

/**
 * This class represents the location service used in background
 */
class LocationUpdateRequester implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient client;
    private Context context;


    /**
     * Connecting starts here; the location request is made later, in onConnected.
     */
    LocationUpdateRequester(Context context) {
        this.context = context;
        client = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        client.connect();
    }

    /**
     * Connecting again requests the updates again, in onConnected.
     */
    public void connect() {
        client.connect();
    }

    public void disconnect() {
        // When the client is not connected nothing is removed, since the fused API calls need a
        // connected client.
        if (client.isConnected()) {
            // The updates requested with the PendingIntent outlast the connection: remove them.
            Intent i = new Intent(context, DELocationMonitoringService.class);
            LocationServices.FusedLocationApi.removeLocationUpdates(client, PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
            client.disconnect();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Only the fastest interval and the priority are set; every other request setting keeps
        // the LocationRequest default.
        LocationRequest locationRequest = new LocationRequest()
                .setFastestInterval(AppConfig.getInstance().getRefreshInterval());
        locationRequest.setPriority(AppConfig.getInstance().getLocationPriority());
        Intent i = new Intent(context, DELocationMonitoringService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, pi);
    }
}
