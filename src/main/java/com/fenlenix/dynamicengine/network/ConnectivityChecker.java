/*
 * Answers whether the device has an active connected network and of which kind. It works through a
 * process-wide instance that init must create, with a Context, before getInstance is called.
 */
package com.fenlenix.dynamicengine.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {

	private static ConnectivityChecker instance;
	
	private Context context;
	
	private ConnectivityChecker(Context context) {
		this.context = context;
	}
	
	/**
	 * Throws IllegalStateException until init has run; calling init again replaces the instance.
	 */
	public static ConnectivityChecker getInstance() {
		if (instance == null) {
			throw new IllegalStateException("The connectivity service must be initialized first.");
		}
		
		return instance;
	}
	
	public static void init(Context context) {
		instance = new ConnectivityChecker(context);
	}
	
	/**
	 * True for Wi-Fi, cellular and other connected types alike.
	 */
	public boolean isConnected() {
		ConnectionType type = getConnectionType();
		
		return type != ConnectionType.NoConnection;
	}

	ConnectionType getConnectionType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		// No active network, or one that is not connected (yet), counts as not connected.
		if (info == null || !info.isConnected()) {
			return ConnectionType.NoConnection;
		}

		// Mobile and Wi-Fi get their own types; any other connected type maps to OtherConnection.
		switch (info.getType()) {
		case ConnectivityManager.TYPE_MOBILE:
			return ConnectionType.CellularDataConnection;

		case ConnectivityManager.TYPE_WIFI:
			return ConnectionType.WifiDataConnection;

		default:
			return ConnectionType.OtherConnection;
		}
	}
	
	public enum ConnectionType {

		WifiDataConnection,
		
		CellularDataConnection,
		
		OtherConnection,
		
		NoConnection;
		
	}
	
}
