/*
 * Stores a message fetched from the server as a Realm record, then adds a per-room date-section
 * record and sets group flags on the message and its nearest neighbours in time.
 * processFetchedMessage drives this whole path, calling decryptMessage for encrypted messages and
 * extractUrl for link detection. decryptMessage gets the current user id and private key from
 * IMKit and uses RsaUtil and AesUtil. The threshold, the type set and the date-key cache are
 * static and shared across the process. Every write goes through copyToRealmOrUpdate, so callers
 * must run processFetchedMessage inside a Realm write transaction.
 */
package app.core;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import app.chat.MessagePacket;
import app.chat.UserProfile;

import io.realm.Sort;

import io.realm.Realm;

import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

public class MessageUtil {
    /**
     * Maximum gap, 60,000 ms, between two neighbours in the same group; a gap strictly greater
     * than this splits them. It is public and mutable, and grouping reads it through
     * getGroupingThresholdMs.
     */
    public static long groupingThresholdMs = 1 * 60 * 1000;
    /**
     * A neighbour whose type is not in this set is not grouped with. A neighbour whose type is
     * null passes the check. Date sections have type "date", so they never join a group.
     */
    public static Set<String> groupableTypes = new HashSet<>();
    /**
     * Keys of the form room + "-date-" + short date that this process has already written. Nothing
     * here removes entries, so a section deleted from Realm is not written again while the process
     * runs.
     */
    public static Set<String> dateSectionKeys = new HashSet<>();

    static {
        groupableTypes.add("text");
        groupableTypes.add("url");
        groupableTypes.add("image");
        groupableTypes.add("sticker");
        groupableTypes.add("audio");
        groupableTypes.add("video");
        groupableTypes.add("location");
    }

    /**
     * Returns the managed record, or whatever object it holds if a step fails. Each of the three
     * stages catches its own exceptions, so a failed save still lets dating and grouping run on
     * the unsaved object.
     */
    public static MessagePacket processFetchedMessage(Realm realm, MessagePacket message, String roomId) {
        MessagePacket managedMessage = message;

        try {
            // The stored copy with the same messageId decides whether the fetched message is
            // parsed again or the stored one is kept.
            MessagePacket existing = realm.where(MessagePacket.class)
                .equalTo("messageId", message.getMessageId()).findFirst();

            // Decrypting changes the input in place before the comparison below. If decryption
            // fails, the message keeps type "encrypted" and its ciphertext body.
            if(message.getMessageTypeValue().equalsIgnoreCase("encrypted")) {
                decryptMessage(message);
            }

            // Parsing runs again for a new message, for a changed updatedAt, or when only the
            // fetched copy has a reply.
            if(existing == null || message.getUpdatedAt() != existing.getUpdatedAt() ||
                    (existing.getReply() == null && message.getReply() != null)) {

                message.parseExtra();
                message.parseContents();
                message.parseTemplate();
                // For text or url messages with no originalUrl, the first web URL found in the
                // body becomes originalUrl and the type is forced to "text".
                if((message.getMessageTypeValue().equalsIgnoreCase("url") ||
                        message.getMessageTypeValue().equalsIgnoreCase("text")) && TextUtils.isEmpty(message.getOriginalUrl())) {
                    if(!TextUtils.isEmpty(message.getMessage())) {
                        String url = extractUrl(message.getMessage());
                        if(!TextUtils.isEmpty(url)) {
                            message.setOriginalUrl(url);
                            message.setMessageType("text");
                        }
                    }
                }
            } else {
                IMKit.logDebug("MessageUtil", "processFetchedMessage message  " +
                        message.getMessageId() + " extra=" + message.getExtraStr() + " extraJson=" + message.getExtraJson());
                IMKit.logDebug("MessageUtil", "processFetchedMessage existing " +
                        existing.getMessageId() + " extra=" + existing.getExtraStr() + " extraJson=" + existing.getExtraJson());
                // Otherwise the stored object is kept. The fetched copy only fills in extra or
                // contents where the stored value is empty.
                managedMessage = existing;
                if(TextUtils.isEmpty(managedMessage.getExtraStr()) && !TextUtils.isEmpty(message.getExtraStr())) {
                    Log.w("MessageUtil", "somehow existing message extra become null");
                    managedMessage.setExtra(message.getExtraStr());
                }
                if(TextUtils.isEmpty(managedMessage.getContentsStr()) && !TextUtils.isEmpty(message.getContentsStr())) {
                    Log.w("MessageUtil", "somehow existing message contents become null");
                    managedMessage.setContents(message.getContentsStr());
                }
            }
            if(managedMessage.getReply() != null) {
                // The reply goes through the same recursive path with the same room, so it is also
                // stored, dated and grouped as a message of its own. Nested replies recurse
                // further.
                MessagePacket replyMessage = processFetchedMessage(realm, managedMessage.getReply(), roomId);
                replyMessage.parseExtra();
                replyMessage.parseContents();
                replyMessage.parseTemplate();
                realm.copyToRealmOrUpdate(replyMessage);
                managedMessage.setReply(replyMessage);
            }
            // Room and retries are overwritten on every fetch, whichever object was kept.
            managedMessage.setRoom(roomId);
            managedMessage.setRetries(1);

            // If a stored profile has the same user id, it replaces the embedded sender, so the
            // message links to the existing profile record.
            if(managedMessage.getSender() != null) {
                UserProfile profile = realm.where(UserProfile.class)
                        .equalTo("userId", managedMessage.getSender().readUserId()).findFirst();
                if(profile != null) {
                    managedMessage.setSender(profile);
                }
            }

            IMKit.logDebug("MessageUtil", "processFetchedMessage save " +
                    managedMessage.getMessageId() +
                    " type=" + managedMessage.getMessageTypeValue() +
                    " extra=" + managedMessage.getExtraStr() +
                    " extraJson=" + managedMessage.getExtraJson());
            // Later steps work on the returned managed object. If anything above threw,
            // managedMessage keeps its earlier value.
            managedMessage = realm.copyToRealmOrUpdate(managedMessage);
        } catch(Exception e) {
            Log.e("MessageUtil", "processFetchedMessage", e);
        }
        if(managedMessage == null) {
            Log.e("MessageUtil", "null message");
        } else {
            try {
                // The key and the label use the SHORT date in the default locale and time zone.
                // Parsing that string back gives midnight of the same day, which is used as the
                // section's messageTime so it sorts before the day's messages.
                DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
                String messageTimeMSStr =
                        format.format(new Date(managedMessage.getMessageTimeValue()));
                String dateKey = managedMessage.getRoom() + "-date-" + messageTimeMSStr;

                // This checks only the in-memory cache. The first message for each room and day in
                // the process writes, or overwrites, the section record.
                if(!dateSectionKeys.contains(dateKey)) {
                    Date date = format.parse(messageTimeMSStr);
                    MessagePacket dateSection = new MessagePacket();
                    dateSection.setMessageId(dateKey);
                    dateSection.setRoom(managedMessage.getRoom());
                    dateSection.setMessage(messageTimeMSStr);
                    dateSection.setMessageTime(date.getTime());
                    dateSection.setMessageType("date");
                    realm.copyToRealmOrUpdate(dateSection);
                    dateSectionKeys.add(dateKey);
                }
            } catch (Exception e) {
                Log.e("MessageUtil", "processDateSection", e);
            }
        }

        try {
            // The neighbour is the latest earlier message in the room. A message with exactly the
            // same time is never taken as prev or next.
            MessagePacket prev = realm.where(MessagePacket.class)
                    .equalTo("room", managedMessage.getRoom())
                    .lessThan("messageTime", managedMessage.getMessageTimeValue())
                    .sort("messageTime", Sort.DESCENDING).findFirst();
            // Neighbours of a type outside groupableTypes, such as date sections, are dropped.
            if(prev != null && prev.getMessageTypeValue() != null && !groupableTypes.contains(prev.getMessageTypeValue())) {
                prev = null;
            }
            // A neighbour from a different sender (ids compared ignoring case) is dropped. If
            // either sender is null, the neighbour is kept.
            if(prev != null && prev.getSender() != null &&
                    managedMessage.getSender() != null &&
                    !prev.getSender().readUserId().equalsIgnoreCase(managedMessage.getSender().readUserId())) {
                prev = null;
            }

            MessagePacket next = realm.where(MessagePacket.class)
                     .equalTo("room", managedMessage.getRoom())
                     .greaterThan("messageTime", managedMessage.getMessageTimeValue())
                     .sort("messageTime", Sort.ASCENDING).findFirst();
            if(next != null && next.getMessageTypeValue() != null && !groupableTypes.contains(next.getMessageTypeValue())) {
                next = null;
            }
            if (next != null && next.getSender() != null &&
                    managedMessage.getSender() != null &&
                    !next.getSender().readUserId().equalsIgnoreCase(managedMessage.getSender().readUserId())) {
                next = null;
            }

            // Group flags: 1 marks the first message of a group, 4 the last one,
            // 2 a message followed by another within the threshold.
            int groupFlags;

            if(prev != null) {
                int prevFlags = prev.getProgress();
                // Here & binds tighter than |. Example: prev flags 3 with a 90,000 ms gap gives
                // (3&1)|4 = 5, ending prev's group, and groupFlags 1 starts a new one.
                if((Math.abs(managedMessage.getMessageTimeValue() - prev.getMessageTimeValue()) > MessageUtil.getGroupingThresholdMs())) {
                    prevFlags = prevFlags & 1 | 4;
                    groupFlags = 1;
                } else {
                    // Within the threshold, prev loses 4 and gains 2; for example 5 becomes
                    // (5&~4)|2 = 3. The current message is then not first.
                    prevFlags = prevFlags & ~4 | 2;
                    groupFlags = 0;
                }
                prev.setProgress(prevFlags);
                realm.copyToRealmOrUpdate(prev);
            } else {
                // With no groupable earlier neighbour, the message starts a group.
                groupFlags = 1;
            }

            if(next != null) {
                int nextFlags = next.getProgress();
                if((Math.abs(managedMessage.getMessageTimeValue() - next.getMessageTimeValue()) > MessageUtil.getGroupingThresholdMs())) {
                    groupFlags |= 4;
                    // A large gap after this message ends its group. Next keeps only its bit 4 and
                    // gains 1; for example 6 becomes 5.
                    nextFlags = nextFlags & 4 | 1;
                } else {
                    groupFlags |= 2;
                    // Within the threshold, next stops being first but keeps its other bits.
                    nextFlags &= ~1;
                }
                next.setProgress(nextFlags);
                realm.copyToRealmOrUpdate(next);
            } else {
                groupFlags |= 4;
            }
            // Flags are stored in the progress field. A message with no neighbours ends up with
            // 1|4 = 5.
            managedMessage.setProgress(groupFlags);
            realm.copyToRealmOrUpdate(managedMessage);
        } catch(Exception e) {
            Log.e("MessageUtil", "processGrouping", e);
        }
        return managedMessage;
    }

    /**
     * The body is '|'-separated. The last segment is the AES ciphertext, and some segment holds
     * "base64(userId):rsaKey:rsaIv" for the current user. The recovered JSON packet's fields are
     * copied into message in place. Any missing piece logs an error and returns, leaving message
     * unchanged.
     */
    public static void decryptMessage(MessagePacket message) {
        UserProfile client = IMKit.getInstance().getCurrentClient();
        if(client == null || TextUtils.isEmpty(client.readUserId())) {
            Log.e("MessageUtil", "null current client or empty current client id");
            return;
        }

        PrivateKey privateKey = IMKit.getInstance().getPrivateKey();
        if(privateKey == null) {
            Log.e("MessageUtil", "null private key");
            return;
        }

        try {
            String[] parts = message.getMessage().split("\\|");
            if(parts == null || parts.length == 0) return;

            // The ciphertext is always the last segment, whatever else precedes it.
            String ciphertext = parts[parts.length - 1];

            byte[] key = null;
            byte[] iv = null;
            // Base64 contains no ':', so the trailing colon makes the prefix match only this exact
            // encoded id.
            String userIdBase64 = Base64.encodeToString(
                    client.readUserId().getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP) + ":";
            for (String part : parts) {
                if (part.startsWith(userIdBase64)) {
                    String[] keyParts = part.split(":");
                    // Only a segment with exactly three ':' fields (id, key, iv) is used, and the
                    // first one wins. A malformed match is logged and the scan goes on.
                    if (keyParts.length == 3) {
                        key = RsaUtil.decryptBase64(keyParts[1], privateKey);
                        iv = RsaUtil.decryptBase64(keyParts[2], privateKey);
                        break;
                    } else {
                        Log.e("MessageUtil", "unexpected encryption part");
                    }
                }
            }

            if(key == null || iv == null) {
                Log.e("MessageUtil", "null iv or key");
                return;
            }

            String plaintext = AesUtil.decryptString(key, iv, ciphertext);
            // The decrypted text is parsed as the JSON of a full MessagePacket.
            MessagePacket plainMessage = MessagePacket.fromJson(plaintext);

            // Only these fields are copied; id, time and sender stay those of the outer message.
            // The type is copied too, so "encrypted" is replaced by the inner type.
            message.setMessage(plainMessage.getMessage());
            message.setReply(plainMessage.getReply());
            message.setExtra(plainMessage.getExtraStr());
            message.setVideo(plainMessage.getVideo());
            message.setImage(plainMessage.getImage());
            message.setOriginalUrl(plainMessage.getOriginalUrl());
            message.setSticker(plainMessage.getSticker());
            message.setFile(plainMessage.getFile());
            message.setTemplateStrValue(plainMessage.getTemplateStrValue());
            message.setMessageType(plainMessage.getMessageTypeValue());
        } catch(Exception e) {
            Log.e("MessageUtil", "decryptMessage", e);
        }
    }

    public static long getGroupingThresholdMs() {
        return groupingThresholdMs;
    }

    public static String extractUrl(String text) {
        if(text == null || text.equals("")) return null;
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        if(matcher.find()) {
            if(!matcher.group().startsWith("http")) {
                return "https://" + matcher.group();
            } else {
                return matcher.group();
            }
        } else {
            return null;
        }
    }
}
