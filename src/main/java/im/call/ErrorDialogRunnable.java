package im.call;

public class ErrorDialogRunnable implements Runnable {
  public final CallActivity activity;
  public final String message;
  public ErrorDialogRunnable(CallActivity activity, String message) {
    this.activity = activity;
    this.message = message;
  }
  // Shows the error dialog only for the first failure of the session.
  @Override public void run() {
    // The flag is set before the dialog shows, so later errors in the same session are dropped and
    // endCall reports RESULT_CANCELED.
    if(!activity.callSession.isFailed()) {
      activity.callSession.setFailed(true);
      CallActivity.showErrorDialog(activity, message);
    }
  }
}
