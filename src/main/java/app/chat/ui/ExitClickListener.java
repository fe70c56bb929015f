/*
 * Forwards a click on the exit view to RoomInfoFragment.showExitDialog, which asks before leaving
 * the room.
 */
package app.chat.ui;

import android.view.View;

public class ExitClickListener implements View.OnClickListener {

    public final RoomInfoFragment fragment;

    public ExitClickListener(RoomInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.showExitDialog();
    }

}
