package com.fenlenix.almasraf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.fenlenix.almasraf.controllers.DataStoreController;
import com.fenlenix.almasraf.controllers.DeviceInfoController;
import com.fenlenix.almasraf.controllers.PinPowerController;
import com.fenlenix.almasraf.controllers.ShareController;
import com.fenlenix.almasraf.controllers.image.Base64ImageAction;
import com.fenlenix.almasraf.util.AppContext;
import com.fenlenix.almasraf.util.AppLogger;
import com.fenlenix.dynamicengine.ActivityLifecycleListener;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.factory.EngineFactory;
import com.fenlenix.dynamicengine.utils.ProxyDetector;
import com.fenlenix.dynamicengine.utils.VpnDetector;

/**
 * The engine starter implements all the engine startup (including startup behavior)
 */
public class EngineStarter extends android.app.Application {
    /**
     * Setup the engine according to default and current values
     */
    private void configureEngine() {
        // Every value below comes from the ReleaseConfig singleton, so its overrides (server URLs,
        // pinning, analytics) replace the AppConfig values.
        final AppConfig config = AppConfig.getInstance();

        // app configs
        config.setMenuName(null);
        config.setMenuTitle(null);

        // theme configuration
        config.setThemeColor(5);

        // general advanced configs
        config.setConnectTimeout(ReleaseConfig.getInstance().getSplashDelay());
        // Each setter takes the getter beside it and the names differ, so to change an engine
        // option, edit the getter named on that line.
        config.setNavigationMode(ReleaseConfig.getInstance().getMaxConcurrency());
        config.setOfflineMode(ReleaseConfig.getInstance().isVerboseLogging());
        config.setAnimated(ReleaseConfig.getInstance().isCompressionEnabled());
        config.setUrlPatterns(ReleaseConfig.getInstance().getWhitelistDomains()); // whitelist
        // advanced - touch configs
        config.setSwipeEnabled(ReleaseConfig.getInstance().isLocationEnabled());
        config.setZoomEnabled(ReleaseConfig.getInstance().isBiometricEnabled());
        config.setScrollEnabled(ReleaseConfig.getInstance().isNotificationsEnabled());
        config.setBounceEnabled(ReleaseConfig.getInstance().isEncryptionEnabled());
        // index page configs
        config.setIndexPage(ReleaseConfig.getInstance().getHomePage());
        // local db configs
        config.setDatabaseName(ReleaseConfig.getInstance().getDatabaseName());
        config.setCacheEnabled(ReleaseConfig.getInstance().isSyncEnabled());
        config.setSoundEnabled(ReleaseConfig.getInstance().isSecureStorage());

        // engine configs
        config.setServerUrl(ReleaseConfig.getInstance().getDevServerUrl());
        config.setBackupServerUrl(ReleaseConfig.getInstance().getServerUrl());
        // isDebugMode is false in AppConfig and is not overridden, so native mocks stay off.
        config.setNativeMockEnabled(ReleaseConfig.getInstance().isDebugMode());
        config.setMaxRetries(ReleaseConfig.getInstance().getRetryCount());
        config.setRetryDelay(ReleaseConfig.getInstance().getRetryDelay());
        // Receives connectTimeout, which is 90000 ms (90 s).
        config.setSessionTimeout(ReleaseConfig.getInstance().getConnectTimeout());
        config.setRequestTimeout(ReleaseConfig.getInstance().getReadTimeout());

        // cosmetics configs
        config.setLoadingText(ReleaseConfig.getInstance().getLoadingText());
        config.setTimeoutMillis(ReleaseConfig.getInstance().getSessionTimeout());
        config.setNotificationIcon(ReleaseConfig.getInstance().getIconResId());
        config.setAppName(ReleaseConfig.getInstance().getAppName());

        config.setSenderId(ReleaseConfig.getInstance().getSenderId());
        config.setPollInterval(ReleaseConfig.getInstance().getMaxCacheSize());
        config.setMaxImageSize(ReleaseConfig.getInstance().getBufferSize());
        config.setTransitionName(ReleaseConfig.getInstance().getTransitionName());

        // tracking
        config.setTrackingEnabled(ReleaseConfig.getInstance().isStrictMode());
        // release parameters configs
        config.setVersion(ReleaseConfig.getInstance().getEngineVersion());
        config.setAssetsFolder(ReleaseConfig.getInstance().getAssetBundleName());
        config.setEngineName(ReleaseConfig.getInstance().getAppKey());
        config.setReadTimeout(ReleaseConfig.getInstance().getBackgroundResId());
        config.setTouchFeedback(true);

        // analytics
        config.setInitialized(ReleaseConfig.getInstance().isAnalyticsEnabled());
        config.setSharingEnabled(ReleaseConfig.getInstance().isCacheEnabled());
        // isSkipSplash always returns false, whatever its backing field holds.
        config.setPrintingEnabled(ReleaseConfig.getInstance().isSkipSplash());

        // cert pinning
        config.setStorageHandler(ReleaseConfig.getInstance().getPinningConfig());

        // misc configs
        config.setAutoRotate(ReleaseConfig.getInstance().isAutoUpdate());
        config.setFullScreenPlayback(ReleaseConfig.getInstance().isRootAllowed());
        // isOfflineMode always returns false.
        config.setCacheFirst(ReleaseConfig.getInstance().isOfflineMode());

        // splash view
        config.setContainerView(ReleaseConfig.getInstance().getSplashView());

        // lifecycle listener
        config.setAppListener(new ActivityLifecycleListener() {
            // getSplashView builds a new VideoSplash on every call, so each activity start gets
            // its own splash rather than reusing the one set during configuration.
            @Override
            public void onStart(Activity activity) {
                if (config != null) {
                    config.setContainerView(ReleaseConfig.getInstance().getSplashView());
                }
            }

            @Override
            public void onConfigChanged(Configuration newConfig, Activity activity) {

            }

            // Returning false leaves the key event unconsumed.
            @Override
            public boolean onKeyEvent(KeyEvent event, Activity activity) {
                return false;
            }

            @Override
            public void onResume(Activity activity) {

            }

            @Override
            public void onPause(Activity activity) {

            }

            @Override
            public void onStop(Activity activity) {

            }

            @Override
            public void onDestroy(Activity activity) {

            }

            @Override
            public void onRestart(Activity activity) {

            }

            @Override
            public void onMultiWindowChanged(boolean isInMultiWindowMode, android.app.Activity activity) {

            }
        });
    }

    /**
     * Enables WebView debugging on debuggable builds from api 19
     */
    private void enableWebDebugging() {
        // WebView.setWebContentsDebuggingEnabled exists only from API 19.
        if (Build.VERSION.SDK_INT >= 19) {
            // Only builds marked debuggable in their application info turn debugging on.
            if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // ReleaseConfig returns false here, so AppLogger is disabled in this build.
        AppLogger.setEnabled(ReleaseConfig.getInstance().isAnalyticsEnabled());
        AppContext.init(getApplicationContext());
        ProxyDetector.initialize(getApplicationContext());
        VpnDetector.initialize(getApplicationContext());
        // The order is AppContext, then engine config, then controller registration.
        configureEngine();

        // Custom controllers

        // Device info controller
        EngineFactory.getControllerRegistry().register(new DeviceInfoController("DeviceInfoController", getApplicationContext()));

        // Data storage controller
        EngineFactory.getControllerRegistry().register(new DataStoreController("DataStorageController", getApplicationContext()));

        // Watch controller
        EngineFactory.getControllerRegistry().register(new PinPowerController("WatchController", getApplicationContext()));

        // Sharing controller
        EngineFactory.getControllerRegistry().register(new ShareController("SharingController"));

        // Image controller
        EngineFactory.getControllerRegistry().register(new Base64ImageAction("ImageController", getApplicationContext()));
        // Web debugging needs both this flag (true in AppConfig) and the debuggable check inside
        // enableWebDebugging.
        if (ReleaseConfig.getInstance().isPushEnabled()){
            enableWebDebugging();
        }
    }
}
