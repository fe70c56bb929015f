/*
 * Flattens chat data into one list for a RecyclerView: an optional input header, then invitations,
 * then rooms with pending messages, then each folder followed by its rooms when expanded, then the
 * rooms that no folder claims. Every rebuild is posted to the main looper through scheduleReload,
 * which runs on room changes from Realm, folder changes from PrefHelper, new invitations and
 * folder toggles. View types come from each item's class, and onCreateViewHolder and
 * onBindViewHolder use them to pick a holder and bind it. Folder expansion is kept as a set of
 * folder labels.
 */
package adapter;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.core.PrefHelper;

import app.chat.ChatRoom;
import app.chat.Invitation;
import app.chat.MessagePacket;
import app.chat.TokenStore;

import app.ui.PickerOptions;
import app.ui.HeaderViewHolder;
import app.ui.ItemViewHolder;
import app.ui.LayoutRes;
import app.ui.StringIds;
import app.ui.ToggleViewHolder;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Live Realm query whose change listener is owned by this adapter; setRooms detaches every
     * listener from the previous results before replacing them.
     */
    public RealmResults<ChatRoom> rooms;

    public List<Invitation> invitations = new ArrayList<>();
    public ItemViewHolder.ClickListener roomListener;
    public HeaderViewHolder.TextListener headerListener;
    public ToggleViewHolder.ClickListener folderListener;

    /**
     * Flat display list of HeaderItem, Invitation, ChatRoom and TokenStore objects, replaced as a
     * whole on each rebuild.
     */
    public List<Object> items = new ArrayList<>();
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public String filter;
    /**
     * Labels of folders whose rooms are listed beneath them; toggled by tapping a folder row.
     */
    public Set<String> expandedFolders = new HashSet<>();

    public RoomAdapter() {
        setHasStableIds(false);
    }

    /**
     * Example: rooms A (2 pending), B (in expanded folder F, 0 pending) and C (0 pending, no
     * folder) give A, F, B, C after the header and invitations; with F collapsed, B is hidden and
     * the list is A, F, C.
     */
    private void rebuildItems() {
        final HashMap<String, ChatRoom> roomsById = new HashMap<>();
        final List<TokenStore> folders = PrefHelper.getFolders();
        final ArrayList<Object> results = new ArrayList<>();
        // IDs of every room listed in any folder, expanded or not, so the final pass leaves them
        // out of the loose rooms.
        final Set<String> mappedRooms = new HashSet<>();
        try {
            // input helper
            if (PickerOptions.getInstance().isShowDialog() && (!invitations.isEmpty() || (rooms != null && !rooms.isEmpty()) || (filter != null && !filter.isEmpty()))) {
                // The header appears only if the picker shows a dialog and there is something to
                // show or a filter is active, so the filter input stays visible even when a filter
                // matches nothing.
                results.add(new HeaderItem());
            }

            // invitations
            results.addAll(invitations);

            // rooms
            if (rooms != null) {
                // grab the rooms who has notifications first
                for (ChatRoom next : rooms) {
                    // This first pass also indexes rooms by ID so folder entries can be resolved
                    // without another query.
                    roomsById.put(next.getIdValue(), next);
                    if (next.getPendingCountOrZero() > 0) {
                        results.add(next);
                    }
                }

                // add folders to list
                for (TokenStore folder : folders) {
                    results.add(folder);
                    boolean expanded = expandedFolders.contains(folder.getLabel());

                    for (TokenStore.Entry entry : folder.getTokens()) {
                        // Only entries whose value is "room" (any case) name rooms; other entries
                        // in a folder are ignored.
                        if (entry.getValue().equalsIgnoreCase("room")) {
                            mappedRooms.add(entry.getKey());
                            if (expanded) {
                                // A folder entry whose room is not in the current result set is
                                // dropped, and one with pending messages is already at the top.
                                ChatRoom room = roomsById.get(entry.getKey());
                                if (room != null && room.getPendingCountOrZero() == 0) {
                                    results.add(room);
                                    // Rooms placed under a folder are tagged with it; rooms shown
                                    // elsewhere are not tagged here.
                                    room.setFolder(folder);
                                }
                            }
                        }
                    }
                }

                // Final pass adds rooms with no pending messages and no folder, in query order;
                // rooms with pending messages were already added at the top.
                for (ChatRoom next : rooms) {
                    if (next.getPendingCountOrZero() > 0) {
                        continue;
                    }

                    if (mappedRooms.contains(next.getIdValue())) {
                        continue;
                    }

                    results.add(next);
                }
            }

        } catch (Exception e) {
            // On an exception the items gathered so far are still published by the finally block.
            Log.e("RoomAdapter", "reloadItems", e);
        } finally {
            items = results;
            // A full refresh is issued because the list is rebuilt from scratch with no diff.
            notifyDataSetChanged();
        }
    }

    /**
     * Any Realm change, whatever it touched, leads to a full rebuild.
     */
    private void onDataChanged(RealmResults data) {
        try {
            scheduleReload();
        } catch (Exception e) {
            Log.e("RoomAdapter", "notifyDataSetChanged", e);
        }
    }

    public final void scheduleReload() {
        // Posting defers the rebuild to the main thread, so callers on any thread never touch
        // items or notify the RecyclerView directly.
        mainHandler.post(this::rebuildItems);
    }

    public RealmResults<ChatRoom> getRooms() {
        return rooms;
    }

    public Object getItem(final int position) {
        try {
            // A negative position throws inside get and is caught below, so out-of-range positions
            // on either side yield null.
            if (items != null && position < items.size()) {
                return items.get(position);
            }
            return null;
        } catch (Exception e) {
            Log.e("RoomAdapter", "getItem", e);
            return null;
        }
    }

    public List<Invitation> getInvitations() {
        return invitations;
    }

    public String getFilter() {
        return filter;
    }

    public void setRooms(RealmResults<ChatRoom> rooms, String filter) {
        // The filter is stored first, so a header holder created after this call receives it.
        this.filter = filter;
        try {
            if (this.rooms != null) {
                this.rooms.removeAllChangeListeners();
            }

            this.rooms = rooms;
            scheduleReload();
            // Clearing again before adding keeps exactly one listener from this adapter on the new
            // results, even if the same results object is passed twice.
            this.rooms.removeAllChangeListeners();
            this.rooms.addChangeListener(this::onDataChanged);

            // Replaces whatever folder listener PrefHelper held, so folder edits trigger a
            // rebuild.
            PrefHelper.setFolderListener(new PrefHelper.FolderListener() {
                @Override
                public void onFoldersChanged(List<TokenStore> folders) {
                    try {
                        scheduleReload();
                    } catch (Exception e) {
                        Log.e("RoomAdapter", "setObserver", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("RoomAdapter", "setData", e);
        }
    }

    public void setFilterListener(HeaderViewHolder.TextListener listener) {
        this.headerListener = listener;
    }

    public void setFolderActionListener(ToggleViewHolder.ClickListener listener) {
        this.folderListener = listener;
    }

    public void setInvitations(List<Invitation> invitations) {
        // A null list is stored as an empty list, so rebuildItems can call isEmpty and addAll on
        // it.
        this.invitations = invitations == null ? new ArrayList<>() : invitations;
        scheduleReload();
    }

    public void setRoomActionListener(ItemViewHolder.ClickListener listener) {
        this.roomListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Stable IDs are switched off in the constructor; these values are the room ID's hash, the
        // prefixed folder label's hash, or -1 for anything else or a missing key.
        try {
            final Object object = getItem(position);
            if (object == null) {
                return -1;
            } else {
                if (object instanceof ChatRoom) {
                    ChatRoom room = (ChatRoom) object;
                    if (TextUtils.isEmpty(room.getIdValue())) {
                        Log.e("RoomAdapter", "empty room id");
                        return -1;
                    }
                    return room.getIdValue().hashCode();
                } else if (object instanceof TokenStore) {
                    TokenStore group = (TokenStore) object;
                    if (TextUtils.isEmpty(group.getLabel())) {
                        Log.e("RoomAdapter", "empty folder key");
                        return -1;
                    }
                    // The prefix keeps a folder whose label equals a room ID from hashing to that
                    // room's value.
                    return ("folder::" + group.getLabel()).hashCode();
                }
            }
        } catch (Exception e) {
            Log.e("RoomAdapter", "getItemId", e);
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        final Object object = getItem(position);
        if (object instanceof ChatRoom) {
            // Each room row gets its position as its view type, and that number is passed to the
            // picker listener's create call.
            return position;
        } else if (object instanceof TokenStore) {
            return -1;
        } else if (object instanceof Invitation) {
            return -2;
        } else if (object instanceof HeaderItem) {
            return -3;
        }
        // 0 is also returned for a null item.
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            final Object object = getItem(position);
            if (object == null) {
                return;
            }

            // Invitation rows, created as ItemViewHolder by the default branch of
            // onCreateViewHolder, show the sender room with a built message naming who invited,
            // timed at the invitation's creation.
            if (object instanceof Invitation && holder instanceof ItemViewHolder) {
                final Invitation invitation = (Invitation) object;
                final ChatRoom room = invitation.getSender();
                // This mutates the sender ChatRoom object itself, marking it for refresh and
                // unread before it is bound.
                room.setNeedsRefresh(true);
                room.assignUnread(0x01);
                MessagePacket message = new MessagePacket();
                message.setMessage(holder.itemView.getContext().getString(StringIds.INVITED_BY, invitation.getTarget().readNickname()));
                message.setMessageTime(invitation.getCreatedAt());
                message.setSender(invitation.getTarget());
                room.setLastMessageWithTime(message);
                ((ItemViewHolder) holder).bind(room);
            }

            if (object instanceof ChatRoom) {
                if (holder instanceof ItemViewHolder) {
                    ((ItemViewHolder) holder).bind((ChatRoom) object);
                }
            } else if (object instanceof TokenStore) {
                // The check requires the adapter's own folder holder class before casting to
                // ToggleViewHolder.
                if (holder instanceof GroupItemViewHolder) {
                    ((ToggleViewHolder) holder).bind((TokenStore) object);
                    ((ToggleViewHolder) holder).setSelected(expandedFolders.contains(((TokenStore) object).getLabel()));
                }
            } else if (object instanceof HeaderItem) {

            }
        } catch (Exception e) {
            Log.e("RoomAdapter", "onBindViewHolder", e);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // -3 is the header type; its holder is created with the current filter and wired to
        // headerListener.
        if (viewType == -3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.INPUT_ITEM, parent, false);
            HeaderViewHolder holder = new InputViewHolder(view, filter);
            holder.setListener(headerListener);
            return holder;
        } else if (viewType == -1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.GROUP_ITEM, parent, false);
            ToggleViewHolder holder = new GroupItemViewHolder(view);
            // Taps toggle expansion here and rebuild the list; long presses are passed to
            // folderListener if one is set.
            holder.setListener(new ToggleViewHolder.ClickListener() {
                @Override
                public void onClick(ToggleViewHolder holder, TokenStore group) {
                    if (expandedFolders.contains(group.getLabel())) {
                        expandedFolders.remove(group.getLabel());
                    } else {
                        expandedFolders.add(group.getLabel());
                    }
                    scheduleReload();
                }

                @Override
                public void onLongClick(ToggleViewHolder holder, TokenStore group) {
                    if (folderListener != null) {
                        folderListener.onLongClick(holder, group);
                    }
                }
            });
            return holder;
        } else {
            // Invitations (-2), rooms (their position) and the unknown type 0 reach this branch;
            // the picker listener can supply a holder, and a null from it falls back to the
            // default room layout.
            ItemViewHolder holder = null;
            if (PickerOptions.getInstance().getListener() != null) {
                holder = PickerOptions.getInstance().getListener().create(
                        parent.getContext(),
                        parent,
                        viewType
                );
            }

            if (holder == null) {
                View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.ROOM_ITEM, parent, false);
                holder = new RoomViewHolder(view);
            }

            holder.setListener(roomListener);
            return holder;
        }
    }

    /**
     * Marker object for the filter input row at the top of the list; it has no data of its own.
     */
    public static class HeaderItem {
    }

}
