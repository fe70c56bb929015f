/*
 * Sends video messages whose thumbnail and file already exist on disk. sendVideo starts a
 * VideoSendTask on AsyncTask's serial executor. onPreExecute fills the message from the VideoItem
 * and registers a TransferProgress, doInBackground uploads the thumbnail and then the video, and
 * onPostExecute either dispatches the message with both URLs or marks it failed. The tasks list is
 * shared with cancelUpload, which stops a task by message id; a task is also removed from the list
 * after a successful send.
 */
package app.upload;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.chat.Attachment;
import app.chat.MessagePacket;
import app.chat2.TransferMonitor;
import app.core.IMKit;

import app.media.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class VideoSendHandler extends SendHandler {
  /**
   * Running and pending tasks. Successful tasks remove themselves in onPostExecute, and cancelled
   * ones are removed by cancelUpload.
   */
  public ArrayList<AsyncTask<Void, Void, Void>> tasks = new ArrayList<>();

  public VideoSendHandler(String conversationId) {
    super(conversationId);
  }

  public void sendVideo(VideoItem video) {
    VideoSendTask task = new VideoSendTask(video);
    // onPreExecute runs before executeOnExecutor returns, so the message is already set by the
    // time the task is in the list.
    tasks.add(task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR));
  }

  public void cancelUpload(MessagePacket message) {
    for (AsyncTask<Void, Void, Void> asyncTask : tasks) {
      VideoSendTask task = (VideoSendTask) asyncTask;
      // Message ids are compared with equals, so the argument only needs the same id, not the same
      // object.
      if (task.message.getMessageId().equals(message.getMessageId())) {
        // Cancel the task
        if (task.uploadFuture != null) {
          // Interrupting the current future stops the thumbnail or video upload that
          // doInBackground is waiting on.
          task.uploadFuture.cancel(true);
        }
        // A cancelled task skips onPostExecute, so the failed state is written here.
        task.cancel(true);

        // Change the state of message
        IMKit.getInstance().getRealm().beginTransaction();
        task.message.setRetries(99);
        task.message.setMessageTime(System.currentTimeMillis());
        IMKit.getInstance().getRealm().copyToRealmOrUpdate(task.message);
        IMKit.getInstance().getRealm().commitTransaction();

        // Remove the task
        tasks.remove(task);
        // Returning at once avoids continuing the for-each over a list that was just modified,
        // which would throw ConcurrentModificationException.
        return;
      }
    }
  }

  public class VideoSendTask extends AsyncTask<Void, Void, Void> {

    public MessagePacket message;
    public Future<Attachment> uploadFuture;
    public VideoItem video;
    public TransferMonitor.TransferProgress progress;
    public Attachment thumbnail;
    public Attachment original;

    public VideoSendTask(VideoItem video) {
      this.video = video;
    }

    @Override
    public void onPreExecute() {
      message = newMessage();
      message.setMessageType("video");
      message.setWidth(video.getWidth());
      message.setHeight(video.getHeight());
      message.setLocalThumbnail(video.getThumbnailPath());
      message.setSendingFile(video.getFilePath());
      message.setMimeType(video.getMimeType());
      message.setBytes(video.getSize());
      // Duration arrives in milliseconds and is stored in whole seconds by integer division: 65432
      // ms becomes 65.
      message.setDuration(video.getDuration() / 1000L);
      try {
        JSONObject extraJson = new JSONObject();
        extraJson.put("mimeType", video.getMimeType());
        extraJson.put("bytes", video.getSize());
        // Unlike the image extra JSON, the video extra JSON also carries the file extension.
        extraJson.put("fileExtension", video.getFileExtension());
        message.setExtraJson(extraJson);
      } catch (Exception e) {
        Log.e("SendVideoHandler", "create message extra", e);
      }
      // The pre-sent message replaces the local one, and its id keys the TransferProgress.
      message = prepareMessage(message);

      progress = new TransferMonitor.TransferProgress(message.getMessageId());
      TransferMonitor.getInstance().putProgress(progress);
    }

    @Override
    public Void doInBackground(Void... params) {
      try {
        TransferMonitor.getInstance().putProgress(progress);
        if (!TextUtils.isEmpty(video.getThumbnailPath())) {
          File file = new File(video.getThumbnailPath());
          if (file.exists() && file.isFile()) {
            // Totals are set only for paths that name existing regular files; otherwise they keep
            // whatever value TransferProgress starts with.
            progress.setBaseTotal(file.length());
          }
        }
        if (!TextUtils.isEmpty(video.getFilePath())) {
          File file = new File(video.getFilePath());
          if (file.exists() && file.isFile()) {
            progress.setAddedTotal(file.length());
          }
        }
        Thread.sleep(500);

        // The thumbnail is uploaded as image/jpeg and the video with the message's MIME type. Each
        // get() blocks, so the two uploads run strictly in order.
        uploadFuture = IMKit.getInstance().uploadFileToRoom(getConversationId(), video.getThumbnailPath(), "image/jpeg", null, new VideoThumbProgressListener(this));
        this.thumbnail = uploadFuture.get();
        IMKit.logDebug("SendVideoHandler", "thumbnail completed: " + thumbnail.readFileId());

        uploadFuture = IMKit.getInstance().uploadFileToRoom(getConversationId(), video.getFilePath(), message.getMimeType(), null, new VideoOriginalProgressListener(this));
        this.original = uploadFuture.get();
        IMKit.logDebug("SendVideoHandler", "original completed: " + original.readFileId());
        TransferMonitor.getInstance().removeProgress(progress);
      } catch (Exception e) {
        // Any failure leaves original null, which sends onPostExecute to the failure branch.
        e.printStackTrace();
      }

      return null;
    }

    @Override
    public void onPostExecute(Void result) {
      IMKit.logDebug("SendVideoHandler", "onPostExecute");

      // Success needs both uploads, and the file URLs are written inside a Realm transaction
      // before the message is dispatched.
      if (thumbnail != null && original != null) {
        IMKit.logDebug("SendVideoHandler", "thumbnail=" + thumbnail.toString());
        IMKit.logDebug("SendVideoHandler", "original=" + original.toString());
        IMKit.getInstance().getRealm().beginTransaction();
        message.setOriginalUrl(IMKit.getInstance().getFileUrl(original));
        message.setThumbnailUrl(IMKit.getInstance().getFileUrl(thumbnail));
        IMKit.getInstance().getRealm().commitTransaction();
        dispatchMessage(message);

        // Finished tasks leave the list so that cancelUpload no longer finds them.
        tasks.remove(this);
      } else {
        Log.e("SendVideoHandler", "Upload failure");
        // Failure marking matches cancelUpload: retries set to 99 and a fresh timestamp, written
        // back with copyToRealmOrUpdate.
        IMKit.getInstance().getRealm().beginTransaction();
        message.setRetries(99);
        message.setMessageTime(System.currentTimeMillis());
        IMKit.getInstance().getRealm().copyToRealmOrUpdate(message);
        IMKit.getInstance().getRealm().commitTransaction();
      }
    }
  }
}
