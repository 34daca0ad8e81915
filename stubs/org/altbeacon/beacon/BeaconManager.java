// Stand-in for AltBeacon's BeaconManager, one per process. There is no Bluetooth radio here: a test
// plays the radio with onScanCycle(Collection), which tells the manager the beacons seen in one
// scan. While a consumer is bound, every monitored region that a seen beacon matches and that was
// not entered is entered, and every entered region that none matches is exited; the notifier hears
// each change on the main looper.
package org.altbeacon.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeaconManager {
    private static BeaconManager instance;

    private final List<BeaconConsumer> consumers = new ArrayList<BeaconConsumer>();
    private final List<BeaconParser> beaconParsers = new ArrayList<BeaconParser>();
    /** Monitored regions by unique id, with whether the device is inside. */
    private final Map<Region, Boolean> regions = new LinkedHashMap<Region, Boolean>();
    private MonitorNotifier monitorNotifier;
    private long foregroundScanPeriod;
    private long foregroundBetweenScanPeriod;
    private long backgroundScanPeriod;
    private long backgroundBetweenScanPeriod;

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    /** The service is there at once. */
    public void bind(final BeaconConsumer consumer) {
        synchronized (this) {
            if (consumers.contains(consumer)) {
                return;
            }
            consumers.add(consumer);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                consumer.onBeaconServiceConnect();
            }
        });
    }

    public synchronized void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
    }

    public void setForegroundScanPeriod(long millis) {
        foregroundScanPeriod = millis;
    }

    public void setForegroundBetweenScanPeriod(long millis) {
        foregroundBetweenScanPeriod = millis;
    }

    public void setBackgroundScanPeriod(long millis) {
        backgroundScanPeriod = millis;
    }

    public void setBackgroundBetweenScanPeriod(long millis) {
        backgroundBetweenScanPeriod = millis;
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    public synchronized void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    /** A region with the unique id of a monitored one replaces it. */
    public synchronized void startMonitoringBeaconsInRegion(Region region) throws android.os.RemoteException {
        regions.remove(region);
        regions.put(region, false);
    }

    /** By unique id. */
    public synchronized void stopMonitoringBeaconsInRegion(Region region) throws android.os.RemoteException {
        regions.remove(region);
    }

    public synchronized Collection<Region> getMonitoredRegions() {
        return new ArrayList<Region>(regions.keySet());
    }

    /**
     * One scan cycle of the radio: the beacons seen, each as its ids {id1, id2, id3} (an iBeacon's
     * UUID, major and minor). Ignored while no consumer is bound, as the scan service is not running.
     */
    public void onScanCycle(Collection<Identifier[]> beacons) {
        final List<Region> entered = new ArrayList<Region>();
        final List<Region> exited = new ArrayList<Region>();
        final MonitorNotifier notifier;
        synchronized (this) {
            if (consumers.isEmpty()) {
                return;
            }
            for (Map.Entry<Region, Boolean> entry : regions.entrySet()) {
                boolean inside = false;
                for (Identifier[] ids : beacons) {
                    inside |= entry.getKey().matches(ids[0], ids[1], ids[2]);
                }
                if (inside != entry.getValue()) {
                    entry.setValue(inside);
                    (inside ? entered : exited).add(entry.getKey());
                }
            }
            notifier = monitorNotifier;
        }
        if (notifier == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Region region : entered) {
                    notifier.didEnterRegion(region);
                    notifier.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
                }
                for (Region region : exited) {
                    notifier.didExitRegion(region);
                    notifier.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, region);
                }
            }
        });
    }
}
