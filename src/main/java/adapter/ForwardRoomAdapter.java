/*
 * Shows a list of chat rooms from a live Realm query as rows that can be ticked and unticked.
 * setRooms installs the results and a change listener that redraws the whole list, and
 * onBindViewHolder fills each row through bindAvatars, bindTitle and bindLastMessage. A tap on a
 * row toggles its room in selectedRoomIds and reports the change to the OnRoomSelectionListener.
 * Selection is kept by room id string rather than by row, so it survives recycling and refreshes.
 * Group avatars are fetched off the main thread by one AvatarLoadTask per holder, which is
 * cancelled whenever the holder is bound again.
 */
package adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.garrivex.widget.IMGlideModule;
import com.garrivex.widget.MultiImageView;

import app.core.IMKit;

import app.chat.MessagePacket;
import app.chat.ChatRoom;
import app.chat.UserProfile;

import app.ui.DrawableRes;
import app.ui.GlideHelper;
import app.ui.LayoutRes;
import app.ui.PickerOptions;
import app.ui.StringIds;
import app.ui.ViewIds;

import app.chat2.UiUtils;

import io.realm.RealmChangeListener;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardRoomAdapter extends RecyclerView.Adapter<ForwardRoomAdapter.ForwardRoomViewHolder> {

    /**
     * Null until setRooms is called, and while it is null the adapter reports zero items.
     */
    public RealmResults<ChatRoom> rooms;
    public OnRoomSelectionListener listener;
    /**
     * Only the tap handler changes this set, and binding only reads it. Because it is a set, each
     * room id is held at most once.
     */
    public Set<String> selectedRoomIds = new HashSet<>();

    public ForwardRoomAdapter() {
        // Item ids come from getItemId, the hash of the room id, so RecyclerView can match rows by
        // room across notifyDataSetChanged calls.
        setHasStableIds(true);
    }

    @Override
    public ForwardRoomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View row = layoutInflater.inflate(LayoutRes.forwardRoomItem, viewGroup, false);
        return new ForwardRoomViewHolder(row);
    }

    public class ForwardRoomViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView titleView;
        public TextView lastMessageView;
        public AppCompatTextView initialView;
        public MultiImageView avatarGroup;
        public ImageView selectedIcon;
        public Context context;
        /**
         * Group-avatar load started for this row, or null. bindAvatars cancels it before it starts
         * another one.
         */
        public AvatarLoadTask avatarTask;

        public ForwardRoomViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            rootView = itemView;
            selectedIcon = itemView.findViewById(ViewIds.selectedIcon);
            initialView = itemView.findViewById(ViewIds.initials);
            avatarGroup = itemView.findViewById(ViewIds.avatar);
            titleView = itemView.findViewById(ViewIds.title);
            lastMessageView = itemView.findViewById(ViewIds.lastMessage);
        }
    }

    public void setListener(OnRoomSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Any exception thrown while reading the results is logged and counts as an empty list.
        try {
            return rooms == null ? 0 : rooms.size();

        } catch (Exception e) {
            Log.e("ForwardRoomAdapter", "getItemCount", e);
        }
        return 0;
    }

    /**
     * Returns the room id string's hashCode widened to long. For example, id "ab" gives 97*31+98 =
     * 3105. A position past the end, a null room, an empty id or any exception all give -1.
     */
    @Override
    public long getItemId(int position) {
        try {
            if (position >= rooms.size())
                return -1;
            ChatRoom entity = getRoom(position);
            if (entity == null)
                return -1;
            if (TextUtils.isEmpty(entity.getIdValue())) {
                Log.e("ForwardRoomAdapter", "empty room id");
                return -1;
            }
            return entity.getIdValue().hashCode();
        } catch (Exception e) {
            Log.e("ForwardRoomAdapter", "getItemId", e);
        }
        return -1;
    }

    /**
     * Returns null when no results are set, when the position is at or past the end, or when
     * reading throws, so every caller must handle null.
     */
    public ChatRoom getRoom(int position) {
        try {
            if (rooms == null || position >= rooms.size())
                return null;
            return rooms.get(position);
        } catch (Exception e) {
            Log.e("ForwardRoomAdapter", "getItem", e);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(ForwardRoomViewHolder holder, int position) {
        try {
            // Check room data
            ChatRoom room = getRoom(position);
            // A position that no longer resolves returns before binding, so the row keeps what was
            // last bound to it.
            if (room == null)
                return;

            // Avatars are reset first, so a recycled row does not show the previous room's images
            // while the new ones load.
            bindAvatars(holder, room);

            bindTitle(holder, room);
            bindLastMessage(holder, room);

            // The selected rooms' ids are kept here, so a recycled row shows its own room's state.
            // The listener must be set before the first tap.
            holder.selectedIcon.setSelected(selectedRoomIds.contains(room.getIdValue()));
            // A new click handler is set on each bind, so it captures this position's room. The
            // direction of the toggle comes from the icon's current state, and the listener is
            // told before the set and the icon change.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.selectedIcon.isSelected()) {
                        listener.onRoomDeselected(room);
                        selectedRoomIds.remove(room.getIdValue());
                        holder.selectedIcon.setSelected(false);
                    } else {
                        listener.onRoomSelected(room);
                        selectedRoomIds.add(room.getIdValue());
                        holder.selectedIcon.setSelected(true);
                    }
                }
            });


        } catch (Exception e) {
            Log.e("ForwardRoomAdapter", "onBindViewHolder", e);
        }
    }

    /**
     * Listeners are removed from the old results before the switch, so the old query no longer
     * triggers redraws. With null the list empties, and the next listener call throws into the
     * catch, so no listener is attached.
     */
    public void setRooms(RealmResults<ChatRoom> rooms) {
        try {
            if (this.rooms != null)
                this.rooms.removeAllChangeListeners();

            this.rooms = rooms;
            notifyDataSetChanged();

            // Clearing the new results' listeners first means repeated calls with the same results
            // still leave exactly one listener.
            this.rooms.removeAllChangeListeners();
            // refresh the list whenever the room data changes
            this.rooms.addChangeListener(new RealmChangeListener() {
                @Override
                public void onChange(Object element) {
                    try {
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e("ForwardRoomAdapter", "notifyDataSetChanged", e);
                    }
                }
            });

        } catch (Exception e) {
            Log.e("ForwardRoomAdapter", "setData", e);
        }
    }

    /**
     * The mute drawable appears at the end of the title only when the show-icon option is on and
     * the room is muted, and 0 removes it. Rooms of up to two members take their initial from the
     * computed title, and larger rooms take it from the stored name. For example, a three-member
     * room named "Team" shows "T" whatever its title is.
     */
    public void bindTitle(ForwardRoomViewHolder holder, ChatRoom room) {
        holder.titleView.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                PickerOptions.getInstance().isShowIcon() && room.isMutedFlag() ? DrawableRes.mutedIcon : 0,
                0);


        String title = UiUtils.getChatTitle(holder.rootView.getContext(), room);
        holder.titleView.setText(title);
        if (room == null) {
            holder.initialView.setText("");
        } else if (!TextUtils.isEmpty(title) && room.getMembersList().size() <= 2) {
            holder.initialView.setText(title.substring(0, 1));
        } else if (!TextUtils.isEmpty(room.getNameValue())) {
            holder.initialView.setText(room.getNameValue().substring(0, 1));
        } else {
            holder.initialView.setText("");
        }

    }

    /**
     * A room without a last message shows none. Media types show a fixed label instead of the
     * body, and the type matching ignores case.
     */
    public void bindLastMessage(ForwardRoomViewHolder holder, ChatRoom room) {
        MessagePacket lastMessage = room.getLastMessageValue();
        if (lastMessage == null) {
            holder.lastMessageView.setText("");
            return;
        }
        // Nickname of the sender, or empty when there is no sender or no nickname. Only the
        // addMembers text uses it.
        String lastSpeaker = (lastMessage.getSender() != null && !TextUtils.isEmpty(lastMessage.getSender().readNickname()))
                ? lastMessage.getSender().readNickname() : "";

        String messageType = lastMessage.getMessageTypeOrDefault();
        if (messageType.equalsIgnoreCase("image")) {
            holder.lastMessageView.setText(holder.rootView.getContext().getString(StringIds.imageLabel));
        } else if (messageType.equalsIgnoreCase("video")) {
            holder.lastMessageView.setText(holder.rootView.getContext().getString(StringIds.videoLabel));
        } else if (messageType.equalsIgnoreCase("sticker")) {
            holder.lastMessageView.setText(holder.rootView.getContext().getString(StringIds.stickerLabel));
        } else if (messageType.equalsIgnoreCase("audio")) {
            holder.lastMessageView.setText(holder.rootView.getContext().getString(StringIds.audioLabel));
        } else if (messageType.equalsIgnoreCase("location")) {
            holder.lastMessageView.setText(holder.rootView.getContext().getString(StringIds.locationLabel));
        } else if (messageType.equalsIgnoreCase("file")) {
            holder.lastMessageView.setText(holder.rootView.getContext().getString(StringIds.fileLabel));
        } else if (messageType.equalsIgnoreCase("addMembers")) {
            try {
                // The body is parsed as a JSON array of objects, and entries without a nickname
                // field are skipped. For [{"nickname":"Ann"},{"id":1},{"nickname":"Bo"}] the
                // builder holds "Ann, Bo, ", and trimming the last two characters leaves "Ann,
                // Bo".
                JSONArray jsonArray = new JSONArray(lastMessage.getMessage());
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.has("nickname")) {
                        sb.append(jsonObject.getString("nickname"));
                        sb.append(", ");
                    }
                }
                // Keeps setLength from going negative when no nickname was added.
                if (sb.length() >= 2) {
                    sb.setLength(sb.length() - 2);
                }
                // The format string gets the speaker as its first argument and the joined names as
                // its second.
                String addMembers = holder.rootView.getContext().getString(StringIds.addMembersFormat, lastSpeaker, sb.toString());
                holder.lastMessageView.setText(addMembers);
            } catch (JSONException e) {
                Log.e("ForwardRoomAdapter", "setAddMembers", e);
            }
        } else {
            holder.lastMessageView.setText(lastMessage.getMessage());
        }

    }


    /**
     * Rooms of up to two members get plain Glide loads into the view. Larger rooms get a composite
     * of up to four tiles built from members' avatar URLs and initial letters and loaded by
     * AvatarLoadTask.
     */
    public void bindAvatars(ForwardRoomViewHolder holder, ChatRoom room) {
        // Both the tile images and the single bitmap are cleared, so neither kind of avatar from
        // the previous room stays visible.
        holder.avatarGroup.clearImages();
        holder.avatarGroup.setImageBitmap(null);
        // The row's cancelled task's result is dropped, because onPostExecute checks isCancelled.
        if (holder.avatarTask != null) {
            holder.avatarTask.cancel(true);
            holder.avatarTask = null;
        }

        if (room == null)
            return;

        // The current user, possibly null. When present, they are left out of the member avatars
        // below.
        UserProfile client = IMKit.getInstance().getCurrentClient();

        // display one to one room avatar
        if (room.getMembersList().size() <= 2) {
            // Each member other than the current user who has a non-empty URL starts a load into
            // the same view. Glide replaces an earlier request on the same target, so the last one
            // shows.
            for (UserProfile memberEntity : room.getMembersList()) {
                if (client != null && memberEntity.readUserId().equalsIgnoreCase(client.readUserId()))
                    continue;
                if (TextUtils.isEmpty(memberEntity.readAvatarUrl()))
                    continue;

                // load avatar
                GlideHelper.getRequestManager(holder.context).load(memberEntity.readAvatarUrl()).into(holder.avatarGroup);
            }
            return;
        }

        // display group room avatar
        List<String> avatarUrls = new ArrayList<>();
        // The two lists run in parallel: entry i of firstLetters is the fallback letter for tile
        // i, and an empty URL marks a tile that shows only its letter.
        List<String> firstLetters = new ArrayList<>();


        // The first pass takes, in member order, up to four members other than the current user
        // who have an avatar URL.
        for (UserProfile memberEntity : room.getMembersList()) {
            if (avatarUrls.size() >= 4)
                break;
            if (avatarUrls.size() < 4 && client != null && memberEntity.readUserId().equalsIgnoreCase(client.readUserId()))
                continue;
            if (TextUtils.isEmpty(memberEntity.readAvatarUrl()))
                continue;
            avatarUrls.add(memberEntity.readAvatarUrl());
            if (!TextUtils.isEmpty(memberEntity.readNickname())) {
                firstLetters.add(memberEntity.readNickname().substring(0, 1));
            } else {
                firstLetters.add("?");
            }
        }

        // This branch runs only with three or more members, so the tile count is 3 or 4.
        int groupMaxCount = Math.min(4, room.getMembersList().size());

        // If a slot is still free, the current user's own avatar fills one, with an empty letter
        // when they have no nickname.
        if (avatarUrls.size() < groupMaxCount && client != null) {
            if (!TextUtils.isEmpty(client.readAvatarUrl())) {
                avatarUrls.add(client.readAvatarUrl());
                if (!TextUtils.isEmpty(client.readNickname())) {
                    firstLetters.add(client.readNickname().substring(0, 1));
                } else {
                    firstLetters.add("");
                }
            }
        }

        // fill the remaining slots with letter-only entries
        for (int i = 0; i < room.getMembersList().size() && avatarUrls.size() < groupMaxCount; i++) {
            // The second pass pads up to groupMaxCount with letter-only tiles, skipping the
            // current user and members whose URL is already used. For example, with five members
            // where only the user and one other have avatars: the first pass yields 1 tile, the
            // user's avatar makes 2, and this loop adds 2 letter tiles, giving 4.
            if (avatarUrls.size() >= 4)
                break;
            UserProfile memberEntity = room.getMembersList().get(i);
            if (avatarUrls.size() < 4 && client != null && memberEntity.readUserId().equalsIgnoreCase(client.readUserId()))
                continue;
            if (!TextUtils.isEmpty(memberEntity.readAvatarUrl()) && avatarUrls.contains(memberEntity.readAvatarUrl()))
                continue;
            avatarUrls.add("");
            if (!TextUtils.isEmpty(memberEntity.readNickname())) {
                firstLetters.add(memberEntity.readNickname().substring(0, 1));
            } else {
                firstLetters.add("?");
            }
        }

        // With no tiles the view stays cleared and no task is started.
        if (avatarUrls.size() == 0)
            return;

        // Letters are set before the fetch, so the tiles show initials while the bitmaps load.
        holder.avatarGroup.setFirstLetters(firstLetters);

        // load group avatar
        holder.avatarTask = new AvatarLoadTask(holder.context, avatarUrls) {
            @Override
            public void onPostExecute(Object object) {
                // The task returns one slot per URL in order, so the bitmaps line up with
                // firstLetters. A cancelled task's result is ignored.
                List<Bitmap> bitmaps = (List<Bitmap>) object;
                if (isCancelled()) return;
                holder.avatarGroup.setFirstLetters(firstLetters);
                holder.avatarGroup.setImages(bitmaps);
            }
        };
        // The thread pool lets several rows load at the same time instead of queueing on
        // AsyncTask's default serial executor.
        holder.avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches each URL as a 100x100 bitmap on a worker thread and returns a List<Bitmap> in URL
     * order, with null for an empty URL or a failed load. Cancellation ends the loop early, which
     * gives a shorter list.
     */
    public static class AvatarLoadTask extends AsyncTask<List<Bitmap>, Integer, Object> {
        public Context context;
        public List<String> urls;

        public AvatarLoadTask(Context context, List<String> urls) {
            this.context = context;
            this.urls = urls;

            urls.size();
        }

        @Override
        public void onPreExecute() {}

        @Override
        public Object doInBackground(List<Bitmap>... group) {
            List<Bitmap> bitmaps = new ArrayList<>();
            for (String url : urls) {
                try {
                    // Checked before each URL, so a cancelled task stops ahead of the next
                    // blocking fetch.
                    if (isCancelled())
                        break;

                    // An empty URL gets a null slot, so the list keeps one entry per tile.
                    if (!TextUtils.isEmpty(url)) {
                        // load a 100x100 bitmap, waiting at most 10 seconds
                        Bitmap bitmap = GlideHelper.getRequestManager(context)
                                .asBitmap()
                                .load(IMGlideModule.buildGlideUrl(url))
                                .submit(100, 100)
                                .get(10, TimeUnit.SECONDS);

                        bitmaps.add(bitmap);
                    } else {
                        bitmaps.add(null);
                    }
                } catch (Exception e) {
                    // A timeout, an interruption from cancel(true) or a load failure puts null in
                    // this slot, so positions stay aligned.
                    Log.e("ForwardRoomAdapter", "load avatar", e);
                    bitmaps.add(null);
                }
            }
            return bitmaps;
        }

    }

    /**
     * Called on each row tap: onRoomSelected when the row was unticked, onRoomDeselected when it
     * was ticked, in both cases before selectedRoomIds changes.
     */
    public interface OnRoomSelectionListener {
        void onRoomSelected(ChatRoom room);
        void onRoomDeselected(ChatRoom room);
    }
}
