package app.chat.ui;

import app.chat.TokenStore;
import app.core.RestCallback;

import java.util.List;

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
        List<TokenStore> folders = (List<TokenStore>) result;

        owner.dialog.dismiss();
    }
}
