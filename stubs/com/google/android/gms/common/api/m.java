// Stand-in for Google Play services' PendingResult (obfuscated m): a result that is handed to a
// callback once it is known.
package com.google.android.gms.common.api;

public interface m<R extends s> {
    /** setResultCallback */
    void a(t<R> callback);
}
