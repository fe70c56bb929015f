/*
 * setData attaches a MessageDataObserver to the results. Its onChange limits full refreshes to one
 * per 300 ms window on the main-thread handler, and 500 ms later it tells the
 * MessageAdapterListener how the count moved. setMemberProperties fills lastReadTimeMap from other
 * members and raises lastReadTimestamp for the current user, and onBindViewHolder compares each
 * message's time against both. getItemViewType maps message type and direction to view-type
 * numbers, and onCreateViewHolder turns them into holders through PickerOptions factories or the
 * default one.
 */
package adapter;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.core.IMKit;

import app.chat.Membership;
import app.chat.MessagePacket;

import app.ui.MessageViewHolder;
import app.ui.PickerOptions;

import app.chat.ui.ChatFragment;

import app.chat2.MessageDirection;

import io.realm.RealmChangeListener;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a chat's messages from RealmResults results and tracks read state. lastReadTimeMap drives the
 * per-message read count. Binding a newer message schedules a last-read update for the current
 * user.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {

    private final static String TAG = "MessageRVA";

    public interface MessageAdapterListener {
        void onDataInserted(int position);
    }

    public RealmResults<MessagePacket> messages;
    public boolean selectionMode;
    public ChatFragment chatFragment;
    public MessageViewHolder.ActionListener viewListener;
    public String currentUserId;
    public MessageAdapterListener adapterListener;
    /**
     * Maps client id to that member's last-read time plus 1000 ms. Only setMemberProperties writes
     * it, and only upward.
     */
    public Map<String, Long> lastReadTimeMap = new HashMap<>();

    /**
     * Newest message time the current user is taken to have read. setMemberProperties and
     * deferUpdateLastRead set it, and binds schedule an update only for messages newer than it.
     */
    public long lastReadTimestamp = 0;
    /**
     * Read when the delayed update runs, so the update sends the id from the latest
     * deferUpdateLastRead call, not from the call that scheduled it.
     */
    public String pendingMessageId = null;
    public Runnable pendingUpdate = null;
    /**
     * Bound to the main looper, so every posted refresh and last-read update runs on the UI
     * thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set while a full refresh is posted or waiting, and cleared when it runs. onChange uses it to
     * avoid scheduling a second trailing refresh.
     */
    public Runnable pendingNotify = null;

    public class MessageDataObserver implements RealmChangeListener<RealmResults<MessagePacket>> {

        public long lastNotifyTime = 0;
        /**
         * Compared with each new size to detect inserts and removals.
         */
        public int itemCount = 0;

        @Override
        public void onChange(RealmResults<MessagePacket> messageEntities) {
            IMKit.logDebug("MsgAdapterDataChange", "mData onChange");
            try {
                int newCount = messageEntities.size();
                IMKit.logDebug("MsgAdapterDataChange", "old count = " + itemCount);
                IMKit.logDebug("MsgAdapterDataChange", "new count = " + newCount);
                // When the count is unchanged and the previous notify is less than 300 ms old, one
                // trailing notify at the end of those 300 ms shows the change.
                if (itemCount != newCount || System.currentTimeMillis() >= lastNotifyTime) {
                    // Negative when messages were removed, e.g. -2 after a change from 42 to 40.
                    int inserted = newCount - itemCount;
                    itemCount = newCount;
                    // Stores a deadline, not a past time. A notify at 1000 ms stores 1300, so an
                    // unchanged count waits until 1300 and is accepted at once from then on.
                    lastNotifyTime = System.currentTimeMillis() + 300;
                    if (pendingNotify != null) {
                        // Cancels a refresh that has not run yet, including a trailing one, so
                        // only the refresh posted below runs.
                        handler.removeCallbacks(pendingNotify);
                    }
                    pendingNotify = () -> notifyDataChanged();
                    handler.post(pendingNotify);

                    // Unlike the refresh, these reports are not cancelled by later changes, so two
                    // quick changes give two calls to onDataInserted, one per change.
                    if (adapterListener != null) {
                        // The delayed call reports how many items this change added, e.g. 2 after
                        // a change from 40 to 42 items.
                        handler.postDelayed(() -> notifyItemsInserted(inserted), 500);
                    }
                } else if (pendingNotify == null) {
                    // Reached when the count is unchanged inside the window. If a refresh is
                    // already pending it will show this change, so nothing more is scheduled.
                    pendingNotify = () -> notifyDataChanged();
                    // The delay is the time left in the window, e.g. 180 ms when the deadline is
                    // 1300 and the clock reads 1120.
                    handler.postDelayed(pendingNotify, lastNotifyTime - System.currentTimeMillis());
                }
            } catch (Exception e) {
                Log.e("MsgAdapterDataChange", "mData onChange", e);
            }
        }

        private void notifyDataChanged() {
            IMKit.logDebug("MsgAdapterDataChange", "notifyDataSetChanged");
            notifyDataSetChanged();
            // Cleared after notifying so a later unchanged-count change can schedule a new
            // trailing refresh.
            pendingNotify = null;
        }

        private void notifyItemsInserted(int count) {
            try {
                if (adapterListener != null) {
                    adapterListener.onDataInserted(count);
                }
            } catch (Exception e) {
                Log.e("MsgAdapterDataChange", "mAdapterListener.onDataInserted", e);
            }
        }
    }

    public MessageDataObserver dataObserver = new MessageDataObserver();


    private void updateLastRead(String roomId) {
        try {
            IMKit.getInstance().updateLastRead(roomId, pendingMessageId, null);
            // Left set if the call throws. The next deferUpdateLastRead then removes it from the
            // handler before posting anew.
            pendingUpdate = null;
        } catch (Exception e) {
            Log.e(TAG, "updateLastRead", e);
        }
    }

    public MessageAdapter(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
        // Stable ids come from getItemId, the hash of each message id, which lets RecyclerView
        // keep rows matched to messages across full refreshes.
        setHasStableIds(true);
    }

    public void setAdapterListener(MessageAdapterListener listener) {
        adapterListener = listener;
    }

    public RealmResults<MessagePacket> getData() {
        return messages;
    }

    /**
     * Old results lose their change listeners before they are replaced. itemCount is seeded from
     * the new results, so the first onChange compares against their size. Null stops right after
     * the assignment and keeps the old itemCount.
     */
    public void setData(RealmResults<MessagePacket> realmResults) {
        try {
            if (this.messages != null) {
                this.messages.removeAllChangeListeners();
            }
        } catch (Exception e) {
            Log.e(TAG, "setData", e);
        }
        this.messages = realmResults;
        if (realmResults == null) return;
        try {
            dataObserver.itemCount = messages.size();
            // Clearing listeners on the new results as well keeps one observer even when the same
            // results are set twice.
            messages.removeAllChangeListeners();
            this.messages.addChangeListener(dataObserver);
        } catch (Exception e) {
            Log.e(TAG, "setData", e);
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Rebinds every row so each holder receives the new mode through setExpanded.
        notifyDataSetChanged();
    }

    public MessagePacket getItem(int pos) {
        try {
            // Returns null when there are no results or the position is outside 0 to size minus
            // one.
            if (this.messages != null && pos < this.messages.size()) {
                if (pos >= 0) {
                    return this.messages.get(pos);
                }
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "getItem", e);
        }
        return null;
    }

    public void setViewListener(MessageViewHolder.ActionListener viewListener) {
        this.viewListener = viewListener;
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        try {
            holder.setExpanded(selectionMode);
            MessagePacket item = getItem(position);
            // The user id and keyword are handed over before bind, so they are in place when bind
            // runs.
            holder.setCurrentUserId(currentUserId);
            holder.setSearchKeyword(searchKeyword);
            holder.bind(item);
            IMKit.logDebug(TAG, "message = " + item.getMessage());
            IMKit.logDebug(TAG, "message.messageTimeMS = " + item.getMessageTimeValue());
            IMKit.logDebug(TAG, "mLastReadTimeMap.size = " + lastReadTimeMap.size());
            int readCount = 0;
            // Counts members whose stored time is at or after the message time. With entries 6000
            // and 3000, a message at 5000 gets a count of 1.
            for (Map.Entry<String, Long> entry : lastReadTimeMap.entrySet()) {
                IMKit.logDebug(TAG, "lastReadTimestamp = " + entry.getValue());
                if (item.getMessageTimeValue() <= entry.getValue()) {
                    readCount++;
                }
            }
            holder.setProgress(readCount);
            // deferUpdateLastRead moves lastReadTimestamp forward at once, so binding a message at
            // 5000 and then one at 4000 schedules only one update.
            if (lastReadTimestamp < item.getMessageTimeValue() && item.getRetries() != 11 && item.getRetries() != 99 && item.getMessageId().length() == 24) {
                deferUpdateLastRead(item.getRoom(), item.getMessageId(), item.getMessageTimeValue());
                IMKit.logDebug(TAG, "deferUpdateLastRead message=" + item.getMessage());
            }
        } catch (Exception e) {
            Log.e(TAG, "onBindViewHolder", e);
        }
    }

    public MessageViewHolder.Factory defaultFactory = new MessageViewDefaultFactory();

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A factory registered for this view type is used first; otherwise the default factory
        // builds the holder.
        MessageViewHolder.Factory factory = PickerOptions.getInstance().getViewHolder(viewType);
        if (factory == null) factory = defaultFactory;
        try {
            MessageViewHolder messageViewHolder = factory.create(parent.getContext(), parent, viewType, chatFragment);
            if (messageViewHolder == null) {
                Log.e(TAG, "onCreateViewHolder: null view holder for item type " + viewType + " factory=" + factory.getClass().getName());
                // Falls back to the default factory with view type 0 so the row still gets a
                // holder.
                messageViewHolder = defaultFactory.create(parent.getContext(), parent, 0, chatFragment);
            }
            // The listener is attached only at creation, so a later setViewListener reaches only
            // holders created after it.
            messageViewHolder.setListener(viewListener);
            return messageViewHolder;
        } catch (Exception e) {
            Log.e(TAG, "onCreateViewHolder", e);
        }
        return null;
    }

    /** The keyword the rows highlight, from a picked search result. */
    public String searchKeyword;

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
        // Rebinds all rows, since onBindViewHolder passes the keyword to each holder.
        notifyDataSetChanged();
    }

    public void setCurrentUserId(String currentUserId) {
        // No refresh here; the id reaches holders on their next bind.
        this.currentUserId = currentUserId;
    }

    public void setMemberProperties(List<Membership> memberProperties) {
        try {
            if (memberProperties == null) {
                IMKit.logDebug(TAG, "null memberProperties");
                // A null list is treated as empty, so both return below without touching any
                // state.
                memberProperties = new ArrayList<>();
            }
            IMKit.logDebug(TAG, "memberProperties.isEmpty()=" + memberProperties.isEmpty());
            if (memberProperties.isEmpty()) {
                Log.w(TAG, "empty member properties");
                return;
            }
            boolean shouldUpdate = false;
            for (Membership memberProperty : memberProperties) {
                String clientId = memberProperty.readClient();
                if (TextUtils.isEmpty(clientId)) {
                    Log.e(TAG, "empty client");
                    continue;
                }
                // Entries for the current user, matched case-insensitively, only raise
                // lastReadTimestamp and never mark the list for a refresh.
                if (IMKit.getInstance().getCurrentClient() != null && clientId.equalsIgnoreCase(IMKit.getInstance().getCurrentClient().readUserId())) {
                    if (lastReadTimestamp < memberProperty.getLastReadTimeMs()) {
                        lastReadTimestamp = memberProperty.getLastReadTimeMs();
                        IMKit.logDebug(TAG, "update lastRead from memberProperty: lastReadMessageTimestamp=" + lastReadTimestamp + ", messageId=" + memberProperty.readLastRead());
                    } else {
                        continue;
                    }
                } else {
                    // Stored 1000 ms past the reported time: a member who read up to 5000 is
                    // stored as 6000, so messages up to 6000 count as read by them.
                    long timestamp = memberProperty.getLastReadTimeMs() + 1000;
                    if (!lastReadTimeMap.containsKey(clientId)) {
                        IMKit.logDebug(TAG, "mLastReadTimeMap.put " + clientId + ": " + timestamp);
                        lastReadTimeMap.put(clientId, timestamp);
                        shouldUpdate = true;
                    } else {
                        // Only a later time replaces an entry, so an older property cannot lower a
                        // member's read time.
                        if (lastReadTimeMap.get(clientId) < timestamp) {
                            IMKit.logDebug(TAG, "mLastReadTimeMap.put " + clientId + ": " + timestamp);
                            lastReadTimeMap.put(clientId, timestamp);shouldUpdate=true;
                        } else {
                            IMKit.logDebug(TAG, "exists and no-change: " + clientId);
                        }
                    }
                }
            }
            // One full refresh covers all changed members, and none happens when no entry moved
            // forward.
            if (shouldUpdate) {
                IMKit.logDebug(TAG, "notifyDataSetChanged");
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e(TAG, "setMemberProperties", e);
        }
    }

    @Override
    public int getItemCount() {
        try {
            return messages == null ? 0 : messages.size();
        } catch (Exception e) {
            Log.e(TAG, "getItemCount", e);
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        try {
            MessagePacket data = getItem(position);
            // An out-of-range position leaves data null, the call throws, and -1 is returned after
            // logging.
            return data.getMessageId().hashCode();
        } catch (Exception e) {
            Log.e(TAG, "getItemId", e);
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        boolean senderIsCurrentUser = false;
        try {
            MessagePacket messagePacket = getItem(position);
            // No message at this position gives type 0, the same as date rows.
            if (messagePacket == null) return 0;
            String messageType = messagePacket.getMessageTypeOrDefault();
            if (TextUtils.isEmpty(messagePacket.getMessageTypeOrDefault())) {
                Log.e(TAG, "Empty message type");
                Log.e(TAG, "message=" + messagePacket.getMessage());
                // Messages with an empty type are laid out as text.
                messageType = "text";
            }
            try {
                if (IMKit.getInstance().getCurrentClient() != null && messagePacket.getSender() != null) {
                    // Case-insensitive user id match. Any failure leaves the message treated as
                    // received.
                    senderIsCurrentUser = messagePacket.getSender().readUserId().equalsIgnoreCase(IMKit.getInstance().getCurrentClient().readUserId());
                }
            } catch (Exception e) {
                Log.e(TAG, "isSenderCurrentUser", e);
            }
            // Types that depend on direction return one number for sent and another for received,
            // e.g. an image gives 4 when sent and 3 when received. Room events such as joinRoom
            // ignore direction.
            if (messageType.equalsIgnoreCase("text")) {
                // A text with a reply shares the reply view type with url messages, and a text
                // with an original URL shares the url view type, e.g. a received one gives 17.
                if (messagePacket.getReply() != null) {
                    return senderIsCurrentUser ? 23 : 22;
                } else if (!TextUtils.isEmpty(messagePacket.getOriginalUrl())) {
                    return senderIsCurrentUser ? 18 : 17;
                } else {
                    return senderIsCurrentUser ? 2 : 1;
                }
            } else if (messageType.equalsIgnoreCase("url")) {
                if (messagePacket.getReply() != null) {
                    return senderIsCurrentUser ? 23 : 22;
                } else {
                    return senderIsCurrentUser ? 18 : 17;
                }
            } else if (messageType.equalsIgnoreCase("image")) {
                return senderIsCurrentUser ? 4 : 3;
            } else if (messageType.equalsIgnoreCase("video")) {
                return senderIsCurrentUser ? 6 : 5;
            } else if (messageType.equalsIgnoreCase("audio")) {
                return senderIsCurrentUser ? 8 : 7;
            } else if (messageType.equalsIgnoreCase("location")) {
                return senderIsCurrentUser ? 10 : 9;
            } else if (messageType.equalsIgnoreCase("sticker")) {
                return senderIsCurrentUser ? 12 : 11;
            } else if (messageType.equalsIgnoreCase("joinRoom")) {
                return 13;
            } else if (messageType.equalsIgnoreCase("leaveRoom")) {
                return 14;
            } else if (messageType.equalsIgnoreCase("addMember")) {
                return 15;
            } else if (messageType.equalsIgnoreCase("addMembers")) {
                return 21;
            } else if (messageType.equalsIgnoreCase("deleteMember")) {
                return 16;
            } else if (messageType.equalsIgnoreCase("announcement")) {
                return 34;
            } else if (messageType.equalsIgnoreCase("file")) {
                return senderIsCurrentUser ? 20 : 19;
            } else if (messageType.equalsIgnoreCase("waitingCall")) {
                return senderIsCurrentUser ? 26 : 25;
            } else if (messageType.equalsIgnoreCase("missingCall")) {
                return senderIsCurrentUser ? 28 : 27;
            } else if (messageType.equalsIgnoreCase("endCall")) {
                return senderIsCurrentUser ? 30 : 29;
            } else if (messageType.equalsIgnoreCase("recall")) {
                return 24;
            } else if (messageType.equalsIgnoreCase("cancelInvitations")) {
                return 31;
            } else if (messageType.equalsIgnoreCase("date")) {
                return 0;
            } else {
                // Custom message types registered in PickerOptions
                int index = PickerOptions.getInstance().getIndex(messageType, senderIsCurrentUser ? MessageDirection.sent : MessageDirection.received);
                // A negative index means the type is not registered, so it falls through to the
                // generic types below.
                if (index >= 0) return index;
            }
        } catch (Exception e) {
            Log.e(TAG, "getItemViewType", e);
        }
        // Reached for unregistered types and after any exception, using the direction found so
        // far.
        return senderIsCurrentUser ? 33 : 32;
    }

    public final void deferUpdateLastRead(String roomId, String messageId, long messageTimestamp) {
        IMKit.logDebug(TAG, "deferUpdateLastRead " + roomId + " messageId=" + messageId + " messageTimeMS=" + messageTimestamp);
        try {
            // Set before the delay so binds in the next 500 ms skip messages that are not newer.
            lastReadTimestamp = messageTimestamp;
            pendingMessageId = messageId;
            // A newer call replaces the pending one, so only the latest update runs after 500 ms
            if (pendingUpdate != null) {
                handler.removeCallbacks(pendingUpdate);
            }
            pendingUpdate = () -> updateLastRead(roomId);
            handler.postDelayed(pendingUpdate, 500);
        } catch (Exception e) {
            Log.e(TAG, "deferUpdateLastRead", e);
        }
    }

}
