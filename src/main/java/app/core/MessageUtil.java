package app.core;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import app.chat.MessagePacket;
import app.chat.UserProfile;

import db.SortOrder;

import io.realm.e0_2;

import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

public class MessageUtil {
    /**
     * One minute: 1 * 60 * 1000 = 60000 ms. Messages further apart than this start a new group.
     */
    public static long groupingThresholdMs = 1 * 60 * 1000;
    /**
     * Only these types take part in grouping. Others, including the "date" sections made below,
     * break a group.
     */
    public static Set<String> groupableTypes = new HashSet<>();
    /**
     * Kept in memory for the process only, so each room and day gets one date section per run.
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
     * Runs three stages on a fetched message: store or merge it, add a date section, then update
     * group flags on it and its neighbours. Each stage logs and swallows its own exceptions.
     */
    public static MessagePacket processFetchedMessage(e0_2 realm, MessagePacket message, String roomId) {
        MessagePacket managedMessage = message;

        try {
            MessagePacket existing = realm.B0(MessagePacket.class)
                .j("id", message.getId()).m();

            // Decrypt first so the type checks below see the plaintext type. If decryption gives
            // up, the type stays "encrypted".
            if(message.getType().equalsIgnoreCase("encrypted")) {
                decryptMessage(message);
            }

            // Reprocess when the message is new, its updatedAt differs, or it now carries a reply
            // that the stored copy lacked. Otherwise the stored copy is kept.
            if(existing == null || message.getUpdatedAt() != existing.getUpdatedAt() ||
                    (existing.getReplyMessage() == null && message.getReplyMessage() != null)) {

                message.preprocess();
                message.normalize();
                message.prepareForStorage();
                // Only url or text messages without a url get one, taken from the first web
                // address in the body. The type then becomes "text", even if it was "url".
                if((message.getType().equalsIgnoreCase("url") ||
                        message.getType().equalsIgnoreCase("text")) && TextUtils.isEmpty(message.getUrl())) {
                    if(!TextUtils.isEmpty(message.getMessage())) {
                        String url = extractUrl(message.getMessage());
                        if(!TextUtils.isEmpty(url)) {
                            message.setUrl(url);
                            message.setType("text");
                        }
                    }
                }
            } else {
                ChatSession.logDebug("MessageUtil", "processFetchedMessage message  " +
                        message.getId() + " extra=" + message.getExtra() + " extraJson=" + message.getExtraJson());
                ChatSession.logDebug("MessageUtil", "processFetchedMessage existing " +
                        existing.getId() + " extra=" + existing.getExtra() + " extraJson=" + existing.getExtraJson());
                managedMessage = existing;
                // The stored copy wins, but blank extra or contents are refilled from the fetched
                // copy.
                if(TextUtils.isEmpty(managedMessage.getExtra()) && !TextUtils.isEmpty(message.getExtra())) {
                    Log.w("MessageUtil", "somehow existing message extra become null");
                    managedMessage.setExtra(message.getExtra());
                }
                if(TextUtils.isEmpty(managedMessage.getContents()) && !TextUtils.isEmpty(message.getContents())) {
                    Log.w("MessageUtil", "somehow existing message contents become null");
                    managedMessage.setContents(message.getContents());
                }
            }
            if(managedMessage.getReplyMessage() != null) {
                // The reply goes through this whole method as well, including its own date section
                // and grouping. The steps below run again on it, so they must tolerate repeating.
                MessagePacket replyMessage = processFetchedMessage(realm, managedMessage.getReplyMessage(), roomId);
                replyMessage.preprocess();
                replyMessage.normalize();
                replyMessage.prepareForStorage();
                realm.l0(replyMessage);
                managedMessage.setReplyMessage(replyMessage);
            }
            managedMessage.setRoom(roomId);
            managedMessage.setStatus(1);

            if(managedMessage.getSender() != null) {
                // Sender details come from the stored profile with the same user id. If there is
                // none, they are left as they are.
                UserProfile profile = realm.B0(UserProfile.class)
                        .j("id", managedMessage.getSender().readUserId()).m();
                if(profile != null) {
                    managedMessage.getSender().setDetails(profile.getDetails());
                }
            }

            ChatSession.logDebug("MessageUtil", "processFetchedMessage save " +
                    managedMessage.getId() +
                    " type=" + managedMessage.getType() +
                    " extra=" + managedMessage.getExtra() +
                    " extraJson=" + managedMessage.getExtraJson());
            managedMessage = realm.l0(managedMessage);
        } catch(Exception e) {
            Log.e("MessageUtil", "processFetchedMessage", e);
        }
        if(managedMessage == null) {
            Log.e("MessageUtil", "null message");
        } else {
            try {
                DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
                String messageTimeMSStr =
                        format.format(new Date(managedMessage.getMessageTimeMS()));
                // Key is room plus the locale's short date, so one section exists per room per
                // calendar day.
                String dateKey = managedMessage.getRoom() + "-date-" + messageTimeMSStr;

                if(!dateSectionKeys.contains(dateKey)) {
                    // Parsing the date-only string back gives midnight of that day in the default
                    // zone. The section therefore sorts before that day's messages.
                    Date date = format.parse(messageTimeMSStr);
                    MessagePacket dateSection = new MessagePacket();
                    dateSection.setId(dateKey);
                    dateSection.setRoom(managedMessage.getRoom());
                    dateSection.setMessage(messageTimeMSStr);
                    dateSection.setMessageTimeMS(date.getTime());
                    dateSection.setType("date");
                    realm.l0(dateSection);
                    dateSectionKeys.add(dateKey);
                }
            } catch (Exception e) {
                Log.e("MessageUtil", "processDateSection", e);
            }
        }

        try {
            MessagePacket prev = realm.B0(MessagePacket.class)
                    .j("room", managedMessage.getRoom())
                    .s("messageTimeMS", managedMessage.getMessageTimeMS())
                    .z("messageTimeMS", SortOrder.DESCENDING).m();
            // A neighbour of a non-groupable type is ignored. A neighbour with a null type still
            // counts.
            if(prev != null && prev.getType() != null && !groupableTypes.contains(prev.getType())) {
                prev = null;
            }
            // A neighbour from a different sender is ignored. If either sender is null, the
            // neighbour is kept.
            if(prev != null && prev.getSender() != null &&
                    managedMessage.getSender() != null &&
                    !prev.getSender().readUserId().equalsIgnoreCase(managedMessage.getSender().readUserId())) {
                prev = null;
            }

            MessagePacket next = realm.B0(MessagePacket.class)
                     .j("room", managedMessage.getRoom())
                     .o("messageTimeMS", managedMessage.getMessageTimeMS())
                     .z("messageTimeMS", SortOrder.ASCENDING).m();
            if(next != null && next.getType() != null && !groupableTypes.contains(next.getType())) {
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
                int prevFlags = prev.getGroupFlags();
                // Gap is compared in absolute ms. For example, 90000 ms apart is over the 60000
                // threshold, so the groups split.
                if((Math.abs(managedMessage.getMessageTimeMS() - prev.getMessageTimeMS()) > MessageUtil.getGroupingThresholdMs())) {
                    // & binds before |, so this keeps only bit 1 and sets 4. Example: prev 3
                    // becomes 5.
                    prevFlags = prevFlags & 1 | 4;
                    groupFlags = 1;
                } else {
                    // Clears "last" and sets "followed". Example: prev 5 becomes 3.
                    prevFlags = prevFlags & ~4 | 2;
                    groupFlags = 0;
                }
                prev.setGroupFlags(prevFlags);
                realm.l0(prev);
            } else {
                groupFlags = 1;
            }

            if(next != null) {
                int nextFlags = next.getGroupFlags();
                if((Math.abs(managedMessage.getMessageTimeMS() - next.getMessageTimeMS()) > MessageUtil.getGroupingThresholdMs())) {
                    groupFlags |= 4;
                    // Keeps next's "last" bit, makes it a group start and drops its 2 bit.
                    // Example: 6 becomes 5.
                    nextFlags = nextFlags & 4 | 1;
                } else {
                    groupFlags |= 2;
                    // next continues this message's group, so it is no longer a first message.
                    nextFlags &= ~1;
                }
                next.setGroupFlags(nextFlags);
                realm.l0(next);
            } else {
                groupFlags |= 4;
            }
            managedMessage.setGroupFlags(groupFlags);
            realm.l0(managedMessage);
        } catch(Exception e) {
            Log.e("MessageUtil", "processGrouping", e);
        }
        return managedMessage;
    }

    /**
     * Expects the message text as "|"-separated parts. The last part is the ciphertext; others are
     * "base64(userId):rsaKey:rsaIv". On any failure the message is left unchanged.
     */
    public static void decryptMessage(MessagePacket message) {
        UserProfile client = ChatSession.getInstance().getCurrentClient();
        if(client == null || TextUtils.isEmpty(client.readUserId())) {
            Log.e("MessageUtil", "null current client or empty current client id");
            return;
        }

        PrivateKey privateKey = ChatSession.getInstance().getPrivateKey();
        if(privateKey == null) {
            Log.e("MessageUtil", "null private key");
            return;
        }

        try {
            String[] parts = message.getMessage().split("\\|");
            // A text made only of separators splits to zero parts.
            if(parts == null || parts.length == 0) return;

            String ciphertext = parts[parts.length - 1];

            byte[] key = null;
            byte[] iv = null;
            // The trailing ":" stops one user id from matching another whose base64 merely starts
            // the same way.
            String userIdBase64 = Base64.encodeToString(
                    client.readUserId().getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP) + ":";
            for (String part : parts) {
                if (part.startsWith(userIdBase64)) {
                    String[] keyParts = part.split(":");
                    // Only exactly three fields are used. A malformed entry is logged and the
                    // search continues.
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
            // The decrypted JSON replaces the content fields. The type is copied last and may no
            // longer be "encrypted".
            MessagePacket plainMessage = MessagePacket.fromJson(plaintext);

            message.setMessage(plainMessage.getMessage());
            message.setReplyMessage(plainMessage.getReplyMessage());
            message.setExtraJson(plainMessage.getExtraJson());
            message.setVideo(plainMessage.getVideo());
            message.setImage(plainMessage.getImage());
            message.setUrl(plainMessage.getUrl());
            message.setSticker(plainMessage.getSticker());
            message.setFile(plainMessage.getFile());
            message.setTemplate(plainMessage.getTemplate());
            message.setType(plainMessage.getType());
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
                String url = "https://" + matcher.group();
                return url;
            } else {
                return matcher.group();
            }
        } else {
            return null;
        }
    }
}
