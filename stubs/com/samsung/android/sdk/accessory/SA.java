// Stand-in for the Samsung Accessory SDK's SA (vendor jar, not on Maven Central). As the real one,
// initialising fails with VENDOR_NOT_SUPPORTED on a device that is not made by Samsung; otherwise it
// succeeds: the stand-in accessory framework is SAAgent/SASocket.
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {

    public SA() {
    }

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new SsdkUnsupportedException(Build.MANUFACTURER + " is not supported.",
                    SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
        }
    }
}
