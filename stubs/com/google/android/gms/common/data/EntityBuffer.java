// Stand-in for Google Play services' EntityBuffer: a buffer over a DataHolder.
package com.google.android.gms.common.data;

public abstract class EntityBuffer {
    protected final DataHolder mDataHolder;

    protected EntityBuffer(DataHolder holder) {
        mDataHolder = holder;
    }

    protected abstract Object getEntry(int dataRow, int numChildren);

    protected abstract String getPrimaryDataMarkerColumn();
}
