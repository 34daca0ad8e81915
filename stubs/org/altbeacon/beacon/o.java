// Stand-in for AltBeacon's MonitorNotifier (obfuscated o).
package org.altbeacon.beacon;

public interface o {
    /** didDetermineStateForRegion: state 1 inside, 0 outside */
    void a(int state, r region);

    /** didEnterRegion */
    void a(r region);

    /** didExitRegion */
    void b(r region);
}
