/*
 * Holds the engine's settings in one lazily created, process-wide AppConfig object. Most settings
 * are private fields with a getter and setter pair; an unset field reads as null, 0 or false. Many
 * getters further down ignore the fields and return fixed values with no setter, and a few derive
 * their result from a field, such as getThreeDSecureServerUrl from serverUrl and the notification
 * channel name and title from appName. The nested FeatureFlags, FingerprintStrings and
 * SecurityListener types hang off the same instance, and the camera plugin reads the feature flags
 * before every capture.
 */
package com.fenlenix.dynamicengine.bridge;

import android.content.pm.ActivityInfo;
import android.util.Base64;
import android.widget.ImageView;

import com.fenlenix.dynamicengine.ActivityLifecycleListener;
import com.fenlenix.dynamicengine.handshake.ProtocolVersion;
import com.fenlenix.dynamicengine.location.LocationReceiver;
import com.fenlenix.dynamicengine.location.beacon.BeaconStrategy;
import com.fenlenix.dynamicengine.location.beacon.DefaultBeaconStrategy;
import com.fenlenix.dynamicengine.location.geofence.DefaultGeofenceMessageBuilder;
import com.fenlenix.dynamicengine.location.geofence.GeofenceMessageBuilder;
import com.fenlenix.dynamicengine.network.CertificatePins;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.utils.Version;
import com.google.android.gms.location.LocationRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine configuration: the application fills it at start (EngineStarter) and the engine reads
 * it. Values nobody sets keep the defaults below.
 */
public class AppConfig {

    /**
     * Stays null until the first getInstance call, then holds the one instance for the rest of the
     * process.
     */
    private static AppConfig instance;

    /**
     * Synchronized so two threads making the first call cannot each build their own instance; only
     * this creation is guarded, and the getters and setters take no lock.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    private String leftMenuUrl;
    private String rightMenuUrl;
    /**
     * Boxed, so it stays null until setImeAction is called; a caller that unboxes getImeAction
     * before then gets a NullPointerException.
     */
    private Integer imeAction;
    private int splashDelay;
    /**
     * Left unset this is 0, which ActivityInfo defines as landscape, while the fixed orientation
     * getters below return portrait.
     */
    private int splashOrientation;
    private boolean universalAccessFromFileUrls;
    private boolean rootedDeviceAllowed;
    /**
     * Null until setUrlPatterns runs; the setter stores the caller's list reference as given.
     */
    private List<String> urlPatterns;
    private boolean barcodeScannerEnabled;
    private boolean fallbackBarcodeScanner;
    private boolean contactRequestEnabled;
    private boolean secureWindow;
    private String indexPage;
    private String databaseName;
    private boolean assetManagerEnabled;
    private boolean animationDisabled;
    private String serverUrl;
    private String assetServerUrl;
    private boolean acceptAnyCertificate;
    /**
     * These retry and timeout values are 0 when never set, and nothing here gives their units or
     * checks their range.
     */
    private int maxRetries;
    private int retryDelay;
    private int serverTimeout;
    private int assetServerTimeout;
    private String loadingText;
    private long pushRegistrationTimeout;
    private int notificationIcon;
    private String appName;
    private String senderId;
    /**
     * Both crypto parameters read as 0 until set, so code using them depends on the setters being
     * called first.
     */
    private int pbkdf2Iterations;
    private int aesKeyLength;
    private String transitionName;
    private boolean softwareLayer;
    private String assetBundleName;
    private String engineName;
    /**
     * A resource id of 0 is never valid on Android, so an unset splashResId or notificationIcon
     * means no resource.
     */
    private int splashResId;
    private boolean splashHideAllowed;
    private boolean loggingEnabled;
    private boolean certificatePinning;
    private boolean pinningDebug;
    /**
     * Null until setPinningConfig runs, even when certificatePinning is true.
     */
    private CertificatePins pinningConfig;
    private boolean e2eEnabled;
    private boolean assetEncryption;
    private boolean serverKeyPersistent;
    /**
     * Both references stay null unless the application sets them, so readers must check for null.
     */
    private OnceViewTask splashView;
    private ActivityLifecycleListener appListener;
    /**
     * Null until setVersion runs; only the parsed form is kept, not the original text.
     */
    private Version version;

    /**
     * These final objects are created with the instance, so their getters never return null and
     * always return the same object.
     */
    private final FeatureFlags featureFlags = new FeatureFlags();
    private final FingerprintStrings fingerprintStrings = new FingerprintStrings();
    /**
     * getWebViewProviders hands out this mutable map itself, so an entry added by any caller is
     * seen by every later reader.
     */
    private final Map<String, String> webViewProviders = new HashMap<>();
    /**
     * One shared UrlRuleChecker, exposed only through the MessageCallback interface.
     */
    private final MessageCallback urlRuleChecker = new UrlRuleChecker();
    /**
     * No setter exists for this or the geofence builder, so changing either strategy means
     * changing these initializers.
     */
    private final BeaconStrategy beaconStrategy = new DefaultBeaconStrategy();
    private final GeofenceMessageBuilder geofenceMessageBuilder = new DefaultGeofenceMessageBuilder();

    public String getLeftMenuUrl() {
        return leftMenuUrl;
    }

    public void setLeftMenuUrl(String leftMenuUrl) {
        this.leftMenuUrl = leftMenuUrl;
    }

    public String getRightMenuUrl() {
        return rightMenuUrl;
    }

    public void setRightMenuUrl(String rightMenuUrl) {
        this.rightMenuUrl = rightMenuUrl;
    }

    public Integer getImeAction() {
        return imeAction;
    }

    /**
     * Takes a primitive, so once set the value cannot be put back to null.
     */
    public void setImeAction(int imeAction) {
        this.imeAction = imeAction;
    }

    public int getSplashDelay() {
        return splashDelay;
    }

    public void setSplashDelay(int splashDelay) {
        this.splashDelay = splashDelay;
    }

    public int getSplashOrientation() {
        return splashOrientation;
    }

    public void setSplashOrientation(int splashOrientation) {
        this.splashOrientation = splashOrientation;
    }

    public boolean isUniversalAccessFromFileUrls() {
        return universalAccessFromFileUrls;
    }

    public void setUniversalAccessFromFileUrls(boolean universalAccessFromFileUrls) {
        this.universalAccessFromFileUrls = universalAccessFromFileUrls;
    }

    public boolean isRootedDeviceAllowed() {
        return rootedDeviceAllowed;
    }

    public void setRootedDeviceAllowed(boolean rootedDeviceAllowed) {
        this.rootedDeviceAllowed = rootedDeviceAllowed;
    }

    public List<String> getUrlPatterns() {
        return urlPatterns;
    }

    /**
     * The list is not copied, so later changes to the caller's list show through getUrlPatterns.
     */
    public void setUrlPatterns(List<String> urlPatterns) {
        this.urlPatterns = urlPatterns;
    }

    public boolean isBarcodeScannerEnabled() {
        return barcodeScannerEnabled;
    }

    public void setBarcodeScannerEnabled(boolean barcodeScannerEnabled) {
        this.barcodeScannerEnabled = barcodeScannerEnabled;
    }

    public boolean isFallbackBarcodeScanner() {
        return fallbackBarcodeScanner;
    }

    public void setFallbackBarcodeScanner(boolean fallbackBarcodeScanner) {
        this.fallbackBarcodeScanner = fallbackBarcodeScanner;
    }

    public boolean isContactRequestEnabled() {
        return contactRequestEnabled;
    }

    public void setContactRequestEnabled(boolean contactRequestEnabled) {
        this.contactRequestEnabled = contactRequestEnabled;
    }

    public boolean isSecureWindow() {
        return secureWindow;
    }

    public void setSecureWindow(boolean secureWindow) {
        this.secureWindow = secureWindow;
    }

    public String getIndexPage() {
        return indexPage;
    }

    public void setIndexPage(String indexPage) {
        this.indexPage = indexPage;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public boolean isAssetManagerEnabled() {
        return assetManagerEnabled;
    }

    public void setAssetManagerEnabled(boolean assetManagerEnabled) {
        this.assetManagerEnabled = assetManagerEnabled;
    }

    public boolean isAnimationDisabled() {
        return animationDisabled;
    }

    public void setAnimationDisabled(boolean animationDisabled) {
        this.animationDisabled = animationDisabled;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getAssetServerUrl() {
        return assetServerUrl;
    }

    public void setAssetServerUrl(String assetServerUrl) {
        this.assetServerUrl = assetServerUrl;
    }

    public boolean isAcceptAnyCertificate() {
        return acceptAnyCertificate;
    }

    public void setAcceptAnyCertificate(boolean acceptAnyCertificate) {
        this.acceptAnyCertificate = acceptAnyCertificate;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    public void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
    }

    public int getServerTimeout() {
        return serverTimeout;
    }

    public void setServerTimeout(int serverTimeout) {
        this.serverTimeout = serverTimeout;
    }

    public int getAssetServerTimeout() {
        return assetServerTimeout;
    }

    public void setAssetServerTimeout(int assetServerTimeout) {
        this.assetServerTimeout = assetServerTimeout;
    }

    public String getLoadingText() {
        return loadingText;
    }

    public void setLoadingText(String loadingText) {
        this.loadingText = loadingText;
    }

    public long getPushRegistrationTimeout() {
        return pushRegistrationTimeout;
    }

    public void setPushRegistrationTimeout(long pushRegistrationTimeout) {
        this.pushRegistrationTimeout = pushRegistrationTimeout;
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }

    public void setNotificationIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public int getPbkdf2Iterations() {
        return pbkdf2Iterations;
    }

    public void setPbkdf2Iterations(int pbkdf2Iterations) {
        this.pbkdf2Iterations = pbkdf2Iterations;
    }

    public int getAesKeyLength() {
        return aesKeyLength;
    }

    public void setAesKeyLength(int aesKeyLength) {
        this.aesKeyLength = aesKeyLength;
    }

    public String getTransitionName() {
        return transitionName;
    }

    public void setTransitionName(String transitionName) {
        this.transitionName = transitionName;
    }

    public boolean isSoftwareLayer() {
        return softwareLayer;
    }

    public void setSoftwareLayer(boolean softwareLayer) {
        this.softwareLayer = softwareLayer;
    }

    public String getAssetBundleName() {
        return assetBundleName;
    }

    public void setAssetBundleName(String assetBundleName) {
        this.assetBundleName = assetBundleName;
    }

    public String getEngineName() {
        return engineName;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    public int getSplashResId() {
        return splashResId;
    }

    public void setSplashResId(int splashResId) {
        this.splashResId = splashResId;
    }

    public boolean isSplashHideAllowed() {
        return splashHideAllowed;
    }

    public void setSplashHideAllowed(boolean splashHideAllowed) {
        this.splashHideAllowed = splashHideAllowed;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public boolean isCertificatePinning() {
        return certificatePinning;
    }

    public void setCertificatePinning(boolean certificatePinning) {
        this.certificatePinning = certificatePinning;
    }

    public boolean isPinningDebug() {
        return pinningDebug;
    }

    public void setPinningDebug(boolean pinningDebug) {
        this.pinningDebug = pinningDebug;
    }

    public CertificatePins getPinningConfig() {
        return pinningConfig;
    }

    public void setPinningConfig(CertificatePins pinningConfig) {
        this.pinningConfig = pinningConfig;
    }

    public boolean isE2eEnabled() {
        return e2eEnabled;
    }

    public void setE2eEnabled(boolean e2eEnabled) {
        this.e2eEnabled = e2eEnabled;
    }

    public boolean isAssetEncryption() {
        return assetEncryption;
    }

    public void setAssetEncryption(boolean assetEncryption) {
        this.assetEncryption = assetEncryption;
    }

    public boolean isServerKeyPersistent() {
        return serverKeyPersistent;
    }

    public void setServerKeyPersistent(boolean serverKeyPersistent) {
        this.serverKeyPersistent = serverKeyPersistent;
    }

    public OnceViewTask getSplashView() {
        return splashView;
    }

    public void setSplashView(OnceViewTask splashView) {
        this.splashView = splashView;
    }

    public ActivityLifecycleListener getAppListener() {
        return appListener;
    }

    public void setAppListener(ActivityLifecycleListener appListener) {
        this.appListener = appListener;
    }

    /** The embedded asset bundle version, given as text. */
    public Version getVersion() {
        return version;
    }

    /**
     * The text goes through Version.parse once here; getVersion returns that parsed object, and
     * the result for null or malformed text depends on Version.parse.
     */
    public void setVersion(String version) {
        this.version = Version.parse(version);
    }

    /**
     * From here on most getters return constants and have no setter, so changing their behaviour
     * means editing the method body.
     */
    public String getAssetsHash() {
        return "";
    }

    public boolean isDownloadProgressShown() {
        return false;
    }

    public BeaconStrategy getBeaconStrategy() {
        return beaconStrategy;
    }

    public int getLargeScreenSplashOrientation() {
        // Fixed to portrait, independent of splashOrientation and its setter.
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public String getDebugBaseUrl() {
        // Always null, so any caller building on a debug base URL must handle its absence.
        return null;
    }

    public boolean isMultiViewStack() {
        return false;
    }

    public String getDeviceInfo() {
        return "";
    }

    public boolean isGeofencingEnabled() {
        // Geofencing and beacons both report enabled, while the remote-asset and integrity
        // switches report false.
        return true;
    }

    public boolean isExtendedBarcodeSearch() {
        return false;
    }

    public CharSequence getDownloadMessage() {
        // A fixed English text, not read from Android resources, like the wait message and the
        // fingerprint texts.
        return "Downloading...";
    }

    public int getNoTransitionStartOffset() {
        // Both transition start offsets are 0.
        return 0;
    }

    public String getThreeDSecureServerUrl() {
        // Follows serverUrl, so it is null until setServerUrl runs and changes whenever that
        // setter is called again.
        return serverUrl;
    }

    public FeatureFlags getFeatureFlags() {
        return featureFlags;
    }

    public int getProxyMessageResId() {
        // All four proxy and VPN title and message ids return 0, which on Android means no
        // resource, so callers must not try to load them.
        return 0;
    }

    public boolean isProxyCheckEnabled() {
        return true;
    }

    public boolean isRatingEnabled() {
        return true;
    }

    public FingerprintStrings getFingerprintStrings() {
        return fingerprintStrings;
    }

    public boolean isAssetServerE2eEnabled() {
        return false;
    }

    public boolean isRemoteAssets() {
        return false;
    }

    public GeofenceMessageBuilder getGeofenceMessageBuilder() {
        return geofenceMessageBuilder;
    }

    public boolean isBarcodeHelpShown() {
        return false;
    }

    public Map<String, String> getWebViewProviders() {
        return webViewProviders;
    }

    public ImageView.ScaleType getImageScaleType() {
        // Null rather than a ScaleType, so the image view keeps whatever scale type it already has
        // unless the caller supplies one.
        return null;
    }

    public boolean isInjectionScanSkipped() {
        return false;
    }

    public boolean isCaptureIntentCamera() {
        return false;
    }

    public int getLargeScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public boolean isBeaconsEnabled() {
        return true;
    }

    public LocationReceiver getLocationReceiver() {
        // Null, so no LocationReceiver is configured and location callers must check for null.
        return null;
    }

    public boolean isTabletMode() {
        return false;
    }

    public int getProxyTitleResId() {
        return 0;
    }

    public boolean isAssetIntegrityCheck() {
        return false;
    }

    public int getVpnTitleResId() {
        return 0;
    }

    public CharSequence getNotificationChannelName() {
        // Channel name and notification title both reuse appName, so they are null until
        // setAppName runs.
        return appName;
    }

    public MessageCallback getUrlRuleChecker() {
        return urlRuleChecker;
    }

    public boolean isThreadSafeClient() {
        return false;
    }

    public ProtocolVersion getHandshakeVersion() {
        // The handshake version is fixed at V2.
        return ProtocolVersion.V2;
    }

    public int getNotificationCount() {
        return 0;
    }

    public CharSequence getNotificationTitle() {
        return appName;
    }

    public boolean isVpnCheckEnabled() {
        return true;
    }

    public int getBase64Flags() {
        // NO_WRAP produces Base64 text without line breaks.
        return Base64.NO_WRAP;
    }

    public int getLargeScreenSplashResId() {
        return 0;
    }

    public String getNotificationChannelId() {
        // The channel id is fixed, while its name comes from appName and its description is fixed
        // text.
        return "default";
    }

    public boolean isArchiveIntegrityCheck() {
        return false;
    }

    public String getNotificationChannelDescription() {
        return "Notifications";
    }

    public boolean isDefaultFirebaseApp() {
        return true;
    }

    public long getRefreshInterval() {
        // A fixed 10000; the unit is not given here.
        return 10000;
    }

    public String getRemoteUrl() {
        return null;
    }

    public int getTransitionStartOffset() {
        return 0;
    }

    public int getLocationPriority() {
        // Locations are requested at the highest accuracy priority of the Play services
        // LocationRequest.
        return LocationRequest.PRIORITY_HIGH_ACCURACY;
    }

    public int getScreenOrientation() {
        // Portrait, like the large-screen getters, regardless of splashOrientation.
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public SecurityListener getSecurityListener() {
        // No listener is configured, so both SecurityListener callbacks are skipped unless a
        // caller supplies another listener.
        return null;
    }

    public String getFirebaseApiKey() {
        // The Firebase key and project id are empty strings, while isDefaultFirebaseApp reports
        // true.
        return "";
    }

    public String getFirebaseProjectId() {
        return "";
    }

    public int getVpnMessageResId() {
        return 0;
    }

    public boolean isBackFinishesAtRoot() {
        return true;
    }

    public String getBarcodeHelpText() {
        return "";
    }

    public boolean isLocalStorageInMemory() {
        return false;
    }

    public boolean isIntegrityToast() {
        return false;
    }

    public int getNotificationLargeIcon() {
        // The large notification icon id is 0, which means no resource.
        return 0;
    }

    public CharSequence getWaitMessage() {
        return "Please wait";
    }

    /**
     * Switches that answer page requests from JavaScript mocks instead of the device; all off.
     */
    public static class FeatureFlags {
        /**
         * Nothing in this class assigns these fields and no setters exist, so each stays false;
         * the camera handler that checks isCameraMockEnabled therefore takes the real-camera path.
         */
        private boolean mockEnabled;
        private boolean cameraMockEnabled;
        private boolean contactsMockEnabled;
        private boolean nativeMockEnabled;
        /**
         * Read through isBlocked and, like the other flags, always false here.
         */
        private boolean blocked;
        private boolean galleryMockEnabled;

        public boolean isMockEnabled() {
            return mockEnabled;
        }

        public boolean isCameraMockEnabled() {
            return cameraMockEnabled;
        }

        public boolean isContactsMockEnabled() {
            return contactsMockEnabled;
        }

        public boolean isNativeMockEnabled() {
            return nativeMockEnabled;
        }

        public boolean isBlocked() {
            return blocked;
        }

        public boolean isGalleryMockEnabled() {
            return galleryMockEnabled;
        }
    }

    /**
     * Texts of the fingerprint dialog.
     */
    public static class FingerprintStrings {
        /**
         * Each text is a fixed English literal; getDefaultDescription returns a String while the
         * others return CharSequence.
         */
        public CharSequence getTitle() {
            return "Fingerprint";
        }

        public CharSequence getCancelText() {
            return "Cancel";
        }

        public CharSequence getErrorHint() {
            return "Fingerprint not recognized. Try again";
        }

        public String getDefaultDescription() {
            return "Confirm fingerprint to continue";
        }

        public CharSequence getSuccessText() {
            return "Fingerprint recognized";
        }
    }

    /**
     * Hook run after the engine bootstrap and on each resume of the main activity.
     */
    public interface SecurityListener {
        /**
         * Receives the PermissionRequester so the listener can ask for permissions itself;
         * getSecurityListener returns null, so no implementation is wired in by default.
         */
        void enforce(PermissionRequester permissionRequester);

        /**
         * Takes the same PermissionRequester as enforce.
         */
        void onSecuritySuccess(PermissionRequester permissionRequester);
    }
}
