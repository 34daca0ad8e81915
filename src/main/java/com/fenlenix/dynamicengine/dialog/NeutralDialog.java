/*
 * Single-button dialog whose neutral button is labelled OK unless another label is given, and
 * which hands the click straight to the listener passed to showDialog.
 */
package com.fenlenix.dynamicengine.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class NeutralDialog extends BaseDialog<DialogInterface.OnClickListener> {

    private String buttonLabel;

    public NeutralDialog(Context context) {
        this(context, android.R.string.ok);
    }

    public NeutralDialog(Context context, int buttonLabel) {
        this(context, context.getResources().getString(buttonLabel));
    }
    
    public NeutralDialog(Context context, String buttonLabel) {
        super(context);
        this.buttonLabel = buttonLabel;
    }

    @Override
    protected void configureBuilder(AlertDialog.Builder builder, DialogInterface.OnClickListener callback) {
        // The listener is passed as it is, and the dialog still closes on click when the listener
        // is null.
        builder.setNeutralButton(buttonLabel, callback);
    }

}
