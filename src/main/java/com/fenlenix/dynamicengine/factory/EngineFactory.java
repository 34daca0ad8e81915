package com.fenlenix.dynamicengine.factory;

import android.content.Context;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.controller.ControllerManager;
import com.fenlenix.dynamicengine.controller.ControllerRegistry;
import com.fenlenix.dynamicengine.location.LocationLifecycle;
import com.fenlenix.dynamicengine.location.geofence.GeofenceManager;
import com.fenlenix.dynamicengine.location.geofence.GeofencingClient;
import com.fenlenix.dynamicengine.network.HttpRequestManager;
import com.fenlenix.dynamicengine.network.ResponseListener;
import com.fenlenix.dynamicengine.network.ServiceGateway;
import com.fenlenix.dynamicengine.handshake.E2eClient;
import com.fenlenix.dynamicengine.assets.AssetFileResolver;
import com.fenlenix.dynamicengine.assets.FileStorage;

/**
 * Unique access point to core API objects for use by all engine modules.
 */
public class EngineFactory
{

    /**
     * Filled lazily by getEngine only; createEngine and createEngineFor always build new instances
     * and never touch it.
     */
    private static ServiceGateway cachedEngine;

    /**
     * Retrieves the {@link ControllerRegistry} instance.
     *
     * @return a {@link ControllerRegistry} reference.
     */
    public static ControllerRegistry getControllerRegistry() {
        return ControllerManager.getInstance();
    }

    /**
     * Initializes the geofence manager with the given context and retrieves its
     * {@link com.fenlenix.dynamicengine.location.geofence.GeofencingClient} instance.
     *
     * @param context the context used for initialization
     * @return a {@link com.fenlenix.dynamicengine.location.geofence.GeofencingClient} reference.
     */
    public static GeofencingClient getGeofenceManager(Context context) {
        // init runs on every call, before getInstance, so the instance always has a context.
        GeofenceManager.init(context);
        return GeofenceManager.getInstance();
    }

    /**
     * Retrieves the cached instance of {@link ServiceGateway}, creating it on first use.
     *
     * @param context
     * @param checkConnectionState specifies whether the service is to be used in environments where internet
     *                             connection state awareness is necessary.
     * @return the cached {@link ServiceGateway}
     */
    public synchronized static ServiceGateway getEngine(Context context, boolean checkConnectionState) {
        // Synchronised so only one instance is created. The context and flag of the first call
        // decide it, and later arguments are ignored.
        if (cachedEngine == null) {
            cachedEngine = EngineFactory.createEngine(context, checkConnectionState, true);
        }
        return (cachedEngine);
    }

    /**
     * Each call builds a new engine from AppConfig: isE2eEnabled selects E2eClient, otherwise
     * HttpRequestManager. Both use the server URL, max retries and server timeout.
     */
    public static ServiceGateway createEngine(Context context, boolean checkConnectionState, boolean useSharedHttpClient) {

        if (checkConnectionState) {
            // The connectivity checker is initialised only when the caller asks for connection
            // awareness.
            com.fenlenix.dynamicengine.network.ConnectivityChecker.init(context);
        }

        ServiceGateway engine;

        final AppConfig config = AppConfig.getInstance();
        if (config.isE2eEnabled()) {
            E2eClient e2eClient = new E2eClient(config.getServerUrl(), config.getMaxRetries(), config.getServerTimeout(), useSharedHttpClient);
            // init runs before the client is returned, so callers never receive an uninitialised
            // E2eClient.
            e2eClient.init(context);
            engine = e2eClient;
        } else {
            engine = new HttpRequestManager(config.getServerUrl(), config.getMaxRetries(), config.getServerTimeout(), useSharedHttpClient);
        }
        return (engine);
    }

    /**
     * Targets the asset server URL with the asset server timeout and no shared client. isAssetServerE2eEnabled
     * selects E2eClient with 2 retries, otherwise HttpRequestManager with 1.
     */
    public static ServiceGateway createEngineFor(ResponseListener parent, Context context) {
        ServiceGateway newEngine;

        final AppConfig config = AppConfig.getInstance();
        if (config.isAssetServerE2eEnabled()) {
            E2eClient clientEngine = new E2eClient(config.getAssetServerUrl(), 2, config.getAssetServerTimeout(), false);
            clientEngine.init(context);
            newEngine = clientEngine;
        } else {
            newEngine = new HttpRequestManager(config.getAssetServerUrl(), 1, config.getAssetServerTimeout(), false);
        }
        return (newEngine);
    }

    /**
     * Retrieves the {@link FileStorage} instance.
     *
     * @return a {@link FileStorage} reference.
     */
    public static FileStorage getStorage() {
        return AssetFileResolver.getInstance();
    }

    /**
     * Initializes the location tracker with the given context and retrieves its instance.
     *
     * @param context the context used for initialization
     * @return a {@link com.fenlenix.dynamicengine.location.LocationLifecycle} reference.
     */
    public static LocationLifecycle getLocationManager(Context context) {
        // initialize runs on every call, before getInstance.
        com.fenlenix.dynamicengine.location.LocationTracker.initialize(context);
        return com.fenlenix.dynamicengine.location.LocationTracker.getInstance();
    }
}
