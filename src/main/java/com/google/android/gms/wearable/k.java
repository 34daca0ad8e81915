package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.internal.cb;

/** Buffer whose entries are read through {@link cb}; its status comes from the holder. */
public class k extends com.google.android.gms.common.data.EntityBuffer implements com.google.android.gms.common.api.Result {
    private final Status b;

    public k(DataHolder holder) {
        super(holder);
        // Built once here; getStatus() always returns this same Status object.
        b = new Status(holder.getStatusCode());
    }

    @Override
    protected Object getEntry(int i1, int i2) {
        // A new cb is made per call from the holder and the two indexes.
        return new cb(mDataHolder, i1, i2);
    }

    @Override
    protected String getPrimaryDataMarkerColumn() {
        // n returns the same "path" string from getPrimaryDataMarkerColumn().
        return "path";
    }

    @Override
    public Status getStatus() {
        return b;
    }
}
