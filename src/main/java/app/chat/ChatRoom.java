/*
 * Models a chat room as one object that Gson fills from JSON and Realm stores, keyed by the room
 * id. fromJson parses the JSON and resets the local status to 0. It then folds the server info,
 * which Realm does not store, into stored fields through applyServerInfo, and processes the last
 * message. Most members are plain accessors that implement ChatRoomRealmInterface. The rest are
 * same-value wrappers with assign, Value, Flag or Text names, plus two getters that turn a null
 * count into 0. Member states and tagKeys are derived data that applyServerInfo rebuilds, while
 * the folder and refresh flag live only in memory.
 */
package app.chat;

import android.util.Log;

import app.core.IMKit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmModel;
import dh.ChatRoomRealmInterface;

import io.realm.RealmList;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unchecked"})
public class ChatRoom implements RealmModel, ChatRoomRealmInterface {

    // Realm primary key read from the JSON "_id" key, so one stored room exists per id.
    @PrimaryKey
    @SerializedName("_id")
    private String roomId;
    @SerializedName("user")
    private String user;
    @SerializedName("name")
    private String roomName;
    @SerializedName("cover")
    private String cover;
    @SerializedName("description")
    private String description;
    @SerializedName("createdTimeMS")
    private Long createdTimeMs;
    @SerializedName("timestamp")
    private Long timestamp;
    @SerializedName("muted")
    private boolean muted;
    @SerializedName("members")
    private RealmList<UserProfile> members;
    @SerializedName("memberProperties")
    private RealmList<Membership> memberProperties;
    // Unlike its neighbours this has no @SerializedName, and applyServerInfo replaces it with a
    // fresh list built from the server info's extras or tags.
    private RealmList<MemberColor> memberStates;
    @SerializedName("unread")
    private Integer unread;
    // Null until a count is set, and getPendingCountOrZero reads that null as 0.
    private Integer pendingCount;
    @SerializedName("lastMessage")
    private MessagePacket lastMessage;
    // Comma-joined keys with a trailing comma, written by applyServerInfo; for example, tags a and
    // b give "a,b,".
    private String tagKeys;
    @SerializedName("roomTags")
    private RealmList<String> roomTags;
    @SerializedName("extParams")
    private String extParams;
    private String draftText;
    @SerializedName("localStatus")
    private Integer localStatus;
    @SerializedName("encrypted")
    private boolean encrypted;
    @SerializedName("roomType")
    private String roomType;
    @SerializedName("didBlockAtMS")
    private Long didBlockAtMs;
    @SerializedName("wasBlockedAtMS")
    private Long wasBlockedAtMs;
    // Gson skips transient fields by default, so a parsed room starts with false here.
    private transient boolean needsRefresh;
    // Transient, so it is null after fromJson until setFolder is called.
    private transient TokenStore folder;
    // @Ignore keeps Realm from storing this, so its pinned flag, tags and extras outlast the
    // object only through the fields applyServerInfo copies them into.
    @Ignore
    private RoomServerInfo serverInfo;
    private boolean favorite;
    private boolean hidden;

    // Gson uses a no-argument constructor when one exists, so JSON lacking roomType or the block
    // times keeps these values instead of null; createdTimeMs, unread and the other boxed fields
    // still start null.
    public ChatRoom() {
        this.setRoomType("");
        this.setEncrypted(false);
        this.setDidBlockAtMs(0L);
        this.setWasBlockedAtMs(0L);
        this.setFavorite(false);
        this.setHidden(false);
    }

    // Null or empty input makes Gson return null, the next call then throws NullPointerException,
    // and the catch logs it under "Room" and returns null. An exception raised after parsing, for
    // example in applyServerInfo or a last-message step, is logged too, but the partly processed
    // room is still returned.
    public static ChatRoom fromJson(String json) {
        ChatRoom ret = null;
        Gson gson = IMKit.gson;
        try {
            ret = gson.fromJson(json, ChatRoom.class);
            // A freshly parsed room always starts with local status 0, whatever localStatus the
            // JSON carried.
            ret.setLocalStatusValue(0);
            // Runs right after parsing so that favorite, member states and tagKeys reflect any
            // serverInfo the object now holds; with none it returns at once.
            ret.applyServerInfo();
            // The last message is optional, and its three parse steps run only when the JSON
            // included one.
            if (ret.getLastMessage() != null) {
                ret.getLastMessage().parseExtra();
                ret.getLastMessage().parseContents();
                ret.getLastMessage().parseTemplate();
            }
        } catch (Exception e) {
            Log.e("Room", "fromJSON", e);
        }
        return ret;
    }

    @Override
    public void setUnread(Integer unread) {
        this.unread = unread;
    }

    // A non-null message also sets timestamp to that message's time, while null clears lastMessage
    // but leaves the previous timestamp in place.
    public void setLastMessageWithTime(MessagePacket lastMessage) {
        this.setLastMessage(lastMessage);
        if (lastMessage != null) this.assignTimestamp(lastMessage.getMessageTimeValue());
    }

    @Override
    public void setPendingCount(Integer pendingCount) {
        this.pendingCount = pendingCount;
    }

    public void assignDraftText(String draftText) {
        this.setDraftText(draftText);
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    public void setLocalStatusValue(Integer localStatus) {
        this.setLocalStatus(localStatus);
    }

    // Raw type from the interface; getMemberPropertiesList returns this same list typed as
    // Membership, relying on the class-level unchecked suppression.
    @Override
    public RealmList getMemberProperties() {
        return memberProperties;
    }

    public void assignMemberProperties(RealmList<Membership> memberProperties) {
        this.setMemberProperties(memberProperties);
    }

    @Override
    public MessagePacket getLastMessage() {
        return lastMessage;
    }

    public void setMutedFlag(boolean muted) {
        this.setMuted(muted);
    }

    @Override
    public RealmList getMemberStates() {
        return memberStates;
    }

    public void assignRoomName(String name) {
        this.setName(name);
    }

    @Override
    public String getExtParams() {
        return extParams;
    }

    public boolean isNeedsRefresh() {
        return needsRefresh;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    // Only stores the info; favorite, member states and tagKeys change when applyServerInfo is
    // called afterwards.
    public void setServerInfo(RoomServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    @Override
    public void setDraftText(String draftText) {
        this.draftText = draftText;
    }

    public void assignPendingCount(Integer pendingCount) {
        this.setPendingCount(pendingCount);
    }

    @Override
    public Long getDidBlockAtMs() {
        return didBlockAtMs;
    }

    public void assignTimestamp(Long timestamp) {
        this.setTimestamp(timestamp);
    }

    @Override
    public void setRoomType(String roomType) {
        this.roomType = roomType;
    }

    public void assignUnread(Integer unread) {
        this.setUnread(unread);
    }

    @Override
    public boolean isFavorite() {
        return favorite;
    }

    public void assignUser(String user) {
        this.setUser(user);
    }

    @Override
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    @Override
    public Long getCreatedTimeMs() {
        return createdTimeMs;
    }

    @Override
    public String getTagKeys() {
        return tagKeys;
    }

    @Override
    public Long getWasBlockedAtMs() {
        return wasBlockedAtMs;
    }

    @Override
    public RealmList getMembers() {
        return members;
    }

    @Override
    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public void setMemberProperties(RealmList memberProperties) {
        this.memberProperties = memberProperties;
    }

    @Override
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void setWasBlockedAtMs(Long wasBlockedAtMs) {
        this.wasBlockedAtMs = wasBlockedAtMs;
    }

    @Override
    public String getDraftText() {
        return draftText;
    }

    @Override
    public String getName() {
        return roomName;
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public RealmList getRoomTags() {
        return roomTags;
    }

    @Override
    public String getRoomId() {
        return roomId;
    }

    @Override
    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getCoverUrl() {
        return this.getCover();
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    public Long getCreatedAt() {
        return this.getCreatedTimeMs();
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String getDescriptionText() {
        return this.getDescription();
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    public TokenStore getFolder() {
        return folder;
    }

    @Override
    public String getCover() {
        return cover;
    }

    public String getIdValue() {
        return this.getRoomId();
    }

    @Override
    public void setMembers(RealmList members) {
        this.members = members;
    }

    public MessagePacket getLastMessageValue() {
        return this.getLastMessage();
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getDraftTextValue() {
        return this.getDraftText();
    }

    @Override
    public void setTagKeys(String tagKeys) {
        this.tagKeys = tagKeys;
    }

    public Integer getLocalStatusBoxed() {
        return this.getLocalStatus();
    }

    @Override
    public void setLastMessage(MessagePacket lastMessage) {
        this.lastMessage = lastMessage;
    }

    public RealmList<Membership> getMemberPropertiesList() {
        return this.getMemberProperties();
    }

    @Override
    public String getUser() {
        return user;
    }

    public RealmList<UserProfile> getMembersList() {
        return this.getMembers();
    }

    @Override
    public void setLocalStatus(Integer localStatus) {
        this.localStatus = localStatus;
    }

    @Override
    public Integer getLocalStatus() {
        return localStatus;
    }

    public String getNameValue() {
        return this.getName();
    }

    @Override
    public void setRoomTags(RealmList roomTags) {
        this.roomTags = roomTags;
    }

    // Null means no count was ever set, so a room built without one gives 0, and a stored 3 gives
    // 3.
    public Integer getPendingCountOrZero() {
        return this.getPendingCount() == null ? 0 : this.getPendingCount();
    }

    @Override
    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }

    public String getRoomTypeValue() {
        return this.getRoomType();
    }

    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    public RealmList<MemberColor> getMemberStatesList() {
        return this.getMemberStates();
    }

    @Override
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    // Unread is null when the JSON had no "unread" key, and this reads that as 0.
    public Integer getUnreadOrZero() {
        return this.getUnread() == null ? 0 : this.getUnread();
    }

    @Override
    public String getRoomType() {
        return roomType;
    }

    public String getUserValue() {
        return this.getUser();
    }

    @Override
    public void setCover(String cover) {
        this.cover = cover;
    }

    public boolean isEncryptedFlag() {
        return this.isEncrypted();
    }

    @Override
    public void setName(String roomName) {
        this.roomName = roomName;
    }

    public boolean isMutedFlag() {
        return this.isMuted();
    }

    @Override
    public Integer getUnread() {
        return unread;
    }

    /**
     * Copies the flags and tags of the server info into the room's own fields.
     */
    @SuppressWarnings("SameParameterValue")
    public void applyServerInfo() {
        // Without server info nothing changes, not even memberStates or tagKeys.
        if (this.serverInfo == null) return;
        // Favorite is overwritten by pinned on every call, so a favorite set locally beforehand
        // does not survive.
        this.setFavorite(this.serverInfo.isPinned());
        // Only a true flag is copied, so this call can set muted but never clears it.
        if (this.serverInfo.isRefreshNeeded()) this.setMuted(this.serverInfo.isRefreshNeeded());
        // A fresh list on each call keeps repeated calls from piling up duplicate entries, and the
        // old list is replaced even when tags turn out to be null.
        this.setMemberStates(new RealmList<>());
        // Tags gate the whole block: with null tags, memberStates stays empty and tagKeys keeps
        // its previous value, even when extras exist.
        if (this.serverInfo.getTags() != null) {
            StringBuilder sb = new StringBuilder();
            String tag;
            // Non-empty extras take precedence and the tags are not read: each extras key becomes
            // a MemberColor whose color is its mapped value, in HashMap iteration order, which is
            // unspecified.
            if (this.serverInfo.getExtras() != null && this.serverInfo.getExtras().size() > 0) {
                for (String key : this.serverInfo.getExtras().keySet()) {
                    this.getMemberStates().add(new MemberColor(key, this.serverInfo.getExtras().get(key)));
                    sb.append(key).append(",");
                }
            } else {
                // Otherwise each tag becomes a MemberColor with an empty color; for example, tags
                // [a, b] give (a, "") and (b, "") and tagKeys "a,b,".
                if (this.serverInfo.getTags().size() > 0) {
                    for (Object t : this.serverInfo.getTags()) {
                        tag = (String) t;
                        this.getMemberStates().add(new MemberColor(tag, ""));
                        sb.append(tag).append(",");
                    }
                }
            }
            // Tags that are present but empty, with no extras, write an empty string here, unlike
            // null tags, which leave tagKeys untouched.
            this.setTagKeys(sb.toString());
        }
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void assignDescription(String description) {
        this.setDescription(description);
    }

    @Override
    public Integer getPendingCount() {
        return pendingCount;
    }

    public void assignEncrypted(boolean encrypted) {
        this.setEncrypted(encrypted);
    }

    @Override
    public void setMemberStates(RealmList memberStates) {
        this.memberStates = memberStates;
    }

    public void setFolder(TokenStore folder) {
        this.folder = folder;
    }

    @Override
    public void setDidBlockAtMs(Long didBlockAtMs) {
        this.didBlockAtMs = didBlockAtMs;
    }

    public void assignFavorite(boolean favorite) {
        this.setFavorite(favorite);
    }

    @Override
    public void setCreatedTimeMs(Long createdTimeMs) {
        this.createdTimeMs = createdTimeMs;
    }

    public void assignRoomId(String roomId) {
        this.setRoomId(roomId);
    }
}
