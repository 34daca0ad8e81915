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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine configuration: the application fills it at start (EngineStarter) and the engine reads
 * it. Values nobody sets keep the defaults below.
 */
public class AppConfig {

    private static AppConfig instance;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    private String menuName;
    private String menuTitle;
    private Integer themeColor;
    private int connectTimeout;
    private int navigationMode;
    private boolean offlineMode;
    private boolean animated;
    private List<String> urlPatterns;
    private boolean swipeEnabled;
    private boolean zoomEnabled;
    private boolean scrollEnabled;
    private boolean bounceEnabled;
    private String indexPage;
    private String databaseName;
    private boolean cacheEnabled;
    private boolean soundEnabled;
    private String serverUrl;
    private String backupServerUrl;
    private boolean nativeMockEnabled;
    private int maxRetries;
    private int retryDelay;
    private int sessionTimeout;
    private int requestTimeout;
    private String loadingText;
    private long timeoutMillis;
    private int notificationIcon;
    private String appName;
    private String senderId;
    private int pollInterval;
    private int maxImageSize;
    private String transitionName;
    private boolean trackingEnabled;
    private String assetsFolder;
    private String engineName;
    private int readTimeout;
    private boolean touchFeedback;
    private boolean initialized;
    private boolean sharingEnabled;
    private boolean printingEnabled;
    private CertificatePins storageHandler;
    private boolean autoRotate;
    private boolean fullScreenPlayback;
    private boolean cacheFirst;
    private OnceViewTask containerView;
    private ActivityLifecycleListener appListener;
    private Version version;

    private final FeatureFlags featureFlags = new FeatureFlags();
    private final FingerprintStrings fingerprintStrings = new FingerprintStrings();
    private final Map<String, String> headers = new HashMap<>();
    private final MessageCallback messageHandler = new UrlRuleChecker();
    private final BeaconStrategy beaconStrategy = new DefaultBeaconStrategy();
    private final GeofenceMessageBuilder geofenceListener = new DefaultGeofenceMessageBuilder();

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public String getMenuTitle() {
        return menuTitle;
    }

    public void setMenuTitle(String menuTitle) {
        this.menuTitle = menuTitle;
    }

    public Integer getThemeColor() {
        return themeColor;
    }

    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getNavigationMode() {
        return navigationMode;
    }

    public void setNavigationMode(int navigationMode) {
        this.navigationMode = navigationMode;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public boolean isAnimated() {
        return animated;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public List<String> getUrlPatterns() {
        return urlPatterns;
    }

    public void setUrlPatterns(List<String> urlPatterns) {
        this.urlPatterns = urlPatterns;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    public boolean isBounceEnabled() {
        return bounceEnabled;
    }

    public void setBounceEnabled(boolean bounceEnabled) {
        this.bounceEnabled = bounceEnabled;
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

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getBackupServerUrl() {
        return backupServerUrl;
    }

    public void setBackupServerUrl(String backupServerUrl) {
        this.backupServerUrl = backupServerUrl;
    }

    public boolean isNativeMockEnabled() {
        return nativeMockEnabled;
    }

    public void setNativeMockEnabled(boolean nativeMockEnabled) {
        this.nativeMockEnabled = nativeMockEnabled;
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

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public String getLoadingText() {
        return loadingText;
    }

    public void setLoadingText(String loadingText) {
        this.loadingText = loadingText;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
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

    public int getPollInterval() {
        return pollInterval;
    }

    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    public int getMaxImageSize() {
        return maxImageSize;
    }

    public void setMaxImageSize(int maxImageSize) {
        this.maxImageSize = maxImageSize;
    }

    public String getTransitionName() {
        return transitionName;
    }

    public void setTransitionName(String transitionName) {
        this.transitionName = transitionName;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public String getAssetsFolder() {
        return assetsFolder;
    }

    public void setAssetsFolder(String assetsFolder) {
        this.assetsFolder = assetsFolder;
    }

    public String getEngineName() {
        return engineName;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public boolean isTouchFeedback() {
        return touchFeedback;
    }

    public void setTouchFeedback(boolean touchFeedback) {
        this.touchFeedback = touchFeedback;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isSharingEnabled() {
        return sharingEnabled;
    }

    public void setSharingEnabled(boolean sharingEnabled) {
        this.sharingEnabled = sharingEnabled;
    }

    public boolean isPrintingEnabled() {
        return printingEnabled;
    }

    public void setPrintingEnabled(boolean printingEnabled) {
        this.printingEnabled = printingEnabled;
    }

    public CertificatePins getStorageHandler() {
        return storageHandler;
    }

    public void setStorageHandler(CertificatePins storageHandler) {
        this.storageHandler = storageHandler;
    }

    public boolean isAutoRotate() {
        return autoRotate;
    }

    public void setAutoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
    }

    public boolean isFullScreenPlayback() {
        return fullScreenPlayback;
    }

    public void setFullScreenPlayback(boolean fullScreenPlayback) {
        this.fullScreenPlayback = fullScreenPlayback;
    }

    public boolean isCacheFirst() {
        return cacheFirst;
    }

    public void setCacheFirst(boolean cacheFirst) {
        this.cacheFirst = cacheFirst;
    }

    public OnceViewTask getContainerView() {
        return containerView;
    }

    public void setContainerView(OnceViewTask containerView) {
        this.containerView = containerView;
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

    public void setVersion(String version) {
        this.version = Version.parse(version);
    }

    public String getAssetsHash() {
        return "";
    }

    public boolean isAutoLoad() {
        return false;
    }

    public BeaconStrategy getBeaconStrategy() {
        return beaconStrategy;
    }

    public int getCacheLevel() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public String getCustomUserAgent() {
        return null;
    }

    public boolean isDataSaver() {
        return false;
    }

    public String getDeviceInfo() {
        return "";
    }

    public boolean isDialogVisible() {
        return true;
    }

    public boolean isDismissOnTap() {
        return false;
    }

    public CharSequence getDownloadMessage() {
        return "Downloading...";
    }

    public int getErrorCode() {
        return 0;
    }

    public String getFallbackServerUrl() {
        return serverUrl;
    }

    public FeatureFlags getFeatureFlags() {
        return featureFlags;
    }

    public int getFingerprintAttempts() {
        return 0;
    }

    public boolean isFingerprintEnabled() {
        return true;
    }

    public boolean isFingerprintRequired() {
        return true;
    }

    public FingerprintStrings getFingerprintStrings() {
        return fingerprintStrings;
    }

    public boolean isFullBleed() {
        return false;
    }

    public boolean isFullscreen() {
        return false;
    }

    public GeofenceMessageBuilder getGeofenceListener() {
        return geofenceListener;
    }

    public boolean isHapticFeedback() {
        return false;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public ImageView.ScaleType getImageScaleType() {
        return null;
    }

    public boolean isKeepScreenOn() {
        return false;
    }

    public boolean isKeyboardVisible() {
        return false;
    }

    public int getLargeScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public boolean isLoadingVisible() {
        return true;
    }

    public LocationReceiver getLocationProvider() {
        return null;
    }

    public boolean isLocationTracking() {
        return false;
    }

    public int getLockoutSeconds() {
        return 0;
    }

    public boolean isLogEnabled() {
        return false;
    }

    public int getMaxPages() {
        return 0;
    }

    public CharSequence getMessageChannel() {
        return appName;
    }

    public MessageCallback getMessageHandler() {
        return messageHandler;
    }

    public boolean isNativeLoading() {
        return false;
    }

    public ProtocolVersion getNetworkPolicy() {
        return ProtocolVersion.V2;
    }

    public int getNotificationCount() {
        return 0;
    }

    public CharSequence getNotificationTitle() {
        return appName;
    }

    public boolean isOfflineCacheEnabled() {
        return true;
    }

    public int getPageCount() {
        return Base64.NO_WRAP;
    }

    public int getPageIndex() {
        return 0;
    }

    public String getPageSize() {
        return "default";
    }

    public boolean isPullToRefresh() {
        return false;
    }

    public String getPushDescription() {
        return "Notifications";
    }

    public boolean isPushEnabled() {
        return true;
    }

    public long getRefreshInterval() {
        return 10000;
    }

    public String getRemoteUrl() {
        return null;
    }

    public int getRetryCount() {
        return 0;
    }

    public int getScale() {
        return 100;
    }

    public int getScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public SecurityListener getSecurityListener() {
        return null;
    }

    public String getSessionId() {
        return "";
    }

    public String getSessionToken() {
        return "";
    }

    public int getStartupDelay() {
        return 0;
    }

    public boolean isStatusBarVisible() {
        return true;
    }

    public String getStatusText() {
        return "";
    }

    public boolean isSwipeBack() {
        return false;
    }

    public boolean isVibrateEnabled() {
        return false;
    }

    public int getViewportWidth() {
        return 0;
    }

    public CharSequence getWaitMessage() {
        return "Please wait";
    }

    /**
     * Switches that answer page requests from JavaScript mocks instead of the device; all off.
     */
    public static class FeatureFlags {
        private boolean mockEnabled;
        private boolean cameraMockEnabled;
        private boolean contactsMockEnabled;
        private boolean nativeMockEnabled;
        private boolean blocked;
        private boolean enabled;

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

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Texts of the fingerprint dialog.
     */
    public static class FingerprintStrings {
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
        void enforce(PermissionRequester permissionRequester);

        void onSecuritySuccess(PermissionRequester permissionRequester);
    }
}
