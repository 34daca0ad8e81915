/*
 * Keeps beacon entries in a concurrent map keyed by UUID, each held through a weak reference so
 * the map itself does not keep the entry reachable.
 */
package com.fenlenix.dynamicengine.location.beacon.strategy;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fenlenix.dynamicengine.location.beacon.BeaconFilter;
import com.fenlenix.dynamicengine.location.beacon.BeaconStrategy;

public class WeakRegistry implements BeaconFilter {
	private Map<String, WeakReference<BeaconStrategy.BeaconData>> entries = new ConcurrentHashMap<String, WeakReference<BeaconStrategy.BeaconData>>();

	private WeakReference<BeaconStrategy.BeaconData> wrap(BeaconStrategy.BeaconData entry) {
		return new WeakReference<BeaconStrategy.BeaconData>(entry);
	}

	public void clear() {
		entries.clear();
	}

	@Override
	public boolean register(BeaconStrategy.BeaconData entry) {
		// A UUID already present is rejected even if its weakly held entry has since been
		// collected, so removeById or unregister must free the key first.
		if (entries.containsKey(entry.getUuid()))
			return false;

		entries.put(entry.getUuid(), wrap(entry));
		return true;
	}
	public boolean removeById(String uid) {
		return entries.remove(uid) != null;
	}
	@Override
	public boolean unregister(BeaconStrategy.BeaconData entry) {
		entries.remove(entry.getUuid());
		return true;
	}

}
