/*
 * Data enters from two sides: loadRooms queries the local Realm store and hands sorted results to
 * the RoomAdapter, while fetchRooms and roomsLoadCallback pull invitations and room pages from the
 * IMKit client. Search text typed in the adapter header flows back through filterListener into
 * searchText, which both the Realm query and applyFilter read. The item, folder and filter
 * listeners are kept as fields and handed to the adapter in onStart, which relies on recyclerView
 * from onCreateView. Folder and tag edits run in bottom sheets whose confirm handlers call IMKit
 * and dismiss the sheet on success.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.core.ApiResponse;
import app.core.ConnectionListener;
import app.core.IMKit;
import app.core.PrefHelper;
import app.core.RestCallback;
import app.core.SessionListener;

import app.chat.Badge;
import app.chat.ChatRoom;
import app.chat.Invitation;
import app.chat.MemberColor;
import app.chat.PagedResult;
import app.chat.TokenStore;
import app.chat.UserProfile;

import com.google.gson.JsonObject;

import app.ui.PickerOptions;
import app.ui.ItemViewHolder;
import app.ui.HeaderViewHolder;
import app.ui.LayoutRes;
import app.ui.StringIds;
import app.ui.ToggleViewHolder;
import app.ui.ViewIds;

import adapter.CreateFolderRoomAdapter;
import adapter.FolderPickerAdapter;
import adapter.ManageTagAdapter;
import adapter.RoomAdapter;

import io.realm.Case;
import io.realm.Sort;

import retrofit2.Call;

import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Room list screen. It shows local rooms from the Realm store plus pending invitations, pages
 * rooms from the server, and hosts the folder and tag dialogs. The receiver and the adapter
 * observer are registered in onResume and removed in onPause. The polling timer started in
 * onStart is cancelled in onStop.
 */
public class RoomListFragment extends Fragment implements SessionListener {
    /**
     * May be null; each use in this class checks for null first, so the fragment works without a
     * host listener.
     */
    public RoomListListener listener;
    public ViewGroup rootView;
    public RecyclerView recyclerView;
    public AppCompatImageView headerImage;
    public View bannerView;
    public FloatingActionButton createRoomButton;
    /**
     * emptyView is created on demand and set back to null when it is removed; progressView is
     * inflated once in onCreateView.
     */
    public View emptyView, progressView;

    public RoomAdapter roomAdapter;
    public List<Invitation> invitations;
    /**
     * Scroll state saved in onStop; onStart applies it only when it has to create a new layout
     * manager.
     */
    public Parcelable layoutState;
    /**
     * Current search text from the adapter header; null or empty means no filtering. Both
     * loadRooms and applyFilter read it.
     */
    public String searchText;

    /**
     * Exists only when the transport is polling; it is created in onStart and cancelled in onStop.
     */
    public Timer pollingTimer;

    /**
     * Paging state for server room loads. hasMorePages is set true only in onCreate and cleared
     * once the total is passed, so after one full walk, later loads of this fragment fetch a
     * single page. pageOffset advances by pageSize after each successful page.
     */
    public boolean hasMorePages = false;
    public int pageOffset = 0;
    public int pageSize = 10;

    /**
     * Called from onCreateView. Either header view may be absent from the layout; when present,
     * both follow the header option, and the banner forwards clicks to the listener.
     */
    public void bindViews(View rootView) {
        recyclerView = rootView.findViewById(ViewIds.recyclerView_room);

        bannerView = rootView.findViewById(ViewIds.linearLayout_roomListHeader);
        headerImage = rootView.findViewById(ViewIds.imageView_roomListHeader);

        if (bannerView != null) {
            bannerView.setVisibility(PickerOptions.getInstance().isHeaderEnabled() ? View.VISIBLE : View.GONE);
            bannerView.setOnClickListener(this::onHeaderClicked);
        }

        if (headerImage != null) {
            headerImage.setVisibility(PickerOptions.getInstance().isHeaderEnabled() ? View.VISIBLE : View.GONE);
            headerImage.setColorFilter(PickerOptions.getInstance().getHeaderColor());
        }
    }

    private void onHeaderClicked(View view) {
        if (listener != null) {
            listener.onHeaderClicked();
        }
    }

    public void onCreateRoomClicked() {
        Toast.makeText(getActivity(), "on create room clicked", Toast.LENGTH_SHORT).show();
    }

    /**
     * Registered in onResume for the pending invitation broadcast; each broadcast refetches
     * invitations from the server.
     */
    public BroadcastReceiver invitationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fetchRooms();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

        // The only place paging is switched on; roomsLoadCallback switches it off once the total
        // count is passed.
        hasMorePages = true;
    }

    public ItemViewHolder.ClickListener roomActionListener = new ItemViewHolder.ClickListener() {
        // Starts at construction time, so a click within the first second after the fragment
        // object is created is also ignored.
        private long lastClickTime = System.currentTimeMillis();

        @Override
        public void onToggleItem(ItemViewHolder viewholder, ChatRoom room) {
            // Rooms flagged for refresh ignore both toggles and long presses.
            if (room.isNeedsRefresh()) {
                return;
            }

            // The pending count doubles as the pin value, with 0 meaning unpinned. Example: a
            // count of 0 pins with 255, and any other count, such as 255, unpins with 0.
            Integer pendingCount = room.getPendingCountOrZero();
            setRoomPinned(RoomListFragment.this, room, pendingCount == 0 ? 255 : 0);
        }

        @Override
        public void onLongClickItem(ItemViewHolder viewholder, ChatRoom room) {
            if (room.isNeedsRefresh()) {
                return;
            }

            // Each enabled feature adds one menu title. handleMenuChoice later matches the titles
            // by text, so the order here only sets the display order.
            boolean bPin = PickerOptions.getInstance().isPinEnabled() == true;

            boolean bMuted = false;
            // Mute is offered only for rooms whose local status is 0, the same status the default
            // query lists.
            if (room.getLocalStatusBoxed().equals(0) && PickerOptions.getInstance().isMuteEnabled() == true) {
                bMuted = true;
            }

            boolean bHidden = false;
            if (PickerOptions.getInstance().isHideEnabled() == true) {
                bHidden = true;
            }

            ArrayList<String> options = new ArrayList<>();
            String roomPinTitle = null;

            if (bPin == true) {
                roomPinTitle = getString(room.getPendingCountOrZero() == 0 ? StringIds.RoomList_roomPin : StringIds.RoomList_roomUnpin);
                options.add(roomPinTitle);
            }

            if (bMuted == true) {
                String roomMuteTitle = getString(room.isMutedFlag() == true ? StringIds.RoomList_roomUnmute : StringIds.RoomList_roomMute);
                options.add(roomMuteTitle);
            }

            if (bHidden == true) {
                String roomHideTitle = getString(StringIds.RoomList_roomHide);
                options.add(roomHideTitle);
            }

            String roomTagTitle = null;
            if (PickerOptions.getInstance().isFolderEnabled() == true) {
                // A room without a folder gets RoomList_createNewTag when PrefHelper has no saved
                // folders and RoomList_addToTag otherwise. A room that has a folder gets
                // RoomList_removeFromTag.
                roomTagTitle = getString(room.getFolder() == null ? (PrefHelper.getFolders().size() == 0 ? StringIds.RoomList_createNewTag : StringIds.RoomList_addToTag) : StringIds.RoomList_removeFromTag);
                options.add(roomTagTitle);
            }

            String tagRoomStyleTitle = null;
            if (PickerOptions.getInstance().isTagEnabled() == true) {
                tagRoomStyleTitle = getString(StringIds.RoomList_manageTagRoomStyle);
                options.add(tagRoomStyleTitle);
            }

            // No dialog appears when every feature is disabled.
            if (options.isEmpty() == false) {
                new AlertDialog
                        .Builder(requireContext())
                        .setItems(options.toArray(new String[0]), (dialog, which) -> handleMenuChoice(options, room, dialog, which)).show();
            }
        }

        // Resolves the chosen index to its title and compares it with each known string in turn.
        // The first match runs and returns, and an unknown title does nothing.
        private void handleMenuChoice(ArrayList<String> options, ChatRoom room, DialogInterface dialog, int which) {
            String title = options.get(which);

            if (title.equals(getString(StringIds.RoomList_roomUnmute))) {
                // The mute state changes on the server; on success the adapter is refreshed in
                // full.
                IMKit.getInstance().unmuteRoom(room.getIdValue(), new RestCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        UserProfile profile = (UserProfile) result;

                        roomAdapter.notifyDataSetChanged();
                    }
                });
                return;
            }

            if (title.equals(getString(StringIds.RoomList_roomMute))) {
                IMKit.getInstance().muteRoom(room.getIdValue(), new RestCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        UserProfile profile = (UserProfile) result;

                        roomAdapter.notifyDataSetChanged();
                    }
                });
                return;
            }

            if (title.equals(getString(StringIds.RoomList_roomPin))) {
                setRoomPinned(RoomListFragment.this, room, 255);
                return;
            }

            if (title.equals(getString(StringIds.RoomList_roomUnpin))) {
                setRoomPinned(RoomListFragment.this, room,0);
                return;
            }

            if (title.equals(getString(StringIds.RoomList_roomHide))) {
                // The hidden flag is saved both in preferences and on the Realm object. Realm
                // objects can be changed only inside a transaction, so setHidden sits between
                // begin and commit. The loadRooms query leaves out rooms marked hidden.
                try {
                    PrefHelper.setRoomHidden(requireContext(), room.getIdValue(), true);

                    IMKit.getInstance().getRealm().beginTransaction();
                    room.setHidden(true);
                    IMKit.getInstance().getRealm().commitTransaction();

                    roomAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Log.e("RoomListFragment", "setRoomHidden", e);
                }

                return;
            }

            if (title.equals(getString(StringIds.RoomList_createNewTag))) {
                showAddRoomsDialog(requireContext());
                return;
            }
            if (title.equals(getString(StringIds.RoomList_addToTag))) {
                showFolderPicker(requireContext(), room.getIdValue());
                return;
            }
            if (title.equals(getString(StringIds.RoomList_removeFromTag))) {
                // Passes the room's current folder and id to moveRoomToFolder and closes the menu
                // dialog on success; the returned list is not used here.
                IMKit.getInstance().moveRoomToFolder(room.getFolder(), room.getIdValue(), new RestCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        List<TokenStore> folderList = (List<TokenStore>) result;

                        dialog.dismiss();
                    }
                });
                return;
            }

            if (title.equals(getString(StringIds.RoomList_manageTagRoomStyle))) {
                // Counts the room's member-state tags. Zero goes straight to the single tag
                // dialog; otherwise the full tag sheet opens.
                int tagCount = 0;
                for (MemberColor tagMember : room.getMemberStatesList()) {
                    tagCount += 1;
                }

                if (tagCount == 0) {
                    // With a null listener, saveTag adds the tag to the room on the server
                    // at once.
                    showTagDialog(room, null, null);
                } else {
                    showRoomTagsSheet(room);
                }
                return;
            }
        }

        @Override
        public void onClickItem(ItemViewHolder viewholder, ChatRoom room) {
            IMKit.logDebug("RoomListFragment", "onClickItem: " + room.getIdValue());

            // Debounce: a click within 1000 ms of the last accepted one is dropped, and only
            // accepted clicks move lastClickTime. Example: with clicks at t, t+600 and t+1100 ms,
            // the first and third are accepted.
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime < 1000) {
                // skip duplicate clicks...
                return;
            }
            lastClickTime = currentTime;

            if (listener != null) {
                listener.onRoomSelected(room);
            }
        }
    };

    public HeaderViewHolder.TextListener filterListener = new HeaderViewHolder.TextListener() {
        @Override
        public void onSearchTextChanged(String text) {
            // Each keystroke in the header search box reruns the local query, which also refilters
            // invitations.
            searchText = text;
            loadRooms();
        }

        @Override
        public void onFilterFunctionClicked() {
            onFilterClicked();
        }
    };

    public ToggleViewHolder.ClickListener folderActionListener;

    {
        // Runs during construction, together with the field initializers, so the listener exists
        // before onStart hands it to the adapter.
        folderActionListener = new ToggleViewHolder.ClickListener() {
            // Taps on a folder row do nothing.
            @Override
            public void onClick(ToggleViewHolder viewholder, TokenStore folder) {

            }

            // A long press offers update and delete only when folders are enabled; otherwise no
            // dialog appears.
            @Override
            public void onLongClick(ToggleViewHolder viewholder, TokenStore folder) {
                ArrayList<String> options = new ArrayList<>();

                if (PickerOptions.getInstance().isFolderEnabled()) {
                    options.add(getString(StringIds.FolderDialog_updateRooms));
                    options.add(getString(StringIds.FolderDialog_deleteRooms));
                }

                if (options.isEmpty() == false) {
                    new AlertDialog
                            .Builder(requireContext())
                            .setItems(options.toArray(new String[0]), (dialog, which) -> handleFolderOption(options, folder, dialog, which)).show();
                }
            }

            // Matches the chosen title by text, as handleMenuChoice does for rooms.
            private void handleFolderOption(ArrayList<String> options, TokenStore folder, DialogInterface dialog, int which) {
                String title = options.get(which);

                if (title.equals(getString(StringIds.FolderDialog_updateRooms))) {
                    showFolderRoomsDialog(requireContext(), folder);
                    return;
                }

                if (title.equals(getString(StringIds.FolderDialog_deleteRooms))) {
                    // Deleting needs a second confirmation. On success, the outer option dialog
                    // captured as dialog is dismissed.
                    AlertDialog alertDialog = new AlertDialog.Builder(requireContext())
                            .setMessage(StringIds.RoomList_removeFolderWarning)
                            .setPositiveButton(StringIds.Alert_sure, (remove_dialog, whichButton) -> IMKit.getInstance().deleteRoomFolder(folder, new RestCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    List<TokenStore> folderList = (List<TokenStore>) result;

                                    dialog.dismiss();
                                }
                            }))
                            .setNegativeButton(StringIds.Alert_cancel, null)
                            .create();

                    // AlertDialog.getButton returns the buttons only once the dialog has been
                    // built on show, so the colours are set in the show listener.
                    alertDialog.setOnShowListener(dialog1 -> {
                        Button cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        cancelButton.setTextColor(Color.parseColor("#000000"));
                        Button deleteButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        deleteButton.setTextColor(Color.parseColor("#000000"));
                    });
                    alertDialog.show();
                }
            }
        };
    }

    /**
     * Connection start and each incoming invitation both refetch invitations; the local room list
     * is not reloaded here.
     */
    public ConnectionListener clientListener = new ConnectionListener() {
        @Override
        public void onStart() {
            fetchRooms();
        }

        @Override
        public void onMessage(Invitation invitation) {
            fetchRooms();
        }
    };

        /**
         * Keeps the empty view in step with the adapter contents. It is attached in onResume and
         * detached in onPause.
         */
        public RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {

        // Only full data-set changes re-evaluate the empty view; finer-grained notify calls leave
        // it as it is.
        @Override
        public void onChanged() {
            super.onChanged();

            // The observer can fire after the fragment has lost its context or before the view
            // exists; both cases only log.
            if (getContext() == null) {
                Log.e("RoomListFragment", "null context");
                return;
            }
            if (rootView == null) {
                Log.e("RoomListFragment", "null root view");
                return;
            }
            // && binds before ||. The empty view shows when the item count is 0 and either
            // invitations are disabled or the invitation list is non-null and empty. A null
            // invitation list with invitations enabled keeps the empty view hidden.
            if (roomAdapter.getItemCount() == 0 && (PickerOptions.getInstance().isInvitationListEnabled() == false || roomAdapter.getInvitations() != null && roomAdapter.getInvitations().isEmpty() == true)) {
                // Already showing the empty view
                if (emptyView != null && emptyView.getParent() == rootView) {
                    return;
                }

                // A view supplied by the host takes precedence. Otherwise the default layout is
                // inflated, and its add-contact button calls onCreateRoomClicked.
                View listener_view = listener == null ? null : listener.createEmptyView(rootView);
                if (listener_view == null) {
                    emptyView = LayoutInflater.from(getContext()).inflate(LayoutRes.empty_list_view, rootView, false);

                    View btn_newChat = emptyView.findViewById(ViewIds.button_addContact);
                    if (btn_newChat != null) {
                        btn_newChat.setOnClickListener((View clickedView) -> {
                            onCreateRoomClicked();
                        });
                    }
                } else {
                    emptyView = listener_view;
                }

                //  無論如何找確保有加到 Ｒｏｏｔ　去
                if (emptyView.getParent() != rootView) {
                    try {
                        rootView.addView(emptyView);
                    } catch (Exception e) {
                        Log.e("RoomListFragment", "add empty list view", e);
                    }
                }
            } else {
                // 假如已經存在就移除
                if (emptyView != null && emptyView.getParent() == rootView) {
                    rootView.removeView(emptyView);
                    // Cleared so that the next empty state builds a fresh view.
                    emptyView = null;
                }
            }
        }
    };

    /**
     * 载入本地的会话室列表
     */
    public void loadRooms() {
        try {
            // Sort keys are built as parallel lists. With pinning enabled, pendingCount descending
            // comes first, then timestamp descending. Example: counts 0 and 255 put the 255 room
            // first whatever the timestamps.
            ArrayList<String> fieldNames = new ArrayList<>();
            ArrayList<Sort> sortOrders = new ArrayList<>();

            if (PickerOptions.getInstance().isPinEnabled()) {
                fieldNames.add("pendingCount");
                sortOrders.add(Sort.DESCENDING);
            }

            fieldNames.add("timestamp");
            sortOrders.add(Sort.DESCENDING);

            UserProfile client = IMKit.getInstance().getCurrentClient();
            String clientId = client == null ? "" : client.readUserId();

            // Rooms are limited to the current client's user id, and hidden rooms are dropped.
            RealmQuery<ChatRoom> query = IMKit.getInstance().getRealm().where(ChatRoom.class)
                    .equalTo("user", clientId)
                    .notEqualTo("hidden", true);

            if (!TextUtils.isEmpty(searchText)) {

                // When the search text is a substring of the archive filter label, the search also
                // covers archived rooms (local status 1). Otherwise it covers only status-0 rooms
                // whose draftText contains the text, ignoring case.
                String archiveFilterStr = getString(StringIds.RoomList_toolbarFilter_archive);
                if (archiveFilterStr.contains(searchText) == false) {
                    query.equalTo("localStatus", 0);
                    query.contains("draftText", searchText, Case.INSENSITIVE);
                } else {
                    query.notEqualTo("localStatus", -1);
                    query.contains("draftText", searchText, Case.INSENSITIVE)
                         .or()
                         .equalTo("localStatus", 1);
                }
            } else {
                // Without search text, the archived option chooses between every status except -1
                // and status 0 only.
                if (PickerOptions.getInstance().isShowArchivedRooms()) {
                    query.notEqualTo("localStatus", -1);
                } else {
                    query.equalTo("localStatus", 0);
                }
            }

            // A roomTag fragment argument further limits the list to rooms whose tagKeys contain
            // it.
            if (getArguments() != null && getArguments().containsKey("roomTag")) {
                query.contains("tagKeys", getArguments().getString("roomTag"));
            }

            // The query runs once, and its results are sorted by the two parallel arrays, which
            // must stay the same length.
            RealmResults<ChatRoom> list = query.findAll()
                    .sort(fieldNames.toArray(new String[0]), sortOrders.toArray(new Sort[0]));

            // Invitations are refiltered with the same search text so that both sections match.
            roomAdapter.setRooms(list, searchText);
            applyFilter();
        } catch (Exception e) {
            Log.e("RoomListFragment", "loadRooms", e);
        }
    }

    public final void applyFilter() {
        // A null invitation list is passed on as null, which the adapter observer treats
        // differently from an empty list. Otherwise a filtered copy is built and the field itself
        // is left untouched.
        List<Invitation> filteredList = invitations;

        if (filteredList != null) {
            filteredList = new ArrayList<>();
            for (Invitation invitation : invitations) {

                //  過濾器
                if (searchText != null && searchText.isEmpty() == false) {
                    String roomName = invitation.getSender().getName();
                    if (roomName.contains(searchText) == false) {
                        continue;
                    }
                }

                filteredList.add(invitation);
            }
        }

        roomAdapter.setInvitations(filteredList);
    }

  /**
   * Shared callback for every room page request. onSuccess may issue the next request with this
   * same callback, which chains the page loads.
   */
  public RestCallback<PagedResult<ChatRoom>> roomsLoadCallback = new RestCallback<PagedResult<ChatRoom>>() {
      @Override
      public void onFailure(Call<ApiResponse<PagedResult<ChatRoom>>> error, Throwable t) {
          // On failure only the progress view is removed; the paging state stays as it was.
          super.onFailure(error, t);

          try {
              if (progressView != null && progressView.getParent() != null && progressView.getParent() instanceof ViewGroup) {
                  ((ViewGroup) progressView.getParent()).removeView(progressView);
              }
          } catch (Exception e) {
              Log.e("RoomListFragment", "remove progress view", e);
          }
      }

      private void onRetryClick(View view) {
          RoomListFragment.this.onCreateRoomClicked();
      }

      @Override
      public void onSuccess(PagedResult<ChatRoom> result) {
          try {
              if (progressView != null && progressView.getParent() != null && progressView.getParent() instanceof ViewGroup) {
                  ((ViewGroup) progressView.getParent()).removeView(progressView);
              }

            // An empty first page shows the empty view and returns before pageOffset changes.
            if (result.getTotalCount() == 0 && pageOffset == 0) {
                  // Already showing the empty view
                  if (emptyView != null && emptyView.getParent() == rootView) {
                      return;
                  }

                  View listener_view = listener == null ? null : listener.createEmptyView(rootView);
                  if (listener_view == null) {
                      emptyView = LayoutInflater.from(getContext()).inflate(LayoutRes.empty_list_view, rootView, false);

                      View btn_newChat = emptyView.findViewById(ViewIds.button_addContact);
                      if (btn_newChat != null) {
                          // Here too, the default empty view's button leads to
                          // onCreateRoomClicked.
                          btn_newChat.setOnClickListener(this::onRetryClick);
                      }
                  } else {
                      emptyView = listener_view;
                  }

                  //  無論如何找確保有加到 Ｒｏｏｔ　去
                  if (emptyView.getParent() != rootView) {
                      try {
                          rootView.addView(emptyView);
                      } catch (Exception e) {
                          Log.e("RoomListFragment", "add room list empty view", e);
                      }
                  }
                  return;
              }

              // 假如已經存在就移除
              if (emptyView != null && emptyView.getParent() == rootView) {
                  rootView.removeView(emptyView);
                  emptyView = null;
              }


              // Advance one page, then stop once the total is passed. Example with pageSize 10 and
              // totalCount 25: offsets 0, 10 and 20 are requested. After the third page pageOffset
              // is 30, and since 25 < 30 it resets to 0 and hasMorePages becomes false.
              pageOffset += pageSize;

              if (hasMorePages == false || result.getTotalCount() < pageOffset) {
                  pageOffset = 0;
                  hasMorePages = false;
              } else {
                  reloadRooms(RoomListFragment.this);
              }
          } catch (Exception e) {
              Log.e("RoomListFragment", "load rooms result", e);
          }
      }
  };

  /**
   * Static helper shared by the toggle and the menu. The priority goes to preferences and, inside
   * a Realm transaction, onto the room through assignPendingCount, the field loadRooms sorts on
   * first when pinning is enabled. 255 pins and 0 unpins.
   */
  public static void setRoomPinned(RoomListFragment fragment, ChatRoom room, int priorityValue) {
        try {
            PrefHelper.setRoomPriority(fragment.getContext(), room.getIdValue(), priorityValue);

            IMKit.getInstance().getRealm().beginTransaction();
            room.assignPendingCount(priorityValue);
            IMKit.getInstance().getRealm().commitTransaction();

            fragment.roomAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("RoomListFragment", "setRoomPinStatus", e);
        }
  }

    /**
     * A tap on the FAB opens the create-folder sheet, while a long press starts dragging it
     * instead.
     */
    private void onCreateFabClicked(View view) {
        IMKit.logDebug("RoomListFragment", "onClick create folder fab");
        showAddRoomsDialog(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(LayoutRes.fragment_room_list, container, false);

        createRoomButton = rootView.findViewById(ViewIds.createFolderRoomFab);
        if (createRoomButton != null) {
            // The FAB is shown only when folders are enabled.
            createRoomButton.setVisibility(PickerOptions.getInstance().isFolderEnabled() ? View.VISIBLE : View.GONE);

            // A saved x or y of -1 means no position is stored, and the layout position is kept.
            // The point is read once here, and the layout listener stays registered and reapplies
            // it after every layout pass.
            final Point position = PrefHelper.getCreateFolderPosition(requireContext());
            if (position.x != -1 && position.y != -1) {
                createRoomButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        createRoomButton.setX(position.x);
                        createRoomButton.setY(position.y);
                    }
                });
            }

            createRoomButton.setOnClickListener(this::onCreateFabClicked);
            createRoomButton.setOnLongClickListener(new FabLongClickListener(this));
        }

      bindViews(rootView);

      // Inflated without attaching. onResume adds it while the adapter is empty, and the load
      // callbacks remove it.
      progressView = LayoutInflater.from(getContext()).inflate(LayoutRes.list_item_progress_view, rootView, false);

      return rootView;
    }

  @Override
  public void onResume() {
    super.onResume();

      try {
          // Paired with unregisterAdapterDataObserver in onPause.
          roomAdapter.registerAdapterDataObserver(adapterObserver);

          // The progress view is added only while the adapter is empty and the view is not already
          // attached; the load callbacks detach it.
          if (progressView != null && progressView.getParent() == null && roomAdapter.getItemCount() == 0) {
              rootView.addView(progressView);
          }
      } catch (Exception e) {
          Log.e("RoomListFragment", "onResume", e);
      }

      // Server loading starts one second after resume, posted on IMKit's handler.
      IMKit.getInstance().getHandler().postDelayed(() -> loadRoomsWhenReady(), 1000);

      // The badge result is only logged.
      IMKit.getInstance().getBadge(new RestCallback<Badge>() {
          @Override
          public void onSuccess(Badge badge) {
              if (badge != null) {
                  IMKit.logDebug("RoomListFragment", "badge = " + badge.getBadge());
              }
          }
      });

      IntentFilter pendingInvitationFilter = new IntentFilter("com.garrivex.sdk.PENDING_INVITATION_CHANGE");
      // Paired with unregisterReceiver in onPause.
      requireContext().registerReceiver(invitationReceiver, pendingInvitationFilter, Context.RECEIVER_NOT_EXPORTED);
  }

  /**
   * Makes sure a current client exists before paging rooms. With none, it loads the client first
   * and starts paging from the success callback, while a failure only logs and removes the
   * progress view. With a client, the page at pageOffset is requested directly, along with folder
   * preferences and quitted rooms.
   */
  private void loadRoomsWhenReady() {
    UserProfile client = IMKit.getInstance().getCurrentClient();
    if (client == null) {
      IMKit.getInstance().loadCurrentClient(new RestCallback<UserProfile>() {
        @Override
        public void onSuccess(UserProfile userProfile) {
          reloadRooms(RoomListFragment.this);

          // Quitted rooms are requested with no callback, so nothing here waits on them.
          IMKit.getInstance().getQuittedRooms(0, 50, false, null);
        }

        @Override
        public void onFailure(Call<ApiResponse<UserProfile>> error, Throwable t) {
          Log.e("RoomListFragment", "loadCurrentClient", t);

            if (progressView != null && progressView.getParent() != null && progressView.getParent() instanceof ViewGroup) {
                ((ViewGroup) progressView.getParent()).removeView(progressView);
            }
        }
      });
    } else {
        IMKit.getInstance().getRooms(pageOffset, pageSize, true, roomsLoadCallback);
        IMKit.getInstance().loadFolderPreferences(null);

        IMKit.getInstance().getQuittedRooms(0, 50, false, null);
      }
  }

    @Override
    public void onPause() {
        super.onPause();

        try {
            roomAdapter.unregisterAdapterDataObserver(adapterObserver);

            requireContext().unregisterReceiver(invitationReceiver);
        } catch (Exception e) {
            Log.e("RoomListFragment", "onPause", e);
        }
    }

  /**
   * Requests the page at the fragment's current pageOffset with the shared callback, so that
   * callback's paging decides whether another page follows. Folder preferences are reloaded on
   * each call.
   */
  public static void reloadRooms(RoomListFragment fragment) {
    IMKit.getInstance().getRooms(fragment.pageOffset, fragment.pageSize, true, fragment.roomsLoadCallback);
    IMKit.getInstance().loadFolderPreferences(null);
  }

  /**
   * Invitations from the server replace the field, and a null result stores null. The filtered
   * copy then goes to the adapter.
   */
  public void fetchRooms() {
    IMKit.getInstance().getInvitations(new RestCallback<PagedResult<Invitation>>() {
      @Override
      public void onSuccess(PagedResult<Invitation> result) {
        if(result == null) {
          invitations = null;
        } else {
          invitations = result.getData();
        }
        applyFilter();
      }
    });
  }

  @Override
  public void onClientReady(IMKit kit) {
    Log.w("RoomListFragment", "onIMKitInitialized");

      // Recreates the hosting activity when the client becomes ready. This is skipped when getActivity() is
      // null.
      if (getActivity() != null) {
          getActivity().recreate();
      }
  }

  /**
   * Returns this so that creation and listener setup can be chained.
   */
  public RoomListFragment setListener(RoomListListener listener) {
    this.listener = listener;
    return this;
  }

  public void onFilterClicked() {
    Log.e("Filter", "onFilterFunctionClicked");
  }

  @Override
  public void onStart() {
    super.onStart();

    setTitle(getString(StringIds.RoomList_title));

    // This fragment becomes the connection listener and clientListener the invitation listener;
    // onStop clears both.
    IMKit.getInstance().setInvitationListener(clientListener);
    IMKit.getInstance().setConnectionListener(this);

      IMKit.logDebug("RoomListFragment", "loadRecyclerView");
      //  Room List Ａｄａｐｔｅｒ
      if (roomAdapter == null)
          roomAdapter = new RoomAdapter();

    roomAdapter.setRoomActionListener(roomActionListener);
    roomAdapter.setFilterListener(filterListener);
    roomAdapter.setFolderActionListener(folderActionListener);

    // The adapter and the layout manager are attached only when missing, as on a view newly built
    // by onCreateView.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(roomAdapter);
    }

    if (recyclerView.getLayoutManager() == null) {
      LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
      if (layoutState != null) {
        layoutManager.onRestoreInstanceState(layoutState);
      }
      recyclerView.setLayoutManager(layoutManager);
    }
    recyclerView.invalidateItemDecorations();
    // Removed first, so a restarted list keeps a single copy of the decoration.
    if (PickerOptions.getInstance().getItemDecoration() != null) {
      recyclerView.removeItemDecoration(PickerOptions.getInstance().getItemDecoration());
      recyclerView.addItemDecoration(PickerOptions.getInstance().getItemDecoration());
    }
    // Item animations are turned off for this list.
    recyclerView.setItemAnimator(null);

    // Local rooms load first, then invitations are fetched; server paging starts later, from
    // onResume.
    loadRooms();
    fetchRooms();

    if (IMKit.getInstance().getTransportType() == IMKit.TransportType.Polling) {
      IMKit.logDebug("RoomListFragment", "startPolling");
      try {
        // Any previous timer is cancelled first so that only one polling timer runs. The task
        // repeats every 5000 ms after an initial 5000 ms delay.
        if (pollingTimer != null) {
          pollingTimer.cancel();
        }

        pollingTimer = new Timer("Room List Polling");
        pollingTimer.scheduleAtFixedRate(new PlayerUpdateTask(), 5000, 5000);
      } catch (Exception e) {
        Log.e("RoomListFragment", "startPolling", e);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    // The connection listener is cleared only if no other object has replaced this one, while the
    // invitation listener is always cleared.
    if (IMKit.getInstance().getConnectionListener() == this) {
      IMKit.getInstance().setConnectionListener(null);
    }
    IMKit.getInstance().setInvitationListener(null);

    try {
      // Saved here and restored in onStart when a new layout manager is created.
      layoutState = recyclerView.getLayoutManager().onSaveInstanceState();
      if (roomAdapter != null && roomAdapter.getRooms() != null) {
        // Change listeners on the adapter's Realm results are removed while the fragment is
        // stopped.
        roomAdapter.getRooms().removeAllChangeListeners();
      }
    } catch (Exception e) {
      Log.e("RoomListFragment", "onStop", e);
    }

    if (pollingTimer != null) {
      IMKit.logDebug("RoomListFragment", "stopPolling");
      try {
        pollingTimer.cancel();
        pollingTimer = null;
      } catch (Exception e) {
        Log.e("RoomListFragment", "stopPolling", e);
      }
    }
  }

  /**
   * AppCompat hosts use the support action bar and other activities use the framework action bar;
   * a missing bar leaves the title unchanged.
   */
  public void setTitle(final String title) {
    Activity activity = getActivity();

    if (activity instanceof AppCompatActivity) {
      AppCompatActivity actionBarActivity = (AppCompatActivity)activity;
      if (actionBarActivity.getSupportActionBar() != null) {
        actionBarActivity.getSupportActionBar().setTitle(title);
      }
    } else {
      if (activity.getActionBar() != null) {
        activity.getActionBar().setTitle(title);
      }
    }
  }

  /**
   * Bottom sheet of saved folders. Picking one adds chatRoomID to that folder through
   * addRoomToFolder. A null context falls back to requireContext().
   */
  public final void showFolderPicker(Context context, String chatRoomID) {
    if (PickerOptions.getInstance().isFolderEnabled() == false) {
      return;
    }

    Context dialogContext = context != null ? context : requireContext();
    final BottomSheetDialog dialog = new BottomSheetDialog(dialogContext);

    FolderPickerAdapter adapterInstance = new FolderPickerAdapter();

    View dialogView = View.inflate(dialogContext, LayoutRes.dialog_room_selector, null);
    View backButton = dialogView.findViewById(ViewIds.backIconButton);
    RecyclerView folderRecycler = dialogView.findViewById(ViewIds.recyclerView_dialogroomselector_notjoined);

    backButton.setOnClickListener(v -> dialog.dismiss());
    folderRecycler.setLayoutManager(new LinearLayoutManager(dialogContext, RecyclerView.VERTICAL, false));
    folderRecycler.setAdapter(adapterInstance);

    // Each folder row calls addRoomToFolder, which dismisses this sheet on success.
    adapterInstance.setOnFolderSelectListener((TokenStore folder) -> {
      addRoomToFolder(chatRoomID, dialog, folder);
    });
    // Rows come from the folders saved in PrefHelper.
    adapterInstance.setItems(PrefHelper.getFolders());

    dialog.setContentView(dialogView);
    dialog.show();
  }

    /**
     * Used as the click listener on the folder sheets' content, so a tap outside the fields hides
     * the soft keyboard and clears focus. Errors are printed and ignored.
     */
    public final void hideKeyboard(View rootView) {
        if (rootView != null) {
            try {
                InputMethodManager imm = (InputMethodManager) this.requireContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                rootView.clearFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives a tag built by saveTag when a caller wants the result locally instead of an
     * immediate server update.
     */
    public interface MemberSelectListener {
        void onMemberSelected(MemberColor memberColor);
    }

    public final void showRoomTagsSheet(ChatRoom room) {
        if (PickerOptions.getInstance().isTagEnabled() == false) {
            return;
        }

        // copyFromRealm gives an unmanaged copy inside a modifiable list, so deletes and edits on
        // tagList and its members stay local until Save sends them through updateRoomTags.
        List<MemberColor> tagList = new ArrayList<>(IMKit.getInstance().getRealm().copyFromRealm(room).getMemberStatesList());

        final BottomSheetDialog dialog = new BottomSheetDialog(this.requireContext());

        ManageTagAdapter adapterInstance = new ManageTagAdapter();
        adapterInstance.setListener(new ManageTagAdapter.TagActionListener() {
            @Override
            public void onDelete(MemberColor member) {
                new AlertDialog
                        .Builder(requireContext())
                        .setMessage(StringIds.RoomList_removeFolderWarning)
                        .setPositiveButton(StringIds.Alert_sure, (DialogInterface dialog, int i) -> {
                            // Removes only the first tag whose value and colour text both equal
                            // the deleted one, then refreshes the adapter.
                            Iterator<MemberColor> memberStateIterator = tagList.iterator();
                            while (memberStateIterator.hasNext()) {
                                MemberColor memberState = memberStateIterator.next();

                                if (memberState.getValueText().equals(member.getValueText()) && memberState.getColorText().equals(member.getColorText())) {
                                    tagList.remove(memberState);

                                    break;
                                }
                            }

                            adapterInstance.setTags(tagList);
                        }).setNegativeButton(StringIds.Alert_cancel, null).show();
            }

            @Override
            public void onAdd() {
                // The trailing null placeholder is removed and appended again after the new tag,
                // so the add row stays last. Example: [a, null] becomes [a, b, null].
                showTagDialog(room, null, (MemberColor member) -> {
                    tagList.remove(null);
                    tagList.add(member);
                    tagList.add(null);
                    adapterInstance.setTags(tagList);
                });
            }

            @Override
            public void onEdit(MemberColor member) {
                // The edited tag is changed in place, so it keeps its position in the list.
                showTagDialog(room, member, (MemberColor selected) -> {
                    member.assignValue(selected.getValueText());
                    member.assignColor(selected.getColorText());
                    adapterInstance.setTags(tagList);
                });
            }
        });

        View dialogView = View.inflate(this.requireContext(), LayoutRes.fragment_manage_tag, null);
        RecyclerView tagRecycler = dialogView.findViewById(ViewIds.recyclerView_manageTag_tagList);
        Button saveButton = dialogView.findViewById(ViewIds.confirmButton_manageTag);

        tagRecycler.setLayoutManager(new LinearLayoutManager(this.requireContext(), RecyclerView.VERTICAL, false));
        tagRecycler.setAdapter(adapterInstance);
        // Save sends the current tagList, including every change made since the sheet opened.
        saveButton.setOnClickListener((View view) -> {
            saveRoomTags(tagList, room, dialog, view);
        });

        // Trailing empty row for adding a new tag
        tagList.add(null);
        adapterInstance.setTags(tagList);

        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Drops the null placeholder rows and sends the rest as the room's full tag list; the sheet
     * closes only on success.
     */
    private void saveRoomTags(List<MemberColor> tagList, ChatRoom room, final BottomSheetDialog dialog, View view) {
        ArrayList<MemberColor> updatedList = new ArrayList<>();
        for (MemberColor newMemberColor : tagList) {
            if (newMemberColor != null) {
                updatedList.add(newMemberColor);
            }
        }

        IMKit.getInstance().updateRoomTags(room, updatedList, new RestCallback() {
            @Override
            public void onSuccess(Object result) {
                dialog.dismiss();
            }
        });
    }

    /**
     * With no listener, the tag is added on the server and the sheet closes on success. With a
     * listener, a local MemberColor is built from both fields and handed over, and the sheet
     * closes at once without a server call.
     */
    private void saveTag(
            MemberSelectListener memberSelectListener,
            ChatRoom room,
            EditText memberTagEditText,
            EditText memberColorEditText,
            final BottomSheetDialog dialog,
            View view
    ) {
        if (memberSelectListener == null) {
            IMKit.getInstance().addRoomTag(room, memberTagEditText.getText().toString(), memberColorEditText.getText().toString(), new RestCallback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    dialog.dismiss();
                }
            });
        } else {
            MemberColor member = new MemberColor();
            member.assignValue(memberTagEditText.getText().toString());
            member.assignColor(memberColorEditText.getText().toString());
            memberSelectListener.onMemberSelected(member);
            dialog.dismiss();
        }
    }

    public final void showTagDialog(ChatRoom room, MemberColor member, MemberSelectListener memberSelectListener) {
        if (PickerOptions.getInstance().isTagEnabled() == false) {
            return;
        }

        Context context = requireContext();
        final BottomSheetDialog dialog = new BottomSheetDialog(context);

        // Entry i is the colour for colorButtons[i], so both arrays must keep the same order and
        // length.
        final String[] backgroundColorTable = {
                "#02b13f",
                "#f2d700",
                "#ffa01a",
                "#eb5a47",
                "#995d1a",
                "#d9e756",
                "#007abf",
                "#00c2e0",
                "#d8d8d8",
                "#3c3c3c",
                "#ff85b0",
                "#cf93e6"
        };

        final String[] selectedColor = {backgroundColorTable[0]};

        View dialogView = View.inflate(context, LayoutRes.fragment_manage_dialog, null);
        ImageButton backButton = dialogView.findViewById(ViewIds.backIconButton);
        EditText memberTagEditText = dialogView.findViewById(ViewIds.editText_manageDialogColor_memberTag);
        final ImageButton colorButtons[] = {
                (ImageButton) dialogView.findViewById(ViewIds.colorButton_newTag_green),
                (ImageButton) dialogView.findViewById(ViewIds.colorButton_newTag_yellow),
                (ImageButton) dialogView.findViewById(ViewIds.colorButton_newTag_orange),
                (ImageButton) dialogView.findViewById(ViewIds.colorButton_newTag_red),
                (ImageButton) dialogView.findViewById(ViewIds.colorButton_newTag_brown),
                (ImageButton) dialogView.findViewById(ViewIds.colorButton_newTag_olive),
                (ImageButton) dialogView.findViewById(ViewIds.colorButton_newTag_blue),
                (ImageButton) dialogView.findViewById(ViewIds.colorButton_newTag_aqua),
                (ImageButton) dialogView.findViewById(ViewIds.colorButton_newTag_grey),
                (ImageButton) dialogView.findViewById(ViewIds.colorButton_newTag_black),
                (ImageButton) dialogView.findViewById(ViewIds.colorButton_newTag_pink),
                (ImageButton) dialogView.findViewById(ViewIds.colorButton_newTag_purple)
        };
        ImageView tagColorImageView = dialogView.findViewById(ViewIds.colorViewer_manageDialogColor);
        final EditText memberColorEditText = dialogView.findViewById(ViewIds.editText_manageDialogColor_memberTagColor);
        Button confirmButton = dialogView.findViewById(ViewIds.confirmButton_manageDialogColor);

        backButton.setOnClickListener(v -> dialog.dismiss());
        // Confirm is enabled only while the tag name is non-empty.
        memberTagEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                confirmButton.setEnabled(memberTagEditText.getText().toString().length() > 0);
            }
        });
        // Each button finds its own index by identity and writes the matching table entry into the
        // colour field, which then updates the preview through the watcher below.
        for (int i = 0; i < colorButtons.length; ++i) {
            colorButtons[i].setOnClickListener((View view) -> {
                for (int colorIndex = 0; colorIndex < colorButtons.length; ++colorIndex) {
                    if (view == colorButtons[colorIndex]) {
                        memberColorEditText.setText(backgroundColorTable[colorIndex]);

                        break;
                    }
                }
            });
        }
        memberColorEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String text = memberColorEditText.getText().toString();
                    // Only seven-character text, a # and six hex digits, is previewed. Shorter
                    // partial input is skipped, and text that Color.parseColor rejects is ignored.
                    if (text.length() == 7) {
                        tagColorImageView.setBackgroundColor(Color.parseColor(text));
                        selectedColor[0] = text;
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        });

        // A new tag starts on the first palette colour through a simulated click, while editing
        // prefills both fields. The watchers are already attached, so the preview and the confirm
        // state follow at once.
        if (member == null) {
            colorButtons[0].callOnClick();
        } else {
            memberTagEditText.setText(member.getValueText());
            memberColorEditText.setText(member.getColorText());
        }
        confirmButton.setOnClickListener((View view) -> {
            saveTag(memberSelectListener, room, memberTagEditText, memberColorEditText, dialog, view);
        });

        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Adds the room to the chosen folder and closes the picker on success; the returned folder
     * list is not used here.
     */
    private void addRoomToFolder(String roomId, final BottomSheetDialog dialog, TokenStore folder) {

        IMKit.getInstance().addRoomToFolder(folder, roomId, new RestCallback<List<JsonObject>>() {
            @Override
            public void onSuccess(List<JsonObject> folders) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Edit sheet for an existing folder. The name field is prefilled with the folder summary, and
     * the list shows the status-0 rooms already in the folder.
     */
    public void showFolderRoomsDialog(Context context, final TokenStore token) {
        if (PickerOptions.getInstance().isFolderEnabled() == false) {
            return;
        }

        Context dialogContext = context != null ? context : this.requireContext();
        final BottomSheetDialog dialog = new BottomSheetDialog(dialogContext);

        CreateFolderRoomAdapter adapterInstance = new CreateFolderRoomAdapter();

        View dialogView = View.inflate(dialogContext, LayoutRes.fragment_update_folder_room, null);
        View backButton = dialogView.findViewById(ViewIds.backIconButton);
        EditText folderNameView = dialogView.findViewById(ViewIds.editText_createFolderRoomFragment_title);
        RecyclerView chatRoomRecycler = dialogView.findViewById(ViewIds.recyclerView_crateFolderRoomFragment_chatRooms);
        final Button confirmButton = dialogView.findViewById(ViewIds.confirmButton_updateFolderRoomFragment);

        dialogView.setOnClickListener(this::hideKeyboard);
        backButton.setOnClickListener(v -> dialog.dismiss());
        // Attached before the name is prefilled below, so a non-empty summary enables confirm at
        // once.
        folderNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirmButton.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        chatRoomRecycler.setLayoutManager(new LinearLayoutManager(dialogContext, RecyclerView.VERTICAL, false));
        chatRoomRecycler.setAdapter(adapterInstance);
        // Confirm hands the folder, the name field, the adapter and the sheet to
        // RenameRoomClickListener.
        confirmButton.setOnClickListener(new RenameRoomClickListener(this,
                token, folderNameView, adapterInstance, dialog));
        folderNameView.setText(token.getSummary());

        RealmResults<ChatRoom> roomsList = IMKit.getInstance().getRealm().where(ChatRoom.class).equalTo("localStatus", 0).findAll();
        HashSet<String> folderRoomsSet = new HashSet<>();
        // Folder entries whose value is room, ignoring case, carry a room id in the key; other
        // entries are skipped.
        Iterator<TokenStore.Entry> tokenStoreEntryIterator = token.getTokens().iterator();
        while (tokenStoreEntryIterator.hasNext()) {
            TokenStore.Entry tokenStoreEntry = tokenStoreEntryIterator.next();
            String contentType = tokenStoreEntry.getValue();

            if (contentType.equalsIgnoreCase("room")) {
                String roomIdentifier = tokenStoreEntry.getKey();
                folderRoomsSet.add(roomIdentifier);
            }
        }

        ArrayList<ChatRoom> selectedFolderRooms = new ArrayList<>();
        // Unmanaged copies go to the adapter, and only rooms whose id is in the folder are kept.
        Iterator<ChatRoom> chatRoomIterator = IMKit.getInstance().getRealm().copyFromRealm(roomsList).iterator();
        while (chatRoomIterator.hasNext()) {
            ChatRoom item = chatRoomIterator.next();

            if (folderRoomsSet.contains(item.getIdValue())) {
                selectedFolderRooms.add(item);
            }
        }

        adapterInstance.setRooms(selectedFolderRooms, true);

        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Create sheet for a new folder. It lists only status-0 rooms that are not already in any
     * saved folder.
     */
    public void showAddRoomsDialog(Context context) {
        if (PickerOptions.getInstance().isFolderEnabled() == false) {
            return;
        }

        Context dialogContext = context != null ? context : this.requireContext();
        final BottomSheetDialog dialog = new BottomSheetDialog(dialogContext);

        CreateFolderRoomAdapter adapterInstance = new CreateFolderRoomAdapter();

        View dialogView = View.inflate(dialogContext, LayoutRes.fragment_create_folder_room, null);
        View backButton = dialogView.findViewById(ViewIds.backIconButton);
        EditText folderNameView = dialogView.findViewById(ViewIds.editText_createFolderRoomFragment_title);
        RecyclerView chatRoomRecycler = dialogView.findViewById(ViewIds.recyclerView_crateFolderRoomFragment_chatRooms);
        final Button confirmButton = dialogView.findViewById(ViewIds.confirmButton_createFolderRoomFragment);

        dialogView.setOnClickListener(this::hideKeyboard);
        backButton.setOnClickListener(v -> dialog.dismiss());
        folderNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirmButton.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        chatRoomRecycler.setLayoutManager(new LinearLayoutManager(dialogContext, RecyclerView.VERTICAL, false));
        chatRoomRecycler.setAdapter(adapterInstance);
        // Confirm hands the name field, the adapter and the sheet to AddRoomClickListener.
        confirmButton.setOnClickListener(new AddRoomClickListener(this, folderNameView, adapterInstance, dialog));

        RealmResults<ChatRoom> roomsList = IMKit.getInstance().getRealm().where(ChatRoom.class).equalTo("localStatus", 0).findAll();
        HashSet<String> foldersRoomSet = new HashSet<>();
        // Collects room ids from every saved folder, using the same room-entry rule as
        // showFolderRoomsDialog.
        List<TokenStore> tokenStoreList = PrefHelper.getFolders();
        Iterator<TokenStore> tokenStoreIterator = tokenStoreList.iterator();
        while (tokenStoreIterator.hasNext()) {
            TokenStore folderTokenStore = tokenStoreIterator.next();
            Iterator<TokenStore.Entry> tokenStoreEntryIterator = folderTokenStore.getTokens().iterator();

            while (tokenStoreEntryIterator.hasNext()) {
                TokenStore.Entry tokenStoreEntry = tokenStoreEntryIterator.next();
                String folderContentType = tokenStoreEntry.getValue();
                if (folderContentType.equalsIgnoreCase("room")) {
                    String folderRoomIdentifier = tokenStoreEntry.getKey();
                    foldersRoomSet.add(folderRoomIdentifier);
                }
            }
        }

        ArrayList<ChatRoom> filteredFolderRooms = new ArrayList<>();
        Iterator<ChatRoom> chatRoomIterator = IMKit.getInstance().getRealm().copyFromRealm(roomsList).iterator();
        while (chatRoomIterator.hasNext()) {
            ChatRoom item = chatRoomIterator.next();

            if (foldersRoomSet.contains(item.getIdValue()) == false) {
                filteredFolderRooms.add(item);
            }
        }

        adapterInstance.setRooms(filteredFolderRooms, false);

        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Host callbacks for a room click that passed the debounce, an optional custom empty view, and
     * header taps.
     */
    public interface RoomListListener {
        void onRoomSelected(ChatRoom room);

        // Returning null makes the fragment use its default empty view
        View createEmptyView(ViewGroup parent);

        void onHeaderClicked();
    }
}
