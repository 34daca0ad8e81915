package com.google.android.gms.wearable;

/**
 * Self-typed through data.j, like j and l.
 */
@com.google.android.gms.common.util.VisibleForTesting
public interface m extends com.google.android.gms.common.data.j<m> {
    String c();

    String d();
}
