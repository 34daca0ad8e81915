/*
 * Shares one Google Play services client with the fused location API across the app as a
 * singleton. A caller passes a ConnectionListener to connect. While the client is not connected,
 * that listener is queued and receives the next connection outcome, after which the queue is
 * emptied. A single long-lived listener set by setListener hears every outcome, after the queued
 * ones. requestUpdates, removeUpdates and requestSingleUpdate pass straight to the fused API and
 * need the client to be connected first, for example from inside a connect callback.
 */
package com.fenlenix.dynamicengine.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PlayServicesConnector implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static PlayServicesConnector instance;
    private GoogleApiClient client;
    private Context context;
    /**
     * Holds one-time callbacks waiting for the next outcome. The concurrent queue lets connect add
     * to it while a fire method drains it.
     */
    private Queue<ConnectionListener> pendingCallbacks;
    /**
     * The long-lived listener is not cleared by an outcome, unlike the queued callbacks; only
     * setListener changes it.
     */
    private ConnectionListener listener;

    private PlayServicesConnector(Context context) {
        this.context = context;
        client = new GoogleApiClient.Builder(this.context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        pendingCallbacks = new ConcurrentLinkedQueue<>();
    }

    /**
     * The first call creates the connector, and any context passed later is ignored.
     */
    public static PlayServicesConnector getInstance(Context context) {
        if (instance == null) instance = new PlayServicesConnector(context);
        return instance;
    }

    private void fireConnectionSuspended(int cause) {
        AppLogger.debug("fireOnConnectionSuspend", "" + pendingCallbacks.size());
        while (true) {
            // poll hands each queued callback the outcome once and stops at the first null, when
            // the queue is empty. Suspension and failure drain the queue too, so a caller that
            // wants another try must call connect again.
            ConnectionListener l = pendingCallbacks.poll();
            if (l == null)
                break;
            l.onConnectionSuspended(cause);
        }
        if (listener != null)
            listener.onConnectionSuspended(cause);
    }

    private void fireConnected(Bundle bundle) {
        AppLogger.debug("fireOnConnect", "" + pendingCallbacks.size());
        while (true) {
            ConnectionListener l = pendingCallbacks.poll();
            if (l == null)
                break;
            l.onConnected(bundle);
        }
        if (listener != null)
            listener.onConnected(bundle);
    }

    private void fireConnectionFailed(ConnectionResult connectionResult) {
        AppLogger.debug("fireOnConnectionFailed", "" + pendingCallbacks.size());
        while (true) {
            ConnectionListener l = pendingCallbacks.poll();
            if (l == null)
                break;
            l.onConnectionFailed(connectionResult);
        }
        if (listener != null)
            listener.onConnectionFailed(connectionResult);
    }

    /**
     * Synchronized with connect, so a disconnect cannot interleave with queuing a callback and
     * starting a connection.
     */
    public synchronized void stop() {
        AppLogger.debug("stopService");
        if (client.isConnected())
            client.disconnect();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        AppLogger.warn("onConnectionSuspended");
        fireConnectionSuspended(cause);
    }

    // Synchronized with connect, so a callback queued just as the client connects is not missed.
    @Override
    public synchronized void onConnected(Bundle bundle) {
        AppLogger.warn("onConnected");
        fireConnected(bundle);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLogger.warn("onConnectionFailed");
        fireConnectionFailed(connectionResult);
    }

    public void requestUpdates(LocationRequest request, LocationListener locationListener) {
        LocationServices.FusedLocationApi.requestLocationUpdates(client, request, locationListener);
    }

    public void removeUpdates(LocationListener locationListener) {
        LocationServices.FusedLocationApi.removeLocationUpdates(client, locationListener);
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void requestSingleUpdate(LocationRequest request, final LocationListener callback) {
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The request is removed before the reading is forwarded, so this listener stops
                // receiving updates after its first reading.
                LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
                callback.onLocationChanged(location);
            }
        };
        LocationServices.FusedLocationApi.requestLocationUpdates(client, request, locationListener);
    }


    /**
     * If the client is connected, the callback is answered at once with a null bundle and never
     * queued. Otherwise, also while a connection attempt is under way, it waits in the queue for
     * the next outcome.
     */
    public synchronized void connect(ConnectionListener callback) {
        AppLogger.debug("connect");
        if (!client.isConnected()) {
            pendingCallbacks.add(callback);
            client.connect();
        } else {
            callback.onConnected(null);
        }
    }

    /**
     * The three outcomes a caller can receive from the connector; a queued callback receives
     * exactly one of them per connect call.
     */
    public interface ConnectionListener {

        void onConnectionSuspended(int cause);

        void onConnected(Bundle connectionHint);

        void onConnectionFailed(ConnectionResult connectionResult);
    }
}
