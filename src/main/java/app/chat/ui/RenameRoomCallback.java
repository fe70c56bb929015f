package app.chat.ui;

import app.core.RestCallback;


/**
 * Closes the folder edit sheet once updateRoomFolder succeeds.
 */
public class RenameRoomCallback extends RestCallback {
    public final RenameRoomClickListener owner;

    public RenameRoomCallback(RenameRoomClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Object result) {

        owner.dialog.dismiss();
    }
}
