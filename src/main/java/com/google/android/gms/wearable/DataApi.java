/*
 * Declares the PendingResult-based data layer: items are read by URI, written with putDataItem and
 * deleted with a count of the removed items, and a DataListener that receives a DataEventBuffer
 * watches them. Asset contents come back as a file descriptor or a stream in GetFdForAssetResult.
 * The filter ints choose whether a URI is matched literally or as a prefix.
 */
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.Status;

import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Deprecated
public interface DataApi {
    /**
     * Must equal DataClient.ACTION_DATA_CHANGED, which declares the same literal.
     */
    String ACTION_DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";
    /**
     * Values 0 and 1 repeat DataClient.FILTER_LITERAL and DataClient.FILTER_PREFIX; change both together.
     */
    int FILTER_LITERAL = 0;
    int FILTER_PREFIX = 1;

    /**
     * There are three getDataItems overloads: this one takes no URI, the one below takes a URI and
     * a filter, and a later one takes only a URI.
     */
    com.google.android.gms.common.api.PendingResult<DataItemBuffer> getDataItems(com.google.android.gms.common.api.GoogleApiClient googleApiClient);

    com.google.android.gms.common.api.PendingResult<DataItemResult> getDataItem(com.google.android.gms.common.api.GoogleApiClient googleApiClient, Uri uri);

    com.google.android.gms.common.api.PendingResult<DataItemBuffer> getDataItems(com.google.android.gms.common.api.GoogleApiClient googleApiClient, Uri uri,
            int filter);

    /**
     * An asset can be named by an Asset or, in the overload below, by a DataItemAsset taken from a
     * DataItem's asset map; both give a GetFdForAssetResult.
     */
    com.google.android.gms.common.api.PendingResult<GetFdForAssetResult> getFdForAsset(com.google.android.gms.common.api.GoogleApiClient googleApiClient, Asset asset);

    com.google.android.gms.common.api.PendingResult<Status> addListener(com.google.android.gms.common.api.GoogleApiClient googleApiClient, DataListener listener);

    /**
     * The URI and filter limit which items this listener is told about, whereas the two-argument
     * addListener sets no such limit.
     */
    com.google.android.gms.common.api.PendingResult<Status> addListener(com.google.android.gms.common.api.GoogleApiClient googleApiClient, DataListener listener,
            Uri uri, int filter);

    com.google.android.gms.common.api.PendingResult<GetFdForAssetResult> getFdForAsset(com.google.android.gms.common.api.GoogleApiClient googleApiClient, DataItemAsset assetItem);

    /**
     * The DataItemResult answer carries a DataItem, read through getDataItem, next to the status
     * of the write.
     */
    com.google.android.gms.common.api.PendingResult<DataItemResult> putDataItem(com.google.android.gms.common.api.GoogleApiClient googleApiClient, PutDataRequest request);

    com.google.android.gms.common.api.PendingResult<DataItemBuffer> getDataItems(com.google.android.gms.common.api.GoogleApiClient googleApiClient, Uri uri);

    /**
     * This count result corresponds to the Integer task from DataClient.deleteDataItems(Uri, int).
     */
    com.google.android.gms.common.api.PendingResult<DeleteDataItemsResult> deleteDataItems(com.google.android.gms.common.api.GoogleApiClient googleApiClient, Uri uri,
            int filter);

    com.google.android.gms.common.api.PendingResult<Status> removeListener(com.google.android.gms.common.api.GoogleApiClient googleApiClient, DataListener listener);

    /**
     * Count result; DataClient.deleteDataItems(Uri) is the task-based counterpart returning Integer.
     */
    com.google.android.gms.common.api.PendingResult<DeleteDataItemsResult> deleteDataItems(com.google.android.gms.common.api.GoogleApiClient googleApiClient, Uri uri);

    /** Listener receiving buffers of data events. */
    @Deprecated
    interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    /** Result carrying a count. */
    @Deprecated
    interface DeleteDataItemsResult extends com.google.android.gms.common.api.Result {
        int getNumDeleted();
    }

    /** Result giving access to an asset's contents. */
    @Deprecated
    interface GetFdForAssetResult extends com.google.android.gms.common.api.Releasable, com.google.android.gms.common.api.Result {
        /**
         * Being Releasable, this result has a release method, to be called once the descriptor or
         * stream is no longer needed.
         */
        ParcelFileDescriptor getFd();

        InputStream getInputStream();
    }

    /** Result carrying a single data item. */
    @Deprecated
    interface DataItemResult extends com.google.android.gms.common.api.Result {
        DataItem getDataItem();
    }

    /**
     * Source retention only: FilterType stays out of class files and has no elements.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface FilterType {}
}
