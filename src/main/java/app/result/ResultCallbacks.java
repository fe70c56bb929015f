/*
 * Splits each delivered result by its Status. On success the whole result goes to onSuccess. On
 * failure only the Status goes to onFailure, and a Releasable result is then released. onResult is
 * final, so subclasses implement only the two hooks.
 */
package app.result;

import android.util.Log;

import com.google.android.gms.common.api.Status;

public abstract class ResultCallbacks<R extends Result> implements ResultCallback<R> {
    @Override
    public final void onResult(R result) {
        Status status = result.getStatus();
        if (status.isSuccess()) {
            onSuccess(result);
            return;
        }
        onFailure(status);
        // Release happens only on failure; on success the result is left to onSuccess. A
        // RuntimeException from release is logged and does not leave the callback.
        if (result instanceof Releasable) {
            try {
                ((Releasable) result).release();
            } catch (RuntimeException e) {
                Log.w("ResultCallbacks", "Unable to release ".concat(String.valueOf(result)), e);
            }
        }
    }

    public abstract void onFailure(Status status);

    public abstract void onSuccess(R r);
}
