/*
 * Turns a result of type R into a pending result of type S. transformStatus maps a Status and by
 * default returns it unchanged.
 */
package app.result;

import com.google.android.gms.common.api.Status;

public abstract class ResultTransform<R extends Result, S extends Result> {
    public abstract PendingResult<S> transform(R r);

    public Status transformStatus(Status status) {
        return status;
    }
}
