// Stand-in for AltBeacon's BeaconManager, one per process, with both names the code calls it by
// (the obfuscated members of h and the real bind/unbind). There is no Bluetooth radio here: a test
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
    private final List<i> beaconParsers = new ArrayList<i>();
    /** Monitored regions by unique id, with whether the device is inside. */
    private final Map<r, Boolean> regions = new LinkedHashMap<r, Boolean>();
    private o monitorNotifier;
    private long backgroundScanPeriod;
    private long backgroundBetweenScanPeriod;
    private long foregroundScanPeriod;
    private long foregroundBetweenScanPeriod;

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    /** bind: the service is there at once. */
    public void a(final BeaconConsumer consumer) {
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

    /** unbind */
    public synchronized void b(BeaconConsumer consumer) {
        consumers.remove(consumer);
    }

    /** setBackgroundScanPeriod */
    public void d(long millis) {
        backgroundScanPeriod = millis;
    }

    /** setBackgroundBetweenScanPeriod */
    public void c(long millis) {
        backgroundBetweenScanPeriod = millis;
    }

    /** setForegroundScanPeriod */
    public void b(long millis) {
        foregroundScanPeriod = millis;
    }

    /** setForegroundBetweenScanPeriod */
    public void a(long millis) {
        foregroundBetweenScanPeriod = millis;
    }

    /** getBeaconParsers */
    public List<i> e() {
        return beaconParsers;
    }

    /** setMonitorNotifier */
    public synchronized void a(o notifier) {
        monitorNotifier = notifier;
    }

    /** startMonitoringBeaconsInRegion: a region with the unique id of a monitored one replaces it. */
    public synchronized void d(r region) throws android.os.RemoteException {
        regions.remove(region);
        regions.put(region, false);
    }

    /** stopMonitoringBeaconsInRegion: by unique id. */
    public synchronized void e(r region) throws android.os.RemoteException {
        regions.remove(region);
    }

    /** getMonitoredRegions */
    public synchronized Collection<r> y() {
        return new ArrayList<r>(regions.keySet());
    }

    /**
     * One scan cycle of the radio: the beacons seen, each as its ids {id1, id2, id3} (an iBeacon's
     * UUID, major and minor). Ignored while no consumer is bound, as the scan service is not running.
     */
    public void onScanCycle(Collection<m[]> beacons) {
        final List<r> entered = new ArrayList<r>();
        final List<r> exited = new ArrayList<r>();
        final o notifier;
        synchronized (this) {
            if (consumers.isEmpty()) {
                return;
            }
            for (Map.Entry<r, Boolean> entry : regions.entrySet()) {
                boolean inside = false;
                for (m[] ids : beacons) {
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
                for (r region : entered) {
                    notifier.a(region);
                    notifier.a(1, region);
                }
                for (r region : exited) {
                    notifier.b(region);
                    notifier.a(0, region);
                }
            }
        });
    }
}
