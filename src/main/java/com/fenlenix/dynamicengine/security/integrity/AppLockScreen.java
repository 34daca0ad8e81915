/*
 * Shows one non-cancelable alert, by default with the app-lock title and description, from a
 * process-wide singleton, and moves the work onto the main thread when called from another thread;
 * while its dialog is showing, further calls only log a warning.
 */
package com.fenlenix.dynamicengine.security.integrity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenlenix.dynamicengine.R;
import com.fenlenix.dynamicengine.utils.AppLogger;

public class AppLockScreen {
    private static AppLockScreen instance;
    private AlertDialog dialog;

    private AppLockScreen() {}

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized AppLockScreen getInstance() {
        if (instance == null) {
            instance = new AppLockScreen();
        }
        return instance;
    }

    private void showDialog(Context context, String title, String message) {
        // Calls posted from two threads may both have passed showMessage's check.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // No buttons are set and it cannot be cancelled, so the user has no way to dismiss it.
        builder.setMessage(message)
               .setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    public void show(Context context) {
        showMessage(context,
                    context.getString(R.string.applock_title),
                    context.getString(R.string.applock_description));
    }

    public void showMessage(final Context context, final String title, final String message) {
        if (dialog != null && dialog.isShowing()) {
            AppLogger.warn("LockScreen is already showing");
            return;
        }

        // The dialog is built and shown on the main thread; postAtFrontOfQueue runs it ahead of
        // messages already queued there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showDialog(context, title, message);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    showDialog(context, title, message);
                }
            });
        }
    }
}
