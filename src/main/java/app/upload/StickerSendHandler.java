/*
 * Sends a sticker message for a non-empty sticker string through the shared prepare-then-dispatch
 * path.
 */
package app.upload;

import android.text.TextUtils;
import android.util.Log;

import app.chat.MessagePacket;
import app.core.IMKit;

public class StickerSendHandler extends SendHandler {

  public StickerSendHandler(String conversationId) {
    super(conversationId);
  }

  public void sendSticker(String sticker) {
    IMKit.logDebug("SendStickerHandler", "send: " + sticker);
    // Null or empty input is logged and dropped, so no message is created.
    if (TextUtils.isEmpty(sticker)) {
      Log.e("SendStickerHandler", "empty sticker");
      return;
    }

    MessagePacket message = newMessage();
    message.setSticker(sticker);
    message.setMessageType("sticker");

    dispatchMessage(prepareMessage(message));
  }
}
