/*
 * Sends a file in one conversation as a file chat message, taken either from a given file with its
 * name, MIME type and extension or from a stored FileItem. Each send starts a task on the serial
 * executor, so uploads run one at a time in the order requested, and lists the task for
 * cancellation by message id. A task builds and prepares the message, registers progress with the
 * transfer monitor and uploads in the background. It then dispatches the message with its file URL
 * and deletes the file, or stores the message as failed.
 */
package app.upload;

import android.os.AsyncTask;
import android.util.Log;

import app.chat.Attachment;
import app.chat.MessagePacket;
import app.chat2.TransferMonitor;
import app.core.IMKit;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Future;

import org.json.JSONObject;

import files.FileItem;

public class FileSendHandler extends SendHandler {
  /**
   * Every entry must be a FileUploadTask, since cancelUpload casts each one.
   */
  public ArrayList<AsyncTask<Void, Void, Void>> pendingTasks;

  public FileSendHandler(String conversationId) {
    super(conversationId);
    this.pendingTasks = new ArrayList<>();
  }

  public void sendFile(File tempFile, String fileName, String mimeType, String extension) {
    FileUploadTask task = new FileUploadTask(tempFile, fileName, mimeType, extension);
    // onPreExecute has already run on this thread when this returns, so the task's message is set
    // before the task is listed.
    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    pendingTasks.add(task);
  }

  public void sendStoredFile(FileItem fileItem) {
    FileUploadTask task = new FileUploadTask(fileItem);
    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    pendingTasks.add(task);
  }

  /**
   * Finds the task by message id, stops both the network future and the task, then stores the
   * message in Realm with retries 99 and the current time; an unknown id changes nothing.
   */
  public void cancelUpload(MessagePacket message) {
    for (AsyncTask<Void, Void, Void> task : pendingTasks) {
      FileUploadTask uploadTask = (FileUploadTask) task;
      if (uploadTask.message.getMessageId().equals(message.getMessageId())) {
        // A task still waiting in the queue or in its pause has no future yet, so only the task
        // itself is cancelled.
        if (uploadTask.uploadFuture != null) {
          uploadTask.uploadFuture.cancel(true);
        }
        uploadTask.cancel(true);

        IMKit.getInstance().getRealm().beginTransaction();
        uploadTask.message.setRetries(99);
        uploadTask.message.setMessageTime(System.currentTimeMillis());
        IMKit.getInstance().getRealm().copyToRealmOrUpdate(uploadTask.message);
        IMKit.getInstance().getRealm().commitTransaction();

        pendingTasks.remove(uploadTask);
        // Stopping right after the removal keeps the for-each from going on over a list it has
        // changed.
        break;
      }
    }
  }

  public class FileUploadTask extends AsyncTask<Void, Void, Void> {
    public File tempFile;
    public String fileName;
    public String mimeType;
    public String extension;
    public MessagePacket message;
    public TransferMonitor.TransferProgress uploadRecord;
    public Attachment response;
    public Future<Attachment> uploadFuture;

    public FileUploadTask(File tempFile, String fileName, String mimeType, String extension) {
      this.tempFile = tempFile;
      this.fileName = fileName;
      this.mimeType = mimeType;
      this.extension = extension;
    }

    public FileUploadTask(FileItem item) {
      // The stored item's own file is uploaded in place, so a successful send deletes the file at
      // that path.
      this.tempFile = new File(item.getPath());
      // Drops the trailing extension from the name. For example, "report.pdf" with extension "pdf"
      // gives "report", and "a.pdf.pdf" gives "a.pdf".
      this.fileName = item.getFileName().endsWith("." + item.getExtension()) ? item.getFileName().substring(0, item.getFileName().length() - item.getExtension().length() - 1) : item.getFileName();
      // MIME type and extension are copied from the item as they are.
      this.mimeType = item.getMimeType();
      this.extension = item.getExtension();
    }

    @Override
    public void onPreExecute() {
      message = newMessage();
      message.setMessageType("file");
      // The MIME type goes both onto the message and into the extra JSON, and is the one passed to
      // the upload.
      message.setMimeType(mimeType);
      message.setSendingFile(tempFile.getAbsolutePath());
      message.setBytes(tempFile.length());
      try {
        JSONObject extra = new JSONObject();
        extra.put("fileName", fileName);
        extra.put("fileExtension", extension);
        extra.put("mimeType", mimeType);
        extra.put("bytes", tempFile.length());
        message.setExtraJson(extra);
      } catch (Exception e) {
        Log.e("SendFileHandler", "create message extra", e);
      }

      // prepareMessage's result replaces the local message, and its id keys the progress record.
      message = prepareMessage(message);

      uploadRecord = new TransferMonitor.TransferProgress(message.getMessageId());
      TransferMonitor.getInstance().putProgress(uploadRecord);
    }

    @Override
    public Void doInBackground(Void... files) {
      try {
        TransferMonitor.getInstance().putProgress(uploadRecord);

        // The total is only added for an existing regular file.
        if (tempFile.exists() && tempFile.isFile()) {
          uploadRecord.setAddedTotal(tempFile.length());
        }

        // Cancelling with interrupt during this pause throws InterruptedException, which is caught
        // below, so no upload is started.
        Thread.sleep(500);
        uploadFuture = IMKit.getInstance().uploadFileToRoom(getConversationId(), tempFile
            .getAbsolutePath(), mimeType, null, new FileProgressListener(this));
        // Blocks until the upload finishes; any exception leaves response null, and the progress
        // record is then not removed.
        response = uploadFuture.get();

        IMKit.logDebug("SendFileHandler", "original completed: " + response.readFileId());

        TransferMonitor.getInstance().removeProgress(uploadRecord);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return null;
    }

    @Override
    public void onPostExecute(Void param) {
      IMKit.logDebug("SendFileHandler", "onPostExecute");

      // Null here means doInBackground threw; a cancelled task gets onCancelled instead of this
      // method.
      if (response == null) {
        Log.e("SendFileHandler", "Upload failure");
        IMKit.getInstance().getRealm().beginTransaction();
        message.setRetries(99);
        message.setMessageTime(System.currentTimeMillis());
        IMKit.getInstance().getRealm().copyToRealmOrUpdate(message);
        IMKit.getInstance().getRealm().commitTransaction();
      } else {
        IMKit.logDebug("SendFileHandler", "original=" + response.toString());
        message.setOriginalUrl(IMKit.getInstance().getFileUrl(response));

        dispatchMessage(message);
        IMKit.logDebug("SendFileHandler", "delete temp file: " + tempFile.getAbsolutePath());
        // The file is deleted only on success; after a failure it stays at the message's
        // sending-file path.
        tempFile.delete();
      }
    }
  }
}
