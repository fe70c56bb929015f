/*
 * Asks the server for a room's newest messages on a timer. run hands pollMessages to the kit's
 * handler, which finds the room's newest stored message in Realm and sends its id as the starting
 * point of a request for up to 10 messages, then requests the room itself. Only failures of the
 * message request are logged.
 */
package app.chat.ui;

import android.util.Log;

import app.core.IMKit;
import app.core.ApiResponse;
import app.core.RestCallback;

import app.chat.MessagePacket;
import app.chat.PagedResult;

import io.realm.Sort;

import retrofit2.Call;

import java.util.TimerTask;

public class ChatPollingTask extends TimerTask
{
    public String roomId;
    
    public ChatPollingTask(String roomId) {
        this.roomId = roomId;
    }

    private void pollMessages() {
        MessagePacket lastMessage = null;
        try {
            lastMessage = IMKit.getInstance().getRealm()
                    .where(MessagePacket.class)
                    .equalTo("room", roomId)
                    .sort("messageTime", Sort.DESCENDING)
                    .findFirst();
        } catch (Exception e){
            Log.e("ChatPollingTask", "polling task", e);
        }
        // With no stored message, or a failed query, an empty id is sent.
        String lastMessageId = (lastMessage != null) ? lastMessage.getMessageId() : "";

        IMKit.getInstance().getRoomMessages(roomId, "", lastMessageId, 10, new RestCallback<PagedResult<MessagePacket>>() {
            @Override
            public void onSuccess(PagedResult<MessagePacket> response) {

            }

            @Override
            public void onFailure(Call<ApiResponse<PagedResult<MessagePacket>>> error, Throwable cause) {
                Log.e("ChatPollingTask", "Room Messages PollingTask Error", cause);
            }
        });

        IMKit.getInstance().getRoom(roomId, null);

    }
    @Override
    public void run() {
        // run is called on the timer's thread; posting moves the Realm query and both requests
        // onto the handler's thread.
        IMKit.getInstance().getHandler().post(this::pollMessages);
    }
}
