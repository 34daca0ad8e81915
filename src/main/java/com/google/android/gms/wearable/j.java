package com.google.android.gms.wearable;

@com.google.android.gms.common.util.VisibleForTesting
public interface j extends com.google.android.gms.common.data.Freezable<j> {
    /**
     * These start at 1, unlike the 0-based constants in h and i.
     */
    int a = 1;
    int b = 2;

    l c();

    int d();
}
