package app.chat.ui;

import app.core.ChatSession;

import java.util.TimerTask;

public class PlayerUpdateTask extends TimerTask
{
    @Override
    public void run()
    {
        // This runs on the timer thread, so the session calls are posted to the session handler.
        ChatSession.getInstance().getHandler().post(()->
        {
            ChatSession.getInstance().getBadge(null);
            ChatSession.getInstance().getRooms(
                0, 10, true, null);
        });
    }
}
