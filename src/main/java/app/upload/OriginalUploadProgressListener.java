/*
 * Reports the bytes sent for an ImageItem's original file as the added-done value of the image
 * task's transfer progress.
 */
package app.upload;

import app.core.IMKit;

public class OriginalUploadProgressListener implements IMKit.ProgressListener {
  public final ImageSendHandler.ImageSendTask task;

  public OriginalUploadProgressListener(ImageSendHandler.ImageSendTask task) {
    this.task = task;
  }

  @Override
  public void onProgress(long len, long total) {
    task.progress.setAddedDone(len);
  }
}
