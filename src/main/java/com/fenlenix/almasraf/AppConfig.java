package com.fenlenix.almasraf;

import ae.almasraf.mobileapp.R;

import com.fenlenix.almasraf.splash.VideoSplash;
import com.fenlenix.dynamicengine.bridge.OnceViewTask;
import com.fenlenix.dynamicengine.network.CertificatePins;

import java.util.Collections;
import java.util.List;

/**
 * config class containing all configurations
 */
public class AppConfig {
    /*Engine *****************************************************/
    // version
    private static final String engineVersion = "1.7.2";
    /**
     * ReleaseConfig overrides getDevServerUrl, so this value never reaches the engine through
     * ReleaseConfig.getInstance().
     */
    private static final String devServerUrl = "http://192.168.21.18:8895/json";

    /*Network ****************************************************/
    private static final String serverUrl = "http://app-server.example:8080/json";
    /**
     * Read by EngineStarter for setNativeMockEnabled.
     */
    private static final boolean debugMode = false;
    private static final int retryCount = 3;
    private static final int retryDelay = 1000;
    /**
     * 90000 ms is 90 s. EngineStarter passes it to setSessionTimeout.
     */
    private static final int connectTimeout = 90000;
    /**
     * 10000 ms is 10 s. EngineStarter passes it to setRequestTimeout.
     */
    private static final int readTimeout = 10000;

    /*Storage ****************************************************/
    private static final boolean cacheEnabled = true;
    /**
     * Null in the base configuration; ReleaseConfig returns a non-null key instead.
     */
    private static final CertificatePins pinningConfig = null;

    /*App info ***************************************************/
    private static final boolean skipSplash = false;
    /**
     * 30000 ms is 30 s. It is a long, unlike the other timeouts.
     */
    private static final long sessionTimeout = 30000;
    private static final int iconResId = R.mipmap.ic_launcher;
    private static final String appName = "ExampleBank";

    /*Push notifications *****************************************/
    private static final String senderId = "YOUR_SENDER_ID";
    /**
     * Also decides whether EngineStarter.onCreate tries to enable WebView debugging.
     */
    private static final boolean pushEnabled = true;

    /*Analytics **************************************************/
    private static final boolean analyticsEnabled = true;

    /**
     * Returns a new instance on every call. EngineStarter calls this once during configuration and
     * again on every activity onStart.
     */
    public OnceViewTask getSplashView() {
        // The poster comes from mipmap and the video from raw.
        return new VideoSplash(R.mipmap.videosplash, R.raw.videosplash);
    }

    /*Advanced ***************************************************/
    private static final int splashDelay = 2000;
    /**
     * Passed to setNavigationMode in EngineStarter.
     */
    private static final int maxConcurrency = 1;
    /**
     * Passed to setOfflineMode in EngineStarter.
     */
    private static final boolean verboseLogging = true;
    private static final boolean strictMode = false;
    private static final boolean secureStorage = false;
    private static final String loadingText = "Loading...";
    private static final String transitionName = "slideEW";
    private static final int backgroundResId = R.drawable.background;

    /*Features ***************************************************/
    private static final boolean compressionEnabled = false;
    private static final boolean encryptionEnabled = false;
    /**
     * Passed to setPollInterval in EngineStarter.
     */
    private static final int maxCacheSize = 1000;
    /**
     * Passed to setMaxImageSize in EngineStarter.
     */
    private static final int bufferSize = 256;
    private static final boolean autoUpdate = true;
    private static final boolean rootAllowed = false;
    private static final boolean allowInsecure = false;
    private static final String username = "";
    private static final String password = "";
    private static final boolean locationEnabled = false;
    private static final boolean biometricEnabled = false;
    private static final boolean notificationsEnabled = false;

    /*WebView ****************************************************/
    private static final String homePage = "index";
    private static final String databaseName = "database";
    private static final boolean syncEnabled = true;
    private static final String appKey = "android_examplebank";
    private static final String assetBundleName = "asset_examplebank_1_4_7";

    /*Domains ****************************************************/
    private static List<String> whitelistDomains = Collections.singletonList("http://www.examplebank.example"); // whitelisted domains

    /**
     * Value for engine version
     *
     * @return the engine version
     */
    public String getEngineVersion() {
        return engineVersion;
    }

    /**
     * Value for dev mode server url
     *
     * @return the dev mode server url
     */
    public String getDevServerUrl() {
        return devServerUrl;
    }

    /**
     * Value for the server url
     *
     * @return server url
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Value for debug mode
     *
     * @return debug mode
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Value for retry count to server url
     *
     * @return the retry count
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Value for retry delay to server url
     *
     * @return the retry delay
     */
    public int getRetryDelay() {
        return retryDelay;
    }

    /**
     * Value for connection timeout in mills
     *
     * @return the connection timeout
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Value for read timeout in millis
     *
     * @return the read timeout
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Value for cache enabled
     *
     * @return cache enabled
     */
    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * Value for pinning configuration
     *
     * @return pinning configuration
     */
    public CertificatePins getPinningConfig() {
        // Null here. Overridden in ReleaseConfig.
        return pinningConfig;
    }

    /**
     * Skip splash page
     *
     * @return skip splash page
     */
    public boolean isSkipSplash() {
        // Returns a literal false and ignores the skipSplash field, so editing that field has no
        // effect.
        return false;
    }

    /**
     * Value for session timeout in millis
     *
     * @return the session timeout
     */
    public long getSessionTimeout() {
        // Returned as long; callers that need an int must narrow it.
        return sessionTimeout;
    }

    /**
     * Icon id for push notification
     *
     * @return the icon resource id
     */
    public int getIconResId() {
        return iconResId;
    }

    /**
     * Value for applications's name
     *
     * @return the application's name
     */
    public String getAppName() {
        return appName;
    }

    /**
     * Value for push notifications sender id
     *
     * @return the push sender id
     */
    public String getSenderId() {
        return senderId;
    }

    /**
     * Push notifications' enabled
     *
     * @return push notifications' enabled
     */
    public boolean isPushEnabled() {
        return pushEnabled;
    }

    /**
     * Enables analytics' reports
     *
     * @return enables analytics
     */
    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    /**
     * Controls offline mode
     *
     * @return is offline mode enabled or not
     */
    public boolean isOfflineMode() {
        // No backing field; offline mode is always reported as off.
        return false;
    }

    /**
     * Delay for the splash page
     *
     * @return the splash page delay
     */
    public int getSplashDelay() {
        return splashDelay;
    }

    /**
     * Value for maximum display concurrency
     *
     * @return the maximum display concurrency
     */
    public int getMaxConcurrency() {
        return maxConcurrency;
    }

    /**
     * Enables full log levels
     *
     * @return enables verbose logging
     */
    public boolean isVerboseLogging() {
        return verboseLogging;
    }

    /**
     * Enables strict mode
     *
     * @return enables strict mode
     */
    public boolean isStrictMode() {
        return strictMode;
    }

    /**
     * Enables secure storage
     *
     * @return enables secure storage
     */
    public boolean isSecureStorage() {
        return secureStorage;
    }

    /**
     * Value for loading text in splash
     *
     * @return the loading text
     */
    public String getLoadingText() {
        return loadingText;
    }

    /**
     * Value for loading animation
     *
     * @return the loading animation
     */
    public String getTransitionName() {
        return transitionName;
    }

    /**
     * Value for background image id
     *
     * @return the background resource id
     */
    public int getBackgroundResId() {
        return backgroundResId;
    }

    /**
     * Enable compression
     *
     * @return enables compression
     */
    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    /**
     * Enable encryption
     *
     * @return enables encryption
     */
    public boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }

    /**
     * Value for maximum cache size
     *
     * @return the maximum cache size
     */
    public int getMaxCacheSize() {
        return maxCacheSize;
    }

    /**
     * Value for the maximum buffer size
     *
     * @return the maximum buffer size
     */
    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Auto update for new releases
     *
     * @return auto update
     */
    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    /**
     * Rooting the device
     *
     * @return root allowed or not
     */
    public boolean isRootAllowed() {
        return rootAllowed;
    }

    /**
     * Whitelist for allowed access domains
     *
     * @return the domains' whitelist
     */
    public List<String> getWhitelistDomains() {
        // Collections.singletonList is immutable, so adding to the returned list throws
        // UnsupportedOperationException.
        return whitelistDomains;
    }

    /**
     * Basic username
     *
     * @return basic username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Basic password
     *
     * @return basic password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Controls location services
     *
     * @return location services enabled
     */
    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    /**
     * Control's the use of biometric services
     *
     * @return biometric services enabled
     */
    public boolean isBiometricEnabled() {
        return biometricEnabled;
    }

    /**
     * Controls the use of notification services
     *
     * @return notification services enabled
     */
    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    /**
     * Value for home page (index)
     *
     * @return the home page value
     */
    public String getHomePage() {
        return homePage;
    }

    /**
     * Value for database name
     *
     * @return the database name
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Control's the use of sync services
     *
     * @return sync services enabled
     */
    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    /**
     * Value for app key
     *
     * @return the app key
     */
    public String getAppKey() {
        return appKey;
    }

    /**
     * Value for the asset bundle name
     *
     * @return asset bundle name
     */
    public String getAssetBundleName() {
        return assetBundleName;
    }
}
