package com.fenlenix.dynamicengine.fingerprint;

import android.app.FragmentManager;

import com.fenlenix.dynamicengine.keychain.FingerprintKeychainHandler;

/**
 * Prompt contract. In FingerprintDialog, the callContext given to showDialog is what the callback
 * later receives.
 */
public interface FingerprintDialogView {
    void showDialog(FragmentManager fragmentManager, FingerprintKeychainHandler.CallContext callContext, String dialogSubtitle);
    void showErrorHint();
    void showSuccess();
    void onError(int errCode, CharSequence errMessage);
    void onHelp(int helpMsgId, CharSequence helpString);
    void setCallback(FingerprintCallback callback);
}
