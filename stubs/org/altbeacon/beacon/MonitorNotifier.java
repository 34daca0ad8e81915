// Stand-in for AltBeacon's MonitorNotifier.
package org.altbeacon.beacon;

public interface MonitorNotifier {
    int INSIDE = 1;
    int OUTSIDE = 0;

    void didDetermineStateForRegion(int state, Region region);

    void didEnterRegion(Region region);

    void didExitRegion(Region region);
}
