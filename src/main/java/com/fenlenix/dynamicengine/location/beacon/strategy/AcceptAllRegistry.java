/*
 * Accepts every beacon entry: register and unregister both return true without checking or storing
 * anything, so any entry passes this filter.
 */
package com.fenlenix.dynamicengine.location.beacon.strategy;

import com.fenlenix.dynamicengine.location.beacon.BeaconFilter;
import com.fenlenix.dynamicengine.location.beacon.BeaconStrategy;

public class AcceptAllRegistry implements BeaconFilter {

	@Override
	public boolean register(BeaconStrategy.BeaconData entry) {
		return true;
	}

	@Override
	public boolean unregister(BeaconStrategy.BeaconData entry) {
		return true;
	}

}
