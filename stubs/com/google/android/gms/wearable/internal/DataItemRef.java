// Stand-in for the Wearable library's internal entry of a DataItemBuffer (a DataItem read from one
// row of the buffer's DataHolder; the library's own class name is obfuscated); only built, never
// read.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.common.data.DataHolder;

public class DataItemRef {
    public DataItemRef(DataHolder holder, int dataRow, int numChildren) {
    }
}
