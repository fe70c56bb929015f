/*
 * Confirm handler of the create-folder sheet. A click reads the typed name and the adapter's
 * selected rooms at that moment and passes them to createRoomFolder. It also passes an
 * AddRoomCallback, which reaches back through the dialog field to close the sheet on success.
 */
package app.chat.ui;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.core.IMKit;

import adapter.CreateFolderRoomAdapter;

public class AddRoomClickListener implements View.OnClickListener {
    public final EditText text;
    public final CreateFolderRoomAdapter adapter;
    public final BottomSheetDialog dialog;

    public AddRoomClickListener(RoomListFragment fragment,
                         EditText text,
                         CreateFolderRoomAdapter adapter,
                         BottomSheetDialog dialog) {
        this.text = text;
        this.adapter = adapter;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        IMKit.getInstance().createRoomFolder(text.getText().toString(), adapter.getSelectedRooms(), new AddRoomCallback(this));
    }
}
