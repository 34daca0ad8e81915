package com.google.android.gms.wearable;

/**
 * Self-typed through data.Freezable, like DataEvent and DataItem.
 */
@com.google.android.gms.common.util.VisibleForTesting
public interface DataItemAsset extends com.google.android.gms.common.data.Freezable<DataItemAsset> {
    String getId();

    String getDataItemKey();
}
