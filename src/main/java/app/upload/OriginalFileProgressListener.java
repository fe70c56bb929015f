/*
 * Reports the bytes sent for the re-encoded original on ImageSendTask's Uri path as the progress's
 * added-done value.
 */
package app.upload;

import app.core.IMKit;

public class OriginalFileProgressListener implements IMKit.ProgressListener {
  public final ImageSendHandler.ImageSendTask task;

  public OriginalFileProgressListener(ImageSendHandler.ImageSendTask task) {
    this.task = task;
  }

  @Override
  public void onProgress(long len, long total) {
    task.progress.setAddedDone(len);
  }
}
