// Stand-in for the Samsung Accessory SDK's SA (vendor jar, not on Maven Central).
// Initialising always succeeds here: the stand-in accessory framework is SAAgent/SASocket.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {

    public SA() {
    }

    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
