/*
 * Models one chat message that is both a Gson-mapped wire object and a Realm record. Incoming JSON
 * goes through fromJson. There Gson fills the fields, then parseExtra, parseContents,
 * parseTemplate and setImages mirror the JSON-object fields, which Realm ignores, into the
 * persisted *Str strings, and some columns are copied out of extra. Later reads rebuild those
 * objects lazily from the strings through getExtraJson, getContentsJson and getTemplateJson.
 * Outgoing JSON comes from toString, whose MessageSerializer writes a chosen subset of fields
 * rather than the whole object.
 */
package app.chat;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.List;

import io.realm.RealmModel;
import model.MessagePacketProxyInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most persisted fields have a plain accessor pair that forwards to a ...Value pair declared by
 * MessagePacketProxyInterface, and the static xxxOf helpers also read through those methods. Going
 * through accessors instead of fields matters because a Realm-managed proxy keeps its data outside
 * these fields.
 */
public class MessagePacket implements RealmModel, MessagePacketProxyInterface {
	@SerializedName("room")
	@Expose(deserialize = true, serialize = true)
	private String room;
	public String getRoom() {
		return getRoomValue();
	}
	public static String roomOf(MessagePacket obj) {return obj.getRoomValue();}
	public void setRoom(String room) {
		setRoomValue(room);
	}
	@Override
	public String getRoomValue() {
		return room;
	}
	@Override
	public void setRoomValue(String room) {
		this.room = room;
	}

	@SerializedName("title")
	private String title;
    public String getTitle() {
		return getTitleValue();
	}
	public void setTitle(String title) {
		setTitleValue(title);
	}
	@Override
	public String getTitleValue() {
		return title;
	}
	@Override
	public void setTitleValue(String title) {
		this.title = title;
	}

	@SerializedName("description")
	private String description;
    public String getDescription() {
		return getDescriptionValue();
	}
	public void setDescription(String description) {
		setDescriptionValue(description);
	}
	@Override
	public String getDescriptionValue() {
		return description;
	}
	@Override
	public void setDescriptionValue(String description) {
		this.description = description;
	}

	@SerializedName("mimetype")
	private String mimeType;

	@SerializedName("messageType")
	private String messageType;

	@SerializedName("message")
	private String message;
	@SerializedName("originalUrl")
	@Expose(deserialize = true, serialize = true)
	private String originalUrl;

	@SerializedName("thumbnailUrl")
	@Expose(deserialize = true, serialize = true)
	private String thumbnailUrl;


    public static String messageTypeOf(MessagePacket obj) {return obj.getMessageTypeValue();}
	public void setMessageType(String messageType) {
		setMessageTypeValue(messageType);
	}
    @Override
    public String getMessageTypeValue() {
        return messageType;
    }
    @Override
    public void setMessageTypeValue(String messageType) {
        this.messageType = messageType;
    }


    public String getMessage() {
		return getMessageValue();
	}
	public static String messageOf(MessagePacket obj) {return obj.getMessageValue();}
	public void setMessage(String message) {
		setMessageValue(message);
	}
	@Override
	public String getMessageValue() {
		return message;
	}
	@Override
	public void setMessageValue(String message) {
		this.message = message;
	}

	@SerializedName("bytes")
	private Long bytes;
    @Override
    public Long getBytes() {
		return bytes;
	}
	public void setBytes(Long bytes) {
		setBytesValue(bytes);
	}
	@Override
	public void setBytesValue(Long value) {
		this.bytes = value;
	}

	@SerializedName("width")
	@Expose(deserialize = true, serialize = true)
	private Integer width;
    @Override
    public Integer getWidth() {
		return width;
	}
	public static Integer widthOf(MessagePacket obj) {return obj.getWidth();}
	public void setWidth(int width) {
		setWidthValue(width);
	}
	/**
	 * Returns 0 when no width was set, so callers get a primitive without a null check; the
	 * serializer instead tests the boxed value and leaves out both null and 0.
	 */
	public int getWidthValue() {
		if (getWidth() == null) return 0;
		return getWidth();
	}
	@Override
	public void setWidthValue(Integer width) {
		this.width = width;
	}

	@SerializedName("height")
	@Expose(deserialize = true, serialize = true)
	private Integer height;
    @Override
    public Integer getHeight() {
		return height;
	}
	public static Integer heightOf(MessagePacket obj) {return obj.getHeight();}
	public void setHeight(int height) {
		setHeightValue(height);
	}
	public int getHeightValue() {
		if (getHeight() == null) return 0;
		return getHeight();
	}
	@Override
	public void setHeightValue(Integer height) {
		this.height = height;
	}

	@SerializedName("duration")
	@Expose(deserialize = true, serialize = true)
	private Long duration;
    @Override
    public Long getDuration() {
		return duration;
	}
	public static Long durationOf(MessagePacket obj) {return obj.getDuration();}
	public long getDurationValue() {
		if (getDuration() == null) return 0;
		return getDuration();
	}
	public void setDuration(long duration) {
		setDurationValue(duration);
	}
	@Override
	public void setDurationValue(Long duration) {
		this.duration = duration;
	}

	@SerializedName("latitude")
	@Expose(deserialize = true, serialize = true)
	private Double latitude;
    @Override
    public Double getLatitude() {
		return latitude;
	}
	public static Double latitudeOf(MessagePacket obj) {return obj.getLatitude();}
	/**
	 * Here 0 can't be told apart from a real latitude of 0; the serializer reads the boxed
	 * latitudeOf, where only null is left out.
	 */
	public double getLatitudeValue() {
		if (getLatitude() == null) return 0;
		return getLatitude();
	}
	public void setLatitude(double latitude) {
		setLatitudeValue(latitude);
	}
	@Override
	public void setLatitudeValue(Double value) {
		this.latitude = value;
	}

	@SerializedName("longitude")
	@Expose(deserialize = true, serialize = true)
	private Double longitude;
    @Override
    public Double getLongitude() {
		return longitude;
	}
	public static Double longitudeOf(MessagePacket obj) {return obj.getLongitude();}
	public double getLongitudeValue() {
		if (getLongitude() == null) return 0;
		return getLongitude();
	}
	public void setLongitude(double longitude) {
		setLongitudeValue(longitude);
	}
	@Override
	public void setLongitudeValue(Double value) {
		this.longitude = value;
	}

	@SerializedName("sender")
	private UserProfile sender;
    public UserProfile getSender() {
		return getSenderValue();
	}
	public void setSender(UserProfile sender) {
		setSenderValue(sender);
	}
	@Override
	public UserProfile getSenderValue() {
		return sender;
	}
	@Override
	public void setSenderValue(UserProfile value) {
		this.sender = value;
	}

	@SerializedName("messageTimeMS")
	private Long messageTime;
    @Override
    public Long getMessageTime() {
		return messageTime;
	}
	/**
	 * A missing time reads as 0, so it sorts before any real timestamp.
	 */
	public long getMessageTimeValue() {
		if (getMessageTime() == null) return 0;
		return getMessageTime();
	}
	public void setMessageTime(long ms) {
		setMessageTimeValue(ms);
	}
	@Override
	public void setMessageTimeValue(Long ms) {
		this.messageTime = ms;
	}

	@SerializedName("updatedAtMS")
	private Long updatedAt;
	@Override
	public Long getUpdatedAt() {
		return updatedAt;
	}
	public long getUpdatedAtValue() {
		if (getUpdatedAt() == null) return 0;
		return getUpdatedAt();
	}
	@Override
	public void setUpdatedAt(Long value) {
		this.updatedAt = value;
	}

	/**
	 * The server's _id doubles as the Realm primary key, which Realm requires to be unique, so
	 * packets with the same id refer to one stored record.
	 */
	@PrimaryKey
	@SerializedName("_id")
	private String messageId;

    public String getMessageId() {
		return getMessageIdValue();
	}

	public void setMessageId(String messageId) {
		setMessageIdValue(messageId);
	}

    @Override
    public void setMessageIdValue(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String getMessageIdValue() {
        return messageId;
    }

	@SerializedName("localThumbnail")
	private String localThumbnail;
	public String getLocalThumbnail() {
		return getLocalThumbnailValue();
	}
	public void setLocalThumbnail(String localThumbnail) {
		setLocalThumbnailValue(localThumbnail);
	}
	@Override
	public String getLocalThumbnailValue() {
		return localThumbnail;
	}
	@Override
	public void setLocalThumbnailValue(String value) {
		this.localThumbnail = value;
	}

    /**
     * The comparison ignores case, so "Announcement" also counts.
     */
    public boolean isAnnouncement() {
        return getMessageTypeValue().equalsIgnoreCase("announcement");
    }

	@Override
	public String getOriginalUrlValue() {
		return originalUrl;
	}

	public String getOriginalUrl() {
		return getOriginalUrlValue();
	}
	public static String originalUrlOf(MessagePacket obj) {return obj.getOriginalUrlValue();}
	@Override
	public void setOriginalUrlValue(String originalUrl) {
		this.originalUrl = originalUrl;
	}
	public void setOriginalUrl(String originalUrl) {
		setOriginalUrlValue(originalUrl);
	}

	@Override
	public String getThumbnailUrlValue() {
		return thumbnailUrl;
	}
	public String getThumbnailUrl() {
		return getThumbnailUrlValue();
	}
	public static String thumbnailUrlOf(MessagePacket obj) {return obj.getThumbnailUrlValue();}
	public void setThumbnailUrl(String thumbnailUrl) {
		setThumbnailUrlValue(thumbnailUrl);
	}
	@Override
	public void setThumbnailUrlValue(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}


	@Expose(serialize = false, deserialize = true)
	@SerializedName("sendingFile")
	private String sendingFile;

	public String getSendingFile() {
		return getSendingFileValue();
	}
	public void setSendingFile(String sendingFile) {
		setSendingFileValue(sendingFile);
	}
	@Override
	public String getSendingFileValue() {
		return sendingFile;
	}
	@Override
	public void setSendingFileValue(String value) {
		this.sendingFile = value;
	}

	private int progress;

	public int getProgress() {
		return getProgressValue();
	}
	public void setProgress(int progress) {
		setProgressValue(progress);
	}
	@Override
	public int getProgressValue() {
		return progress;
	}
	@Override
	public void setProgressValue(int progress) {
		this.progress = progress;
	}


	private int retries;
    public int getRetries() {
		return getRetriesValue();
	}
	public void setRetries(int retries) {
		setRetriesValue(retries);
	}
	@Override
	public int getRetriesValue() {
		return retries;
	}
	@Override
	public void setRetriesValue(int value) {
		this.retries = value;
	}

	public String getMimeType() {
		return getMimeTypeValue();
	}
	public void setMimeType(String mimeType) {
		setMimeTypeValue(mimeType);
	}
	@Override
	public String getMimeTypeValue() {
		return mimeType;
	}
	@Override
	public void setMimeTypeValue(String mimeType) {
		this.mimeType = mimeType;
	}



	@SerializedName("rtcSession")
	private String rtcSession;

	@Override
	public String getRtcSessionValue() {
		return rtcSession;
	}
	public String getRtcSession() {
		return getRtcSessionValue();
	}
	@Override
	public void setRtcSession(String rtcSession) {
		this.rtcSession = rtcSession;
	}

	@SerializedName("sticker")
	@Expose(deserialize = true, serialize = true)
	private String sticker;

	public String getSticker() {
		return getStickerValue();
	}
	public static String stickerOf(MessagePacket obj) {return obj.getStickerValue();}
	public void setSticker(String s) {setStickerValue(s);}
	@Override
	public String getStickerValue() {
		return sticker;
	}
	@Override
	public void setStickerValue(String s) {
		sticker = s;
	}

	/**
	 * String form of extra, kept because Realm ignores the JSONObject field; this is what survives
	 * storage and what getExtraJson parses back.
	 */
	@SerializedName("extra_str")
	@Expose(deserialize = false, serialize = false)
	private String extraStr;

	public String getExtraStr() {
		return getExtraStrValue();
	}
	public static String extraStrOf(MessagePacket obj) {return obj.getExtraStrValue();}
	@Override
	public String getExtraStrValue() {
		return extraStr;
	}
	@Override
	public void setExtraStrValue(String s) {
		extraStr = s;
	}

	/**
	 * Persisted text of contents, written by parseContents or setContents and parsed back by
	 * getContentsJson.
	 */
	@SerializedName("contents_str")
	@Expose(deserialize = false, serialize = false)
	private String contentsStr;

	public String getContentsStr() {
		return getContentsStrValue();
	}
	public static String contentsStrOf(MessagePacket obj) {return obj.getContentsStrValue();}
	@Override
	public String getContentsStrValue() {
		return contentsStr;
	}
	@Override
	public void setContentsStrValue(String s) {
		contentsStr = s;
	}

	/**
	 * Persisted text of template, written by parseTemplate and parsed back by getTemplateJson.
	 */
	@SerializedName("template_str")
	@Expose(deserialize = false, serialize = false)
	private String templateStr;

	public static String templateStrOf(MessagePacket obj) {return obj.getTemplateStrValue();}
	@Override
	public String getTemplateStrValue() {
		return templateStr;
	}
	@Override
	public void setTemplateStrValue(String s) {
		templateStr = s;
	}


	@SerializedName("extra")
	@Expose(deserialize = true, serialize = true)
	@Ignore
	private JSONObject extra;



	@SerializedName("contents")
	@Expose(deserialize = true, serialize = true)
	@Ignore
	private JSONObject contents;

	@SerializedName("template")
	@Expose(deserialize = true, serialize = true)
	@Ignore
	private JSONObject template;


	@SerializedName("image")
	private Attachment image;
	@SerializedName("video")
	private Attachment video;
	@SerializedName("file")
	private Attachment file;

	public Attachment getImage() {
		return image;
	}
	public void setImage(Attachment image) {
		this.image = image;
	}
	public Attachment getVideo() {
		return video;
	}
	public void setVideo(Attachment video) {
		this.video = video;
	}
	public Attachment getFile() {
		return file;
	}
	public void setFile(Attachment file) {
		this.file = file;
	}

	/**
	 * Gson reads a nested reply message, but on the way out MessageSerializer sends only its
	 * messageId.
	 */
	@SerializedName("reply")
	@Expose(deserialize = true, serialize = false)
	private MessagePacket reply;

	public MessagePacket getReply() {
		return getReplyValue();
	}
	public void setReply(MessagePacket replyMessage) {
		setReplyValue(replyMessage);
	}
	public static MessagePacket replyOf(MessagePacket obj) {return obj.getReplyValue();}
	@Override
	public MessagePacket getReplyValue() { return reply; }
	@Override
	public void setReplyValue(MessagePacket replyMessage) { this.reply = replyMessage; }

	/**
	 * Gson uses this no-arg constructor when deserializing, so a packet whose JSON has no
	 * messageType still reads as "text". The proxy check sets up a Realm-managed instance's
	 * context before the setter below runs.
	 */
	public MessagePacket() {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy)this).realm$injectObjectContext();
		}
		setMessageTypeValue("text");
	}

	@Expose(deserialize = false, serialize = true)
	@SerializedName("images")
	@Ignore
	private List<Object> images;

	@Expose(deserialize = false,serialize = false)
	@SerializedName("images_str")
	private String imagesStr;



	@Override
	public String getImagesStr() {
		return imagesStr;
	}

	@Override
	public void setImagesStr(String imagesStr) {
		this.imagesStr = imagesStr;
	}

	/**
	 * Returns the cached object when present. Otherwise it parses extraStr only if that string is
	 * non-empty and wrapped in braces, so "[1]" or "abc" yields null without an exception. A
	 * string like "{bad}" fails to parse, the error is printed and null is returned. A successful
	 * parse is cached for later calls.
	 */
	public JSONObject getExtraJson() {
		if (extra != null) return extra;
		if (!TextUtils.isEmpty(getExtraStrValue()) && getExtraStrValue().startsWith("{") && getExtraStrValue().endsWith("}")) {
			try {
				extra = new JSONObject(getExtraStrValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return extra;
	}

	/**
	 * Unlike the getXValue defaults, this one writes "" back into messageType, so a null type is
	 * replaced for good.
	 */
	public String getMessageTypeOrDefault() {
		if(getMessageTypeValue() == null) {
			setMessageTypeValue("");
		}
		return getMessageTypeValue();
	}

	/**
	 * Keeps the cached object and the persisted string in step; extraJson must be non-null because
	 * its toString is called.
	 */
	public void setExtraJson(JSONObject extraJson) {
		this.extra = extraJson;
		setExtraStrValue(extraJson.toString());
	}

	/**
	 * Sets contentsStr to the re-serialized form of the contents object, either the one Gson
	 * filled or one parsed from the string. With nothing to parse it returns and leaves
	 * contentsStr untouched.
	 */
	public void parseContents() {
		try {
			JSONObject jsonObject = getContentsJson();
			if (jsonObject == null) return;
			setContentsStrValue(jsonObject.toString());
		}catch(Exception e) {
			Log.e("MessagePacket","parse contents",e);
		}
	}

	/**
	 * Copies display fields out of the extra object into columns. When extra holds a "data" array
	 * of exactly one element, that element is used instead. For example,
	 * {"data":[{"title":"A","bytes":5}]} sets title "A" and bytes 5, while a two-element data
	 * array keeps the outer object. Any exception, such as a "data" that isn't an array or a
	 * non-numeric bytes, is logged and skips the remaining steps, including the extraStr rewrite.
	 */
	public void parseExtra() {
		try {
			JSONObject jsonObject = getExtraJson();
			if (jsonObject == null) return;
			if (jsonObject.has("data")) {
				JSONArray arr = jsonObject.getJSONArray("data");
				if (arr.length() == 1) {
					jsonObject = arr.getJSONObject(0);
				}
			}
			if (jsonObject.has("title")) {
				setTitleValue(jsonObject.getString("title"));
			}
			if (jsonObject.has("description")) {
				setDescriptionValue(jsonObject.getString("description"));
			}
			// The lowercase key wins when both spellings are present.
			if (jsonObject.has("mimetype")) {
				setMimeTypeValue(jsonObject.getString("mimetype"));
			}
			else if (jsonObject.has("mimeType")) {
				setMimeTypeValue(jsonObject.getString("mimeType"));
			}
			if (jsonObject.has("bytes")) {
				setBytesValue(jsonObject.getLong("bytes"));
			}
			// optString turns whatever value "images" holds into a string for thumbnailUrl.
			if (jsonObject.has("images")) {
				setThumbnailUrl(jsonObject.optString("images"));
			}
			// extraStr is overwritten with the object the fields came from, so after unwrapping it
			// holds the single data element, not the outer wrapper.
			setExtraStrValue(jsonObject.toString());
		}catch(Exception e) {
			Log.e("MessagePacket","parse extra",e);
		}
	}

	/**
	 * Same lazy rule as getExtraJson, applied to contentsStr.
	 */
	public JSONObject getContentsJson() {
		if (contents != null) return contents;
		if (!TextUtils.isEmpty(getContentsStrValue()) && getContentsStrValue().startsWith("{") && getContentsStrValue().endsWith("}")) {
			try {
				contents = new JSONObject(getContentsStrValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return contents;
	}

	/**
	 * Stores the string first, then refreshes the cache only when the string parses as an object;
	 * otherwise any earlier cached contents stays and getContentsJson keeps returning it.
	 */
	public void setContents(String contentsStr) {
		setContentsStrValue(contentsStr);
		if (!TextUtils.isEmpty(contentsStr) && contentsStr.startsWith("{") && contentsStr.endsWith("}")) {
			try {
				contents = new JSONObject(contentsStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Same lazy rule as getExtraJson, applied to templateStr.
	 */
	public JSONObject getTemplateJson() {
		if (template != null) return template;
		if (!TextUtils.isEmpty(getTemplateStrValue()) && getTemplateStrValue().startsWith("{") && getTemplateStrValue().endsWith("}")) {
			try {
				template = new JSONObject(getTemplateStrValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return template;
	}
	public void parseTemplate() {
		try {
			JSONObject jsonObject = getTemplateJson();
			if (jsonObject == null) return;
			setTemplateStrValue(jsonObject.toString());
		}catch(Exception e) {
			Log.e("MessagePacket","parse template",e);
		}
	}

	/**
	 * Same order as setContents: the string is always stored, and the cached extra is replaced
	 * only when the string parses as an object.
	 */
	public void setExtra(String extraStr) {
		setExtraStrValue(extraStr);
		if (!TextUtils.isEmpty(extraStr) && extraStr.startsWith("{") && extraStr.endsWith("}")) {
			try {
				extra = new JSONObject(extraStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Keeps the in-memory list and its Gson JSON text together; for example, a list of the strings
	 * a and b becomes ["a","b"] in imagesStr, and null clears both.
	 */
	public void setImages(List<Object> images) {
		this.images = images;
		if (images == null) {
			this.setImagesStr(null);
			return;
		}
		Gson gson = new GsonBuilder().create();
		Type type = new TypeToken<List<Object>>() {}.getType();
		String s = gson.toJson(images, type);
		this.setImagesStr(s);
		Log.d("MessagePacket","imageStr="+this.getImagesStr());
	}

	private static final DateFormat dateFormat = DateFormat.getDateInstance();

	/**
	 * The registered adapters handle fields of JSONObject and JSONArray type. After Gson,
	 * parseExtra copies columns and rewrites extraStr, the next two fill contentsStr and
	 * templateStr, and setImages fills imagesStr, because only the string fields are persisted.
	 * Failures are logged. The result is null when Gson yields nothing or throws.
	 */
	public static MessagePacket fromJson(String object) {
		Gson gson = new GsonBuilder().registerTypeAdapter(JSONObject.class,JsonObjectAdapter.INSTANCE).registerTypeAdapter(JSONArray.class,JsonArrayAdapter.INSTANCE).create();
		MessagePacket message = null;
		try {
			message = gson.fromJson(object, MessagePacket.class);
			message.parseExtra();
			message.parseContents();
			message.parseTemplate();
			message.setImages(message.images);
		} catch (Exception e) {
			Log.e("MessagePacket","fromJSON",e);
		}
		return message;
	}

	/**
	 * Produces the outgoing wire JSON through MessageSerializer, not a dump of every field. On any
	 * serialization failure it prints the error and returns null, so callers sending the result
	 * must handle null.
	 */
	@Override
	public String toString() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(MessagePacket.class, new MessageSerializer())
                .registerTypeAdapter(JSONObject.class, JsonObjectAdapter.INSTANCE)
                .registerTypeAdapter(JSONArray.class, JsonArrayAdapter.INSTANCE)
                .create();
        try {
            return gson.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

	/**
	 * Process-wide switch read by MessageSerializer: when true, extra, contents and template go
	 * out as their stored strings instead of nested objects, for every packet.
	 */
	public static boolean useStringJson = false;

	/**
	 * Writes only the fields a sent message carries: room always, text, URL and sticker fields
	 * when non-empty, width, height and duration only above 0, coordinates whenever set, and reply
	 * as an id. Sender, _id, title, description, mimeType, bytes, times, attachments and local
	 * fields are never written.
	 */
	public static class MessageSerializer implements JsonSerializer {

        private MessageSerializer() {
        }

        public JsonElement serializeMessage(MessagePacket msg, JsonSerializationContext context) {
            JsonObject root = new JsonObject();
            root.addProperty("room", roomOf(msg));
            if (!TextUtils.isEmpty(messageTypeOf(msg))) {
                root.addProperty("messageType", messageTypeOf(msg));
            }

            if (!TextUtils.isEmpty(messageOf(msg))) {
                root.addProperty("message", messageOf(msg));
            }
            if (!TextUtils.isEmpty(originalUrlOf(msg))) {
                root.addProperty("originalUrl", originalUrlOf(msg));
            }
            if (!TextUtils.isEmpty(thumbnailUrlOf(msg))) {
                root.addProperty("thumbnailUrl", thumbnailUrlOf(msg));
            }
            if (widthOf(msg) != null && widthOf(msg).intValue() > 0) {
                root.addProperty("width", widthOf(msg));
            }
            if (heightOf(msg) != null && heightOf(msg).intValue() > 0) {
                root.addProperty("height", heightOf(msg));
            }
            if (durationOf(msg) != null && durationOf(msg) > 0l) {
                root.addProperty("duration", durationOf(msg));
            }
            // Unlike the size fields, 0.0 is sent here, since only null is skipped.
            if (latitudeOf(msg) != null) {
                root.addProperty("latitude", latitudeOf(msg));
            }
            if (longitudeOf(msg) != null) {
                root.addProperty("longitude", longitudeOf(msg));
            }
            if (!TextUtils.isEmpty(stickerOf(msg))) {
                root.addProperty("sticker", stickerOf(msg));
            }
            // When extraStr doesn't parse as an object, for example "abc", the raw string goes out
            // as "extra":"abc". A parsable one is nested as a JSON object unless useStringJson is
            // set.
            if (!TextUtils.isEmpty(extraStrOf(msg))) {
                JSONObject extraJson = msg.getExtraJson();
                if (extraJson != null && !useStringJson) {
                    root.add("extra", context.serialize(extraJson, extraJson.getClass()));
                }
                else {
                    root.addProperty("extra", extraStrOf(msg));
                }
            }
            if (!TextUtils.isEmpty(contentsStrOf(msg))) {
                JSONObject contentsJson = msg.getContentsJson();
                if (contentsJson != null && !useStringJson) {
                    root.add("contents", context.serialize(contentsJson,contentsJson.getClass()));
                }
                else {
                    root.addProperty("contents", contentsStrOf(msg));
                }
            }
            if (!TextUtils.isEmpty(templateStrOf(msg))) {
                JSONObject templateJson = msg.getTemplateJson();
                if (templateJson != null && !useStringJson) {
                    root.add("template", context.serialize(templateJson,templateJson.getClass()));
                }
                else {
                    root.addProperty("template", templateStrOf(msg));
                }
            }
            // The nested reply is reduced to its messageId, and a reply without an id is left out.
            if (replyOf(msg) != null && !TextUtils.isEmpty(replyOf(msg).getMessageId())) {
                root.addProperty("reply", replyOf(msg).getMessageId());
            }
            return root;
        }

        /**
         * The raw JsonSerializer type makes this cast necessary; it holds because toString
         * registers the serializer only for MessagePacket.
         */
        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            return serializeMessage((MessagePacket) src, context);
        }
    }

}
