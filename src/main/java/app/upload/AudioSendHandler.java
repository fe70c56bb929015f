/*
 * Sends a recorded voice clip in one conversation as an audio chat message, with one background
 * upload task per clip. Each task builds and prepares the message, then registers a progress
 * record with the transfer monitor. It then uploads the file through the core kit and either
 * dispatches the message with its file URL or stores it as failed. Tasks run one after another on
 * the serial executor and sit in a shared list, so a message's upload can be cancelled by its id.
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

public class AudioSendHandler extends SendHandler {
  /**
   * Holds tasks started by sendVoice that are not yet finished or cancelled; cancelUpload casts
   * every entry to AudioUploadTask.
   */
  public ArrayList<AsyncTask<Void, Void, Void>> pendingTasks;

  public AudioSendHandler(String conversationId) {
    super(conversationId);
    this.pendingTasks = new ArrayList<>();
  }

  public void sendVoice(File voiceFile, long durationSeconds) {
    AudioUploadTask task = new AudioUploadTask(voiceFile, durationSeconds);
    // executeOnExecutor runs onPreExecute on the calling thread before returning, so the task's
    // message already exists when the task is listed and cancelUpload can compare its id.
    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    pendingTasks.add(task);
  }

  /**
   * Matches by message id, so the caller's object need not be the task's own instance; if nothing
   * matches, nothing changes.
   */
  public void cancelUpload(MessagePacket message) {
    for (AsyncTask<Void, Void, Void> task : pendingTasks) {
      AudioUploadTask uploadTask = (AudioUploadTask) task;
      if (uploadTask.message.getMessageId().equals(message.getMessageId())) {
        // The future is only set once doInBackground reaches the upload call, so a task still
        // queued or sleeping has none to cancel.
        if (uploadTask.uploadFuture != null) {
          uploadTask.uploadFuture.cancel(true);
        }
        uploadTask.cancel(true);

        // Retries 99 with the current time are the same values onPostExecute stores when an upload
        // fails.
        IMKit.getInstance().getRealm().beginTransaction();
        uploadTask.message.setRetries(99);
        uploadTask.message.setMessageTime(System.currentTimeMillis());
        IMKit.getInstance().getRealm().copyToRealmOrUpdate(uploadTask.message);
        IMKit.getInstance().getRealm().commitTransaction();

        pendingTasks.remove(uploadTask);
        // Leaving the loop right after the removal keeps the for-each from going on over a list it
        // has just changed, which would throw ConcurrentModificationException.
        break;
      }
    }
  }

  public class AudioUploadTask extends AsyncTask<Void, Void, Void> {
    public File voiceFile;
    public MessagePacket message;
    public TransferMonitor.TransferProgress uploadRecord;
    public Attachment response;
    /**
     * Set on the background thread and read by cancelUpload on another thread, hence volatile.
     */
    public volatile Future<Attachment> uploadFuture;
    public long durationSeconds;

    public AudioUploadTask(File tempFile, long durationSeconds) {
      this.voiceFile = tempFile;
      this.durationSeconds = durationSeconds;
    }

    @Override
    public void onPreExecute() {
      message = newMessage();
      message.setMessageType("audio");
      message.setDuration(durationSeconds);
      message.setSendingFile(voiceFile.getAbsolutePath());
      message.setBytes(voiceFile.length());
      try {
        JSONObject extra = new JSONObject();
        extra.put("mimeType", "audio/m4a");
        extra.put("fileExtension", "m4a");
        extra.put("fileName", voiceFile.getName());
        extra.put("bytes", voiceFile.length());
        message.setExtraJson(extra);
      } catch (Exception e) {
        Log.e("SendAudioHandler", "create message extra", e);
      }

      // The task keeps whatever prepareMessage returns, and the progress record is keyed by that
      // message's id.
      message = prepareMessage(message);

      uploadRecord = new TransferMonitor.TransferProgress(message.getMessageId());
      TransferMonitor.getInstance().putProgress(uploadRecord);
    }

    @Override
    public Void doInBackground(Void... files) {
      try {
        TransferMonitor.getInstance().putProgress(uploadRecord);

        if (voiceFile.exists() && voiceFile.isFile()) {
          uploadRecord.setAddedTotal(voiceFile.length());
        }

        // If cancel(true) interrupts this thread during the pause, the InterruptedException is
        // caught below and no upload starts.
        Thread.sleep(500);
        uploadFuture = IMKit.getInstance().uploadFileToRoom(getConversationId(), voiceFile
            .getAbsolutePath(), "audio/m4a", null, new ImageProgressListener(this));
        // get() blocks until the upload ends; a thrown failure leaves response null and skips
        // removing the progress record.
        response = uploadFuture.get();

        IMKit.logDebug("SendAudioHandler", "original completed: " + response.readFileId());

        TransferMonitor.getInstance().removeProgress(uploadRecord);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return null;
    }

    @Override
    public void onPostExecute(Void param) {
      IMKit.logDebug("SendAudioHandler", "onPostExecute");
      // A finished task leaves the list, so a later cancel cannot mark its message failed.
      pendingTasks.remove(this);

      // After cancel(true), AsyncTask calls onCancelled instead of this method, so this branch
      // covers uploads that threw, not user cancels.
      if (response == null) {
        Log.e("SendAudioHandler", "Upload failure");
        IMKit.getInstance().getRealm().beginTransaction();
        message.setRetries(99);
        message.setMessageTime(System.currentTimeMillis());
        IMKit.getInstance().getRealm().copyToRealmOrUpdate(message);
        IMKit.getInstance().getRealm().commitTransaction();
      } else {
        IMKit.logDebug("SendAudioHandler", "original=" + response.toString());
        IMKit.getInstance().getRealm().beginTransaction();
        message.setOriginalUrl(IMKit.getInstance().getFileUrl(response));
        IMKit.getInstance().getRealm().commitTransaction();

        dispatchMessage(message);
        IMKit.logDebug("SendAudioHandler", "delete voice file: " + voiceFile.getAbsolutePath());
        // The clip is deleted only after a successful upload; on failure it stays at the path
        // stored as the message's sending file.
        voiceFile.delete();
      }
    }
  }
}
