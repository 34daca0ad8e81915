// Stand-in for Google Play services' Tasks: a task that has already succeeded or failed. As on a
// device, its listeners are called on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Tasks {

    /**
     * This task has only the two listener methods. Play services' Task also offers isComplete,
     * getResult and continuation methods such as continueWith.
     */
    public static <T> Task<T> forResult(final T result) {
        return new Task<T>() {
            @Override
            public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(result);
                    }
                });
                return this;
            }

            @Override
            public Task<T> addOnFailureListener(OnFailureListener listener) {
                return this;
            }
        };
    }

    public static <T> Task<T> forException(final Exception exception) {
        return new Task<T>() {
            @Override
            public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
                return this;
            }

            @Override
            public Task<T> addOnFailureListener(final OnFailureListener listener) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(exception);
                    }
                });
                return this;
            }
        };
    }
}
