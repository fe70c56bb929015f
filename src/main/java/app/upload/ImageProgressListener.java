/*
 * Stores each upload progress byte count as the added-done value of an audio upload task's record.
 */
package app.upload;

import app.core.IMKit;

public class ImageProgressListener implements IMKit.ProgressListener {
  public final AudioSendHandler.AudioUploadTask task;

  public ImageProgressListener(AudioSendHandler.AudioUploadTask task) {
    this.task = task;
  }

  @Override
  public void onProgress(long len, long total) {
    task.uploadRecord.setAddedDone(len);
  }
}
