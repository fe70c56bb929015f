/*
 * Installed as a thread's uncaught-exception handler, it moves to the activity's UI thread, logs
 * the failure and shows a scrollable dialog of the full stack trace. The process keeps running
 * until the user presses Exit, which ends it with status 1.
 */
package im.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

/*
 * Shows uncaught exceptions in a dialog and exits the application.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Tag for the Log.e call that records the crash before the dialog appears.
     */
    private static final String TAG = "AppRTCMobileActivity";
    public final Activity activity;

    public CrashHandler(Activity activity) {
        this.activity = activity;
    }

    private void showFatalError(Throwable exception) {
        // the message of the innermost cause is used as the title
        Throwable rootCause = exception;
        // Walks the cause chain to its end, so a RuntimeException wrapping an IOException("disk
        // full") gives the title "Fatal error: disk full".
        while (rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }
        String description = "Fatal error: " + rootCause.getMessage();
        StringWriter writer = new StringWriter();
        // The outer exception is printed, so the text includes every "Caused by" section and not
        // only the root.
        exception.printStackTrace(new PrintWriter(writer));
        String stackTrace = writer.toString();
        TextView errorView = new TextView(activity);
        errorView.setText(stackTrace);
        // Small 8sp text fits more stack frames on screen; the ScrollView below handles traces
        // longer than the dialog.
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        ScrollView scrollingContainer = new ScrollView(activity);
        scrollingContainer.addView(errorView);
        Log.e(TAG, description + "\n\n" + stackTrace);
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            dialog.dismiss();
            // Dismiss runs first, then the process exits with a non-zero status.
            System.exit(1);
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(description)
                .setView(scrollingContainer)
                .setPositiveButton("Exit", listener)
                .show();
    }

    @Override
    public void uncaughtException(Thread unusedThread, Throwable e) {
        // Dialogs must be built on the UI thread, but the crash may come from any thread, so the
        // work is posted there.
        activity.runOnUiThread(() -> showFatalError(e));
    }

}
