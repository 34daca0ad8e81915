package com.google.android.gms.wearable;

/**
 * Self-typed through data.Freezable, like j and l.
 */
@com.google.android.gms.common.util.VisibleForTesting
public interface m extends com.google.android.gms.common.data.Freezable<m> {
    String c();

    String d();
}
