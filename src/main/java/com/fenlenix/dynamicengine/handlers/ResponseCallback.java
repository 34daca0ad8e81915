/*
 * Callback used by the camera and picture sources to deliver a base64 result or an error Bundle.
 */
package com.fenlenix.dynamicengine.handlers;

import android.os.Bundle;

public interface ResponseCallback {
    void onSuccess(String result, Bundle extras);
    void onError(Bundle extras);
}
