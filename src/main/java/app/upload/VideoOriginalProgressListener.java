/*
 * Reports the bytes sent for a video's main file as the added-done value of the video task's
 * transfer progress.
 */
package app.upload;

import app.core.IMKit;

public class VideoOriginalProgressListener implements IMKit.ProgressListener {
  public final VideoSendHandler.VideoSendTask task;

  public VideoOriginalProgressListener(VideoSendHandler.VideoSendTask task) {
    this.task = task;
  }

  @Override
  public void onProgress(long len, long total) {
    task.progress.setAddedDone(len);
  }
}
