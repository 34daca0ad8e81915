package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.internal.cj;

/** Buffer whose entries are read through {@link cj}; its status comes from the holder. */
@com.google.android.gms.common.util.VisibleForTesting
public class n extends com.google.android.gms.common.data.EntityBuffer implements com.google.android.gms.common.api.Result {
    private final Status b;

    public n(DataHolder holder) {
        super(holder);
        // Built once here; getStatus() always returns this same Status object.
        b = new Status(holder.getStatusCode());
    }

    @Override
    protected Object getEntry(int i1, int i2) {
        // A new cj is made per call from the holder and the two indexes.
        return new cj(mDataHolder, i1, i2);
    }

    @Override
    protected String getPrimaryDataMarkerColumn() {
        // k returns the same "path" string from getPrimaryDataMarkerColumn().
        return "path";
    }

    @Override
    public Status getStatus() {
        return b;
    }
}
