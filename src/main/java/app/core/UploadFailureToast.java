/*
 * Runnable that shows a short toast with the failed upload's HTTP status code, using the context
 * of the upload holder's session.
 */
package app.core;

import android.widget.Toast;

import retrofit2.Response;

public class UploadFailureToast implements Runnable {
    public final IMKit.Upload holder;
    public final Response result;

    public UploadFailureToast(IMKit.Upload holder, Response result) {
        this.holder = holder;
        this.result = result;
    }

    @Override
    public void run() {
        Toast.makeText(holder.session.context, "Upload failure: " + result.code(), Toast.LENGTH_SHORT).show();
    }
}
