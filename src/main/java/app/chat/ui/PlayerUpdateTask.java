/*
 * Timer job that, on each run, posts getBadge(null) and getRooms(0, 10, true, null) to IMKit's
 * handler instead of calling them on the timer thread.
 */
package app.chat.ui;

import app.core.IMKit;

import java.util.TimerTask;

public class PlayerUpdateTask extends TimerTask
{
    @Override
    public void run()
    {
        IMKit.getInstance().getHandler().post(()->
        {
            IMKit.getInstance().getBadge(null);
            IMKit.getInstance().getRooms(
                0, 10, true, null);
        });
    }
}
