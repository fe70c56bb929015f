/*
 * Click handler for the call's error dialog. Any button, whatever its `which` value, cancels the
 * dialog first and then passes the stored activity to `CallActivity.endCall`.
 */
package im.call;

import android.content.DialogInterface;

/**
 * The error dialog's button: it closes the dialog and ends the call.
 */
public class ErrorDialogButtonListener implements DialogInterface.OnClickListener {
    /**
     * Set once in the constructor and handed to `endCall` on every click.
     */
    public final CallActivity activity;

    public ErrorDialogButtonListener(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        CallActivity.endCall(activity);
    }
}
