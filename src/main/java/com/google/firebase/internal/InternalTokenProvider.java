package com.google.firebase.internal;

import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;

@Deprecated
@com.google.android.gms.common.annotation.KeepForSdk
public interface InternalTokenProvider {
    /**
     * Same shape as the static getToken(FirebaseApp, boolean) helper in FirebaseAppHelper, without the app argument.
     */
    @com.google.android.gms.common.annotation.KeepForSdk
    Task<com.google.firebase.auth.GetTokenResult> getAccessToken(boolean refresh);

    @Nullable
    @com.google.android.gms.common.annotation.KeepForSdk
    String getUid();
}
