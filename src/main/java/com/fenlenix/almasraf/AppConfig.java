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
    private static final String assetBundleVersion = "1.7.2";
    /**
     * ReleaseConfig overrides getServerUrl, so this value never reaches the engine through
     * ReleaseConfig.getInstance().
     */
    private static final String serverUrl = "http://192.168.21.18:8895/json";

    /*Network ****************************************************/
    private static final String assetServerUrl = "http://app-server.example:8080/json";
    /**
     * Read by EngineStarter for setAcceptAnyCertificate.
     */
    private static final boolean acceptAnyCertificate = false;
    private static final int maxRetries = 3;
    private static final int retryDelay = 1000;
    /**
     * 90000 ms is 90 s. EngineStarter passes it to setServerTimeout.
     */
    private static final int serverTimeout = 90000;
    /**
     * 10000 ms is 10 s. EngineStarter passes it to setAssetServerTimeout.
     */
    private static final int assetServerTimeout = 10000;

    /*Storage ****************************************************/
    private static final boolean certificatePinning = true;
    /**
     * Null in the base configuration; ReleaseConfig returns a non-null key instead.
     */
    private static final CertificatePins pinningConfig = null;

    /*App info ***************************************************/
    private static final boolean pinningDebug = false;
    /**
     * 30000 ms is 30 s. It is a long, unlike the other timeouts.
     */
    private static final long pushRegistrationTimeout = 30000;
    private static final int iconResId = R.mipmap.ic_launcher;
    private static final String appName = "ExampleBank";

    /*Push notifications *****************************************/
    private static final String senderId = "YOUR_SENDER_ID";
    /**
     * Also decides whether EngineStarter.onCreate tries to enable WebView debugging.
     */
    private static final boolean webDebuggingEnabled = true;

    /*Logging ****************************************************/
    private static final boolean loggingEnabled = true;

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
     * Passed to setSplashOrientation in EngineStarter.
     */
    private static final int splashOrientation = 1;
    /**
     * Passed to setUniversalAccessFromFileUrls in EngineStarter.
     */
    private static final boolean universalAccessFromFileUrls = true;
    private static final boolean softwareLayer = false;
    private static final boolean animationDisabled = false;
    private static final String loadingText = "Loading...";
    private static final String transitionName = "slideEW";
    private static final int splashResId = R.drawable.background;

    /*Features ***************************************************/
    private static final boolean rootedDeviceAllowed = false;
    private static final boolean secureWindow = false;
    /**
     * Passed to setPbkdf2Iterations in EngineStarter.
     */
    private static final int pbkdf2Iterations = 1000;
    /**
     * Passed to setAesKeyLength in EngineStarter.
     */
    private static final int aesKeyLength = 256;
    private static final boolean e2eEnabled = true;
    private static final boolean assetEncryption = false;
    private static final boolean allowInsecure = false;
    private static final String username = "";
    private static final String password = "";
    private static final boolean barcodeScannerEnabled = false;
    private static final boolean fallbackBarcodeScanner = false;
    private static final boolean contactRequestEnabled = false;

    /*WebView ****************************************************/
    private static final String homePage = "index";
    private static final String databaseName = "database";
    private static final boolean assetManagerEnabled = true;
    private static final String engineName = "android_examplebank";
    private static final String assetBundleName = "asset_examplebank_1_4_7";

    /*Domains ****************************************************/
    private static List<String> whitelistDomains = Collections.singletonList("http://www.examplebank.example"); // whitelisted domains

    /**
     * Value for the embedded asset bundle version
     *
     * @return the asset bundle version
     */
    public String getAssetBundleVersion() {
        return assetBundleVersion;
    }

    /**
     * Value for the server url
     *
     * @return the server url
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Value for the asset server url (app check and downloads)
     *
     * @return asset server url
     */
    public String getAssetServerUrl() {
        return assetServerUrl;
    }

    /**
     * Accept any server certificate
     *
     * @return accept any certificate
     */
    public boolean isAcceptAnyCertificate() {
        return acceptAnyCertificate;
    }

    /**
     * Value for maximum attempts to server url
     *
     * @return the maximum attempts
     */
    public int getMaxRetries() {
        return maxRetries;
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
     * Value for server request timeout in millis
     *
     * @return the server timeout
     */
    public int getServerTimeout() {
        return serverTimeout;
    }

    /**
     * Value for asset server request timeout in millis
     *
     * @return the asset server timeout
     */
    public int getAssetServerTimeout() {
        return assetServerTimeout;
    }

    /**
     * Enables certificate pinning
     *
     * @return certificate pinning enabled
     */
    public boolean isCertificatePinning() {
        return certificatePinning;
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
     * Logs the pinned certificate values
     *
     * @return pinning debug enabled
     */
    public boolean isPinningDebug() {
        // Returns a literal false and ignores the pinningDebug field, so editing that field has no
        // effect.
        return false;
    }

    /**
     * Value for push registration timeout in millis
     *
     * @return the push registration timeout
     */
    public long getPushRegistrationTimeout() {
        // Returned as long; callers that need an int must narrow it.
        return pushRegistrationTimeout;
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
     * Allows WebView debugging on debuggable builds
     *
     * @return web debugging enabled
     */
    public boolean isWebDebuggingEnabled() {
        return webDebuggingEnabled;
    }

    /**
     * Enables logging
     *
     * @return enables logging
     */
    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * Keeps the server public key between runs
     *
     * @return is the server key kept or not
     */
    public boolean isServerKeyPersistent() {
        // No backing field; the server key is always reported as not kept.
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
     * Requested orientation of the splash
     *
     * @return the splash orientation
     */
    public int getSplashOrientation() {
        return splashOrientation;
    }

    /**
     * Allows universal access from file URLs in the WebView
     *
     * @return enables universal access from file URLs
     */
    public boolean isUniversalAccessFromFileUrls() {
        return universalAccessFromFileUrls;
    }

    /**
     * Renders the WebView on a software layer
     *
     * @return enables the software layer
     */
    public boolean isSoftwareLayer() {
        return softwareLayer;
    }

    /**
     * Changes pages without animation
     *
     * @return disables page animations
     */
    public boolean isAnimationDisabled() {
        return animationDisabled;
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
     * Value for splash image id
     *
     * @return the splash resource id
     */
    public int getSplashResId() {
        return splashResId;
    }

    /**
     * Allows running on a rooted device
     *
     * @return rooted device allowed or not
     */
    public boolean isRootedDeviceAllowed() {
        return rootedDeviceAllowed;
    }

    /**
     * Marks the windows secure (no screenshots)
     *
     * @return enables the secure window
     */
    public boolean isSecureWindow() {
        return secureWindow;
    }

    /**
     * Value for PBKDF2 iteration count
     *
     * @return the PBKDF2 iteration count
     */
    public int getPbkdf2Iterations() {
        return pbkdf2Iterations;
    }

    /**
     * Value for AES key length in bits
     *
     * @return the AES key length
     */
    public int getAesKeyLength() {
        return aesKeyLength;
    }

    /**
     * End-to-end encrypted server conversation
     *
     * @return end-to-end encryption enabled
     */
    public boolean isE2eEnabled() {
        return e2eEnabled;
    }

    /**
     * Encrypted web assets
     *
     * @return asset encryption enabled
     */
    public boolean isAssetEncryption() {
        return assetEncryption;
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
     * Controls the barcode scanner plugin
     *
     * @return barcode scanner enabled
     */
    public boolean isBarcodeScannerEnabled() {
        return barcodeScannerEnabled;
    }

    /**
     * Uses the fallback barcode scanner
     *
     * @return fallback barcode scanner used
     */
    public boolean isFallbackBarcodeScanner() {
        return fallbackBarcodeScanner;
    }

    /**
     * Controls the contact request plugin
     *
     * @return contact request enabled
     */
    public boolean isContactRequestEnabled() {
        return contactRequestEnabled;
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
     * Controls the asset manager (deployed assets, app check and update)
     *
     * @return asset manager enabled
     */
    public boolean isAssetManagerEnabled() {
        return assetManagerEnabled;
    }

    /**
     * Value for engine name
     *
     * @return the engine name
     */
    public String getEngineName() {
        return engineName;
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
