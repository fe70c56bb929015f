/*
 * Bottom sheet for choosing the chat rooms to send to. The constructor builds a vertical list
 * backed by ForwardRoomAdapter and gathers the rooms the adapter reports as selected into
 * selectedRecipients. It keeps the send button's label and enabled state in step with that count.
 * Rooms come from a Realm query for localStatus 0, sorted newest first, with pending count as the
 * first key when PickerOptions turns on priority sort. Tapping send passes the current list to the
 * SendListener and closes the sheet; the sendIconView only closes it.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.core.IMKit;

import app.chat.ChatRoom;


import io.realm.Sort;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import adapter.ForwardRoomAdapter;

public class RecipientPickerDialog {
    public ImageView sendIconView;
    public TextView sendButton;
    public RecyclerView recipientList;
    /**
     * Keeps the order of selection; a deselect removes the first equal entry.
     */
    public List<ChatRoom> selectedRecipients;

    public com.google.android.material.bottomsheet.BottomSheetDialog dialog;
    public ForwardRoomAdapter adapter;
    public BottomSheetBehavior behavior;

    public RecipientPickerDialog(Context context, SendListener listener) {
        // Create view
        View recipientPickerMenu = View.inflate(context, R.layout.bs_send_recipient_picker, null);

        sendIconView = recipientPickerMenu.findViewById(R.id.sendMessage);
        sendButton = recipientPickerMenu.findViewById(R.id.tvSend);
        recipientList = recipientPickerMenu.findViewById(R.id.verticalRecipientList);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recipientList.setLayoutManager(linearLayoutManager);

        selectedRecipients = new ArrayList<>();
        adapter = new ForwardRoomAdapter();
        adapter.setListener(new ForwardRoomAdapter.OnRoomSelectionListener() {
            @Override
            public void onRoomSelected(ChatRoom chatRoom) {
                // There is no duplicate check here, so the count reflects every select callback
                // the adapter makes.
                selectedRecipients.add(chatRoom);
                sendButton.setEnabled(true);
                // Example: with two rooms chosen, the label is the send string followed by (2);
                // Locale.getDefault formats the digits for the user's locale.
                String btnTxt = context.getString(R.string.s_send) + String.format(Locale.getDefault(), "(%d)", selectedRecipients.size());
                sendButton.setText(btnTxt);
            }

            @Override
            public void onRoomDeselected(ChatRoom chatRoom) {
                selectedRecipients.remove(chatRoom);
                String btnTxt;
                // At zero the button is disabled and the count suffix is dropped, leaving only the
                // send string.
                if (selectedRecipients.size() > 0) {
                    sendButton.setEnabled(true);
                    btnTxt = context.getString(R.string.s_send) + String.format(Locale.getDefault(), "(%d)", selectedRecipients.size());
                } else {
                    sendButton.setEnabled(false);
                    btnTxt = context.getString(R.string.s_send);
                }
                sendButton.setText(btnTxt);
            }
        });

        recipientList.setAdapter(adapter);

        // Fetch data
        List<String> sortKeys = new ArrayList<>();
        List<Sort> sortOrders = new ArrayList<>();

        // Keys and orders are parallel lists paired by index, so the first key is the primary
        // sort. Example: with priority sort on, rooms with more pending items come first and ties
        // are broken by the newest timestamp.
        if (PickerOptions.getInstance().isPrioritySortEnabled()) {
            sortKeys.add("pendingCount");
            sortOrders.add(Sort.DESCENDING);
        }
        sortKeys.add("timestamp");
        sortOrders.add(Sort.DESCENDING);

        // findAll returns live Realm results, so the list the adapter holds follows later database
        // changes.
        RealmResults rooms = IMKit.getInstance()
                .getRealm()
                .where(ChatRoom.class)
                .equalTo("localStatus", 0)
                .findAll()
                .sort(sortKeys.toArray(new String[0]),
                        sortOrders.toArray(new Sort[0]));

        adapter.setRooms(rooms);

        dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(context);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The behavior is looked up once the dialog is shown, when the design_bottom_sheet
                // container can be found.
                FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setPeekHeight(recipientPickerMenu.getHeight());
                // Hiding the sheet by dragging goes through dismissDialog, as the close and send
                // taps do.
                behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {

                    }

                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            dismissDialog();
                        }
                    }
                });
            }
        });
        dialog.setContentView(recipientPickerMenu);
        // A transparent window background lets the layout's own background show through.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // This tap only dismisses the sheet; nothing is sent.
        sendIconView.setOnClickListener((view) -> onCloseClick(view));
        sendButton.setOnClickListener((view) -> onSendClick(listener, view));
    }


    public final void dismissDialog() {
        if (dialog != null) dialog.dismiss();
    }

    public void showDialog() {
        if (dialog != null) dialog.show();
    }

    // Click Listeners
    private void onCloseClick(View v) {
        dismissDialog();
    }

    private void onSendClick(final SendListener listener, View v) {
        // The field itself is passed, not a copy, and it is not cleared afterwards, so later
        // selections change the same list.
        listener.onSend(selectedRecipients);
        dismissDialog();
    }

    // Listeners Interface
    public interface SendListener {
        /**
         * Receives the rooms in the order they were selected.
         */
        void onSend(List<ChatRoom> to);
    }
}
