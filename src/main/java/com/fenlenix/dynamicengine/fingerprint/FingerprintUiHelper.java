/*
 * Shows fingerprint feedback on an icon and two text views: error and help messages in the warning
 * colour that revert to the hint after 1600 ms, a success message, and the description. After a
 * success or a fatal error it waits, then reports onSuccess or onFailure to its callback. All
 * timing goes through postDelayed on the views, so the delayed work runs on the UI thread.
 */
package com.fenlenix.dynamicengine.fingerprint;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlenix.dynamicengine.R;
import com.fenlenix.dynamicengine.bridge.AppConfig;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintUiHelper {

    private final TextView statusView;
    private final TextView descriptionView;
    private final ImageView iconView;
    private final FingerprintUiHelperCallback callback;
    /**
     * Restores the hint colour, hint text and fingerprint icon; posted after each error or help
     * message.
     */
    Runnable resetHintRunnable = new Runnable() {
        @Override
        public void run() {
            statusView.setTextColor(
                    statusView.getResources().getColor(R.color.hint_color));
            statusView.setText(
                    statusView.getResources().getString(
                            R.string.fingerprint_hint));
            iconView.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    public FingerprintUiHelper(ImageView iconView, TextView statusView, TextView descriptionView, FingerprintUiHelperCallback callback) {
        this.iconView = iconView;
        this.statusView = statusView;
        this.callback = callback;
        this.descriptionView = descriptionView;
    }


    private void showErrorMessage(CharSequence errorString) {
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        statusView.setText(errorString);
        statusView.setTextColor(
                statusView.getResources().getColor(R.color.warning_color));
        // Dropping the pending reset first gives each new message a full 1600 ms: with errors at 0
        // and 1000 ms, the hint returns at 2600 ms.
        statusView.removeCallbacks(resetHintRunnable);
        statusView.postDelayed(resetHintRunnable, 1600);
    }


    public void showErrorHint() {
        showErrorMessage(AppConfig.getInstance().getFingerprintStrings().getErrorHint());
    }

    public void showErrorThenDismiss(int errMsgId, CharSequence str) {
        showErrorMessage(str);
        // The callback follows after the same 1600 ms the error message is shown for.
        iconView.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure();
                    }
                }, 1600);
    }

    public void setDescription(String newDescription) {
        String newMessage;
        // A null description falls back to the configured default.
        if (newDescription != null) {
            newMessage = newDescription;
        } else {
            newMessage = AppConfig.getInstance().getFingerprintStrings().getDefaultDescription();
        }
        descriptionView.setText(newMessage);
    }

    public void showSuccess() {
        // Removing the pending reset keeps a recent error's timer from overwriting the success
        // text.
        statusView.removeCallbacks(resetHintRunnable);
        iconView.setImageResource(R.drawable.ic_fingerprint_success);
        statusView.setTextColor(
                statusView.getResources().getColor(R.color.success_color));
        statusView.setText(
                AppConfig.getInstance().getFingerprintStrings().getSuccessText());
        // onSuccess is delayed 1300 ms so the success state is visible before the callback acts.
        iconView.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                }, 1300);
    }

    public void showHelp(int helpMsgId, CharSequence helpString) {
        // Help text uses the error display, including the 1600 ms reset.
        showErrorMessage(helpString);
    }

    public static class FingerprintUiHelperBuilder {
        public FingerprintUiHelper build(ImageView icon, TextView statusView, TextView descriptionView, FingerprintUiHelperCallback callback) {
            return new FingerprintUiHelper(icon, statusView, descriptionView, callback);
        }
    }

    public interface FingerprintUiHelperCallback {
        void onSuccess();

        void onFailure();
    }
}
