package com.google.android.gms.wearable;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class i extends com.google.android.gms.common.api.GoogleApi<z.a_2> {
    /**
     * Must equal h.a, which declares the same literal.
     */
    public static final String b = "com.google.android.gms.wearable.DATA_CHANGED";
    /**
     * Values 0 and 1 repeat h.b and h.c; change both together.
     */
    public static final int c = 0;
    public static final int d_4 = 1;

    public i(@android.support.annotation.NonNull Activity activity,
            @android.support.annotation.NonNull com.google.android.gms.common.api.GoogleApi.Settings options) {
        super(activity, z.f, null, options);
    }

    public i(@android.support.annotation.NonNull Context context,
            @android.support.annotation.NonNull com.google.android.gms.common.api.GoogleApi.Settings options) {
        super(context, z.f, null, options);
    }

    public abstract com.google.android.gms.tasks.Task<l> a(@android.support.annotation.NonNull Uri uri);

    public abstract com.google.android.gms.tasks.Task<n> a(@android.support.annotation.NonNull Uri uri, int filter);

    public abstract com.google.android.gms.tasks.Task<b> a(@android.support.annotation.NonNull Asset asset);

    public abstract com.google.android.gms.tasks.Task<Void> a(@android.support.annotation.NonNull c listener);

    public abstract com.google.android.gms.tasks.Task<Void> a(@android.support.annotation.NonNull c listener,
            @android.support.annotation.NonNull Uri uri, int filter);

    public abstract com.google.android.gms.tasks.Task<b> a(@android.support.annotation.NonNull m assetItem);

    public abstract com.google.android.gms.tasks.Task<l> a(@android.support.annotation.NonNull x request);

    public abstract com.google.android.gms.tasks.Task<n> b(@android.support.annotation.NonNull Uri uri);

    /**
     * Integer here stands where h returns its count result c.
     */
    public abstract com.google.android.gms.tasks.Task<Integer> b(@android.support.annotation.NonNull Uri uri, int filter);

    public abstract com.google.android.gms.tasks.Task<Boolean> b(@android.support.annotation.NonNull c listener);

    public abstract com.google.android.gms.tasks.Task<Integer> c(@android.support.annotation.NonNull Uri uri);

    /**
     * The only n-returning method here that takes no Uri.
     */
    public abstract com.google.android.gms.tasks.Task<n> j();

    /** Listener receiving buffers of data events. */
    public interface c extends h.b {
        @Override
        void a(@android.support.annotation.NonNull k dataEvents);
    }

    /** Holder giving access to an asset's contents. */
    public abstract static class b implements com.google.android.gms.common.api.Releasable {
        public abstract ParcelFileDescriptor a();

        public abstract InputStream b();
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface a_2 {}
}
