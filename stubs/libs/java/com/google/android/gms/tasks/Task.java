// Stand-in for Google Play services' Task: a task that has already succeeded; its complete
// listeners are called on the main thread, as the real ones are.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    public boolean isSuccessful() {
        return true;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    // It never fails, so failure listeners are never called.
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
