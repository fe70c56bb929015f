/*
 * Base for the per-type senders. It holds the conversation id, creates messages addressed to that
 * room, passes them through IMKit's presend step, and then hands them to IMKit for sending.
 * Subclasses call newMessage, prepareMessage and dispatchMessage in that order.
 */
package app.upload;

import app.chat.MessagePacket;
import app.core.IMKit;

import io.realm.Realm;
import io.realm.RealmObject;

public class SendHandler {
  public String conversationId;

  public SendHandler(String conversationId) {
    this.conversationId = conversationId;
  }

  public MessagePacket newMessage() {
    MessagePacket message = new MessagePacket();
    message.setRoom(conversationId);
    return message;
  }

  public String getConversationId() {
    return conversationId;
  }

  public MessagePacket prepareMessage(MessagePacket message) {
    return IMKit.getInstance().presendMessage(message);
  }

  public void dispatchMessage(MessagePacket message) {
    if (RealmObject.isManaged(message) && RealmObject.isValid(message)) {
      // Send a detached copy of a message that still lives in the database
      Realm realm = RealmObject.getRealm(message);
      message = realm.copyFromRealm(message);
    }
    IMKit.getInstance().sendMessage(message);
  }
}
