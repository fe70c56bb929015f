/*
 * Abstract handle for a result of type R that is still pending. It exposes only the registration
 * of a listener that receives a Play services Status.
 */
package app.result;

import com.google.android.gms.common.api.Status;

public abstract class PendingResult<R extends Result> {
    public interface StatusListener {
        void onStatus(Status status);
    }

    public abstract void setStatusListener(StatusListener statusListener);
}
