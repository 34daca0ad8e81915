package com.google.android.gms.wearable;

@com.google.android.gms.common.util.VisibleForTesting
public interface DataEvent extends com.google.android.gms.common.data.Freezable<DataEvent> {
    /**
     * These start at 1, unlike the 0-based constants in DataApi and DataClient.
     */
    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    DataItem getDataItem();

    int getType();
}
