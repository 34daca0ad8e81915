// Stand-in for Google Play services' GoogleApi, the base of the task-based API clients. Only its
// constructor is called (by the first commit's wearable residue).
package com.google.android.gms.common.api;

import android.content.Context;

public abstract class GoogleApi<O> {

    protected GoogleApi(Context context, Api<O> api, O options, Settings settings) {
    }

    /** Stand-in for GoogleApi.Settings. */
    public static class Settings {
    }
}
