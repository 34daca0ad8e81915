// Stand-in for AltBeacon's BeaconParser (obfuscated i). The layout is kept; beacons reach the
// stand-in BeaconManager already split into their ids.
package org.altbeacon.beacon;

public class i {
    private String layout;

    public i() {
    }

    /** setBeaconLayout */
    public i a(String layout) {
        this.layout = layout;
        return this;
    }
}
