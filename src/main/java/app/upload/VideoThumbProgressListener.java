/*
 * Reports the bytes sent for a video's thumbnail as the base-done value of the video task's
 * transfer progress.
 */
package app.upload;

import app.core.IMKit;

public class VideoThumbProgressListener implements IMKit.ProgressListener {
  public final VideoSendHandler.VideoSendTask task;

  public VideoThumbProgressListener(VideoSendHandler.VideoSendTask task) {
    this.task = task;
  }

  @Override
  public void onProgress(long len, long total) {
    task.progress.setBaseDone(len);
  }
}
