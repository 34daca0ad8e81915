package com.google.android.gms.wearable;

import android.net.Uri;

import java.util.Map;

@com.google.android.gms.common.util.VisibleForTesting
public interface DataItem extends com.google.android.gms.common.data.Freezable<DataItem> {
    /**
     * Takes bytes and returns a DataItem, so calls can be chained on the result.
     */
    DataItem setData(byte[] data);

    Uri getUri();

    byte[] getData();

    Map<String, DataItemAsset> getAssets();
}
