/*
 * Reports the bytes sent for the scaled thumbnail on ImageSendTask's Uri path as the progress's
 * base-done value.
 */
package app.upload;

import app.core.IMKit;

public class ThumbFileProgressListener implements IMKit.ProgressListener {
  public final ImageSendHandler.ImageSendTask task;

  public ThumbFileProgressListener(ImageSendHandler.ImageSendTask task) {
    this.task = task;
  }

  @Override
  public void onProgress(long len, long total) {
    task.progress.setBaseDone(len);
  }
}
