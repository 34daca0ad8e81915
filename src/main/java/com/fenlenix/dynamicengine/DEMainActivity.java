/*
 * Hosts the engine's web-page interface in one Android activity: onCreate wires
 * configuration-driven services, plugins and bridge handlers, then loads the index page through
 * PageNavigator. Pages reach native code through bridge requests that RequestRouter hands to the
 * handlers registered in registerBridgeHandlers. Native code answers by running JavaScript, built
 * with AppLogger.buildNativeCall, on currentWebView. Navigation takes two steps: a loadNext,
 * loadPrevious or deep-link request is parked in pendingPage and the page is asked for its local
 * storage; when the getLocalStorage handler next runs, updateTouchBlocking starts the navigator,
 * blocks touches and sets navigating, and onPageShown's transition callback undoes both. Server
 * replies, push registration and permission results come back through the listener interfaces the
 * activity implements, and lifecycle callbacks toggle the static appActive flag that gates in-app
 * notification delivery.
 */
package com.fenlenix.dynamicengine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.google.common.base.Preconditions;
import com.fenlenix.dynamicengine.assets.AssetDeployer;
import com.fenlenix.dynamicengine.barcode.BarcodeScanner;
import com.fenlenix.dynamicengine.barcode.FallbackBarcodeScanner;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.bridge.AssetPaths;
import com.fenlenix.dynamicengine.bridge.EngineBootstrap;
import com.fenlenix.dynamicengine.bridge.EnginePreferences;
import com.fenlenix.dynamicengine.bridge.OnceViewTask;
import com.fenlenix.dynamicengine.calendar.CalendarPlugin;
import com.fenlenix.dynamicengine.camera.BaseCameraPlugin;
import com.fenlenix.dynamicengine.camera.CameraPlugin;
import com.fenlenix.dynamicengine.camera.SystemCameraPlugin;
import com.fenlenix.dynamicengine.contacts.ContactsPlugin;
import com.fenlenix.dynamicengine.controller.Controller;
import com.fenlenix.dynamicengine.controller.ControllerBridge;
import com.fenlenix.dynamicengine.controller.ControllerManager;
import com.fenlenix.dynamicengine.database.DatabaseService;
import com.fenlenix.dynamicengine.debug.DebugCommandHandler;
import com.fenlenix.dynamicengine.deeplink.CustomProtocolHandler;
import com.fenlenix.dynamicengine.deeplink.DeepLinkListener;
import com.fenlenix.dynamicengine.deeplink.DeepLinkRegistry;
import com.fenlenix.dynamicengine.factory.EngineFactory;
import com.fenlenix.dynamicengine.filesystem.PhotoSaver;
import com.fenlenix.dynamicengine.handlers.DeviceServiceHandler;
import com.fenlenix.dynamicengine.handlers.DomEvent;
import com.fenlenix.dynamicengine.handlers.EventPublisher;
import com.fenlenix.dynamicengine.handlers.MultimediaHandler;
import com.fenlenix.dynamicengine.handlers.ServerManagerController;
import com.fenlenix.dynamicengine.activity.ActivityServiceHandler;
import com.fenlenix.dynamicengine.feedback.DeviceFeedbackServiceHandler;
import com.fenlenix.dynamicengine.keyboard.KeyboardCommand;
import com.fenlenix.dynamicengine.keychain.FingerprintKeychainHandler;
import com.fenlenix.dynamicengine.splash.HideSplashCommand;
import com.fenlenix.dynamicengine.splash.SplashListener;
import com.fenlenix.dynamicengine.splashimage.SplashImage;
import com.fenlenix.dynamicengine.touch.TouchCommand;
import com.fenlenix.dynamicengine.location.LocationServiceHandler;
import com.fenlenix.dynamicengine.location.GetLocationHandler;
import com.fenlenix.dynamicengine.location.StartLocationUpdateHandler;
import com.fenlenix.dynamicengine.location.StopLocationUpdateHandler;
import com.fenlenix.dynamicengine.location.beacon.BeaconService;
import com.fenlenix.dynamicengine.location.geofence.GeofenceIntent;
import com.fenlenix.dynamicengine.location.geofence.GeofenceManager;
import com.fenlenix.dynamicengine.location.geofence.GeofencePlugin;
import com.fenlenix.dynamicengine.location.navigation.MapNavigation;
import com.fenlenix.dynamicengine.network.NetworkReachability;
import com.fenlenix.dynamicengine.network.NetworkResponse;
import com.fenlenix.dynamicengine.network.RequestInfo;
import com.fenlenix.dynamicengine.network.ResponseListener;
import com.fenlenix.dynamicengine.network.ServerRequest;
import com.fenlenix.dynamicengine.network.ServerResponse;
import com.fenlenix.dynamicengine.network.ServiceError;
import com.fenlenix.dynamicengine.network.ServiceGateway;
import com.fenlenix.dynamicengine.download.CancelDownloadHandler;
import com.fenlenix.dynamicengine.download.FileDownloadHandler;
import com.fenlenix.dynamicengine.download.OpenFileHandler;
import com.fenlenix.dynamicengine.notification.LocalNotificationHandler;
import com.fenlenix.dynamicengine.provider.ProviderRegistry;
import com.fenlenix.dynamicengine.push.PushRegistrationCallback;
import com.fenlenix.dynamicengine.push.PushRegistrationManager;
import com.fenlenix.dynamicengine.rating.RatingActions;
import com.fenlenix.dynamicengine.rating.RatingBridge;
import com.fenlenix.dynamicengine.rating.RatingStore;
import com.fenlenix.dynamicengine.security.PermissionRequestHandler;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.security.PermissionsCommandHandler;
import com.fenlenix.dynamicengine.security.ThreeDSecurePlugin;
import com.fenlenix.dynamicengine.storage.LocalStorage;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.DeviceUtils;
import com.fenlenix.dynamicengine.utils.MailHelper;
import com.fenlenix.dynamicengine.utils.ProxyDetector;
import com.fenlenix.dynamicengine.utils.RootDetector;
import com.fenlenix.dynamicengine.utils.StringUtils;
import com.fenlenix.dynamicengine.utils.VpnDetector;
import com.fenlenix.dynamicengine.dialog.SpinnerDialog;
import com.fenlenix.dynamicengine.view.BackRequest;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.dynamicengine.view.ContactRequestHandler;
import com.fenlenix.dynamicengine.view.DrawerMenuManager;
import com.fenlenix.dynamicengine.view.ImagePicker;
import com.fenlenix.dynamicengine.view.LoadedPage;
import com.fenlenix.dynamicengine.view.NamedRequest;
import com.fenlenix.dynamicengine.view.PageListener;
import com.fenlenix.dynamicengine.view.PageNavigator;
import com.fenlenix.dynamicengine.view.PageRequest;
import com.fenlenix.dynamicengine.view.RequestRouter;
import com.fenlenix.dynamicengine.view.UserAgent;
import com.fenlenix.dynamicengine.view.ViewTransitioner;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.deviceid.DeviceIdProvider;

/**
 * The activity acts as the listener for splash hiding, push registration, deep links, server
 * responses and page loading, so each of those subsystems calls back into the methods below rather
 * than into separate objects.
 */
public class DEMainActivity extends Activity
        implements ActivityCompat.OnRequestPermissionsResultCallback, SplashListener, PushRegistrationCallback, DeepLinkListener,
        ResponseListener, PageListener {

    /**
     * Static, so it is shared by every instance of this activity. It is set true in onResume only
     * after the proxy and VPN checks pass, and false in onPause. AppActiveReceiver and isAppActive
     * read it.
     */
    private static boolean appActive;

    private PageNavigator pageController;
    private ViewTransitioner pageTransitioner;
    private RequestRouter bridgeRouter;
    private ServiceGateway requestDispatcher;
    private SpinnerDialog spinner;
    private BeaconService beaconService;
    private BeaconConsumer beaconConsumer;

    /**
     * Stays null until the first onPageShown call and is nulled again in onDestroy. Most methods
     * that push JavaScript check it first; the few that do not are reached only after it has been
     * set.
     */
    private BrowserView currentWebView;
    /**
     * Holds the navigation requested by loadNext, loadPrevious or a deep link until
     * updateTouchBlocking acts on it. The exact runtime class (PageRequest or BackRequest) decides
     * which navigator call is made.
     */
    private NamedRequest pendingPage;
    private BroadcastReceiver appActiveReceiver;

    /**
     * Maps a request code to the plugin that started an activity for a result. It is filled at the
     * end of registerBridgeHandlers and read in onActivityResult.
     */
    private SparseArray<OnActivityResultListener> activityResultListeners;
    private ViewFlipper flipper;
    private ImageView splashImage;
    private DrawerMenuManager menuController;
    private List<Plugin> pluginList;
    private RatingActions ratingController;
    /**
     * True from the moment updateTouchBlocking starts a navigation until the transition callback
     * in onPageShown finishes. While it is true, onBackPressed does not forward the back press to
     * the page.
     */
    private boolean navigating;
    private PermissionRequester permissionsManager;
    private GeofencePlugin geofencePlugin;
    private CustomProtocolHandler customProtocolHandler;

    /**
     * For a CUSTOM_CODE error the free-form details become the error type sent to the page. Any
     * other code is sent as its enum name, so an error with a non-custom code reports that
     * constant's name and ignores the details.
     */
    private String describeRequestType(ServiceError error) {
        return (error.getErrorCode() == ServiceError.ErrorCode.CUSTOM_CODE)
                ? error.getDetails()
                : error.getErrorCode().toString();
    }

    /**
     * currentWebView must be non-null. Geofence arrivals are handled only when isGeofencingEnabled is
     * set and beacon intents only when isBeaconsEnabled is set, while notification intents are
     * always checked.
     */
    private void handleLaunchIntent(Intent intent, BrowserView webView) {
        // Preconditions.checkNotNull throws a NullPointerException carrying the message
        // "currentWebView" when webView is null. Both callers pass currentWebView only after it
        // has been set.
        Preconditions.checkNotNull(webView, "currentWebView");

        if ( AppConfig.getInstance().isGeofencingEnabled() ) {
            handleGeofenceIntent( intent, webView );
        }

        if ( AppConfig.getInstance().isBeaconsEnabled() ) {
            handleBeaconIntent( intent, webView );
        }

        // Notification intents are checked last and regardless of the geofence and beacon flags,
        // so a single intent can be handled by more than one of these paths.
        handleNotificationIntent(intent);
    }

    private void notifyOrientationChanged(Configuration config) {
        // The app listener is told first, then the page receives a DOM event named
        // orientationchanged that carries the current orientation value from DeviceServiceHandler.
        ActivityLifecycleListener listener = AppConfig.getInstance().getAppListener() ;

        if (listener != null) {
            listener.onConfigChanged(config, this);
        }

        DomEvent event = new DomEvent("orientationchanged");
        event.addParameter("orientation", DeviceServiceHandler.currentOrientation(this).getValue());

        // Before the first page is shown there is no web view, and the orientation event is
        // dropped rather than queued.
        if (this.currentWebView != null) {
            EventPublisher.publishEvent(this.currentWebView, event);
        }
    }

    /**
     * Gives code outside the activity read access to the shared foreground flag without needing an
     * instance.
     */
    public static boolean isAppActive() {
        return appActive;
    }

    private void handleNotificationIntent(Intent intent) {
        AppLogger.debug("Checking for notification intent");

        Bundle extras = intent.getExtras();
        // An intent counts as a push notification only when its extras carry a
        // push_notification_intent string; any other intent, or one without extras, leaves the
        // page and the stored timestamp untouched.
        if (extras == null || extras.getString("push_notification_intent") == null) {
            return;
        }

        AppLogger.debug("Started with a notification intent.");
        // Bundle.getLong returns 0 when the key is missing, so notification intents without a
        // timestamp all share the value 0.
        long timestamp = extras.getLong("push_notification_timestamp");

        // Ensure this notification timestamp is different from the last processed one
        long previousTimestamp = EnginePreferences.getInstance().getLong("push_notification_timestamp");
        // Example: with a stored 1000 and an intent timestamp of 1000 the method returns at this
        // point, so resuming twice with the same intent delivers it once; an intent with 1001
        // passes. A negative stored value never suppresses delivery.
        if (previousTimestamp >= 0 && previousTimestamp == timestamp) {
            return;
        }

        AppLogger.debug("New notification intent, sending the payload to the page.");

        String payload = extras.getString("custom");
        // A missing custom payload is replaced by an empty JSON object, so the page callback
        // always receives a JSON argument.
        if (payload == null) payload = "{}";

        // The timestamp is recorded before the web view check, so a notification that arrives
        // while no page exists is marked as processed and is not delivered later.
        EnginePreferences.getInstance().setLong("push_notification_timestamp", timestamp);

        if (currentWebView != null) {
            String js = AppLogger.buildNativeCall("NotificationManager.resumedWithNotification", new String[]{payload});
            currentWebView.runJavascript(js);
        }
    }

    private void handleBeaconIntent( Intent intent, BrowserView webView ) {
        // Only intents with this exact action are forwarded. beaconService is null unless beacons
        // were enabled when the bridge handlers were registered, and the null check covers that
        // case.
        if ( "com.fenlenix.dynamicengine.beacon_arrived_and_should_be_sent_to_webview".equals( intent.getAction() ) ) {
            if( beaconService != null )
                beaconService.onNotificationIntent(webView, intent);
        }
    }

    private void setPendingPage(NamedRequest destinationPage) {
        // Only the most recent request is kept; a second call before updateTouchBlocking runs
        // replaces the first.
        this.pendingPage = destinationPage;

        // The JavaScript asks the page for its local storage. Navigation itself happens in
        // updateTouchBlocking, which runs from the getLocalStorage bridge handler, so without a
        // web view the request stays parked and nothing moves.
        if (currentWebView != null) {
            String js = AppLogger.buildNativeCall("DEStorage.getLocalStorage");
            currentWebView.runJavascript(js);
        }
    }

    private void sendOnDataToPage(final LoadedPage destinationPage) {
        AppLogger.debug("sendOnDataFunction" , "called with " + destinationPage.getUrl() );
        // The URL is the text that loadNext fetched for the page's label. When that fetch returned
        // nothing, the URL is null or empty and onData is not sent.
        if (destinationPage.getUrl() != null && !destinationPage.getUrl().isEmpty()) {
            String js = AppLogger.buildNativeCall("Communicator.onData", destinationPage.getUrl());
            currentWebView.runJavascript(js);
        }
    }

    private void handleGeofenceIntent( Intent intent, BrowserView webView ) {
        AppLogger.debug("Checking for geofence intent");

        GeofenceIntent geofenceIntent = new GeofenceIntent( intent );
        // Intents that are not geofence arrivals, including ordinary launch intents, stop here
        // before GeofenceManager is involved.
        if ( ! geofenceIntent.isArrivalEvent() ) {
            AppLogger.debug("Not a geofence intent.");
            return;
        }

        AppLogger.debug("Geofence intent found.");
        GeofenceManager geofenceManager = GeofenceManager.getInstance();
        geofenceManager.handleGeofenceIntent(geofenceIntent, true);
    }

    private void setAppActive(boolean active) {
        // The security listener's enforce runs on every activation, so its checks repeat each time
        // the activity resumes past the proxy and VPN checks, not just once at start.
        appActive = active;

        if( appActive && AppConfig.getInstance().getSecurityListener() != null ) {
            AppConfig.getInstance().getSecurityListener().enforce( permissionsManager );
        }
    }

    private void notifyWindowFocus( boolean hasFocus ) {
        ActivityLifecycleListener listener = AppConfig.getInstance().getAppListener() ;

        if (listener != null) {
            listener.onMultiWindowChanged( hasFocus, this );
        }
    }

    private void initBeaconConsumer() {
        // Adapts the activity to the BeaconConsumer interface so BeaconManager binds its service
        // through this activity's context. It must exist before the bind call in onCreate and is
        // reused for the unbind in onDestroy.
        beaconConsumer = new BeaconConsumer() {
            @Override
            public Context getApplicationContext() {
                return DEMainActivity.this.getApplicationContext();
            }

            @Override
            public boolean bindService( Intent intent, ServiceConnection connection, int mode )
            {
                Log.d("BEACON", "bindService");
                return DEMainActivity.this.bindService(intent, connection, mode);

            }

            @Override
            public void unbindService( ServiceConnection connection ) {
                DEMainActivity.this.unbindService( connection );
            }

            @Override
            public void onBeaconServiceConnect() {
                Log.d("BEACON", "onBeaconServiceConnect");
            }
        };
    }

    private void registerLocalListener() {
        // The handler is kept in a field so onDestroy can unregister this exact instance from
        // DeepLinkRegistry. Deep links then arrive in onDeepLink, which parks them like a loadNext
        // request.
        customProtocolHandler = new CustomProtocolHandler( this );
        DeepLinkRegistry.getInstance().register( customProtocolHandler );
    }

    private void subscribeAppActiveNotifications() {
        try{
            // The receiver listens through LocalBroadcastManager, so only broadcasts sent inside
            // this app with the APP_ACTIVE_PUSH_NOTIFICATION action reach it. A registration
            // failure is logged and the activity continues without in-app notification delivery.
            appActiveReceiver = new AppActiveReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.fenlenix.dynamicengine.APP_ACTIVE_PUSH_NOTIFICATION");
            LocalBroadcastManager.getInstance( this ).registerReceiver( appActiveReceiver, intentFilter );
        }catch(Exception e){
            AppLogger.error("subscribeForAppActiveNotificationEvent" , e );
        }
    }

    // APP LIFECYCLE METHODS
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app listener is notified before any other setup, so it runs before views, services
        // and handlers exist.
        notifyCreate();

        ProviderRegistry.getInstance().subscribeWebView(this);

        SplashImage.loadSplash( this );

        // The permission requester is created early because nearly every plugin, controller and
        // bridge handler below receives this same instance.
        permissionsManager = PermissionRequester.create(this);
        UserAgent.initUserAgent(getApplicationContext());

        DeviceIdProvider.init(getBaseContext());
        ProxyDetector.initialize(this);
        VpnDetector.initialize(this);

        // Binding happens only when beacons are enabled; onDestroy checks the same flag before
        // unbinding, so the bind and unbind stay paired.
        if ( AppConfig.getInstance().isBeaconsEnabled() ) {
            Log.d("TEST", "Binding beacon");
            initBeaconConsumer();
            BeaconManager.getInstanceForApplication( this ).bind( beaconConsumer );
        }

        // Large screens may request a different orientation
        int initialOrientation = AppConfig.getInstance().getScreenOrientation();
        // Screens of 6.5 inches or more use the large-screen orientation when isTabletMode
        // is set. updateSplashImage applies the same rule to choose the splash resource.
        if(AppConfig.getInstance().isTabletMode() && DeviceUtils.getScreenDiagonalInches( getApplicationContext() )>=6.5) {
            initialOrientation= AppConfig.getInstance().getLargeScreenOrientation();
        }
        // Example: with isTabletMode set, a 7.0-inch screen uses the large-screen orientation,
        // while a 6.0-inch phone keeps the configured default.
        setRequestedOrientation(initialOrientation);

        AppLogger.logIntent( getIntent() );
        MailHelper.init(this);

        // The bootstrap and the push and controller managers are set up before the layout so that
        // later code, including the first page load, can reach them through their singletons.
        EngineBootstrap.initializeWithListener(getApplicationContext(), permissionsManager);


        // createInstance must run before the getInstance calls that follow, and this activity is
        // set as the push callback so registration results arrive in onRegistered or
        // onRegistrationFailed.
        PushRegistrationManager.createInstance();
        PushRegistrationManager.getInstance().setActivity(this);
        PushRegistrationManager.getInstance().setCallback(this);

        ControllerManager.getInstance().setActivity(this);
        ControllerManager.getInstance().setPermissionManager(permissionsManager);

        AppLogger.applySecureFlag(this);

        // The layout must be set before findViewById, and updateSplashImage needs both splashImage
        // and flipper, so the order of these steps matters.
        this.setContentView(R.layout.activity_main);
        splashImage = (ImageView)findViewById(R.id.main_activity_splash_image);
        flipper = (ViewFlipper)findViewById(R.id.main_activity_flipper);
        this.updateSplashImage();

        pageController = new PageNavigator(this, permissionsManager);
        pageTransitioner = new ViewTransitioner(this, flipper);
        // Setting this activity as listener means each page the navigator finishes loading arrives
        // in onPageShown.
        pageController.setListener(this);
        // The engine is created before the bridge handlers because the loadNext and serverRequest
        // handlers and the rating store all use requestDispatcher.
        requestDispatcher = EngineFactory.getEngine(this, false);
        bridgeRouter = new RequestRouter( this );
        spinner = new SpinnerDialog( this, AppConfig.getInstance().getLoadingText() );
        // The map must exist before registerBridgeHandlers, which puts each plugin into it.
        activityResultListeners = new SparseArray<>();

        DrawerLayout drawer = (DrawerLayout) findViewById( R.id.drawer);
        menuController = new DrawerMenuManager( this, drawer);

        String leftMenuUrl = AppConfig.getInstance().getLeftMenuUrl();
        // A drawer menu is loaded only for a side whose URL is configured; an empty or missing URL
        // leaves that side without a menu.
        if ( !StringUtils.isEmpty( leftMenuUrl ) ) {
            menuController.loadMenu(DrawerMenuManager.MenuSide.left, leftMenuUrl, bridgeRouter, permissionsManager );
        }

        String rightMenuUrl = AppConfig.getInstance().getRightMenuUrl();
        if ( !StringUtils.isEmpty( rightMenuUrl )) {
            menuController.loadMenu(DrawerMenuManager.MenuSide.right, rightMenuUrl, bridgeRouter, permissionsManager );
        }

        // Opening and closing a drawer is reported to the current page with the menu's name;
        // before any page exists these events are dropped.
        menuController.setListener( new DrawerMenuManager.MenuListener() {
            @Override
            public void onMenuOpened( String menuName ) {
                if (currentWebView != null) {
                    String js = AppLogger.buildNativeCall("Communicator.onMenuOpened", menuName);
                    currentWebView.runJavascript(js);
                }
            }

            @Override
            public void onMenuClosed( String menuName ) {
                if (currentWebView != null) {
                    String js = AppLogger.buildNativeCall("Communicator.onMenuClosed", menuName);
                    currentWebView.runJavascript(js);
                }
            }
        });

        // Plugins are only collected here; their bridge items and activity-result listeners are
        // registered at the end of registerBridgeHandlers.
        pluginList = new ArrayList<Plugin>();
        if (AppConfig.getInstance().isBarcodeScannerEnabled()) {
            // isFallbackBarcodeScanner selects FallbackBarcodeScanner, which is built without the permission
            // requester.
            Plugin plugin = AppConfig.getInstance().isFallbackBarcodeScanner()
                    ? new FallbackBarcodeScanner( this, 4 )
                    : new BarcodeScanner(this, 4, permissionsManager );
            pluginList.add( plugin );
        }

        if (AppConfig.getInstance().isContactRequestEnabled()) {
            ContactRequestHandler contactsPlugin = new ContactRequestHandler(this, 5, permissionsManager);
            pluginList.add(contactsPlugin);
        }
        // Map navigation and 3-D Secure are added unconditionally, unlike the barcode scanner and
        // contact plugins, which depend on configuration flags.
        pluginList.add(new MapNavigation(this, 7));
        pluginList.add(new ThreeDSecurePlugin(this, 6));

        BaseCameraPlugin cameraPlugin;

        // isCaptureIntentCamera selects SystemCameraPlugin. The same camera instance also goes into
        // MultimediaHandler.
        if (AppConfig.getInstance().isCaptureIntentCamera()) {
            cameraPlugin = new SystemCameraPlugin(this, 1, getApplicationContext(), permissionsManager);
        } else {
            cameraPlugin = new CameraPlugin(this, 1, permissionsManager);
        }

        pluginList.add(cameraPlugin);
        ImagePicker imagePickerPlugin = new ImagePicker(this, 2, permissionsManager);
        pluginList.add(imagePickerPlugin);

        // The multimedia controller wraps the camera and image picker instances that were just
        // added to pluginList, so both routes share one instance of each.
        Controller multimediaController = new MultimediaHandler(this, cameraPlugin, imagePickerPlugin );
        multimediaController.attachPermissionManager(permissionsManager);
        EngineFactory.getControllerRegistry().register(multimediaController);

        String locationControllerUnavailableHint = "locationController not available!";

        // NoClassDefFoundError is an Error rather than an Exception, so it needs its own catch. If
        // the location classes cannot be loaded, the controller is skipped and onCreate continues
        // without it.
        try {
            Controller controller = new LocationServiceHandler(this);
            controller.attachPermissionManager(permissionsManager);
            EngineFactory.getControllerRegistry().register(controller);
        } catch(NoClassDefFoundError e) {
            locationControllerUnavailableHint = "locationController not available for NoClassDefFoundError!";
            String hint = "Use too older version of google play services?";
            AppLogger.error(locationControllerUnavailableHint, hint);

        }
        catch(Exception e) {
            String hint = "Use too older version of google play services?";
            AppLogger.error(locationControllerUnavailableHint, hint );
        }

        Controller feedbackController = new DeviceFeedbackServiceHandler(this);
        EngineFactory.getControllerRegistry().register(feedbackController);

        Controller notificationController = new LocalNotificationHandler(this);
        EngineFactory.getControllerRegistry().register( notificationController );

        ratingController = RatingStore.getInstance(this);
        // The rating store reuses the same request engine as server requests.
        ratingController.setRequestHandler( requestDispatcher );

        Controller serverManagerController = new ServerManagerController( getApplicationContext(), true );
        EngineFactory.getControllerRegistry().register( serverManagerController );

        Controller device = new DeviceServiceHandler(this);
        EngineFactory.getControllerRegistry().register(device);

        // The receiver is registered before the first page loads, but it forwards notifications
        // only while appActive is true.
        subscribeAppActiveNotifications();

        //Setup the bridge
        registerBridgeHandlers();
        this.registerLocalListener();
        // The index page is requested last, after every bridge handler, deep-link listener and
        // plugin is in place and pageController has its listener.
        initPageStack();
    }

    private void initPageStack() {
        // The first page is loaded directly through the navigator, bypassing pendingPage and the
        // touch blocking used for later navigations.
        PageRequest destinationPage = new PageRequest();
        destinationPage.setName( AppConfig.getInstance().getIndexPage() );

        pageController.loadNext(destinationPage);
    }

    private void sendOnResume() {
        // No null check here; onResume calls this only when currentWebView is set.
        String js = AppLogger.buildNativeCall("Communicator.onResume");
        currentWebView.runJavascript(js);
    }

    private void registerBridgeHandlers() {
        // pageReady is only logged; registering it keeps the request from going unhandled.
        bridgeRouter.registerHandler("pageReady", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView sourceWebView) {
                AppLogger.debug("Page ready of main activity handler.");
            }
        });

        bridgeRouter.registerHandler("downloadAndOpenFile", new FileDownloadHandler());
        bridgeRouter.registerHandler("cancelFileDownload", new CancelDownloadHandler());
        bridgeRouter.registerHandler("openDownloadedFile", new OpenFileHandler(this));

        bridgeRouter.registerHandler("loadNext", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                // Exactly two parameters are required: a label and a page name. Example:
                // ["offers", "offersPage"] fetches the response stored under offers, uses its text
                // as the page URL and names the page offersPage.
                ArrayList<String> params = request.getParameters();

                if (params.size() == 2) {
                    PageRequest destinationPage = new PageRequest();
                    String label = params.get(0);

                    destinationPage.setLabel(label);

                    // A null response leaves the URL unset, and sendOnDataToPage later skips
                    // onData for that page.
                    NetworkResponse response = requestDispatcher.fetch(label);
                    if (response != null) {
                        destinationPage.setUrl(response.getText());
                    }
                    destinationPage.setName(params.get(1));

                    // The request is not executed here; it waits in pendingPage until the
                    // getLocalStorage handler triggers updateTouchBlocking.
                    setPendingPage(destinationPage);
                } else {
                    AppLogger.warn("Wrong number of parameters for the LOAD NEXT Request.");
                }
            }
        });

        bridgeRouter.registerHandler("loadPrevious", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                ArrayList<String> params = request.getParameters();

                // Parameters are the transition and an optional page name. If the current page already
                // equals that name, ignoring case, the request is dropped and nothing is
                // navigated.
                if (params.size() > 0) {
                    BackRequest destinationPage = new BackRequest();

                    destinationPage.setTransition(params.get(0));

                    // With three or more parameters only the transition is used and the page name
                    // is not set.
                    if (params.size() == 2) {
                        String backTarget         = params.get(1);

                        if ( currentWebView.getCurrentPage().equalsIgnoreCase( backTarget ) ) {
                            return;
                        }

                        destinationPage.setName(backTarget);
                    }

                    setPendingPage(destinationPage);

                } else {
                    AppLogger.warn("Wrong number of parameters for the LOAD PREVIOUS Request.");
                }

            }
        });

        bridgeRouter.registerHandler("serverRequest", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                ArrayList<String> params = request.getParameters();

                // Parameters are: whether to show the spinner, the request token, the request
                // content and, in mock mode, an optional canned response. Fewer than three
                // parameters are rejected before the spinner appears.
                if (params.size() < 3) {
                    AppLogger.warn("Wrong number of parameters for the SERVER REQUEST Request.");
                    return;
                }

                // Boolean.parseBoolean returns true only for "true" in any letter case; any other
                // text, including "1", leaves the spinner hidden and the request marked as not
                // showing it.
                boolean showSpinner = Boolean.parseBoolean(params.get(0));
                if (showSpinner) {
                    spinner.showSpinner();
                }

                String requestToken = params.get(1);
                ServerRequest serverRequest = new ServerRequest(requestToken, params.get(2), showSpinner);

                // With mocking on, three parameters forward the request to the page's mock
                // controller, four use the fourth parameter as the response, and more than four
                // fall back to the minimal JSON default.
                if(AppConfig.getInstance().getFeatureFlags().isMockEnabled()){
                    AppLogger.warn("Mock server responses enabled.");

                    String responseText = "{\"res\":{\"header\":{}}}";
                    if (params.size() == 4) {
                        responseText = params.get(3);
                        // The spinner is hidden here only on the four-parameter path. Other
                        // responses hide it in onResponse, and only when the request reports
                        // showsSpinner.
                        spinner.hideSpinner();
                    } else if (params.size() == 3) {
                        AppLogger.warn("Sending request to mock controller.");
                        // Arguments go to the page in the order content, then token, behind the
                        // fixed "mock" marker; the spinner, if shown, is left for the page to
                        // hide.
                        webView.runJavascript(AppLogger.buildNativeCall("Communicator.mockRequest", "mock", params.get(2), params.get(1)));
                        return;
                    }

                    // The mocked response is saved under the token like a real one and then
                    // delivered synchronously through onResponse, so the page sees the same
                    // serverResponse call as for a network reply.
                    try {
                        ServerResponse mockedReponse = new ServerResponse(responseText.getBytes("UTF-8"));
                        requestDispatcher.saveResponse(mockedReponse, requestToken);
                        onResponse(mockedReponse, serverRequest);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The real request is asynchronous; its result comes back in onResponse or
                    // onError because this activity is passed as the listener.
                    requestDispatcher.send(serverRequest, DEMainActivity.this);
                }
            }
        });
        bridgeRouter.registerHandler("showSpinner", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                spinner.showSpinner();
            }
        });
        bridgeRouter.registerHandler("hideSpinner", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                spinner.hideSpinner();
            }
        });
        bridgeRouter.registerHandler("setPreference", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                ArrayList<String> params = request.getParameters();
                // Two parameters store a plain value; with three, the third parameter is passed to
                // setEncryptedString with the key and value. Fewer than two parameters, or more
                // than three, store nothing.
                if (params.size() < 2) {
                    return;
                }
                String key = params.get(0);
                String value = params.get(1);
                if(params.size() == 2) {
                    EnginePreferences.getInstance().setString(key, value);
                } else if(params.size() == 3) {

                    EnginePreferences.getInstance().setEncryptedString(key, params.get(2), value);
                }
            }
        });

        bridgeRouter.registerHandler("getPreference", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                ArrayList<String> params = request.getParameters();
                if (params.size() < 1) {
                    return;
                }

                String key = params.get(0);
                String value;

                // A single key reads the plain value; a second parameter switches to
                // getDecryptedString, and any further parameters are ignored.
                if( params.size() == 1 ) {
                    value = EnginePreferences.getInstance().getString(key);
                } else {
                    value = EnginePreferences.getInstance().getDecryptedString(key, params.get(1));
                }

                // The reply names the key so the page can match it to its request; nothing is sent
                // when no web view exists.
                String js = AppLogger.buildNativeCall("Communicator.sendPreferenceValue", key, value);
                if (currentWebView != null)
                    currentWebView.runJavascript(js);
            }
        });

        bridgeRouter.registerHandler("removePreference", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                ArrayList<String> params = request.getParameters();
                // Exactly one key is required; any other count removes nothing and logs nothing.
                if (params.size() == 1) {
                    EnginePreferences.getInstance().remove(params.get(0));
                }
            }
        });

        bridgeRouter.registerHandler("getLocation", new GetLocationHandler(permissionsManager));
        bridgeRouter.registerHandler("startLocationUpdate", new StartLocationUpdateHandler(permissionsManager));
        bridgeRouter.registerHandler("stopLocationUpdate", new StopLocationUpdateHandler(permissionsManager));

        bridgeRouter.registerHandler("log", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                ArrayList <String> params = request.getParameters();
                if (params.size() == 1) {
                    AppLogger.debug("Log from JS:\n" + params.get(0));
                } else {
                    AppLogger.warn("Wrong number of parameters for the LOG Request.");
                }
            }
        });

        bridgeRouter.registerHandler("saveToCameraRoll", new PhotoSaver(this));

        bridgeRouter.registerHandler("activatePush", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                // In mock mode a fixed token is fed straight to onRegistered, so the page receives
                // setPushToken without contacting the push service. Otherwise the result arrives
                // later through the registration callbacks.
                if (AppConfig.getInstance().getFeatureFlags().isMockEnabled()) {
                    String mockedRegistrationId = "mock_token_12345678901";
                    onRegistered(mockedRegistrationId);
                } else {
                    PushRegistrationManager.getInstance().register();
                }
            }
        });

        bridgeRouter.registerHandler("areNotificationsEnabled", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                ArrayList<String> params = request.getParameters();
                String callbackMethod = params.get(0);

                // In mock mode the answer is always true. Otherwise exactly one parameter is
                // required, and the answer depends on whether a registration id is stored.
                if (AppConfig.getInstance().getFeatureFlags().isMockEnabled()) {
                    String js = AppLogger.buildNativeCall("NotificationManager._notificationStatusRetrieved", callbackMethod, "true");
                    webView.runJavascript(js);
                } else {
                    if (params.size() != 1) {
                        AppLogger.warn("Wrong number of parameters for the areNotificationsEnabled Request.");
                        return;
                    }

                    String pushToken = PushRegistrationManager.getInstance().getStoredRegistrationId();
                    // A null or empty stored registration id reports false; any other value
                    // reports true, whether or not it is still valid on the server.
                    if (pushToken == null || pushToken.equals("")) {
                        String js = AppLogger.buildNativeCall("NotificationManager._notificationStatusRetrieved", callbackMethod, "false");
                        webView.runJavascript(js);
                    } else {
                        String js = AppLogger.buildNativeCall("NotificationManager._notificationStatusRetrieved", callbackMethod, "true");
                        webView.runJavascript(js);
                    }
                }
            }
        });

        bridgeRouter.registerHandler("getLocalStorage", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                ArrayList<String> params = request.getParameters();
                // A single parameter is stored as the page's local storage snapshot.
                // updateTouchBlocking runs regardless of the count, which is what carries out any
                // navigation parked in pendingPage.
                if (params.size() == 1) {
                    LocalStorage.getInstance().store(params.get(0));
                }
                updateTouchBlocking();
            }
        });

        bridgeRouter.registerHandler( "showMenu", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest( BridgeRequest request, BrowserView webView ) {
                // Enum valueOf needs an exact, case-sensitive constant name such as left or right;
                // any other name throws IllegalArgumentException.
                DrawerMenuManager.MenuSide side = DrawerMenuManager.MenuSide.valueOf( request.getParam( 0 ) );
                menuController.openMenu( side );
            }
        });

        bridgeRouter.registerHandler( "hideMenu", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest( BridgeRequest request, BrowserView webView ) {
                menuController.closeDrawer();
            }
        });

        bridgeRouter.registerHandler("databaseService", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                DatabaseService.getInstance().handleRequest(request,webView);
            }
        });

        // Contacts requests go to ContactsPlugin through onPermissionGranted of a
        // PermissionRequestHandler built with the plugin's required permissions; calendar requests
        // below follow the same pattern.
        bridgeRouter.registerHandler("contactService", new PermissionRequestHandler( permissionsManager, ContactsPlugin.getInstance().getRequiredPermissions() ) {
            @Override
            public void onPermissionGranted(BridgeRequest request, BrowserView webView) {
                ContactsPlugin.getInstance().handleRequest(request, webView);
            }
        });

        bridgeRouter.registerHandler("calendarService", new PermissionRequestHandler(permissionsManager, CalendarPlugin.getInstance().getRequiredPermissions()) {
            @Override
            public void onPermissionGranted(BridgeRequest request, BrowserView webView) {
                CalendarPlugin.getInstance().handleRequest(request, webView);
            }
        });

        bridgeRouter.registerHandler("ExternalControllerService", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                ControllerBridge.getInstance().handleRequest(request, webView);
            }
        });

        bridgeRouter.registerHandler("DENetworkService", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                NetworkReachability.getInstance().handleRequest(request, webView);
            }
        });

        bridgeRouter.registerHandler("DECommonService.keyboard", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                KeyboardCommand.getInstance().handleRequest(request, webView);
            }
        });

        bridgeRouter.registerHandler("DECommonService.touch", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                TouchCommand.getInstance().handleRequest(request, webView);
            }
        });

        bridgeRouter.registerHandler("scanCreditCard", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                // Card scanning always answers with a not_available result and an empty card
                // number.
                String js = AppLogger.buildNativeCall("Communicator.onCreditCardScanCompleted", "{\"result\":\"not_available\", \"card_no\":\"\"}");
                webView.runJavascript(js);
            }
        });

        bridgeRouter.registerHandler("DEKeychainService", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                FingerprintKeychainHandler.getInstance(DEMainActivity.this).handleRequest(request, webView);
            }
        });

        // The beacon service exists only when isBeaconsEnabled is set. handleBeaconIntent and
        // onCreate check the same flag, and with it off, "DEBeaconService" has no handler.
        if ( AppConfig.getInstance().isBeaconsEnabled() ) {
            beaconService = new com.fenlenix.dynamicengine.location.beacon.BeaconService( getApplicationContext() );

            bridgeRouter.registerHandler("DEBeaconService",
                    new PermissionRequestHandler( permissionsManager, BeaconService.LOCATION_PERMISSIONS  ) {
                        @Override
                        public void onPermissionGranted(BridgeRequest request, BrowserView webView) {
                            beaconService.handleRequest(request, webView);
                        }
                    });
        }

        // The geofence handler is registered, and the plugin listens to GeofenceManager, only when
        // isGeofencingEnabled is set. handleLaunchIntent uses the same flag.
        if ( AppConfig.getInstance().isGeofencingEnabled() ) {
            geofencePlugin = new GeofencePlugin( GeofenceManager.getInstance() );

            bridgeRouter.registerHandler( "DEGeofencingService",
                    new PermissionRequestHandler( permissionsManager, GeofencePlugin.PERMISSIONS ) {
                        @Override
                        public void onPermissionGranted( BridgeRequest request, BrowserView webView ) {
                            geofencePlugin.handleRequest( request, webView );
                        }
                    } );

            GeofenceManager.getInstance().addListener( geofencePlugin );
        }

        // The rating service handler exists only when rating is enabled; with the flag off,
        // DERatingService requests have no handler.
        if ( AppConfig.getInstance().isRatingEnabled() ) {
            bridgeRouter.registerHandler( "DERatingService", new RequestRouter.RequestHandler() {
                @Override
                public void onRequest( BridgeRequest request, BrowserView webView ) {
                    RatingBridge.getInstance( DEMainActivity.this ).handleRequest( request, webView );
                }
            });
        }

        // PERMISSIONS SERVICE
        final PermissionsCommandHandler permissionsHandler = new PermissionsCommandHandler( this.permissionsManager );
        // This command handler, like the activity, splash and debug handlers after it, is created
        // once and shared by every request sent to its service name.
        bridgeRouter.registerHandler( "DEPermissionsManagerService", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest( BridgeRequest request, BrowserView webView ) {
                permissionsHandler.handleRequest( request, webView );
            }
        });

        //ACTIVITY COMMAND HANDLER
        final ActivityServiceHandler activityHandler = new ActivityServiceHandler( this );
        bridgeRouter.registerHandler( "DEActivityCommandService", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                activityHandler.handleRequest( request, webView );
            }
        });

        //SPLASH HANDLER
        final HideSplashCommand splashCmd = new HideSplashCommand(this);
        bridgeRouter.registerHandler( "DESplashService", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                splashCmd.handleRequest( request, webView );
            }
        });

        // DEBUG (NATIVE PART)

        final DebugCommandHandler debugCommandHandler  = new DebugCommandHandler(this);
        bridgeRouter.registerHandler("DebuggerCommandHandler", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView webView) {
                debugCommandHandler.handleRequest(request, webView);
            }
        });

        // Each plugin exposes bridge item names mapped to handlers, and all of them go into the
        // same router as the handlers above.
        for (Plugin plugin : pluginList) {
            for (String itemName : plugin.getItems().keySet()) {
                RequestRouter.RequestHandler pluginHandler = plugin.getItems().get(itemName);
                bridgeRouter.registerHandler(itemName, pluginHandler);
            }
            // The plugin is also stored as the activity-result listener under its own item id, so
            // results for that request code reach it in onActivityResult instead of
            // ControllerManager.
            activityResultListeners.put(plugin.getItemId(), plugin);
        }
    }

    /**
     * Runs after the page answers the local storage request. It starts the navigation parked in
     * pendingPage and, when the navigator accepts it, blocks touches on the current page and marks
     * the activity as navigating.
     */
    private void updateTouchBlocking() {
        if(pendingPage != null) {
            // getClass().equals matches the exact class, so a subclass of PageRequest or
            // BackRequest does neither branch and nothing navigates.
            if (pendingPage.getClass().equals(PageRequest.class)) {
                // When the navigator refuses the request, touches stay enabled and navigating is
                // left unchanged.
                if ( !pageController.loadNext((PageRequest) pendingPage)) {
                    return;
                }

                // A listener that returns true consumes every touch on the current page until the
                // transition callback in onPageShown sets the listener back to null.
                this.currentWebView.getView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        return true;
                    }
                });

                setNavigating( true );

            } else if (pendingPage.getClass().equals(BackRequest.class)) {
                if ( !pageController.navigateBack((BackRequest) pendingPage)) {
                        return;
                }

                this.currentWebView.getView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        return true;
                    }
                });

                setNavigating( true );
            }
        }
    }

    /**
     * Public so other components can change the flag that onBackPressed consults.
     */
    public void setNavigating(boolean isNavigating) {
        navigating = isNavigating;
    }

    // PAGE TRANSITIONER
    private void sendOnPagePresented() {
        // No null check: this is called from the transition callbacks in onPageShown, which run
        // after currentWebView has been set.
        String js = AppLogger.buildNativeCall("Communicator.onPagePresented");
        currentWebView.runJavascript(js);
    }

    /**
     * Like the other notify methods, this forwards to the optional ActivityLifecycleListener from
     * AppConfig and does nothing when none is set.
     */
    private void notifyCreate() {
        ActivityLifecycleListener listener = AppConfig.getInstance().getAppListener() ;

        if (listener != null) {
            listener.onStart(this);
        }

    }

    private void notifyStart() {
        ActivityLifecycleListener listener = AppConfig.getInstance().getAppListener() ;

        if (listener != null) {
            listener.onStart(this);
        }
    }

    private void notifyResume() {
        ActivityLifecycleListener listener = AppConfig.getInstance().getAppListener() ;

        if (listener != null) {
            listener.onResume(this);
        }
    }

    private void notifyPause() {
        ActivityLifecycleListener listener = AppConfig.getInstance().getAppListener() ;

        if (listener != null) {
            listener.onPause(this);
        }
    }

    private  void notifyRestart() {
        ActivityLifecycleListener listener = AppConfig.getInstance().getAppListener() ;

        if (listener != null) {
            listener.onRestart(this);
        }
    }

    private void notifyStop() {
        ActivityLifecycleListener listener = AppConfig.getInstance().getAppListener() ;

        if (listener != null) {
            listener.onStop(this);
        }
    }

    private void notifyDestroy() {
        ActivityLifecycleListener listener = AppConfig.getInstance().getAppListener() ;

        if (listener != null) {
            listener.onDestroy(this);
        }
    }

    /**
     * Unlike handleNotificationIntent, no timestamp is checked, so each broadcast reaches the
     * page, and the page method called is notificationWithAppActive rather than
     * resumedWithNotification.
     */
    protected void notifyNotificationWithAppActive(Intent intent) {
        AppLogger.debug(">>>>>>>>>>>>>>>> notifyNotificationWithAppActive called");
        AppLogger.logIntent( intent );

        Bundle extras = intent.getExtras();
        if (extras == null || extras.getString("push_notification_intent") == null) {
            return;
        }

        AppLogger.debug("notifyNotificationWithAppActive with a notification intent.");
        AppLogger.debug("notifyNotificationWithAppActive: sending the payload to the page.");
        String payload = extras.getString("custom");
        if (payload == null) payload = "{}";

        if (currentWebView != null) {
            String js = AppLogger.buildNativeCall("NotificationManager.notificationWithAppActive", new String[]{payload});
            currentWebView.runJavascript(js);
        }
    }

    /**
     * Plugins implement this to receive the result code and data for the request code they are
     * stored under.
     */
    public interface OnActivityResultListener {
        void onActivityResult(int resultCode, Intent data);
    }

    // RECEIVER
    private class AppActiveReceiver extends BroadcastReceiver {
        /**
         * Broadcasts that arrive while the activity is not active are logged and dropped, not
         * queued.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug("Receive new Notification event");
            if(appActive){
                AppLogger.debug("Notify NotificationManager.notificationWithAppActive");
                notifyNotificationWithAppActive(intent);
            }
            else
                AppLogger.debug("App is not in foreground: notification is skipped");
        }
    }


    // REQUEST HANDLER
    @Override
    public void onError(ServiceError error, RequestInfo request) {
        // The spinner is hidden only for requests that report showsSpinner; others leave it to the
        // page.
        if ( request.showsSpinner() ) {
            // The spinner is hidden only for requests that showed it, so a spinner opened through
            // the showSpinner bridge call stays until the page hides it.
            spinner.hideSpinner();
        }

        final String warningMessage = "A server request failed: " + error.getMessage();
        AppLogger.warn(warningMessage);

        String errorType = describeRequestType(error);
        // The page receives the request token, the type from describeRequestType and the error
        // message, so it can match the failure to the original call.
        String js = AppLogger.buildNativeCall("Communicator.connectionError", request.getToken(), errorType, error.getMessage() );
        if (currentWebView != null) {
            currentWebView.runJavascript(js);
        }
    }

    @Override
    public void onResponse(NetworkResponse response, RequestInfo request) {
        if ( request.showsSpinner() ) {
            spinner.hideSpinner();
        }

        AppLogger.info("response from server is: " + response.getText());

        if (currentWebView != null) {
            // The page receives the token and the raw response text; when no web view exists the
            // response is logged but not delivered.
            String js = AppLogger.buildNativeCall("Communicator.serverResponse", request.getToken(), response.getText() );
            currentWebView.runJavascript(js);
        }
    }

    @Override
    public void onDeepLink(NamedRequest request) {
        // A deep link is treated like a loadNext request and waits in pendingPage for the local
        // storage round trip.
        setPendingPage(request);
    }

    @Override
    public void onPageShown(final LoadedPage page) {
        AppLogger.debug(this.getClass().getName() + ".nextPageReady called.");

        // The spinner is always hidden when a page is shown, whatever the request that triggered
        // it.
        spinner.hideSpinner();

        // For later pages, the transition end re-enables touches, tells the page it is presented,
        // sends its data and ends navigating.
        ViewTransitioner.TransitionCallback callback = new ViewTransitioner.TransitionCallback() {
            @Override
            public void onTransitionEnd() {
                currentWebView.getView().setOnTouchListener(null);

                sendOnPagePresented();
                sendOnDataToPage( page );

                setNavigating(false);
            }
        };

        // A null web view means this is the first page. Its setup sends the device model string
        // and appStarted before the transition and replaces the callback with one that also
        // handles the launch intent and the splash.
        if (currentWebView == null) {

            AppLogger.debug(this.getClass().getName() + ".nextPageReady getting currentWebView...");
            currentWebView = page.getView();

            //Following code is to give notice to the JS core that rooting was detected
            String roottedText = "";
            // When RootDetector reports a rooted device, a "|HACKED" suffix is added to the model
            // string sent to the page.
            if (RootDetector.isRooted()) {
                roottedText = "|HACKED";
            }
            AppLogger.debug(this.getClass().getName() + ".nextPageReady currentWebView ready.");

            // Example: a device model "Pixel 4" on release "11" sends "GOOGLE|Pixel 4|11", with
            // "|HACKED" appended on a rooted device.
            String js = AppLogger.buildNativeCall("Communicator.setModel", "GOOGLE|" + Build.MODEL + "|" + Build.VERSION.RELEASE + roottedText);
            currentWebView.runJavascript(js);
            AppLogger.debug(this.getClass().getName() + ".nextPageReady model string sent.");

            AppLogger.debug(this.getClass().getName() + ".nextPageReady notifying AppStarted...");
            js = AppLogger.buildNativeCall("Communicator.appStarted");
            currentWebView.runJavascript(js);
            AppLogger.debug(this.getClass().getName() + ".nextPageReady AppStarted notified.");


            //Assign the callback for the initial page transition
            callback = new ViewTransitioner.TransitionCallback() {
                @Override
                public void onTransitionEnd() {
                    AppLogger.debug(this.getClass().getName() + ".nextPageReady end of first page animation.");

                    AppLogger.debug("End of first page animation.");
                    sendOnPagePresented();
                    sendOnDataToPage(page);

                    // The launch intent is handled only after the first page is presented, so
                    // notification and geofence data sent at start reach a page that is ready for
                    // them.
                    handleLaunchIntent( getIntent(), currentWebView );

                    setNavigating( false );
                    // Called with false, this hides the splash only when isSplashHideAllowed is
                    // set; otherwise the splash stays until hide() is called.
                    setSplashVisible(false);

                    AppLogger.debug(this.getClass().getName() + ".nextPageReady animation finished.");

                }
            };
        } else {
            // From here on currentWebView refers to the newly shown page, so later bridge replies
            // and transition callbacks go to it.
            currentWebView = page.getView();
        }

        // AssetPaths is kept pointed at the page now being shown.
        AssetPaths.setWebView(currentWebView);

        // A page shown without a loadNext or loadPrevious is told to refresh rather than to expect
        // new data.
        if (!page.isPushed()) {
            //The page didn't call "LoadNext" or "LoadPrevious"
            //send refreshPage to JS.
            AppLogger.debug(this.getClass().getName() + ".nextPageReady notifying refreshPage...");
            String js = AppLogger.buildNativeCall("Communicator.refreshPage");
            currentWebView.runJavascript(js);
            AppLogger.debug(this.getClass().getName() + ".nextPageReady refreshPage notified.");
        }

        AppLogger.debug(this.getClass().getName() + ".nextPageReady performing transition....");
        // Each shown page is given the same router, so every page reaches the handlers registered
        // in onCreate.
        currentWebView.setRequestHandler(bridgeRouter);
        // The transition runs the selected callback when it ends, which is where navigating
        // returns to false.
        pageTransitioner.showView(page, callback);
        AppLogger.debug(this.getClass().getName() + ".nextPageReady transition done.");

        AppLogger.debug(this.getClass().getName() + ".nextPageReady done.");
    }

    @Override
    public void onRegistered(String registrationId) {
        AppLogger.debug("DEMainActivity", "Received registration id.");

        // The token reaches the page only when one exists; a registration that completes before
        // the first page is shown is not resent.
        if (currentWebView != null) {
            String js = AppLogger.buildNativeCall("NotificationManager.setPushToken", new String[]{registrationId});
            currentWebView.runJavascript(js);
        }
    }

    @Override
    public void onRegistrationFailed(String errorCodeString, Exception exception) {
        AppLogger.debug("Received registration exception: " + exception.toString());

        if (currentWebView != null) {
            // The page receives the error code string and the exception's text; the exception
            // itself is only logged.
            String js = AppLogger.buildNativeCall("NotificationManager.pushRegistrationError", errorCodeString, exception.toString());
            currentWebView.runJavascript(js);
        }
    }

    @Override
    public void onBackPressed() {
        // The activity finishes when no page has loaded yet, or when the navigator is at its root
        // page and isBackFinishesAtRoot is set. Otherwise the back press goes to the page as
        // physicalBack.
        if ( currentWebView == null || ( pageController.isRootPage() && AppConfig.getInstance().isBackFinishesAtRoot() ) ) {
            finish();

            return;
        }

        // While a transition is running the back press is logged as an error and dropped;
        // otherwise the page decides what back means through physicalBack.
        if (!navigating) {
                String js = AppLogger.buildNativeCall("Communicator.physicalBack");
                currentWebView.runJavascript(js);
        } else {
            AppLogger.error("Cannot go back while the app is navigating!");
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged(newConfig);
        // The framework's handling runs first, then the app listener and the page are told about
        // the new configuration.
        notifyOrientationChanged(newConfig);
    }

    /**
     * Does nothing when splashImage is null, or when visible is false and isSplashHideAllowed is off.
     */
    public void setSplashVisible(boolean visible) {
        if (splashImage != null && ( AppConfig.getInstance().isSplashHideAllowed() || visible)) {
            if (visible) {
                splashImage.setVisibility(View.GONE);
                flipper.setVisibility(View.VISIBLE);
            }
            else {
                splashImage.setVisibility(View.GONE);
                flipper.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        AppLogger.info("onRequestPermissionsResult: " + requestCode);

        // Only request codes with a callback in the permission requester are handled there; any
        // other code goes to the default Activity handling.
        if( this.permissionsManager.hasCallback(requestCode) ) {
            this.permissionsManager.handlePermissionResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void hide() {
        // The SplashListener call may come from another thread, so the view change is posted to
        // the UI thread. Passing true gets past the isSplashHideAllowed guard.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DEMainActivity.this.setSplashVisible(true);
            }
        });
    }

    public void updateSplashImage() {
        if (splashImage != null) {
            // The large-screen splash uses the same isTabletMode and 6.5-inch rule as the
            // orientation in onCreate; for example, a 7.0-inch screen in tablet mode gets the
            // large-screen resource.
            int splashResId = AppConfig.getInstance().getSplashResId();
            if (AppConfig.getInstance().isTabletMode() && (DeviceUtils.getScreenDiagonalInches( getApplicationContext() ) >= 6.5)) {
                splashResId = AppConfig.getInstance().getLargeScreenSplashResId();
            }
            // A resource id of 0 means no splash is configured; the method returns and the
            // flipper's visibility is left as the layout set it.
            if (splashResId == 0)
                return;

            if (AppConfig.getInstance().getImageScaleType() != null)
                splashImage.setScaleType(AppConfig.getInstance().getImageScaleType());

            // Showing the splash hides the flipper, so pages stay out of view until
            // setSplashVisible or hide switches them back.
            splashImage.setImageResource(splashResId);
            splashImage.setVisibility(View.VISIBLE);
            flipper.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        ActivityLifecycleListener listener = AppConfig.getInstance().getAppListener() ;
        if (listener != null) {
            // A listener that returns true consumes the key event, and the framework never sees
            // it.
            boolean checkConsume = listener.onKeyEvent(event, this);
            if (checkConsume) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A plugin stored under the request code gets the result; any other code goes to
        // ControllerManager. The superclass is called in both cases.
        OnActivityResultListener listener = activityResultListeners.get(requestCode);
        if (listener != null) {
            listener.onActivityResult(resultCode, data);
        } else {
            ControllerManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause(); // Always call the superclass method first
        notifyPause();

        // Clearing the flag makes AppActiveReceiver drop in-app notifications while the activity
        // is paused.
        setAppActive(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        AppLogger.logIntent( intent );
        // Replacing the intent matters because onResume and the first-page callback read
        // getIntent, so a new notification or geofence intent is handled on the next resume.
        this.setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();  // Always call the superclass method first
        notifyResume();

        // When a proxy or VPN is detected the method returns early after showing a dialog: the app
        // stays inactive, the page is not told it resumed and the launch intent is not handled.
        if ( AppConfig.getInstance().isProxyCheckEnabled() && ProxyDetector.getInstance().usesProxy(AppConfig.getInstance().getServerUrl())) {
            ProxyDetector.getInstance().showProxyDialog();
            return;
        }

        if(AppConfig.getInstance().isVpnCheckEnabled() && VpnDetector.getInstance().isVpnActive()) {
            VpnDetector.getInstance().showDialog();
            return;
        }

        // Both dialogs are dismissed once the checks pass, so a dialog shown on an earlier resume
        // disappears after the condition clears.
        ProxyDetector.getInstance().dismissDialog();
        VpnDetector.getInstance().dismissDialog();

        // Activation happens only after both checks pass, which also runs the security listener's
        // enforce.
        setAppActive(true);

        Intent intent = this.getIntent();

        AppLogger.logIntent( intent );

        // Before the first page exists, resume and launch intent handling are skipped; the
        // first-page transition callback handles the launch intent instead.
        if (currentWebView != null) {
            sendOnResume();
            handleLaunchIntent( intent, currentWebView );
        }

        // The asset check runs on every resume that passes the proxy and VPN checks, whether or
        // not a page is loaded.
        AssetDeployer.getInstance().checkAssetsNow();

        OnceViewTask containerTask = AppConfig.getInstance().getSplashView();
        // The configured splash view is shown in its container only when its task reports it can
        // show.
        if (containerTask != null && containerTask.canShow()) {
            containerTask.show( this, (ViewGroup) DEMainActivity.this.findViewById(R.id.main_activity_splash_screen_container) );
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        notifyStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        notifyRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        notifyStop();
    }

    @Override
    protected void onDestroy() {
        // The spinner is hidden first so its dialog is not left attached to the activity that is
        // being destroyed.
        if (spinner != null) {
            spinner.hideSpinner();
        }

        if (pageController != null) {
            // The web view reference and the AssetPaths view are cleared before the navigator is
            // reset; the pageController check skips this when onCreate never created the
            // navigator.
            this.currentWebView = null;
            AssetPaths.setWebView( (BrowserView) null );
            pageController.reset();
        }

        // Unbinding uses the same flag as the bind in onCreate, so beaconConsumer is not null here
        // when the flag is unchanged.
        if( AppConfig.getInstance().isBeaconsEnabled() )
           BeaconManager.getInstanceForApplication( this ).unbind( beaconConsumer );

        try{
            // Unregistering is wrapped because the receiver may never have been registered if
            // subscription failed in onCreate; any exception is logged and teardown continues.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(appActiveReceiver);
        }catch(Exception e){
            AppLogger.error("notificationEventbroadcastReceiver unregistrer exception", e);
        }

        // The push manager, geofence manager and deep-link registry outlive the activity, so each
        // drops its reference to this instance or its listeners here.
        PushRegistrationManager.getInstance().clearActivity(this);
        if (geofencePlugin != null) {
            GeofenceManager.getInstance().removeListener(geofencePlugin);
        }
        DeepLinkRegistry.getInstance().unregister(customProtocolHandler);
        notifyDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.demain, menu);
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes are forwarded to the app listener as multi-window changes.
        notifyWindowFocus( hasFocus );
    }
}
