/*
 * Declares the getter and setter pairs for the columns a ChatRoom keeps in Realm. These cover the
 * room id, name, type and cover, unread and pending counters, status and flags, and millisecond
 * timestamps. They also cover the last message and raw RealmList relations for members, member
 * states, member properties and tags.
 */
package dh;

import app.chat.MessagePacket;
import io.realm.RealmList;

/**
 * Accessors of the fields that ChatRoom keeps in the Realm store.
 */
public interface ChatRoomRealmInterface {
    /**
     * The counters, local status and timestamps are boxed types, so they can be null when nothing
     * is stored. The boolean flags cannot be null.
     */
    void setUnread(Integer unread);
    void setPendingCount(Integer pendingCount);
    boolean isHidden();
    /**
     * The RealmLists are raw types, so the compiler does not check their element types.
     */
    RealmList getMemberProperties();
    MessagePacket getLastMessage();
    RealmList getMemberStates();
    /**
     * Extra parameters and tag keys are stored as single strings rather than as structured fields.
     */
    String getExtParams();
    void setDraftText(String draftText);
    Long getDidBlockAtMs();
    void setRoomType(String roomType);
    boolean isFavorite();
    void setEncrypted(boolean encrypted);
    Long getCreatedTimeMs();
    String getTagKeys();
    Long getWasBlockedAtMs();
    RealmList getMembers();
    void setUser(String user);
    void setMemberProperties(RealmList memberProperties);
    void setTimestamp(Long timestamp);
    void setWasBlockedAtMs(Long wasBlockedAtMs);
    String getDraftText();
    String getName();
    boolean isMuted();
    RealmList getRoomTags();
    String getRoomId();
    void setRoomId(String roomId);
    void setDescription(String description);
    String getDescription();
    boolean isEncrypted();
    String getCover();
    void setMembers(RealmList members);
    void setHidden(boolean hidden);
    void setTagKeys(String tagKeys);
    void setLastMessage(MessagePacket lastMessage);
    String getUser();
    void setLocalStatus(Integer localStatus);
    Integer getLocalStatus();
    void setRoomTags(RealmList roomTags);
    void setExtParams(String extParams);
    Long getTimestamp();
    void setFavorite(boolean favorite);
    String getRoomType();
    void setCover(String cover);
    void setName(String roomName);
    Integer getUnread();
    void setMuted(boolean muted);
    Integer getPendingCount();
    void setMemberStates(RealmList memberStates);
    void setDidBlockAtMs(Long didBlockAtMs);
    void setCreatedTimeMs(Long createdTimeMs);
}
