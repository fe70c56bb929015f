/*
 * Getter and setter pairs for the stored fields of a message. Pair names do not always match:
 * `getBytes` goes with `setBytesValue`, `getRtcSessionValue` with `setRtcSession`, and
 * `getImagesStr` with `setImagesStr`. Match a pair by field stem and type, not by suffix.
 */
package model;

import app.chat.MessagePacket;
import app.chat.UserProfile;

/**
 * Accessors of the fields that MessagePacket keeps in the Realm store.
 */
public interface MessagePacketProxyInterface {
    String getRoomValue();
    void setRoomValue(String room);
    String getTitleValue();
    void setTitleValue(String title);
    String getDescriptionValue();
    void setDescriptionValue(String description);
    String getMessageTypeValue();
    void setMessageTypeValue(String messageType);
    String getMessageValue();
    void setMessageValue(String message);
    Long getBytes();
    void setBytesValue(Long value);
    Integer getWidth();
    void setWidthValue(Integer width);
    Integer getHeight();
    void setHeightValue(Integer height);
    Long getDuration();
    void setDurationValue(Long duration);
    Double getLatitude();
    void setLatitudeValue(Double value);
    Double getLongitude();
    void setLongitudeValue(Double value);
    /**
     * Sender is a linked UserProfile object; MessageAdapterTest also stores messages whose sender
     * is null.
     */
    UserProfile getSenderValue();
    void setSenderValue(UserProfile value);
    Long getMessageTime();
    void setMessageTimeValue(Long ms);
    Long getUpdatedAt();
    void setUpdatedAt(Long value);
    void setMessageIdValue(String messageId);
    String getMessageIdValue();
    String getLocalThumbnailValue();
    void setLocalThumbnailValue(String value);
    String getOriginalUrlValue();
    void setOriginalUrlValue(String originalUrl);
    String getThumbnailUrlValue();
    void setThumbnailUrlValue(String thumbnailUrl);
    String getSendingFileValue();
    void setSendingFileValue(String value);
    /**
     * Progress and retries are primitive int, so unlike the boxed fields they always have a value,
     * zero by default.
     */
    int getProgressValue();
    void setProgressValue(int progress);
    int getRetriesValue();
    void setRetriesValue(int value);
    String getMimeTypeValue();
    void setMimeTypeValue(String mimeType);
    String getRtcSessionValue();
    void setRtcSession(String rtcSession);
    String getStickerValue();
    void setStickerValue(String s);
    String getExtraStrValue();
    void setExtraStrValue(String s);
    String getContentsStrValue();
    void setContentsStrValue(String s);
    String getTemplateStrValue();
    void setTemplateStrValue(String s);
    /**
     * A reply links to a whole MessagePacket. In MessageAdapterTest, the quoted message is stored
     * along with the reply even though it belongs to another room.
     */
    MessagePacket getReplyValue();
    void setReplyValue(MessagePacket replyMessage);
    String getImagesStr();
    void setImagesStr(String imagesStr);
}
