/*
 * Shows and edits a chat room's name, description and encryption flag, lists its members, and lets
 * the user remove a member or leave the room. onStart titles the action bar, registers for
 * client-ready events, attaches the member adapter and queries Realm for the room. A change
 * listener on that query keeps the form current through showRoom, and onStop removes the listener
 * registrations. Saving writes the fields into the Realm object inside a transaction, then sends
 * the room to the server. Leaving runs kickMember with the current user's id, and success closes
 * the screen and calls exitListener.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.IMKit;
import app.core.RestCallback;
import app.core.SessionListener;

import app.chat.ChatRoom;
import app.chat.UserProfile;

import app.ui.LayoutRes;
import app.ui.MenuRes;
import app.ui.PickerOptions;
import app.ui.StringIds;
import app.ui.ViewIds;

import adapter.RoomMemberAdapter;
import adapter.RoomMemberViewHolder;

import retrofit2.Call;

import io.realm.RealmResults;

public class RoomInfoFragment extends Fragment implements SessionListener {

    public View rootView;
    /**
     * Set by showRoom; saveRoomInfo writes the edited fields into this object.
     */
    public ChatRoom room;
    public String roomId;
    public String roomTitle;

    public RecyclerView recyclerView;
    public EditText roomNameInput;
    public EditText descriptionInput;
    public View primaryActionView;
    public View secondaryActionView;
    public SwitchCompat encryptedSwitch;
    public TextView exitView;
    public RoomMemberAdapter memberAdapter;

    /**
     * Kept so its change listeners can be removed in onStop and before each new query.
     */
    public RealmResults<ChatRoom> rooms;
    /**
     * True when PickerOptions' layout style is SIMPLE. It is read once in onCreate, so a style
     * change only applies to a newly created fragment.
     */
    public boolean simpleMode;

    /**
     * The keys "room_id" and "title" must match the ones onCreate reads back. Renaming either side
     * leaves roomId and roomTitle null.
     */
    public static RoomInfoFragment newInstance(String roomId, String title) {
        Bundle args = new Bundle();
        args.putString("room_id", roomId);
        args.putString("title", title);

        RoomInfoFragment fragment = new RoomInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            this.roomId = this.getArguments().getString("room_id");
            this.roomTitle = this.getArguments().getString("title");
        }

        this.simpleMode = PickerOptions.getInstance().getLayoutStyle().equals(PickerOptions.LayoutStyle.SIMPLE);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // In simple mode no save or exit items are added, so leaving is only possible through
        // exitView.
        if (!simpleMode) {
            // Clearing first removes items other menu owners added, so only this fragment's menu
            // shows.
            menu.clear();
            inflater.inflate(MenuRes.menu_room_info, menu);

            // set color of save menu
            MenuItem editMenuItem = menu.findItem(ViewIds.menu_save);
            if (editMenuItem != null && editMenuItem.getIcon() != null) {
                editMenuItem.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_room_info, container, false);
        recyclerView = rootView.findViewById(ViewIds.room_member_list);
        roomNameInput = rootView.findViewById(ViewIds.room_name_input);
        descriptionInput = rootView.findViewById(ViewIds.room_description_input);
        primaryActionView = rootView.findViewById(ViewIds.room_primary_action);
        secondaryActionView = rootView.findViewById(ViewIds.room_secondary_action);
        exitView = rootView.findViewById(ViewIds.room_exit);
        encryptedSwitch = rootView.findViewById(ViewIds.room_encrypted_switch);

        // Set in both modes, since simple mode has no menu exit item.
        exitView.setOnClickListener(new ExitClickListener(this));

        if (simpleMode) {
            primaryActionView.setVisibility(View.GONE);
            secondaryActionView.setVisibility(View.GONE);
            encryptedSwitch.setVisibility(View.GONE);
        }

        return rootView;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menu_exit) {
            IMKit.logDebug("RoomInfoFragment", "select exit");
            showExitDialog();
            return true;
        } else if (item.getItemId() == ViewIds.menu_save) {
            IMKit.logDebug("RoomInfoFragment", "select save");
            String roomName = roomNameInput.getText().toString();
            // An empty name is logged and nothing is saved. True is still returned, so the item is
            // treated as handled.
            if (TextUtils.isEmpty(roomName)) {
                Log.e("RoomInfoFragment", "empty room name");
                return true;
            } else {
                saveRoomInfo(roomName, descriptionInput.getText().toString());
            }
            return true;
        }

        // False lets the activity or another fragment handle items this menu does not own.
        return false;
    }

    @Override
    public void onStart() {
        IMKit.logDebug("RoomInfoFragment", "onStart");
        super.onStart();

        setActionBarTitle(this.roomTitle);
        // Receives onClientReady while started; onStop removes it again.
        IMKit.getInstance().setConnectionListener(this);

        IMKit.logDebug("RoomInfoFragment", "loadRecyclerView");
        // The adapter is kept across stop and start, but its click listener is set again on every
        // start.
        if (memberAdapter == null) {
            memberAdapter = new RoomMemberAdapter(this.getContext());
        }
        memberAdapter.setListener(moreListener);

        // Attached only once; assigning it again would reset the list on each restart.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(memberAdapter);
        }

        if (recyclerView.getLayoutManager() == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
        }

        recyclerView.invalidateItemDecorations();
        // Removed first, so a restarted screen keeps a single copy of the decoration.
        if (PickerOptions.getInstance().getFooterAdapter() != null) {
            recyclerView.removeItemDecoration(PickerOptions.getInstance().getFooterAdapter());
            recyclerView.addItemDecoration(PickerOptions.getInstance().getFooterAdapter());
        }
        // With no animator, member changes appear at once without item animations.
        recyclerView.setItemAnimator(null);

        IMKit.logDebug("RoomInfoFragment", "loadRoom");
        // show room info
        try {
            // Drops listeners from an earlier query, so repeated starts never leave two listeners
            // on the same query.
            if (rooms != null) {
                rooms.removeAllChangeListeners();
            }
            // Queries the room whose "roomId" equals roomId. RoomRealmListener calls showRoom on
            // each later change, and showRoom is also called once here for the current state.
            rooms = IMKit.getInstance().getRealm()
                    .where(ChatRoom.class)
                    .equalTo("roomId", roomId).findAll();
            // add realm listener and load from realm
            rooms.addChangeListener(new RoomRealmListener(RoomInfoFragment.this));
            // show UI
            showRoom(rooms.first());
        } catch (Exception e) {
            // first() throws on an empty result, so an unknown roomId ends here with the form left
            // empty. The change listener stays attached and fills the form once the room appears.
            Log.e("RoomInfoFragment", "loadRooms", e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cleared only if this fragment is still the registered listener, so a screen that
        // registered later keeps its registration.
        if (IMKit.getInstance().getConnectionListener() == this) {
            IMKit.getInstance().setConnectionListener(null);
        }

        if (rooms != null) {
            rooms.removeAllChangeListeners();
        }
    }

    @Override
    public void onClientReady(IMKit instance) {
        // recreate rebuilds the activity and its fragments, which runs this lifecycle again with
        // the ready client.
        Log.w("RoomInfoFragment", "onIMKitInitialized");
        if (this.getActivity() != null) {
            this.getActivity().recreate();
        }
    }

    public interface RoomExitListener {

        public void onExit();

    }

    /**
     * Builds a new popup menu on each tap, anchored to that row's more button.
     */
    public RoomMemberViewHolder.RoomMemberClickListener moreListener = new RoomMemberViewHolder.RoomMemberClickListener() {
        @Override
        public void onMoreClick(RoomMemberViewHolder viewHolder, final UserProfile user) {
            IMKit.logDebug("RoomInfoFragment", "onClickItemMore:" + user.readUserId());
            final Activity activity = getActivity();
            // Only an AppCompatActivity can host the support popup; with any other activity the
            // tap does nothing.
            if (!(activity instanceof AppCompatActivity)) {
                return;
            }

            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            // create a popup menu on the view
            MenuBuilder menu = new MenuBuilder(appCompatActivity);
            new SupportMenuInflater(appCompatActivity).inflate(MenuRes.menu_room_member, menu);
            // set the menu item listener
            menu.setCallback(new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                    // Any item other than kick returns false and is left to other handlers.
                    if (item.getItemId() == ViewIds.menu_kick) {
                        IMKit.logDebug("RoomInfoFragment", "click menu item kick");
                        kickMember(user.readUserId());
                        return true;
                    }
                    return false;
                }

                @Override
                public void onMenuModeChange(MenuBuilder menu) {

                }
            });
            MenuPopupHelper popup = new MenuPopupHelper(appCompatActivity, menu, viewHolder.moreButton);
            // Makes the popup show the icons from the menu resource.
            popup.setForceShowIcon(true);
            popup.setGravity(Gravity.RIGHT);
            popup.show();
        }
    };

    /**
     * Leaving the room is done by removing the current user with kickMember. The negative button
     * only closes the dialog.
     */
    public final void showExitDialog() {
        new AlertDialog.Builder(this.getContext())
                .setTitle(StringIds.exit_room_prompt)
                .setPositiveButton(StringIds.exit_room_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        IMKit.logDebug("RoomInfoFragment", "confirm to exit room");
                        // With no current client, confirming does nothing.
                        if (IMKit.getInstance().getCurrentClient() != null) {
                            kickMember(IMKit.getInstance().getCurrentClient().readUserId());
                        }
                    }
                })
                .setNegativeButton(StringIds.cancel, null)
                .show();
    }

    public RoomExitListener exitListener;

    public RoomInfoFragment setExitListener(RoomExitListener exitListener) {
        this.exitListener = exitListener;
        return this;
    }

    /**
     * The room is stored even when it is null, so a later saveRoomInfo sees that null.
     */
    public final void showRoom(final ChatRoom room) {
        this.room = room;

        if (room == null) {
            Log.e("RoomInfoFragment", "null room");
            return;
        }

        setRoomName(room.getNameValue());
        setDescription(this.room.getDescriptionText());

        // memberAdapter is created in onStart before the first showRoom call, so the member list
        // is filled from the first load on.
        if (memberAdapter != null) {
            memberAdapter.setMembers(this.room.getMembersList());
        }

        if (encryptedSwitch != null) {
            encryptedSwitch.setChecked(room.isEncryptedFlag());
        }
    }

    public void kickMember(final String userId) {
        IMKit.getInstance().deleteMember(roomId, userId, true, new RestCallback<ChatRoom>() {
            @Override
            public void onFailure(Call error, Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onSuccess(ChatRoom data) {
                // A reply that comes after the screen has gone, or without a client, changes nothing.
                if (data != null && getActivity() != null && IMKit.getInstance().getCurrentClient() != null) {
                    // Only removing yourself closes the screen: the list is emptied, the screen
                    // goes back, then exitListener is told. Removing another member leaves the
                    // screen as it is here.
                    if (userId.equals(IMKit.getInstance().getCurrentClient().readUserId())) {
                        memberAdapter.setMembers(null);
                        getActivity().onBackPressed();
                        exitListener.onExit();
                    }
                }
            }
        });
    }

    /**
     * updateRoom is sent whether or not the local write succeeded, because it sits outside the try
     * block.
     */
    public void saveRoomInfo(final String name, final String desc) {
        try {
            IMKit.getInstance().getRealm().beginTransaction();
            room.assignRoomName(name);
            room.assignDescription(desc);
            if (encryptedSwitch != null) {
                room.assignEncrypted(encryptedSwitch.isChecked());
            }
            IMKit.getInstance().getRealm().commitTransaction();
        } catch (Exception e) {
            Log.e("RoomInfoFragment", "saveRoomInfo", e);
            // The transaction begun above is not left open.
            try {
                IMKit.getInstance().getRealm().cancelTransaction();
            } catch (Exception err) {
                Log.e("RoomInfoFragment", "cancel transaction", err);
            }
        }
        IMKit.getInstance().updateRoom(room, new RestCallback<ChatRoom>() {
            @Override
            public void onSuccess(ChatRoom data) {
                if (data != null) {
                    // A non-null reply from the server closes this screen by popping the back
                    // stack.
                    getParentFragmentManager().popBackStack();
                }
            }

            @Override
            public void onFailure(Call error, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    public void setDescription(String desc) {
        descriptionInput.setText(desc);
    }

    public void setRoomName(String name) {
        roomNameInput.setText(name);
    }

    /**
     * The support action bar is used when available; otherwise the platform action bar is used if
     * present.
     */
    public void setActionBarTitle(String title) {
        final Activity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            if (appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().setTitle(title);
            }
        } else {

            if (activity.getActionBar() != null) {
                activity.getActionBar().setTitle(title);
            }
        }
    }

}
