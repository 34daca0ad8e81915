package com.fenlenix.dynamicengine;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.KeyEvent;

/**
 * Used to listen to the activity lifecycle implementing the {@link Activity} class methods.
 */
public interface ActivityLifecycleListener {
    /**
	 * Invoked when <code>Activity.onStart</code> is called.
	 */
	void onStart(Activity activity);

	/**
	 * Invoked when <code>Activity.onConfigurationChanged</code> is called.
	 */
	void onConfigChanged(Configuration newConfig, Activity activity);

	/**
	 * Invoked when {@link Activity#onMultiWindowModeChanged(boolean)} is called.
	 *
	 * @param activity the activity whose multi-window mode changed.
	 */
	void onMultiWindowChanged(boolean isInMultiWindowMode, Activity activity);

	/**
	 * Invoked when a key event is delivered to the activity.
	 */
	boolean onKeyEvent(KeyEvent event, Activity activity);

	/**
	 * Invoked when <code>Activity.onResume</code> is called.
	 */
	void onResume(Activity activity);

	/**
	 * Invoked when <code>Activity.onPause</code> is called.
	 */
	void onPause(Activity activity);

	/**
	 * Invoked when <code>Activity.onStop</code> is called.
	 */
	void onStop(Activity activity);

	/**
	 * Invoked when <code>Activity.onDestroy</code> is called.
	 */
	void onDestroy(Activity activity);

	/**
	 * Invoked when <code>Activity.restart</code> is called.
	 */
	void onRestart(Activity activity);
}
