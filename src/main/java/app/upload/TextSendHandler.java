/*
 * Sends new or reply text messages and edits of earlier ones. When the text contains a URL found
 * by MessageUtil, the message is sent only after UrlPreviewUtil finishes fetching a preview. If
 * the fetch fails, the URL is cleared and the message is sent anyway. Edits look up the stored
 * message by id inside an asynchronous Realm transaction.
 */
package app.upload;

import android.text.TextUtils;
import android.util.Log;

import app.chat.MessagePacket;
import app.chat2.UrlPreviewUtil;
import app.core.IMKit;
import app.core.MessageUtil;

import io.realm.Realm;

public class TextSendHandler extends SendHandler {

  public TextSendHandler(String conversationId) {
    super(conversationId);
  }

  public void sendReply(String text, MessagePacket replyTo) {
    IMKit.logDebug("SendTextHandler", "send reply");
    if (TextUtils.isEmpty(text)) {
      Log.e("SendTextHandler", "empty text");
      return;
    }

    MessagePacket message = newMessage();
    message.setMessage(text);
    message.setMessageType("text");
    if (replyTo != null) {
      message.setReply(replyTo);
    }

    // The URL is looked for in the message text; if one is found, sending waits for the preview
    // fetch.
    String url = MessageUtil.extractUrl(message.getMessage());
    if (!TextUtils.isEmpty(url)) {
      fetchPreviewThenSend(url, prepareMessage(message));
    } else {
      dispatchMessage(prepareMessage(message));
    }
  }

  public void sendEdit(String text, MessagePacket toEditMessage) {
    IMKit.logDebug("SendTextHandler", "sendEdited ");
    if (TextUtils.isEmpty(text)) {
      Log.e("SendTextHandler", "empty text");
      return;
    }

    final String messageId = toEditMessage.getMessageId();
    // The edit runs on Realm's background transaction thread, so the message is looked up again by
    // id there; a missing message is logged and nothing is sent.
    IMKit.getInstance().getRealm().executeTransactionAsync(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        MessagePacket message = realm.where(MessagePacket.class).equalTo("messageId", messageId).findFirst();
        if (message == null) {
          Log.e("SendTextHandler", "cannot find editing message with id " + messageId);
          return;
        }

        try {
          message.setMessage(text);
          String url = MessageUtil.extractUrl(text);
          // originalUrl holds the found URL for the preview, or is cleared to an empty string so
          // an earlier URL does not stay on the edited message.
          if (!TextUtils.isEmpty(url)) {
            message.setOriginalUrl(url);
            fetchPreviewThenSend(url, message);
          } else {
            message.setOriginalUrl("");
            // dispatchMessage sends a detached copy, because this message is managed by the
            // transaction's Realm.
            dispatchMessage(message);
          }
        } catch (Exception e) {
          Log.e("SendTextHandler", "sendEdited", e);
        }
      }
    });
  }

  public final void fetchPreviewThenSend(String url, final MessagePacket message) {
    IMKit.logDebug("SendTextHandler", "fetchUrlPreview " + url);
    // Either callback ends by dispatching the message, with a preview on success or without one on
    // error.
    UrlPreviewUtil.fetchUrlPreview(url, message, new UrlPreviewUtil.UrlPreviewCallback() {
      @Override
      public void onError(Exception e) {
        Log.e("SendTextHandler", "fetchUrlPreview onError", e);
        try {
          IMKit.getInstance().getRealm().beginTransaction();
          // Clearing originalUrl and saving the message lets it go out as plain text after a
          // failed preview.
          message.setOriginalUrl("");
          IMKit.getInstance().getRealm().copyToRealmOrUpdate(message);
          IMKit.getInstance().getRealm().commitTransaction();
          dispatchMessage(message);
        } catch (Exception e1) {
          Log.e("SendTextHandler", "fetchUrlPreview", e1);
        }
      }

      @Override
      public void onSuccess(MessagePacket message) {
        dispatchMessage(message);
      }
    });
  }
}
