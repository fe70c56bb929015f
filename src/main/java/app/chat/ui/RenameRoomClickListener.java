/*
 * Confirm handler of the folder edit sheet. A click copies the typed name into the folder through
 * setSummary. It then sends that folder with the adapter's selected rooms to updateRoomFolder, and
 * the RenameRoomCallback closes the sheet through the dialog field on success.
 */
package app.chat.ui;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.core.IMKit;

import app.chat.TokenStore;

import adapter.CreateFolderRoomAdapter;

public class RenameRoomClickListener implements View.OnClickListener {
    public final TokenStore folder;
    public final EditText nameInput;
    public final CreateFolderRoomAdapter adapter;
    public final BottomSheetDialog dialog;

    public RenameRoomClickListener(RoomListFragment fragment,
                            TokenStore folder,
                            EditText nameInput,
                            CreateFolderRoomAdapter adapter,
                            BottomSheetDialog dialog) {
        this.folder = folder;
        this.nameInput = nameInput;
        this.adapter = adapter;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Set before the call, because the name reaches updateRoomFolder only through the folder
        // object passed in.
        folder.setSummary(nameInput.getText().toString());
        IMKit.getInstance().updateRoomFolder(folder, adapter.getSelectedRooms(), new RenameRoomCallback(this));
    }
}
