/*
 * Sends image messages in a conversation, either from an ImageItem whose thumbnail and file
 * already exist on disk or from a content Uri that is decoded, re-encoded and scaled first. Each
 * request becomes an ImageSendTask on AsyncTask's serial executor, so uploads run one at a time.
 * onPreExecute builds and pre-sends the message and registers a TransferProgress. doInBackground
 * uploads the thumbnail and then the original, and onPostExecute either dispatches the message
 * with both file URLs or marks it failed. The tasks list is shared with cancelUpload, which finds
 * a task by message id.
 */
package app.upload;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.chat.Attachment;
import app.chat.MessagePacket;
import app.chat2.TransferMonitor;
import app.core.IMKit;

import app.media.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ImageSendHandler extends SendHandler {
  /**
   * Tasks started by this handler and searched by cancelUpload; every entry is an ImageSendTask,
   * which the cast in cancelUpload relies on.
   */
  public ArrayList<AsyncTask<Void, Void, Void>> tasks = new ArrayList<>();

  public ImageSendHandler(String conversationId) {
    super(conversationId);
  }

  public void sendImageUri(Context context, Uri uri) {
    ImageSendTask task = new ImageSendTask(context, uri);
    // executeOnExecutor runs onPreExecute on the calling thread before it returns, so the task's
    // message is already set by the time the task enters the list.
    tasks.add(task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR));
  }

  public void sendImageAttachment(ImageItem attachment) {
    ImageSendTask task = new ImageSendTask(attachment);
    tasks.add(task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR));
  }

  public void cancelUpload(MessagePacket message) {
    for (AsyncTask<Void, Void, Void> asyncTask : tasks) {
      ImageSendTask task = (ImageSendTask) asyncTask;
      if (task.message.getMessageId().equals(message.getMessageId())) {
        // Cancel the task
        if (task.uploadFuture != null) {
          // Cancelling the future with interruption stops whichever upload, thumbnail or original,
          // doInBackground is currently blocked on.
          task.uploadFuture.cancel(true);
        }
        // A cancelled AsyncTask does not receive onPostExecute, so the failure state has to be
        // written here instead.
        task.cancel(true);

        // Change the state of message
        IMKit.getInstance().getRealm().beginTransaction();
        // This is the same failed-send marking as the failure branch of onPostExecute: retries set
        // to 99 and the message time reset to now.
        task.message.setRetries(99);
        task.message.setMessageTime(System.currentTimeMillis());
        IMKit.getInstance().getRealm().copyToRealmOrUpdate(task.message);
        IMKit.getInstance().getRealm().commitTransaction();

        // Remove the task
        tasks.remove(task);
        // Returning right after the removal stops the for-each loop from advancing over a modified
        // list, which would throw ConcurrentModificationException.
        return;
      }
    }
  }

  /**
   * One image send. The fields are written by the three AsyncTask stages and read by the progress
   * listeners and by cancelUpload; a null context marks the ImageItem source.
   */
  public class ImageSendTask extends AsyncTask<Void, Void, Void> {
    public Context context;
    public Uri uri;
    public Future<Attachment> uploadFuture;
    public TransferMonitor.TransferProgress progress;
    public MessagePacket message;
    /**
     * On the Uri path this type is used for both uploads and for the extra JSON, since that path
     * always re-encodes to JPEG; the ImageItem path uses the item's own type.
     */
    public String mimeType = "image/jpeg";
    public ImageItem attachment = null;
    /**
     * Width, height and size are filled from the decoded bitmap and the written file on the Uri
     * path only, then copied into the message in onPostExecute.
     */
    public int width;
    public int height;
    public long size;
    /**
     * Upload results. original stays null if any step of doInBackground throws, and onPostExecute
     * treats a null attachment as failure.
     */
    public Attachment thumbnail;
    public Attachment original;

    public ImageSendTask(Context context, Uri uri) {
      this.context = context;
      this.uri = uri;
    }

    public ImageSendTask(ImageItem attachment) {
      this.attachment = attachment;
      this.context = null;
      this.uri = null;
    }

    @Override
    public void onPreExecute() {
      message = newMessage();
      message.setMessageType("image");
      // An ImageItem already knows its size, dimensions and paths, so the message is complete
      // before the upload; a Uri source only gets its dimensions and byte count after decoding.
      if (context == null) {
        message.setWidth(attachment.getWidth());
        message.setHeight(attachment.getHeight());
        message.setLocalThumbnail(attachment.getThumbnailPath());
        message.setSendingFile(attachment.getFilePath());
        message.setMimeType(attachment.getMimeType());
        message.setBytes(attachment.getSize());
        try {
          JSONObject extraJson = new JSONObject();
          extraJson.put("mimeType", attachment.getMimeType());
          extraJson.put("bytes", attachment.getSize());
          message.setExtraJson(extraJson);
        } catch (Exception e) {
          Log.e("SendImageHandler", "create message extra", e);
        }
      } else {
        // The Uri string serves as both the local thumbnail and the sending file until
        // onPostExecute fills in width, height and bytes.
        message.setLocalThumbnail(uri.toString());
        message.setSendingFile(uri.toString());
        message.setMimeType(mimeType);
      }
      // The object returned by prepareMessage is kept from here on, and its message id keys the
      // TransferProgress that the listeners update.
      message = prepareMessage(message);

      progress = new TransferMonitor.TransferProgress(message.getMessageId());
      TransferMonitor.getInstance().putProgress(progress);
    }

    @Override
    public Void doInBackground(Void... params) {
      try {
        if (context == null) {
          TransferMonitor.getInstance().putProgress(progress);
          if (!TextUtils.isEmpty(attachment.getThumbnailPath())) {
            File file = new File(attachment.getThumbnailPath());
            if (file.exists() && file.isFile()) {
              // The base total tracks the thumbnail and the added total tracks the original,
              // matching the base-done and added-done values that the two listeners report.
              progress.setBaseTotal(file.length());
            }
          }
          if (!TextUtils.isEmpty(attachment.getFilePath())) {
            File file = new File(attachment.getFilePath());
            if (file.exists() && file.isFile()) {
              progress.setAddedTotal(file.length());
            }
          }
          Thread.sleep(500);
          // The uploads run one after another. get() blocks until the thumbnail is stored, and
          // uploadFuture is reassigned so that cancelUpload cancels the upload currently in
          // flight.
          uploadFuture = IMKit.getInstance().uploadFileToRoom(getConversationId(), attachment.getThumbnailPath(), "image/jpeg", null, new ThumbUploadProgressListener(this));
          this.thumbnail = uploadFuture.get();
          IMKit.logDebug("SendImageHandler", "thumbnail completed: " + thumbnail.readFileId());

          uploadFuture = IMKit.getInstance().uploadFileToRoom(getConversationId(), attachment.getFilePath(), message.getMimeType(), null, new OriginalUploadProgressListener(this));
          this.original = uploadFuture.get();
          IMKit.logDebug("SendImageHandler", "original completed: " + thumbnail.readFileId());
        } else {
          TransferMonitor.getInstance().putProgress(progress);
          Thread.sleep(500);
          ContextWrapper cw = new ContextWrapper(context);
          long tsLong = System.currentTimeMillis();

          // Glide decodes the Uri to a bitmap and waits at most 120 seconds; a timeout throws and
          // leaves original null.
          Bitmap bitmap = com.bumptech.glide.Glide.with(context).asBitmap().load(uri).submit().get(120, TimeUnit.SECONDS);
          IMKit.logDebug("SendImageHandler", "bitmap size = " + bitmap.getWidth() + "x" + bitmap.getHeight());
          this.width = bitmap.getWidth();
          this.height = bitmap.getHeight();
          // Both cache files share the same millisecond timestamp prefix, so one send produces a
          // matching pair of original and thumbnail files.
          File origFile = new File(cw.getCacheDir(), tsLong + "-oirg.jpg");
          try (FileOutputStream out = new FileOutputStream(origFile)) {
            // The original is re-encoded as JPEG at quality 80, so size and the added total are
            // the length of the re-encoded file, not of the source.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80 /*ignored for PNG*/, out);
          }
          IMKit.logDebug("SendImageHandler", "origFile size = " + origFile.length());
          size = origFile.length();
          progress.setAddedTotal(origFile.length());

          Bitmap thumb;
          // Scales the longer side to 1500 pixels and the other side in proportion, using integer
          // division: 4000x3000 gives 1500x1125, 3000x4000 gives 1125x1500, and 1000x500 is
          // enlarged to 1500x750. Square images take the else branch.
          if (bitmap.getWidth() > bitmap.getHeight()) {
            thumb = Bitmap.createScaledBitmap(bitmap, 1500, bitmap.getHeight() * 1500 / bitmap.getWidth(), false);
          } else {
            thumb = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 1500 / bitmap.getHeight(), 1500, false);
          }
          IMKit.logDebug("SendImageHandler", "thumb size = " + thumb.getWidth() + "x" + thumb.getHeight());
          File thumbFile = new File(cw.getCacheDir(), tsLong + "-thumb.jpg");
          try (FileOutputStream out = new FileOutputStream(thumbFile)) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 80 /*ignored for PNG*/, out);
          }
          IMKit.logDebug("SendImageHandler", "thumbFile size = " + thumbFile.length());
          progress.setBaseTotal(thumbFile.length());

          uploadFuture = IMKit.getInstance().uploadFileToRoom(getConversationId(), thumbFile.getAbsolutePath(), mimeType, null, new ThumbFileProgressListener(this));
          this.thumbnail = uploadFuture.get();
          IMKit.logDebug("SendImageHandler", "thumbnail completed: " + thumbnail.readFileId());

          uploadFuture = IMKit.getInstance().uploadFileToRoom(getConversationId(), origFile.getAbsolutePath(), mimeType, null, new OriginalFileProgressListener(this));
          this.original = uploadFuture.get();
          IMKit.logDebug("SendImageHandler", "original completed: " + thumbnail.readFileId());
        }
        // This line is reached only when both uploads finished without throwing.
        TransferMonitor.getInstance().removeProgress(progress);
      } catch (Exception e) {
        // Any failure ends here and leaves original null for onPostExecute.
        Log.e("SendImageHandler", "send task", e);
      }
      return null;
    }

    @Override
    public void onPostExecute(Void result) {
      IMKit.logDebug("SendImageHandler", "onPostExecute");
      // Both attachments must be present, meaning both uploads succeeded; anything else takes the
      // failure branch.
      if (thumbnail != null && original != null) {
        IMKit.logDebug("SendImageHandler", "thumbnail=" + thumbnail.toString());
        IMKit.logDebug("SendImageHandler", "original=" + original.toString());
        // Only the Uri path learns the dimensions and byte size during the upload, so only that
        // path writes them here, inside a Realm transaction.
        if (context != null) {
          IMKit.getInstance().getRealm().beginTransaction();
          message.setWidth(width);
          message.setHeight(height);
          try {
            message.setBytes(size);
            JSONObject extraJson = new JSONObject();
            extraJson.put("mimeType", mimeType);
            extraJson.put("bytes", size);
            message.setExtraJson(extraJson);
          } catch (Exception e) {
            Log.e("SendImageHandler", "create message extra", e);
          }
          IMKit.getInstance().getRealm().commitTransaction();
        }
        // The server URLs for both uploaded files go into the message before it is sent.
        message.setOriginalUrl(IMKit.getInstance().getFileUrl(original));
        message.setThumbnailUrl(IMKit.getInstance().getFileUrl(thumbnail));
        dispatchMessage(message);
      } else {
        Log.e("SendImageHandler", "Upload failure");
        // Marks the message failed with the same retries value and timestamp that cancelUpload
        // uses, and writes it back to Realm.
        IMKit.getInstance().getRealm().beginTransaction();
        message.setRetries(99);
        message.setMessageTime(System.currentTimeMillis());
        IMKit.getInstance().getRealm().copyToRealmOrUpdate(message);
        IMKit.getInstance().getRealm().commitTransaction();
      }
    }
  }
}
