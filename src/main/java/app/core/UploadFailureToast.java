package app.core;

import android.widget.Toast;

import xj.x_2;

public class UploadFailureToast implements Runnable {
    public final ChatSession.Upload holder;
    public final x_2 result;

    public UploadFailureToast(ChatSession.Upload holder, x_2 result) {
        this.holder = holder;
        this.result = result;
    }

    @Override
    public void run() {
        // Toast needs a thread with a Looper, so this Runnable must run on one.
        Toast.makeText(holder.session.context, "Upload failure: " + result.b(), Toast.LENGTH_SHORT).show();
    }
}
