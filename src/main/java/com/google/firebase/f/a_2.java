package com.google.firebase.f;

import com.google.android.gms.tasks.Task;
import com.google.firebase.b_2;
import com.google.firebase.c_2;

/**
 * Static helpers that delegate to the given app instance.
 */
@Deprecated
@com.google.android.gms.common.annotation.KeepForSdk
public class a_2 {
    /**
     * Passes refresh straight to the given app and returns its task unchanged.
     */
    @com.google.android.gms.common.annotation.KeepForSdk
    public static Task<com.google.firebase.b.b> a(c_2 app, boolean refresh) {
        return app.a(refresh);
    }

    @com.google.android.gms.common.annotation.KeepForSdk
    public static String a(c_2 app) throws b_2 {
        return app.e();
    }

    @com.google.android.gms.common.annotation.KeepForSdk
    public static void a(c_2 app, c_2.b listener) {
        app.a(listener);
    }

    @com.google.android.gms.common.annotation.KeepForSdk
    public static void b(c_2 app, c_2.b listener) {
        app.b(listener);
    }
}
