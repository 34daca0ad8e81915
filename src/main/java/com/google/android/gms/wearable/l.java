package com.google.android.gms.wearable;

import android.net.Uri;

import java.util.Map;

@com.google.android.gms.common.util.VisibleForTesting
public interface l extends com.google.android.gms.common.data.Freezable<l> {
    /**
     * Takes bytes and returns an l, so calls can be chained on the result.
     */
    l a(byte[] data);

    Uri c();

    byte[] d();

    Map<String, m> e();
}
