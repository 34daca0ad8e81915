// Stand-in for Google Play services' Task: the outcome of an asynchronous call.
package com.google.android.gms.tasks;

public abstract class Task<T> {

    public abstract Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener);

    public abstract Task<T> addOnFailureListener(OnFailureListener listener);
}
