package com.google.android.gms.wearable;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Both constructors pass z.f and a null third argument, so instances differ only in the host and
 * options given.
 */
public abstract class f extends com.google.android.gms.common.api.GoogleApi<z.a_2> {
    /**
     * Must equal e.a, which declares the same literal.
     */
    public static final String b = "com.google.android.gms.wearable.CHANNEL_EVENT";

    public f(@android.support.annotation.NonNull Activity activity,
            @android.support.annotation.NonNull com.google.android.gms.common.api.GoogleApi.Settings options) {
        super(activity, z.f, null, options);
    }

    public f(@android.support.annotation.NonNull Context context,
            @android.support.annotation.NonNull com.google.android.gms.common.api.GoogleApi.Settings options) {
        super(context, z.f, null, options);
    }

    public abstract com.google.android.gms.tasks.Task<Void> a(@android.support.annotation.NonNull f.a_2 channel);

    public abstract com.google.android.gms.tasks.Task<Void> a(@android.support.annotation.NonNull f.a_2 channel, int errorCode);

    public abstract com.google.android.gms.tasks.Task<Void> a(@android.support.annotation.NonNull f.a_2 channel,
            @android.support.annotation.NonNull Uri fileUri);

    public abstract com.google.android.gms.tasks.Task<Void> a(@android.support.annotation.NonNull f.a_2 channel,
            @android.support.annotation.NonNull Uri fileUri, long startOffset, long length);

    public abstract com.google.android.gms.tasks.Task<Void> a(@android.support.annotation.NonNull f.a_2 channel,
            @android.support.annotation.NonNull Uri fileUri, boolean append);

    public abstract com.google.android.gms.tasks.Task<Void> a(@android.support.annotation.NonNull f.a_2 channel,
            @android.support.annotation.NonNull b callback);

    public abstract com.google.android.gms.tasks.Task<Void> a(@android.support.annotation.NonNull b callback);

    /**
     * The resulting a_2 is the channel value that every other method here takes as input.
     */
    public abstract com.google.android.gms.tasks.Task<f.a_2> a(@android.support.annotation.NonNull String targetNodeId,
            @android.support.annotation.NonNull String path);

    public abstract com.google.android.gms.tasks.Task<InputStream> b(@android.support.annotation.NonNull f.a_2 channel);

    /**
     * Unlike the Void-returning a overloads with the same arguments, this yields a Boolean result.
     */
    public abstract com.google.android.gms.tasks.Task<Boolean> b(@android.support.annotation.NonNull f.a_2 channel,
            @android.support.annotation.NonNull b callback);

    /**
     * Boolean counterpart of a(b), matching the b/a pairing above.
     */
    public abstract com.google.android.gms.tasks.Task<Boolean> b(@android.support.annotation.NonNull b callback);

    public abstract com.google.android.gms.tasks.Task<OutputStream> c(@android.support.annotation.NonNull f.a_2 channel);

    /** Channel info. */
    public interface a_2 extends Parcelable {
        String a();

        String b();
    }

    /**
     * Source retention only; no runtime check uses this annotation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface c {}

    /** Channel callback; every method does nothing by default. */
    public static class b {
        /**
         * Same values 0 to 3 as e.a_2; keep both sets matching.
         */
        public static final int a = 0;
        public static final int b = 1;
        public static final int c = 2;
        public static final int d = 3;

        /**
         * Subclasses override only the events they need; the rest stay empty.
         */
        public void a(@android.support.annotation.NonNull f.a_2 channel) {}

        public void a(@android.support.annotation.NonNull f.a_2 channel, int closeReason, int appSpecificErrorCode) {}

        public void b(@android.support.annotation.NonNull f.a_2 channel, int closeReason, int appSpecificErrorCode) {}

        public void c(@android.support.annotation.NonNull f.a_2 channel, int closeReason, int appSpecificErrorCode) {}
    }
}
