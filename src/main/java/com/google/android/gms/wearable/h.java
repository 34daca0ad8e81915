package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.Status;

import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Deprecated
public interface h {
    /**
     * Must equal i.b, which declares the same literal.
     */
    String a = "com.google.android.gms.wearable.DATA_CHANGED";
    /**
     * Values 0 and 1 repeat i.c and i.d_4; change both together.
     */
    int b = 0;
    int c = 1;

    com.google.android.gms.common.api.PendingResult<n> a(com.google.android.gms.common.api.GoogleApiClient googleApiClient);

    com.google.android.gms.common.api.PendingResult<a_2> a(com.google.android.gms.common.api.GoogleApiClient googleApiClient, Uri uri);

    com.google.android.gms.common.api.PendingResult<n> a(com.google.android.gms.common.api.GoogleApiClient googleApiClient, Uri uri,
            int filter);

    com.google.android.gms.common.api.PendingResult<e> a(com.google.android.gms.common.api.GoogleApiClient googleApiClient, Asset asset);

    com.google.android.gms.common.api.PendingResult<Status> a(com.google.android.gms.common.api.GoogleApiClient googleApiClient, b listener);

    com.google.android.gms.common.api.PendingResult<Status> a(com.google.android.gms.common.api.GoogleApiClient googleApiClient, b listener,
            Uri uri, int filter);

    com.google.android.gms.common.api.PendingResult<e> a(com.google.android.gms.common.api.GoogleApiClient googleApiClient, m assetItem);

    com.google.android.gms.common.api.PendingResult<a_2> a(com.google.android.gms.common.api.GoogleApiClient googleApiClient, x request);

    com.google.android.gms.common.api.PendingResult<n> b(com.google.android.gms.common.api.GoogleApiClient googleApiClient, Uri uri);

    /**
     * This count result corresponds to the Integer task from i.b(Uri, int).
     */
    com.google.android.gms.common.api.PendingResult<c> b(com.google.android.gms.common.api.GoogleApiClient googleApiClient, Uri uri,
            int filter);

    com.google.android.gms.common.api.PendingResult<Status> b(com.google.android.gms.common.api.GoogleApiClient googleApiClient, b listener);

    /**
     * Count result; i.c(Uri) is the task-based counterpart returning Integer.
     */
    com.google.android.gms.common.api.PendingResult<c> c(com.google.android.gms.common.api.GoogleApiClient googleApiClient, Uri uri);

    /** Listener receiving buffers of data events. */
    @Deprecated
    interface b {
        void a(k dataEvents);
    }

    /** Result carrying a count. */
    @Deprecated
    interface c extends com.google.android.gms.common.api.Result {
        int b();
    }

    /** Result giving access to an asset's contents. */
    @Deprecated
    interface e extends com.google.android.gms.common.api.Releasable, com.google.android.gms.common.api.Result {
        ParcelFileDescriptor b();

        InputStream c();
    }

    /** Result carrying a single data item. */
    @Deprecated
    interface a_2 extends com.google.android.gms.common.api.Result {
        l b();
    }

    /**
     * Source retention only, so it marks int values without any runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface d {}
}
