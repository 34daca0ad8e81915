package com.fenlenix.dynamicengine.activity;

import android.app.Activity;

/**
 * Moves the activity to the back or finishes it, on the UI thread.
 */
public class ActivityActions {

    public static void minimize(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.moveTaskToBack(true);
            }
        });
    }

    public static void finish(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }
}
