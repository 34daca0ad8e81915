package com.fenlenix.dynamicengine.location.beacon;

import android.content.Context;

import com.fenlenix.dynamicengine.location.beacon.strategy.AcceptAllRegistry;

/**
 * Holds the beacon scan periods and the region filter, and decides
 * whether a region enter or exit is notified to the user.
 */
public abstract class BeaconStrategy {

	/**
	 * The defaults are 3 s scans with 5 s between them in the foreground and 3 s scans with 10 s
	 * between them in the background. BeaconService reads all four values once, in its constructor.
	 */
	private long foregroundBetweenScanPeriod = 5000; // ms (1000 = 1 second)
	private long foregroundScanPeriod = 3000; // ms
	private long backgroundBetweenScanPeriod = 10 * 1000; // ms
	private long backgroundScanPeriod = 3000; // ms

	/**
	 * Returns the "between" scan period when the app is in the foreground.
	 */
	public long getForegroundBetweenScanPeriod() {
		return foregroundBetweenScanPeriod;
	}

	/**
	 * Change the foreground "between" scan period.
	 */
	public void setForegroundBetweenScanPeriod(long period) {
		foregroundBetweenScanPeriod = period;
	}

	/**
	 * Returns the scan period when the app is in the foreground.
	 */
	public long getForegroundScanPeriod() {
		return foregroundScanPeriod;
	}

	/**
	 * Change the foreground scan period.
	 */
	public void setForegroundScanPeriod(long period) {
		foregroundScanPeriod = period;
	}

	/**
	 * Returns the "between" scan period when the app is in the background.
	 */
	public long getBackgroundBetweenScanPeriod() {
		return backgroundBetweenScanPeriod;
	}

	/**
	 * Change the background "between" scan period.
	*/
	public void setBackgroundBetweenScanPeriod(long period) {
		this.backgroundBetweenScanPeriod = period;
	}

	/**
	 * Returns the scan period when the app is in the background.
	 */
	public long getBackgroundScanPeriod() {
		return backgroundScanPeriod;
	}

	/**
	 * Change the background scan period.
	 */
	public void setBackgroundScanPeriod(long period) {
		backgroundScanPeriod = period;
	}

	/**
	 * Defaults to an AcceptAllRegistry. BeaconService also captures the filter once at
	 * construction, so a later setFilter does not reach an existing service.
	 */
	private BeaconFilter filter = new AcceptAllRegistry();

	public void setFilter(BeaconFilter filter) {
		this.filter = filter;
	}

	/**
	 * Called only for region enters that are to be notified. Returning false suppresses the
	 * notification for that event.
	 */
	public abstract boolean register(Context context, BeaconData beacon);

	public BeaconFilter getFilter() {
		return filter;
	}

	/**
	 * Returning false suppresses the notification for that event.
	 */
	public abstract boolean unregister(Context context, BeaconData beaconData);

	/**
	 * Identifiers of a beacon region.
	 */
	public interface BeaconData {
		String getUuid();

		boolean hasId1();

		String getId1();

		boolean hasId2();

		int getId2();

		boolean hasId3();

		int getId3();
	}
}
