package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.internal.DataItemRef;

/** Buffer whose entries are read through {@link DataItemRef}; its status comes from the holder. */
@com.google.android.gms.common.util.VisibleForTesting
public class DataItemBuffer extends com.google.android.gms.common.data.EntityBuffer implements com.google.android.gms.common.api.Result {
    private final Status status;

    public DataItemBuffer(DataHolder holder) {
        super(holder);
        // Built once here; getStatus() always returns this same Status object.
        status = new Status(holder.getStatusCode());
    }

    @Override
    protected Object getEntry(int dataRow, int numChildren) {
        // A new DataItemRef is made per call from the holder and the two indexes.
        return new DataItemRef(mDataHolder, dataRow, numChildren);
    }

    @Override
    protected String getPrimaryDataMarkerColumn() {
        // DataEventBuffer returns the same "path" string from getPrimaryDataMarkerColumn().
        return "path";
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
