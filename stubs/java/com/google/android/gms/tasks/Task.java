// Stand-in for Play services' Task (see FirebaseMessaging): a task that has already succeeded with its result.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Runs the listener at once on this thread; Play services posts it to the main thread.
        listener.onSuccess(result);
        return this;
    }
}
