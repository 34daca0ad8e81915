/*
 * Declares the task-based client for wearable data items: callers read, write and delete items,
 * open asset contents and add or remove change listeners, and each call returns a Task instead of
 * a result object. Both constructors fix the API to Wearable.API with a null third argument, so
 * instances differ only in the Activity or Context and the Settings given. The operations mirror
 * DataApi's, but with no GoogleApiClient argument.
 */
package com.google.android.gms.wearable;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Every operation is abstract, so a concrete subclass decides how each Task is produced and
 * completed.
 */
public abstract class DataClient extends com.google.android.gms.common.api.GoogleApi<Wearable.WearableOptions> {
    /**
     * Must equal DataApi.ACTION_DATA_CHANGED, which declares the same literal.
     */
    public static final String ACTION_DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";
    /**
     * Values 0 and 1 repeat DataApi.FILTER_LITERAL and DataApi.FILTER_PREFIX; change both together.
     */
    public static final int FILTER_LITERAL = 0;
    public static final int FILTER_PREFIX = 1;

    /**
     * The Activity form passes the activity itself to GoogleApi; the Context form below accepts
     * any Context.
     */
    public DataClient(@android.support.annotation.NonNull Activity activity,
            @android.support.annotation.NonNull com.google.android.gms.common.api.GoogleApi.Settings options) {
        super(activity, Wearable.API, null, options);
    }

    public DataClient(@android.support.annotation.NonNull Context context,
            @android.support.annotation.NonNull com.google.android.gms.common.api.GoogleApi.Settings options) {
        super(context, Wearable.API, null, options);
    }

    /**
     * Yields the DataItem directly, where DataApi wraps it in a DataItemResult.
     */
    public abstract com.google.android.gms.tasks.Task<DataItem> getDataItem(@android.support.annotation.NonNull Uri uri);

    /**
     * One of three getDataItems overloads: no arguments, a Uri, or a Uri plus a filter int that
     * takes the values 0 or 1 above.
     */
    public abstract com.google.android.gms.tasks.Task<DataItemBuffer> getDataItems(@android.support.annotation.NonNull Uri uri, int filter);

    /**
     * The overload below takes a DataItemAsset instead; both yield the same GetFdForAssetResponse
     * type.
     */
    public abstract com.google.android.gms.tasks.Task<GetFdForAssetResponse> getFdForAsset(@android.support.annotation.NonNull Asset asset);

    public abstract com.google.android.gms.tasks.Task<Void> addListener(@android.support.annotation.NonNull OnDataChangedListener listener);

    /**
     * Same as the one-argument addListener, plus a Uri and a filter int.
     */
    public abstract com.google.android.gms.tasks.Task<Void> addListener(@android.support.annotation.NonNull OnDataChangedListener listener,
            @android.support.annotation.NonNull Uri uri, int filter);

    public abstract com.google.android.gms.tasks.Task<GetFdForAssetResponse> getFdForAsset(@android.support.annotation.NonNull DataItemAsset assetItem);

    public abstract com.google.android.gms.tasks.Task<DataItem> putDataItem(@android.support.annotation.NonNull PutDataRequest request);

    public abstract com.google.android.gms.tasks.Task<DataItemBuffer> getDataItems(@android.support.annotation.NonNull Uri uri);

    /**
     * Integer here stands where DataApi returns its count result DeleteDataItemsResult.
     */
    public abstract com.google.android.gms.tasks.Task<Integer> deleteDataItems(@android.support.annotation.NonNull Uri uri, int filter);

    /**
     * Yields Boolean while addListener yields Void, so add and remove do not share a result type.
     */
    public abstract com.google.android.gms.tasks.Task<Boolean> removeListener(@android.support.annotation.NonNull OnDataChangedListener listener);

    /**
     * Task-based counterpart of DataApi's count result, carried here as an Integer.
     */
    public abstract com.google.android.gms.tasks.Task<Integer> deleteDataItems(@android.support.annotation.NonNull Uri uri);

    /**
     * The only DataItemBuffer-returning method here that takes no Uri.
     */
    public abstract com.google.android.gms.tasks.Task<DataItemBuffer> getDataItems();

    /** Listener receiving buffers of data events. */
    public interface OnDataChangedListener extends DataApi.DataListener {
        /**
         * The signature matches DataApi.DataListener's, so any OnDataChangedListener is also a
         * DataListener.
         */
        @Override
        void onDataChanged(@android.support.annotation.NonNull DataEventBuffer dataEvents);
    }

    /** Holder giving access to an asset's contents. */
    public abstract static class GetFdForAssetResponse implements com.google.android.gms.common.api.Releasable {
        /**
         * Named getFdForAsset here, where DataApi's result interface calls the same accessor
         * getFd.
         */
        public abstract ParcelFileDescriptor getFdForAsset();

        public abstract InputStream getInputStream();
    }

    /**
     * Has no members and is dropped at compile time, so nothing checks it at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FilterType {}
}
