/*
 * Shows a fingerprint prompt as a dialog fragment and drives its views through a
 * FingerprintUiHelper. showDialog stores the call context and subtitle before showing;
 * onCreateView then builds the views and the helper and fills in the title, cancel text and
 * description. Cancelling by button or by leaving the screen hands the stored call context to the
 * FingerprintCallback, then dismisses. The helper calls back onSuccess or onFailure after its
 * delayed feedback, and both of those close the dialog.
 */
package com.fenlenix.dynamicengine.fingerprint;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlenix.dynamicengine.R;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.keychain.FingerprintKeychainHandler;
import com.fenlenix.dynamicengine.utils.AppLogger;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintDialog extends DialogFragment implements FingerprintDialogView, FingerprintUiHelper.FingerprintUiHelperCallback {

    /**
     * Built in onCreateView, so onHelp, onError, showErrorHint and showSuccess need the view to
     * exist first.
     */
    private FingerprintUiHelper uiHelper;
    private Button cancelButton;
    public enum FingerprintStage {FINGERPRINT, NEW_FINGERPRINT_ENROLLED};
    private FingerprintStage stage = FingerprintStage.FINGERPRINT;
    private FingerprintCallback callback;
    private View fingerprintContainer;
    private FingerprintKeychainHandler.CallContext callContext;
    /**
     * Null until showDialog sets it; the helper then shows its default description instead.
     */
    private String dialogMessage = null;
    private FingerprintUiHelper.FingerprintUiHelperBuilder uiHelperBuilder = new FingerprintUiHelper.FingerprintUiHelperBuilder();


    private void customizeMessage(String message) {
        AppLogger.debug("customizeMessage called");
        this.dialogMessage = message;
    }


    private void notifyCallback() {
        if (callback != null)
            callback.onCancel(callContext);
    }

    /**
     * Only the FINGERPRINT stage sets up views; it needs cancelButton and fingerprintContainer, so
     * it runs at the end of onCreateView.
     */
    private void updateStage() {
        switch (stage) {
            case FINGERPRINT:
                cancelButton.setText(AppConfig.getInstance().getFingerprintStrings().getCancelText());
                fingerprintContainer.setVisibility(View.VISIBLE);
                break;
            case NEW_FINGERPRINT_ENROLLED: {
                AppLogger.error("NEW_FINGERPRINT_ENROLLED", "Unexpected condition!!!!");
                break;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onSuccess() {
        // Called by the helper 1300 ms after showSuccess; dismissing also clears the callback, so
        // onCancel is not sent.
        dismiss();
    }

    @Override
    public void onHelp(int helpMsgId, CharSequence helpString) {
        uiHelper.showHelp(helpMsgId, helpString);
    }


    // INTERFACE IMPLEMENTATIONS

    @Override
    public void showDialog(FragmentManager fragmentManager, FingerprintKeychainHandler.CallContext callContext, String dialogSubtitle) {
        this.callContext = callContext;
        // The subtitle is only stored here; it reaches the screen when onCreateView calls
        // setDescription, so it must be set before show.
        this.customizeMessage(dialogSubtitle);
        this.show(fragmentManager, "FINGERPRINT_DIALOG");
    }


    @Override
    public void setCallback(FingerprintCallback callback) {
        this.callback = callback;
    }


    @Override
    public void onFailure() {
        // Reached after onError's delayed error display; the dialog closes without telling the
        // callback.
        AppLogger.error("Autentication error");
        dismiss();
    }

    @Override
    public void onError(int errCode, CharSequence errMessage) {
        uiHelper.showErrorThenDismiss(errCode, errMessage);
    }

    @Override
    public void showErrorHint() {
        uiHelper.showErrorHint();
    }


    @Override
    public void showSuccess() {
        uiHelper.showSuccess();
    }


    //DIALOGFRAGMENT OVERRIDES
    @Override
    public void dismiss() {
        // Clearing the callback first means any notifyCallback after dismissal, such as the one in
        // onPause, reaches no one, so one cancel path reports only once.
        this.setCallback(null);
        super.dismiss();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps callContext, callback and dialogMessage across configuration
        // changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(AppConfig.getInstance().getFingerprintStrings().getTitle());
        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        cancelButton = (Button) v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback is told before dismiss, since dismiss clears it.
                        notifyCallback();
                        dismiss();
                    }
                });
        fingerprintContainer = v.findViewById(R.id.fingerprint_container);
        uiHelper = uiHelperBuilder.build(
                (ImageView) v.findViewById(R.id.fingerprint_icon),
                (TextView) v.findViewById(R.id.fingerprint_status),
                (TextView) v.findViewById(R.id.fingerprint_description), this);
        uiHelper.setDescription(dialogMessage);
        updateStage();
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen acts like cancel. The callback gets callContext, then the dialog
        // closes.
        notifyCallback();
        dismiss();
    }


}
