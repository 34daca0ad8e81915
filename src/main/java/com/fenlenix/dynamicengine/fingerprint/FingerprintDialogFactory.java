/*
 * Creates fingerprint prompts, each a new FingerprintDialog.
 */
package com.fenlenix.dynamicengine.fingerprint;

public class FingerprintDialogFactory {

    public static FingerprintDialogView create() {
        return new FingerprintDialog();
    }
}
