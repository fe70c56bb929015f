/*
 * Runnable that records a member's last-read message inside one transaction on the client's Realm.
 * It finds the room by id, then passes a Membership with the user, message id and room id to
 * IMKit.updateRoomMemberProperty. A missing room or an exception is only logged and not rethrown,
 * so executeTransaction still commits.
 */
package app.core;

import android.util.Log;

import app.chat.ChatRoom;
import app.chat.Membership;

import io.realm.Realm;

/**
 * Records a member's last read message for a room.
 */
public class LastReadTask implements Runnable {

    public final IMKit client;
    public final String roomId;
    public final String userId;
    public final String messageId;

    public LastReadTask(IMKit client, String roomId, String userId, String messageId) {
        this.client = client;
        this.roomId = roomId;
        this.userId = userId;
        this.messageId = messageId;
    }

    private void markLastRead(String roomId, String userId, String messageId, Realm realm) {
        try {
            ChatRoom room = realm.where(ChatRoom.class)
                    .equalTo("roomId", roomId).findFirst();

            // An unknown room id stops here without changing anything.
            if (room == null) {
                Log.e("IMKit", "Room not found");
                return;
            }

            Membership membership = new Membership();
            membership.assignClient(userId);
            membership.assignLastRead(messageId);
            // The room id is stored in the membership's note.
            membership.assignNote(roomId);

            IMKit.updateRoomMemberProperty(client, realm, room, membership);
        } catch (Exception e) {
            Log.e("IMKit", "[socket] mOnLastReadEvent", e);
        }
    }

    @Override
    public void run() {
        this.client.getRealm().executeTransaction(realm -> markLastRead(roomId, userId, messageId, realm));
    }
}
