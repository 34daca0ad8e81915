/*
 * Runs once per process as the Application: it sets logging, initializes the app context and the
 * proxy and VPN detectors, copies every option into the engine's bridge AppConfig, registers five
 * custom controllers and then may enable WebView debugging. The imported AppConfig is the engine's
 * class from com.fenlenix.dynamicengine.bridge, not the app's AppConfig that ReleaseConfig
 * extends. Order matters in onCreate: the context and detectors are initialized before
 * configureEngine, and controllers are registered only after the engine is configured. The splash
 * view is set during configuration and set again on every activity start through the lifecycle
 * listener.
 */
package com.fenlenix.almasraf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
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
        // pinning, logging) replace the AppConfig values.
        final AppConfig config = AppConfig.getInstance();

        // app configs
        config.setLeftMenuUrl(null);
        config.setRightMenuUrl(null);

        // keyboard (IME action) configuration
        config.setImeAction(EditorInfo.IME_ACTION_NEXT);

        // general advanced configs
        config.setSplashDelay(ReleaseConfig.getInstance().getSplashDelay());
        // Each setter takes the getter of the same name, so to change an engine option, edit
        // that getter.
        config.setSplashOrientation(ReleaseConfig.getInstance().getSplashOrientation());
        // Passes true, because AppConfig sets universalAccessFromFileUrls to true and
        // ReleaseConfig keeps that value.
        config.setUniversalAccessFromFileUrls(ReleaseConfig.getInstance().isUniversalAccessFromFileUrls());
        // Passes false from AppConfig's rootedDeviceAllowed.
        config.setRootedDeviceAllowed(ReleaseConfig.getInstance().isRootedDeviceAllowed());
        // The engine receives the field itself: a one-entry list built with
        // Collections.singletonList, which is immutable.
        config.setUrlPatterns(ReleaseConfig.getInstance().getWhitelistDomains()); // whitelist
        // advanced - plugin and window configs
        config.setBarcodeScannerEnabled(ReleaseConfig.getInstance().isBarcodeScannerEnabled());
        // The fallback scanner, contact request and secure window flags all pass false from
        // AppConfig, as does the barcode scanner flag above.
        config.setFallbackBarcodeScanner(ReleaseConfig.getInstance().isFallbackBarcodeScanner());
        config.setContactRequestEnabled(ReleaseConfig.getInstance().isContactRequestEnabled());
        config.setSecureWindow(ReleaseConfig.getInstance().isSecureWindow());
        // index page configs
        config.setIndexPage(ReleaseConfig.getInstance().getHomePage());
        // local db configs
        config.setDatabaseName(ReleaseConfig.getInstance().getDatabaseName());
        // The asset manager flag is true and the animation flag on the next line is false, both
        // taken from AppConfig.
        config.setAssetManagerEnabled(ReleaseConfig.getInstance().isAssetManagerEnabled());
        config.setAnimationDisabled(ReleaseConfig.getInstance().isAnimationDisabled());

        // engine configs
        config.setServerUrl(ReleaseConfig.getInstance().getServerUrl());
        // ReleaseConfig overrides this getter too, so AppConfig's assetServerUrl field is never
        // passed here.
        config.setAssetServerUrl(ReleaseConfig.getInstance().getAssetServerUrl());
        // isAcceptAnyCertificate is false in AppConfig and is not overridden, so certificates stay checked.
        config.setAcceptAnyCertificate(ReleaseConfig.getInstance().isAcceptAnyCertificate());
        // Passes 3 attempts and, on the next line, a retry delay of 1000.
        config.setMaxRetries(ReleaseConfig.getInstance().getMaxRetries());
        config.setRetryDelay(ReleaseConfig.getInstance().getRetryDelay());
        // Receives serverTimeout, which is 90000 ms (90 s).
        config.setServerTimeout(ReleaseConfig.getInstance().getServerTimeout());
        // Asset server requests get a shorter limit than server requests: 10000 ms against 90000
        // ms.
        config.setAssetServerTimeout(ReleaseConfig.getInstance().getAssetServerTimeout());

        // cosmetics configs
        config.setLoadingText(ReleaseConfig.getInstance().getLoadingText());
        // A long of 30000 ms.
        config.setPushRegistrationTimeout(ReleaseConfig.getInstance().getPushRegistrationTimeout());
        // The notification icon is the launcher icon, R.mipmap.ic_launcher.
        config.setNotificationIcon(ReleaseConfig.getInstance().getIconResId());
        config.setAppName(ReleaseConfig.getInstance().getAppName());

        config.setSenderId(ReleaseConfig.getInstance().getSenderId());
        // PBKDF2 gets 1000 iterations and AES a 256-bit key length on the next line, both taken
        // from AppConfig.
        config.setPbkdf2Iterations(ReleaseConfig.getInstance().getPbkdf2Iterations());
        config.setAesKeyLength(ReleaseConfig.getInstance().getAesKeyLength());
        // Passes the transition name "slideEW".
        config.setTransitionName(ReleaseConfig.getInstance().getTransitionName());

        // WebView software layer
        config.setSoftwareLayer(ReleaseConfig.getInstance().isSoftwareLayer());
        // release parameters configs
        config.setVersion(ReleaseConfig.getInstance().getAssetBundleVersion());
        // The version set above and this bundle name come from separate AppConfig fields, so
        // changing one leaves the other unchanged.
        config.setAssetBundleName(ReleaseConfig.getInstance().getAssetBundleName());
        config.setEngineName(ReleaseConfig.getInstance().getEngineName());
        // The splash image is R.drawable.background.
        config.setSplashResId(ReleaseConfig.getInstance().getSplashResId());
        // Hard-coded true and not read from any config getter.
        config.setSplashHideAllowed(true);

        // logging
        config.setLoggingEnabled(ReleaseConfig.getInstance().isLoggingEnabled());
        // ReleaseConfig returns a literal true here, so AppConfig's certificatePinning field has
        // no effect.
        config.setCertificatePinning(ReleaseConfig.getInstance().isCertificatePinning());
        // isPinningDebug always returns false, whatever its backing field holds.
        config.setPinningDebug(ReleaseConfig.getInstance().isPinningDebug());

        // cert pinning
        config.setPinningConfig(ReleaseConfig.getInstance().getPinningConfig());

        // misc configs
        config.setE2eEnabled(ReleaseConfig.getInstance().isE2eEnabled());
        // Asset encryption passes false, while end-to-end encryption above passes true.
        config.setAssetEncryption(ReleaseConfig.getInstance().isAssetEncryption());
        // isServerKeyPersistent always returns false.
        config.setServerKeyPersistent(ReleaseConfig.getInstance().isServerKeyPersistent());

        // splash view
        config.setSplashView(ReleaseConfig.getInstance().getSplashView());

        // lifecycle listener
        config.setAppListener(new ActivityLifecycleListener() {
            // Sets the splash view again on each activity start, and getSplashView builds a new
            // VideoSplash on every call, so each start gets a fresh instance instead of the one
            // set in configureEngine.
            @Override
            public void onStart(Activity activity) {
                if (config != null) {
                    config.setSplashView(ReleaseConfig.getInstance().getSplashView());
                }
            }

            // This callback and all the ones after it are empty; onStart is the only callback that
            // acts.
            @Override
            public void onConfigChanged(Configuration newConfig, Activity activity) {

            }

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
        // WebView.setWebContentsDebuggingEnabled exists only from API 19 (KitKat), so older
        // devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // FLAG_DEBUGGABLE comes from the manifest's debuggable attribute, so a non-debuggable
            // build leaves WebView debugging off even when the config flag is true.
            if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    @Override
    public void onCreate() {
        // Must run first, as the framework requires for an Application subclass.
        super.onCreate();

        // ReleaseConfig overrides isLoggingEnabled to false, so the logger is turned off before
        // any later step can log.
        AppLogger.setEnabled(ReleaseConfig.getInstance().isLoggingEnabled());
        // The context and both detectors receive the application context before configureEngine
        // runs.
        AppContext.init(getApplicationContext());
        ProxyDetector.initialize(getApplicationContext());
        VpnDetector.initialize(getApplicationContext());
        // Configuration precedes the registrations below, so the engine's options are set before
        // any controller is added.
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
        // webDebuggingEnabled is true in AppConfig and is not overridden, so the outcome rests on
        // the debuggable check inside enableWebDebugging.
        if (ReleaseConfig.getInstance().isWebDebuggingEnabled()){
            enableWebDebugging();
        }
    }
}
