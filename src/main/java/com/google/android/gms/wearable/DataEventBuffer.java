package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.internal.DataEventRef;

/** Buffer whose entries are read through {@link DataEventRef}; its status comes from the holder. */
public class DataEventBuffer extends com.google.android.gms.common.data.EntityBuffer implements com.google.android.gms.common.api.Result {
    private final Status status;

    public DataEventBuffer(DataHolder holder) {
        super(holder);
        // Built once here; getStatus() always returns this same Status object.
        status = new Status(holder.getStatusCode());
    }

    @Override
    protected Object getEntry(int dataRow, int numChildren) {
        // A new DataEventRef is made per call from the holder and the two indexes.
        return new DataEventRef(mDataHolder, dataRow, numChildren);
    }

    @Override
    protected String getPrimaryDataMarkerColumn() {
        // DataItemBuffer returns the same "path" string from getPrimaryDataMarkerColumn().
        return "path";
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
