/*
 * Shows chat rooms as selectable rows in a RecyclerView and keeps track of which rooms the user
 * has picked. setRooms replaces the list and resets the selection. Each bind then fills the row's
 * avatar, title and last-message text, and draws the check mark from selectedRooms. A click adds
 * the row's room to selectedRooms or removes it, and getSelectedRooms hands out that same list.
 * Avatars for larger rooms come from a background AsyncTask stored on the row's holder, so binding
 * the row again cancels the earlier load.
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

import app.chat.ChatRoom;
import app.chat.MessagePacket;
import app.chat.UserProfile;

import app.chat2.UiUtils;

import app.core.IMKit;

import app.ui.DrawableRes;
import app.ui.GlideHelper;
import app.ui.LayoutRes;
import app.ui.PickerOptions;
import app.ui.StringIds;
import app.ui.ViewIds;

import com.garrivex.widget.IMGlideModule;
import com.garrivex.widget.MultiImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateFolderRoomAdapter extends RecyclerView.Adapter<CreateFolderRoomAdapter.RoomViewHolder> {
    /**
     * Backing list; while it is null, getItemCount returns 0 and getItem returns null.
     */
    public List<ChatRoom> rooms;
    /**
     * Only setRooms assigns it, so it is null until then. Membership checks use contains and
     * remove, so they rely on ChatRoom equality.
     */
    public List<ChatRoom> selectedRooms;

    /**
     * Fetches one bitmap per URL, in list order. An empty URL or a failed load adds null, so index
     * i of the result always matches index i of the letters list. Cancelling stops the loop early
     * and returns a shorter list.
     */
    public static class AvatarLoadTask extends AsyncTask<List, Void, List<Bitmap>> {
        public Context context;
        public List<String> avatarUrls;

        public AvatarLoadTask(Context context, List<String> avatarUrls) {
            this.context = context;
            this.avatarUrls = avatarUrls;
            avatarUrls.size();
        }

        @Override // android.os.AsyncTask
        public void onPreExecute() {
        }

        @Override // android.os.AsyncTask
        public List<Bitmap> doInBackground(List[] params) {
            List<Bitmap> bitmaps = new ArrayList<>();
            for (String str : avatarUrls) {
                try {
                    // Checked before each URL so that a cancel from bindAvatar skips the remaining
                    // network fetches.
                    if (isCancelled()) {
                        break;
                    } else if (!TextUtils.isEmpty(str)) {
                        // Blocks this worker thread until Glide delivers a 100x100 bitmap. After
                        // 10 seconds get throws, and the catch below adds a null for that slot.
                        bitmaps.add(GlideHelper.getRequestManager(this.context).asBitmap().load(IMGlideModule.buildGlideUrl(str)).submit(100, 100).get(10, TimeUnit.SECONDS));
                    } else {
                        bitmaps.add(null);
                    }
                } catch (Exception e) {
                    Log.e("CreateFolderRoomAdapter", "load avatar", e);
                    bitmaps.add(null);
                }
            }
            return bitmaps;
        }
    }

    public CreateFolderRoomAdapter() {
        setHasStableIds(true);
    }

    /**
     * The selection is a new list, so clicks never change the caller's rooms list.
     * notifyDataSetChanged then rebinds every visible row.
     */
    public void setRooms(List<ChatRoom> value, boolean selectable) {
        rooms = value;
        // When selectable, every room starts selected. Otherwise none does.
        selectedRooms = !selectable ? new ArrayList<>() : new ArrayList<>(value);
        notifyDataSetChanged();
    }

    /**
     * Clears the images and cancels any pending task first, so a recycled row never shows, or
     * later receives, the previous room's avatars.
     */
    public void bindAvatar(RoomViewHolder holder, ChatRoom item) {
        String avatarUrl;
        holder.avatarsView.clearImages();
        holder.avatarsView.setImageBitmap(null);
        // Each row tracks its own load task, and binding the row again cancels the previous one.
        if (holder.avatarTask != null) {
            holder.avatarTask.cancel(true);
            holder.avatarTask = null;
        }
        if (item == null) {
            return;
        }

        ArrayList<String> avatarUrls;
        ArrayList<String> letters;
        UserProfile user = IMKit.getInstance().getCurrentClient();
        // Rooms of at most two members skip the collage. Every member other than the current user
        // who has a non-empty URL is loaded straight into avatarsView through Glide. No letters
        // are set and no task starts.
        if (item.getMembersList().size() <= 2) {
            for (UserProfile m : item.getMembersList()) {
                if ((user == null || !m.readUserId().equalsIgnoreCase(user.readUserId())) && !TextUtils.isEmpty(m.readAvatarUrl())) {
                    GlideHelper.getRequestManager(holder.context).load(m.readAvatarUrl()).into(holder.avatarsView);
                }
            }
            return;
        }
        avatarUrls = new ArrayList<>();
        letters = new ArrayList<>();

        // Collect up to 4 other members that have an avatar
        for (UserProfile m : item.getMembersList()) {
            // Fills at most 4 slots. Members without a URL are left for the placeholder pass
            // below.
            if (avatarUrls.size() < 4) {
                avatarUrl = m.readAvatarUrl();
                if (user != null && m.readUserId().equalsIgnoreCase(user.readUserId())) {
                    continue; // skip self
                }
                if (TextUtils.isEmpty(avatarUrl)) {
                    continue; // skip members without avatar
                }
                avatarUrls.add(avatarUrl);
                if (!TextUtils.isEmpty(m.readNickname())) {
                    letters.add(m.readNickname().substring(0, 1));
                } else {
                    letters.add("?");
                }
            } else {
                break;
            }
        }

        // If we need more members and current user has avatar, add current user
        int targetCollageSize = Math.min(4, item.getMembersList().size());
        if (avatarUrls.size() < targetCollageSize && user != null && !TextUtils.isEmpty(user.readAvatarUrl())) {
            avatarUrls.add(user.readAvatarUrl());
            if (!TextUtils.isEmpty(user.readNickname())) {
                letters.add(user.readNickname().substring(0, 1));
            } else {
                // When the current user has no nickname the letter is empty, whereas other members
                // get "?".
                letters.add("");
            }
        }

        // Fill remaining slots with placeholders for members not shown yet
        for (int i = 0; i < item.getMembersList().size() && avatarUrls.size() < targetCollageSize && avatarUrls.size() < 4; i++) {
            UserProfile m = item.getMembersList().get(i);
            if ((avatarUrls.size() < 4 && user != null && m.readUserId().equalsIgnoreCase(user.readUserId()))
                    || (!TextUtils.isEmpty(m.readAvatarUrl()) && avatarUrls.contains(m.readAvatarUrl()))) {
                continue; // skip current user and members already shown
            }
            // Empty placeholder entry
            avatarUrls.add("");
            if (!TextUtils.isEmpty(m.readNickname())) {
                letters.add(m.readNickname().substring(0, 1));
            } else {
                letters.add("?");
            }
        }

        // No slot was filled, so the row keeps its cleared avatar view and no task is started.
        if (avatarUrls.size() == 0) {
            return;
        }

        // Show first letters content
        holder.avatarsView.setFirstLetters(letters);

        // Load avatar in background
        List<String> avatarUrlsRef = avatarUrls;
        List<String> lettersRef = letters;
        holder.avatarTask = new AvatarLoadTask(holder.context, avatarUrlsRef) {
            @Override
            public void onPostExecute(List<Bitmap> resultBitmaps) {
                // The task can finish after the row was rebound. Returning here keeps stale
                // bitmaps off a reused row.
                if (isCancelled()) {
                    return;
                }

                holder.avatarsView.setFirstLetters(lettersRef);
                holder.avatarsView.setImages(resultBitmaps);
            }
        };
        // The thread pool lets several rows load at once, instead of queueing behind the default
        // serial executor.
        holder.avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets content for item holder.
     */
    public void bindLastMessage(RoomViewHolder holder, ChatRoom item) {
        // A missing last message clears the text. Media types, matched case-insensitively, show a
        // localized label. Types with no branch of their own show the raw message.
        MessagePacket lastMessage = item.getLastMessageValue();
        if (lastMessage == null) {
            holder.lastMessageView.setText("");
        } else {
            // Stays empty when there is no sender or the sender has no nickname, and the
            // addMembers format then receives "".
            String senderName = "";
            if (lastMessage.getSender() != null && !TextUtils.isEmpty(lastMessage.getSender().readNickname())) {
                senderName = lastMessage.getSender().readNickname();
            }

            String type = lastMessage.getMessageTypeOrDefault();
            JSONArray jsonArray;
            if (type.equalsIgnoreCase("image")) {
                holder.lastMessageView.setText(holder.rootView.getContext().getString(StringIds.imageLabel));
            } else if (type.equalsIgnoreCase("video")) {
                holder.lastMessageView.setText(holder.rootView.getContext().getString(StringIds.videoLabel));
            } else if (type.equalsIgnoreCase("sticker")) {
                holder.lastMessageView.setText(holder.rootView.getContext().getString(StringIds.stickerLabel));
            } else if (type.equalsIgnoreCase("audio")) {
                holder.lastMessageView.setText(holder.rootView.getContext().getString(StringIds.audioLabel));
            } else if (type.equalsIgnoreCase("location")) {
                holder.lastMessageView.setText(holder.rootView.getContext().getString(StringIds.locationLabel));
            } else if (type.equalsIgnoreCase("file")) {
                holder.lastMessageView.setText(holder.rootView.getContext().getString(StringIds.fileLabel));
            } else if (type.equalsIgnoreCase("addMembers")) {
                try {
                    // The message body is expected to be a JSON array of member objects. An entry
                    // without a "nickname" key is left out.
                    jsonArray = new JSONArray(lastMessage.getMessage());
                    StringBuilder memberNicknameList = new StringBuilder();
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject memberObj = jsonArray.getJSONObject(i);
                        if (memberObj.has("nickname")) {
                            memberNicknameList.append(memberObj.getString("nickname"));
                            memberNicknameList.append(", ");
                        }
                    }
                    // Removes the trailing ", ". For example
                    // [{"nickname":"Ann"},{"id":1},{"nickname":"Bo"}] builds "Ann, Bo, " and
                    // becomes "Ann, Bo". With no nicknames the length is 0 and the text stays
                    // empty.
                    if (memberNicknameList.length() >= 2) {
                        memberNicknameList.setLength(memberNicknameList.length() - 2);
                    }
                    holder.lastMessageView.setText(holder.rootView.getContext().getString(StringIds.addMembersFormat, senderName, memberNicknameList.toString()));
                } catch (JSONException e) {
                    // A parse error is logged and the text view is cleared.
                    holder.lastMessageView.setText("");
                    Log.e("CreateFolderRoomAdapter", "setAddMembers", e);
                }
            } else {
                holder.lastMessageView.setText(lastMessage.getMessage());
            }
        }
    }

    /**
     * Sets content for item holder.
     */
    public void bindTitle(RoomViewHolder holder, ChatRoom item) {
        // 0 tells setCompoundDrawablesWithIntrinsicBounds to draw no end icon. The muted icon
        // appears only when the picker option allows icons and the room is muted.
        int resId = 0;
        if (PickerOptions.getInstance().isShowIcon() && item.isMutedFlag()) {
            resId = DrawableRes.mutedIcon;
        }
        holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
        String title = UiUtils.getChatTitle(holder.rootView.getContext(), item);
        holder.titleView.setText(title);
        if (item == null) {
            holder.firstLetterView.setText("");
        } else if (!TextUtils.isEmpty(title) && item.getMembersList().size() <= 2) {
            holder.firstLetterView.setText(title.substring(0, 1));
        } else if (!TextUtils.isEmpty(item.getNameValue())) {
            holder.firstLetterView.setText(item.getNameValue().substring(0, 1));
        } else {
            holder.firstLetterView.setText("");
        }
    }

    @Override
    public int getItemCount() {
        try {
            if (rooms == null) {
                return 0;
            }
            return rooms.size();
        } catch (Exception e) {
            Log.e("CreateFolderRoomAdapter", "getItemCount", e);
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        try {
            // Returns -1 for a position past the end, a null room or an empty room id. A null
            // rooms list throws here and also ends in -1 through the catch.
            if (position >= rooms.size()) {
                return -1;
            }
            ChatRoom room = getItem(position);
            if (room == null) {
                return -1;
            } else if (TextUtils.isEmpty(room.getIdValue())) {
                Log.e("CreateFolderRoomAdapter", "empty room id");
                return -1;
            } else {
                // The id is the room id's String hash widened to long, so two room ids with the
                // same hash share one item id.
                return (long) room.getIdValue().hashCode();
            }
        } catch (Exception e) {
            Log.e("CreateFolderRoomAdapter", "getItemId", e);
            return -1;
        }
    }

    /**
     * Gets a room in rooms list.
     *
     * @param position item position in the list
     * @return room in specified position
     */
    public ChatRoom getItem(int position) {
        try {
            // A negative position makes get throw, and the catch turns that into null.
            if (rooms != null && position < rooms.size()) {
                return rooms.get(position);
            }
            return null;
        } catch (Exception e) {
            Log.e("CreateFolderRoomAdapter", "getItem", e);
            return null;
        }
    }

    /**
     * Returns the live list rather than a copy, so later clicks keep changing what the caller
     * holds.
     */
    public List<ChatRoom> getSelectedRooms() {
        return selectedRooms;
    }

    @Override
    public void onBindViewHolder(RoomViewHolder holder, int position) {
        try {
            ChatRoom item = getItem(position);
            if (item == null) {
                return;
            }

            bindAvatar(holder, item);
            bindTitle(holder, item);
            bindLastMessage(holder, item);
            // The check mark is shown through the View selected state of an ImageView, and the
            // click handler reads that same state back.
            holder.checkBox.setSelected(selectedRooms.contains(item));

            Log.e("aaa", ">>> bind:" + item.getNameValue() + ", check:" + (holder.checkBox.isSelected() ? "true" : "false"));

            // The listener is replaced on every bind, so a recycled row always toggles the room it
            // currently shows. Each click updates both the list and the view, so the next click
            // reverses it.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.checkBox.isSelected()) {
                        selectedRooms.remove(item);
                        holder.checkBox.setSelected(false);
                    } else {
                        selectedRooms.add(item);
                        holder.checkBox.setSelected(true);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("CreateFolderRoomAdapter", "onBindViewHolder", e);
        }
    }

    @Override
    public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new RoomViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.roomItem, parent, false));
    }

    public class RoomViewHolder extends RecyclerView.ViewHolder {

        /**
         * The load started by the latest bindAvatar for this row. bindAvatar cancels it and sets
         * it to null before starting a new one.
         */
        public AvatarLoadTask avatarTask;
        /**
         * Taken from the row view once, and used for every Glide request this row makes.
         */
        public Context context;
        public View rootView;

        public ImageView checkBox;
        public AppCompatTextView firstLetterView;
        public MultiImageView avatarsView;
        public TextView titleView;
        public TextView lastMessageView;

        public RoomViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            rootView = itemView;

            checkBox = itemView.findViewById(ViewIds.checkBox);
            firstLetterView = itemView.findViewById(ViewIds.firstLetter);
            avatarsView = itemView.findViewById(ViewIds.avatars);
            titleView = itemView.findViewById(ViewIds.roomTitle);
            lastMessageView = itemView.findViewById(ViewIds.lastMessage);
        }
    }
}
