package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Status;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.Nullable;

@Deprecated
public interface e {
    /**
     * Same literal as f.b; keep the two action strings identical.
     */
    String a = "com.google.android.gms.wearable.CHANNEL_EVENT";

    com.google.android.gms.common.api.PendingResult<Status> a(com.google.android.gms.common.api.GoogleApiClient client, a_2 listener);

    com.google.android.gms.common.api.PendingResult<c> a(com.google.android.gms.common.api.GoogleApiClient client, String targetNodeId,
            String path);

    com.google.android.gms.common.api.PendingResult<Status> b(com.google.android.gms.common.api.GoogleApiClient client, a_2 listener);

    /**
     * Source retention only; the annotation leaves no trace in compiled classes.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface b {}

    /** Callbacks for channel events. */
    @Deprecated
    interface a_2 {
        /**
         * Values 0 to 3 repeat the constants in f.b; change both sets together.
         */
        int a = 0;
        int b = 1;
        int c_3 = 2;
        int d_3 = 3;

        void a(d channel);

        void a(d channel, int closeReason, int appSpecificErrorCode);

        void b(d channel, int closeReason, int appSpecificErrorCode);

        void c(d channel, int closeReason, int appSpecificErrorCode);
    }

    /**
     * The channel getter is nullable, so check it before use.
     */
    @Deprecated
    interface c extends com.google.android.gms.common.api.Result {
        /** Returns the channel, if one was created. */
        @Nullable
        d b();
    }
}
