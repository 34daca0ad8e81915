// Stand-in for Google Play services' GoogleApiClient (obfuscated k). There is no Play services app
// here: connecting always succeeds, and the connection callbacks run on the main looper, as they do
// on a device.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.c_2;

import java.util.ArrayList;
import java.util.List;

public class k {
    private final Context context;
    private final List<b> connectionCallbacks;
    private volatile boolean connected;
    private volatile boolean connecting;

    private k(Context context, List<b> connectionCallbacks) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
    }

    /** The context the client was built with; the location stand-ins reach LocationManager with it. */
    public Context getContext() {
        return context;
    }

    /** connect */
    public void e() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                for (b callback : connectionCallbacks) {
                    callback.a((Bundle) null);
                }
            }
        });
    }

    /** disconnect */
    public void g() {
        connecting = false;
        connected = false;
    }

    /** isConnected */
    public boolean j() {
        return connected;
    }

    /** isConnecting */
    public boolean k() {
        return connecting;
    }

    /** Stand-in for GoogleApiClient.Builder. */
    public static class a_2 {
        private final Context context;
        private final List<b> connectionCallbacks = new ArrayList<b>();

        public a_2(Context context) {
            this.context = context;
        }

        /** addConnectionCallbacks */
        public a_2 a(b callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** addOnConnectionFailedListener: connecting never fails here. */
        public a_2 a(c listener) {
            return this;
        }

        /** addApi: every API is served by these stand-ins. */
        public a_2 a(com.google.android.gms.common.api.a<?> api) {
            return this;
        }

        /** build */
        public k c() {
            return new k(context, connectionCallbacks);
        }
    }

    /** Stand-in for GoogleApiClient.ConnectionCallbacks. */
    public interface b {
        /** onConnectionSuspended */
        void a(int cause);

        /** onConnected */
        void a(Bundle connectionHint);
    }

    /** Stand-in for GoogleApiClient.OnConnectionFailedListener. */
    public interface c {
        /** onConnectionFailed */
        void a(c_2 result);
    }
}
