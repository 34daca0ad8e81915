// Stand-in for the obfuscated FirebaseApp token API (c_2) that the first commit's
// com.google.firebase.f residue calls. Nothing in the app reaches it, so it is only declared.
package com.google.firebase;

import com.google.android.gms.tasks.Task;

public abstract class c_2 {

    /** getToken */
    public abstract Task<com.google.firebase.b.b> a(boolean forceRefresh);

    /** getUid */
    public abstract String e();

    /** addIdTokenListener */
    public abstract void a(b listener);

    /** removeIdTokenListener */
    public abstract void b(b listener);

    /** Stand-in for FirebaseApp.IdTokenListener. */
    public interface b {
    }
}
