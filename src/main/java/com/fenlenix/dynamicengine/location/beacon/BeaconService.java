/*
 * Bridges beacon region monitoring to the web page and to system notifications. The page calls
 * startMonitoring, stopMonitoring and stopMonitoringAll through operationHandlers; these start or
 * stop regions on the AltBeacon manager and keep the per-region welcome and goodbye texts. When
 * the manager reports an enter or exit, the listener posts to the main thread, asks the filter,
 * runs a DEBeaconService._beaconEnter or _beaconExit call in the last requesting web view and,
 * when the app is not active, posts a notification. Tapping that notification leads to
 * onNotificationIntent, which replays the event to the page in NOTIFICATION mode.
 */
package com.fenlenix.dynamicengine.location.beacon;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.fenlenix.dynamicengine.DEMainActivity;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.service.OperationService;
import com.fenlenix.dynamicengine.service.ServiceRequest;
import com.fenlenix.dynamicengine.service.ServiceResponse;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.KeyValue;
import com.fenlenix.dynamicengine.view.BrowserView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;

/**
 * Implements Beacon Service features.
 */
public class BeaconService extends OperationService {
    public static final String[] LOCATION_PERMISSIONS = {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Application context, used for the feature check, the notification manager and the
     * notification intent.
     */
    private final Context context;

    /**
     * Taken from the strategy at construction. Each enter or exit must pass it before the page
     * hears of it. It stays null when the device is unsupported.
     */
    private BeaconFilter filter;

    /**
     * Set by each startMonitoring call to the requesting view, so the last caller receives every
     * event. Events are dropped while this is null.
     */
    private BrowserView webView;

    /**
     * Both maps are keyed by region id and are filled only when a request carries that message.
     * The notification looks them up by getUuid, which fromBeacon fills with the region's unique
     * id, so the keys match.
     */
    private HashMap<String, String> goodbyeMessages = new HashMap<String, String>();
    private HashMap<String, String> welcomeMessages = new HashMap<String, String>();

    /**
     * Stays null when isSupported fails in the constructor.
     */
    private org.altbeacon.beacon.BeaconManager beaconManager;
    /**
     * Enter and exit follow the same path: filter, JavaScript call, then a notification only if
     * the app is in the background.
     */
    private MonitorNotifier beaconListener = new MonitorNotifier() {

        /*
         * Notifies that the state has changed
         */
        @Override
        public void didDetermineStateForRegion(int state, final Region region ) {
        }

        /*
         * Notifies that a beacon has enter a region
         */
        @Override
        public void didEnterRegion(final Region region) {
            // The callback's thread is not assumed. The filter, the web view call and the
            // notification all run on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    if(webView == null) {
                        // means that the web view is currently offline.

                        return;
                    }
                    final BeaconInfo beaconInfo = BeaconInfo.fromBeacon(region);
                    // A false result drops the event completely, so no JavaScript call and no
                    // notification follow.
                    if(!filter.register(beaconInfo)) {
                        AppLogger.info("Filter beacon region enter for strategy. Region:" + region.toString());

                        return;
                    }

                    // Example: region id "r1", no beaconID, major 5 and no minor give
                    // DEBeaconService._beaconEnter('r1',null,5,null,'BEACON');
                    String jsLine = buildEventCall("DEBeaconService._beaconEnter", beaconInfo, EventMode.Beacon);

                    webView.runJavascript(jsLine);

                    // check if the app is in the foreground
                    // if it is not then send a notification to the user
                    if(!DEMainActivity.isAppActive()) {
                       // The foreground page already got the JavaScript call, so only a
                       // backgrounded app also gets a notification.
                       sendEventNotification(true, beaconInfo);
                    }
                }
            });
        }

        /*
         * Notifies that a beacon has exit a region
         */
        @Override
        public void didExitRegion(final Region region) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    if(webView == null) {
                        // means that the web view is currently offline.

                        return;
                    }
                    final BeaconInfo beaconInfo = BeaconInfo.fromBeacon(region);
                    // Same as the enter path, but asks unregister and reports _beaconExit.
                    if(!filter.unregister(beaconInfo)) {
                        AppLogger.info("Filter beacon region exit for strategy. Region:" + region.toString());

                        return;
                    }
                    String jsLine = buildEventCall("DEBeaconService._beaconExit", beaconInfo, EventMode.Beacon);

                    webView.runJavascript(jsLine);

                    // check if the app is in the foreground
                    // if it is not then send a notification to the user
                    if(!DEMainActivity.isAppActive()) {
                       sendEventNotification(false, beaconInfo); // send a notification
                    }
                }
            });
        }
    };

    public BeaconService(Context context) {
        this.context = context.getApplicationContext();
        // On an unsupported device the manager, filter and listener stay unset and no operation
        // handler is registered.
        if(!isSupported()) {
            return;
        }
        beaconManager = BeaconManager.getInstanceForApplication(this.context);
        // The four scan periods are read once here. Changing them on the strategy later does not
        // reach the manager.
        beaconManager.setBackgroundBetweenScanPeriod(AppConfig.getInstance().getBeaconStrategy().getBackgroundBetweenScanPeriod());
        beaconManager.setBackgroundScanPeriod(AppConfig.getInstance().getBeaconStrategy().getBackgroundScanPeriod());
        beaconManager.setForegroundBetweenScanPeriod(AppConfig.getInstance().getBeaconStrategy().getForegroundBetweenScanPeriod());
        beaconManager.setForegroundScanPeriod(AppConfig.getInstance().getBeaconStrategy().getForegroundScanPeriod());
        // Adds the one beacon layout that monitored regions are matched against.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
        filter = AppConfig.getInstance().getBeaconStrategy().getFilter();
        beaconManager.setMonitorNotifier(beaconListener);

        // Turns the request JSON into a BeaconRegion. Bad ids give a GENERIC_ERROR response and
        // nothing is stored or started.
        operationHandlers.put("startMonitoring", new ServiceRequest.OperationHandler() {

            @Override
            public ServiceResponse handle(ServiceRequest serviceRequest, BrowserView browserView) {
                BeaconRegion regionInfo = null;
                try {
                    regionInfo = new BeaconRegion(serviceRequest.getRequestData());
                } catch (BeaconRegion.InvalidBeaconException e) {
                    return createErrorResponse(serviceRequest, "GENERIC_ERROR",
                            "One or more ids are in an invalid format. beaconID must be an UUID or null and minor and major must be an integer or null");
                }

                try {
                    // The view is set before monitoring starts, so events for this region have
                    // somewhere to go.
                    webView = browserView;

                    if(regionInfo.welcomeMessage != null) {
                        welcomeMessages.put(regionInfo.regionId, regionInfo.welcomeMessage);
                    }

                    if(regionInfo.goodbyeMessage != null) {
                        goodbyeMessages.put(regionInfo.regionId, regionInfo.goodbyeMessage);
                    }

                    // The region's unique id is regionID. Major is passed as the second identifier
                    // and minor as the third, so in events id2 is major and id3 is minor. Null ids
                    // match any value.
                    beaconManager.startMonitoringBeaconsInRegion(new Region(regionInfo.regionId, regionInfo.beaconId, regionInfo.major, regionInfo.minor));
                } catch (RemoteException e) {
                    return createErrorResponse(serviceRequest, "GENERIC_ERROR", "Cannot start monitoring the beacon. " + e.getMessage());
                }

                JSONObject params = new JSONObject();

                return createOkResponse(serviceRequest, params);
            }
        });

        // Removes one region and its messages.
        operationHandlers.put("stopMonitoring", new ServiceRequest.OperationHandler() {

            @Override
            public ServiceResponse handle(ServiceRequest serviceRequest, BrowserView browserView) {
                BeaconRegion regionInfo = new BeaconRegion(serviceRequest.getRequestData());

                try {
                    // The region is named by its id alone. Any beaconID, major or minor in the
                    // request plays no part in stopping.
                    beaconManager.stopMonitoringBeaconsInRegion(new Region(regionInfo.regionId, null, null, null));

                    welcomeMessages.remove(regionInfo.regionId);
                    goodbyeMessages.remove(regionInfo.regionId);
                } catch (RemoteException e) {
                    return createErrorResponse(serviceRequest, "GENERIC_ERROR", "Cannot stop monitoring the beacon." + e.getMessage());
                }

                JSONObject params = new JSONObject();

                return createOkResponse(serviceRequest, params);
            }
        });

        // Stops every region the manager is monitoring and clears the messages stored for each.
        operationHandlers.put("stopMonitoringAll", new ServiceRequest.OperationHandler() {

            @Override
            public ServiceResponse handle(ServiceRequest serviceRequest, BrowserView browserView) {
                try {
                    // Iterates over a copy, so stopping regions does not change the collection
                    // being looped over.
                    List<Region> regions = new ArrayList<Region>(beaconManager.getMonitoredRegions());
                    for(Region region : regions) {
                        beaconManager.stopMonitoringBeaconsInRegion(region);

                        welcomeMessages.remove(region.getUniqueId());
                        goodbyeMessages.remove(region.getUniqueId());
                    }
                } catch (RemoteException e) {
                    // On a failure partway through, regions already handled stay stopped and their
                    // messages stay removed.
                    return createErrorResponse(serviceRequest, "GENERIC_ERROR", "Cannot stop monitoring the beacons." + e.getMessage());
                }

                JSONObject params = new JSONObject();

                return createOkResponse(serviceRequest, params);
            }
        });

    }

    /**
     * Posts an enter or exit notification only when the strategy accepts the event and a message
     * is stored for the region. The message becomes the notification text, and the tap intent
     * carries the event's ids.
     */
    private void sendEventNotification(boolean eventEnter, BeaconStrategy.BeaconData beaconData){
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context);
        mNotifyBuilder.setSmallIcon(AppConfig.getInstance().getNotificationIcon());
        mNotifyBuilder.setContentTitle(AppConfig.getInstance().getNotificationTitle());

        mNotifyBuilder.setDefaults(3);

        BeaconStrategy beaconStrategy = AppConfig.getInstance().getBeaconStrategy();

        KeyValue keyValueResultSet = new KeyValue();

        // an enter that the strategy does not register shows nothing
        HashMap<String, String> messages;
        if(eventEnter){
            // register runs first, so it is called even when no welcome message exists.
            if(!beaconStrategy.register(context, beaconData) || !welcomeMessages.containsKey(beaconData.getUuid())){
                return;
            }
            messages = welcomeMessages;
        }

        else{
            if(!beaconStrategy.unregister(context, beaconData) || !goodbyeMessages.containsKey(beaconData.getUuid())){
                return;
            }
            messages = goodbyeMessages;
        }

        // The stored message is used both as the expanded text and as the one-line text.
        keyValueResultSet.setKey(messages.get(beaconData.getUuid()));
        String name = keyValueResultSet.getKey();

        mNotifyBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(name));
        mNotifyBuilder.setContentText(name);


        // The action and extras let DEMainActivity recognise the tap and hand the intent to
        // onNotificationIntent. The flags reuse an existing top instance of the activity.
        Intent notificationIntent = new Intent(context,DEMainActivity.class);
        notificationIntent.setAction("com.fenlenix.dynamicengine.beacon_arrived_and_should_be_sent_to_webview");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        notificationIntent.putExtra("isEnter", eventEnter);
        notificationIntent.putExtra("uuid", beaconData.getUuid());

        // Ids are added only when present, so fromIntent's hasExtra checks restore them as null.
        // id2 and id3 are stored as ints to match its getIntExtra.
        if (beaconData.hasId1()) {
            notificationIntent.putExtra("id1", beaconData.getId1());
        }

        if (beaconData.hasId2()) {
            notificationIntent.putExtra("id2", beaconData.getId2());
        }

        if (beaconData.hasId3()) {
            notificationIntent.putExtra("id3", beaconData.getId3());
        }



        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent from here,
        // so only the newest event's extras are delivered. FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent =PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        mNotifyBuilder.setContentIntent(pendingIntent);

        // The fixed id means each new beacon notification replaces the previous one instead of
        // stacking.
        int mNotificationId = 3;

        Notification mNotification = mNotifyBuilder.build();
        // dismiss the notification once the user touches it
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(mNotificationId, mNotification);
    }

    /**
     * Builds a JavaScript call of the form fn('uuid',id1,id2,id3,'MODE');. id1 is quoted as a
     * string, id2 and id3 are bare numbers, and a missing id becomes the literal null. Example:
     * uuid "r1", id1 "abc", id2 5, no id3, Beacon mode give fn('r1','abc',5,null,'BEACON');
     */
    private static String buildEventCall(String jsFunctionName, BeaconStrategy.BeaconData beaconData, EventMode mode) {
        String jsLine = jsFunctionName + "('";

        jsLine += beaconData.getUuid();

        if(!beaconData.hasId1()) {
            jsLine += "',null,";
        } else {
            jsLine += "','";
            jsLine += beaconData.getId1();
            jsLine += "',";
        }

        if(!beaconData.hasId2()) {
            jsLine += "null,";
        } else {
            jsLine += beaconData.getId2();
            jsLine += ",";
        }

        if(!beaconData.hasId3()) {
            jsLine += "null";
        } else {
            jsLine += beaconData.getId3();
        }

        switch (mode) {
            case Notification:
                jsLine += ",'NOTIFICATION'";

                break;
            case Beacon:
                jsLine += ",'BEACON'";
                break;

            default:
                // Both current constants are handled above, so only a constant added later reaches
                // this, and checkState then throws IllegalStateException.
                com.google.common.base.Preconditions.checkState(false, "Invalid event mode: " + mode.toString());
        }

        jsLine += ");";

        return jsLine;
    }

    /**
     * Replays a tapped notification to the page. Intents without the isEnter extra are ignored.
     */
    public void onNotificationIntent(BrowserView view, Intent intent) {
        if(intent.hasExtra("isEnter")) {
            boolean eventEnter = intent.getBooleanExtra("isEnter", false);
            // Removing the marker means a second call with the same intent does nothing, so the
            // event is not sent twice.
            intent.removeExtra("isEnter");

            // NOTIFICATION mode lets the page tell a tap replay from a live BEACON event.
            String jsLine = buildEventCall(eventEnter ? "DEBeaconService._beaconEnter":"DEBeaconService._beaconExit", BeaconInfo.fromIntent(intent), EventMode.Notification);

            view.runJavascript(jsLine);
        }
    }

    @Override
    protected boolean isSupported() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }

        if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        return true;
    }

    /**
     * Chooses the last argument of the JavaScript event call.
     */
    public enum EventMode {
        Notification,
        Beacon
    }

    /**
     * Holds one event's identifiers. A null field means the id is absent.
     */
    private static class BeaconInfo implements  BeaconStrategy.BeaconData {
        private String uuid;
        private String id1;
        private Integer id2;
        private Integer id3;

        private BeaconInfo(String uuid, String id1, Integer id2, Integer id3) {
            this.uuid = uuid;
            this.id1 = id1;
            this.id2 = id2;
            this.id3 = id3;
        }

        /**
         * Reverses the extras written by sendEventNotification. The -1 defaults are read only when
         * the extra exists.
         */
        public static BeaconInfo fromIntent(Intent intent) {
            String uuid = intent.getStringExtra("uuid");
            String id1 = intent.hasExtra("id1") ? intent.getStringExtra("id1") : null;
            Integer id2 = intent.hasExtra("id2") ? intent.getIntExtra("id2", -1) : null;
            Integer id3 = intent.hasExtra("id3") ? intent.getIntExtra("id3", -1) : null;

            return new BeaconInfo(uuid, id1, id2, id3);
        }

        /**
         * uuid is the region's unique id, which is the regionID from startMonitoring and not a
         * beacon UUID. The first identifier becomes a UUID string, and the other two become ints.
         */
        public static BeaconInfo fromBeacon(Region region) {
            String uuid = region.getUniqueId();
            String id1 = region.getId1() == null ? null : region.getId1().toUuid().toString();
            Integer id2 = region.getId2() == null ? null : region.getId2().toInt();
            Integer id3 = region.getId3() == null ? null : region.getId3().toInt();

            return new BeaconInfo(uuid, id1, id2, id3);
        }

        @Override
        public String getUuid() {
            return uuid;
        }

        @Override
        public boolean hasId1() {
            return id1 != null;
        }

        @Override
        public String getId1() {
            return id1;
        }

        @Override
        public boolean hasId2() {
            return id2 != null;
        }

        /**
         * Unboxes the field, so callers must check hasId2 first or a NullPointerException follows.
         * The same rule holds for getId3.
         */
        @Override
        public int getId2() {
            return id2;
        }

        @Override
        public boolean hasId3() {
            return id3 != null;
        }

        @Override
        public int getId3() {
            return id3;
        }
    }
}
