/*
 * Told when a fingerprint prompt is cancelled, with the context it was shown for.
 */
package com.fenlenix.dynamicengine.fingerprint;

import com.fenlenix.dynamicengine.keychain.FingerprintKeychainHandler;

public interface FingerprintCallback {
    void onCancel(FingerprintKeychainHandler.CallContext callContext);
}
