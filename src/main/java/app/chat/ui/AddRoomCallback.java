/*
 * Keeps the AddRoomClickListener that sent the request and dismisses its dialog in onSuccess;
 * onFailure is not overridden here.
 */
package app.chat.ui;

import app.core.RestCallback;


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

        owner.dialog.dismiss();
    }
}
