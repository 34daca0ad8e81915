package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.internal.cj;

/** Buffer whose entries are read through {@link cj}; its status comes from the holder. */
@com.google.android.gms.common.util.VisibleForTesting
public class n extends com.google.android.gms.common.data.i implements com.google.android.gms.common.api.s {
    private final Status b;

    public n(DataHolder holder) {
        super(holder);
        // Built once here; i_() always returns this same Status object.
        b = new Status(holder.b());
    }

    @Override
    protected Object a(int i1, int i2) {
        // A new cj is made per call from the holder and the two indexes.
        return new cj(a, i1, i2);
    }

    @Override
    protected String g() {
        // k returns the same "path" string from g().
        return "path";
    }

    @Override
    public Status i_() {
        return b;
    }
}
