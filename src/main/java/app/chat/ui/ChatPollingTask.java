package app.chat.ui;

import android.util.Log;

import app.core.ChatSession;
import app.core.RestCallback;

import app.chat.MessagePacket;
import app.chat.PagedResult;

import app.db.SortOrder;

import app.net.CallError;

import java.util.TimerTask;

/**
 * Runs on the timer thread but only posts the poll to the session handler, so the query and
 * network calls run on that handler's thread.
 */
public class ChatPollingTask extends TimerTask
{
    public String roomId;
    
    public ChatPollingTask(String roomId) {
        this.roomId = roomId;
    }

    private void pollMessages() {
        MessagePacket lastMessage = null;
        try {
            lastMessage = ChatSession.getInstance().getRealm()
                    .B0(MessagePacket.class)
                    .j("room", roomId)
                    .z("messageTimeMS", SortOrder.DESCENDING)
                    .m();
        } catch (Exception e){
            Log.e("ChatPollingTask", "polling task", e);
        }
        // With no stored message for the room, or a failed query, an empty id is passed.
        String lastMessageId = (lastMessage != null) ? lastMessage.getMessageId() : "";

        ChatSession.getInstance().getRoomMessages(roomId, "", lastMessageId, 10, new RestCallback<PagedResult>() {
            @Override
            public void onSuccess(PagedResult response) {

            }

            @Override
            public void onFailure(CallError error, Throwable cause) {
                Log.e("ChatPollingTask", "Room Messages PollingTask Error", cause);
            }
        });

        ChatSession.getInstance().getRoom(roomId, null);

    }
    @Override
    public void run() {
        ChatSession.getInstance().getHandler().post(this::pollMessages);
    }
}
