package app.chat.ui;

import app.chat.TokenStore;
import app.core.RestCallback;

import java.util.List;

/**
 * Closes the create-folder sheet once createRoomFolder succeeds.
 */
public class AddRoomCallback extends RestCallback {
    public final AddRoomClickListener owner;

    public AddRoomCallback(AddRoomClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Object result) {
        List<TokenStore> folders = (List<TokenStore>) result;

        owner.dialog.dismiss();
    }
}
