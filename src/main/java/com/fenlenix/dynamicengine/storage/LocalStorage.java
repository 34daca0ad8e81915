/*
 * Keeps one string for the page's local storage, either in memory or in EnginePreferences under
 * "localStorage", as AppConfig says on each call; getInstance creates the single instance lazily.
 */
package com.fenlenix.dynamicengine.storage;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.bridge.EnginePreferences;

public class LocalStorage {
	
	private static LocalStorage instance;
	private String cachedValue = null;
	
	private LocalStorage() {}
	
	public static LocalStorage getInstance() {
		if (instance == null) {
			instance = new LocalStorage();
		}
		
		return instance;
	}
	
	public void store(String value) {
		if (AppConfig.getInstance().isLocalStorageInMemory()) {
			cachedValue = value;
		}
		else {
			EnginePreferences.getInstance().setString("localStorage", value);
		}
	}
	
	public String load() {
		if (AppConfig.getInstance().isLocalStorageInMemory()) {
			// In memory, if nothing has been stored yet, load returns an empty string; changing
			// the flag between calls makes load read the other store.
			return cachedValue != null ? cachedValue : "";
		}
		else {
			return EnginePreferences.getInstance().getString("localStorage");
		}
	}

}
