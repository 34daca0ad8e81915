package com.fenlenix.dynamicengine.location.beacon;

import android.content.Context;

/**
 * Default strategy: the periods and filter of {@link BeaconStrategy}, and every enter and exit is
 * notified.
 */
public class DefaultBeaconStrategy extends BeaconStrategy {

	@Override
	public boolean register(Context context, BeaconData beacon) {
		return true;
	}

	@Override
	public boolean unregister(Context context, BeaconData beaconData) {
		return true;
	}
}
