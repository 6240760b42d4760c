/* Stand-in for the Play services code scanner, which runs inside Google Play services with the
   phone's camera. The code in front of the camera is the Java system property scanner.code:
   with it set the scan succeeds with that value, without it the scan is cancelled. */
package com.google.android.gms.tasks;

/** A scan that has already ended: with its result, or cancelled when there is none. */
public class Task<T> {
    private final T result;

    public Task(T result) { this.result = result; }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        if (result != null) l.onSuccess(result);
        return this;
    }

    public Task<T> addOnCanceledListener(OnCanceledListener l) {
        if (result == null) l.onCanceled();
        return this;
    }

    /** The stand-in camera never fails. */
    public Task<T> addOnFailureListener(OnFailureListener l) { return this; }
}
