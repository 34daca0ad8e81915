package com.google.firebase.f;

import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;

@Deprecated
@com.google.android.gms.common.annotation.KeepForSdk
public interface b {
    /**
     * Same shape as the static a(c_2, boolean) helper in a_2, without the app argument.
     */
    @com.google.android.gms.common.annotation.KeepForSdk
    Task<com.google.firebase.b.b> a(boolean refresh);

    @Nullable
    @com.google.android.gms.common.annotation.KeepForSdk
    String a();
}
