package com.fenlenix.dynamicengine;

import android.app.Activity;

import com.fenlenix.dynamicengine.view.RequestRouter;

import java.util.HashMap;
import java.util.Map;

/**
 * Plugin base class. Plugins supply items mapped to their action handlers.
 */
public abstract class Plugin implements DEMainActivity.OnActivityResultListener {
	
	/**
	 * ID of this plugin.
	 */
	private int itemId;
	
	/**
	 * Activity context.
	 */
	protected Activity activity;
	
	/**
	 * Constructs the plugin with the given ID and the activity context.
	 */
	public Plugin(Activity activity, int id) {
		this.itemId = id;
		this.activity = activity;
	}

	/**
	 * Returns all the items that this plugin supports mapped to the action handlers.
	 */
	public final Map<String, RequestRouter.RequestHandler> getItems() {
		// A new map is built and filled on every call, so callers may change it freely. HashMap
		// order is not defined, and a title added twice keeps only the last handler.
		Map<String, RequestRouter.RequestHandler> items = new HashMap<String, RequestRouter.RequestHandler>();
		populate(items);
		
		return items;
	}
	
	/**
	 * Populates the given map with the handlers provided by this plugin. Extending classes should add the menu item title to the
	 * map as the key and the action to process the request as object.
	 */
	protected abstract void populate(Map<String, RequestRouter.RequestHandler> items);
	
	/**
	 * Returns the ID of this plugin.
	 */
	public final int getItemId() {
		return itemId;
	}
}
