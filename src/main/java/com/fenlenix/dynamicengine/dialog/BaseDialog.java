/*
 * Shows one modal AlertDialog at a time: showDialog closes the current dialog, builds a
 * non-cancelable one with title and message, lets the subclass add buttons through
 * configureBuilder, then shows and stores it.
 */
package com.fenlenix.dynamicengine.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

public abstract class BaseDialog<T> {

    private Context context;
    private boolean useTheme;

    /**
     * This field is static, so every instance and subclass shares it, and opening any dialog
     * closes one that another instance opened.
     */
    private static AlertDialog currentDialog;

    public BaseDialog(Context context) {
        this.context = context;
        // The themed Builder constructor only exists from API 11, so older devices get the plain
        // builder.
        useTheme = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    public void dismissDialog() {
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
    }

    public void showResourceDialog(int title, int message, T callback) {
        showDialog(context.getResources().getString(title), context.getResources().getString(message), callback);
    }

    protected abstract void configureBuilder(AlertDialog.Builder builder, T callback);

    @SuppressLint("NewApi")
    public void showDialog(String title, String message, T callback) {
        dismissDialog();
        AlertDialog.Builder builder;
        if (useTheme) {
            builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setTitle(title);
        builder.setMessage(message);
        // Back presses and outside taps do not close the dialog, so the user must press a button
        // that configureBuilder added.
        builder.setCancelable(false);
        configureBuilder(builder, callback);
        currentDialog = builder.create();
        currentDialog.show();
    }
}
