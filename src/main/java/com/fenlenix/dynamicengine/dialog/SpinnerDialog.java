/*
 * Wraps a non-cancelable spinner ProgressDialog that is built once in the constructor. showSpinner
 * and showSpinnerMessage set its text and show it, but only while the owning activity is not
 * finishing. hideSpinner dismisses it and only logs any failure.
 */
package com.fenlenix.dynamicengine.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;

import com.fenlenix.dynamicengine.utils.AppLogger;

public class SpinnerDialog {

    private Context context;
    private final String message;
    private ProgressDialog progressDialog;

    @SuppressLint("InlinedApi")
    public SpinnerDialog(Context context, String message) {
        this.context = context;
        this.message = message;
        // The field is still null when the constructor runs, so this branch always builds the
        // dialog.
        if (progressDialog == null) {
            // SDK 11 and later get the dark device-default theme; older versions use the plain
            // constructor.
            if (isHoneycombOrLater()) {
                progressDialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);  
            } else {
                progressDialog = new ProgressDialog(context);
            }
            // The back key cannot close the spinner, so only hideSpinner removes it.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
    }

    /**
     * @return true if Android Build Version is Honeycomb or Later, false otherwise
     */
    private static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1; // that is, SDK > 10
    }

    public void showSpinner() {
        showSpinnerMessage(message);
    }
    
    public void showSpinnerMessage(String text) {
        // The context is cast to Activity, so a non-Activity context throws ClassCastException
        // here.
        if (!((Activity) context).isFinishing()) {
            progressDialog.setMessage(text);
            progressDialog.show();
        } else {
            AppLogger.warn("Cannot show spinner: the parent activity seems to be finished " + context);
        }
    }

    public void hideSpinner() {
        try {
            // Any Throwable from dismiss is logged and swallowed, so callers never see a failure.
            progressDialog.dismiss();
        } catch (Throwable e) {
            AppLogger.error("Spinner hide error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public boolean isShowing() {
        return progressDialog.isShowing();
    }

}
