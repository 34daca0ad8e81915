// Stand-in for a Wearable data buffer entry (obfuscated cj); only built, never read.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.common.data.DataHolder;

public class cj {
    public cj(DataHolder holder, int dataIndex, int rowCount) {
    }
}
