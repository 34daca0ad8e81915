// Stand-in for AltBeacon's BeaconParser. The layout is kept; beacons reach the stand-in
// BeaconManager already split into their ids.
package org.altbeacon.beacon;

public class BeaconParser {
    private String layout;

    public BeaconParser() {
    }

    public BeaconParser setBeaconLayout(String layout) {
        this.layout = layout;
        return this;
    }
}
