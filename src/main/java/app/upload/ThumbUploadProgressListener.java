/*
 * Reports the bytes sent for an ImageItem's thumbnail file as the base-done value of the image
 * task's transfer progress.
 */
package app.upload;

import app.core.IMKit;

public class ThumbUploadProgressListener implements IMKit.ProgressListener {
  public final ImageSendHandler.ImageSendTask task;

  public ThumbUploadProgressListener(ImageSendHandler.ImageSendTask task) {
    this.task = task;
  }

  @Override
  public void onProgress(long len, long total) {
    task.progress.setBaseDone(len);
  }
}
