/*
 * Stores each upload progress byte count as the added-done value of a file upload task's record.
 */
package app.upload;

import app.core.IMKit;

public class FileProgressListener implements IMKit.ProgressListener {
  public final FileSendHandler.FileUploadTask task;

  public FileProgressListener(FileSendHandler.FileUploadTask task) {
    this.task = task;
  }

  @Override
  public void onProgress(long len, long total) {
    task.uploadRecord.setAddedDone(len);
  }
}
