package com.fenlenix.dynamicengine.location.beacon;

/**
 * Filter that accepts / rejects relevant beacons
 */
public interface BeaconFilter {
	/**
	 * Returning false drops the event: no JavaScript call and no notification.
	 */
	boolean register(BeaconStrategy.BeaconData beaconData);

	boolean unregister(BeaconStrategy.BeaconData beaconData);
}
