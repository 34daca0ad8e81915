// Stand-in for Google Play services' GoogleApi (obfuscated j), the base of the task-based API
// clients. Only its constructor is called (by the first commit's wearable residue).
package com.google.android.gms.common.api;

import android.content.Context;

public abstract class j<O> {

    protected j(Context context, a<O> api, O options, a_2 settings) {
    }

    /** Stand-in for GoogleApi.Settings. */
    public static class a_2 {
    }
}
