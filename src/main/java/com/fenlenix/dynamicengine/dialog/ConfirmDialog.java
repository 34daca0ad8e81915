/*
 * Two-button confirmation dialog whose labels default to the platform OK and Cancel strings, with
 * each button reporting to the ConfirmCallback passed to showDialog.
 */
package com.fenlenix.dynamicengine.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConfirmDialog extends BaseDialog<ConfirmCallback> {

    private String positiveLabel;
    private String negativeLabel;

    public ConfirmDialog(Context context) {
        this(context, android.R.string.ok, android.R.string.cancel);
    }

    public ConfirmDialog(Context context, int positiveButton, int negativeButton) {
        // Resource ids are resolved to strings once, at construction.
        this(context, context.getResources().getString(positiveButton), context.getResources().getString(negativeButton));
    }

    public ConfirmDialog(Context context, String positiveButton, String negativeButton) {
        super(context);
        this.positiveLabel = positiveButton;
        this.negativeLabel = negativeButton;
    }

    @Override
    protected void configureBuilder(AlertDialog.Builder builder, final ConfirmCallback callback) {
        // The callback is captured for each showDialog call, so each dialog can report to a
        // different listener while the labels stay fixed for the instance.
        builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A null callback is allowed, and the button then only closes the dialog.
                if (callback != null)
                    callback.onPositive();
            }
        });
        builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null)
                    callback.onNegative();
            }
        });
    }

}
