// Stand-in for a Wearable data buffer entry (obfuscated cb); only built, never read.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.common.data.DataHolder;

public class cb {
    public cb(DataHolder holder, int dataIndex, int rowCount) {
    }
}
