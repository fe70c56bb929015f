/*
 * Checks that each attachment kind (file, image, video, voice) is uploaded and then posted as a
 * message in a room shared with a second user. The setup creates that room through Bob's account
 * and loads it into Alice's IMKit. A test calls a send handler, optionally finds the local
 * MessagePacket it queued, then polls the server as Bob until a message of the expected type
 * appears. Finally it downloads the posted URLs and compares them with the bytes written.
 */
package app.core;

import static org.junit.Assert.*;

import app.chat.MessagePacket;
import app.chat2.TransferMonitor;
import app.media.ImageItem;
import app.media.VideoItem;
import app.upload.AudioSendHandler;
import app.upload.FileSendHandler;
import app.upload.ImageSendHandler;
import app.upload.VideoSendHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private IMKit kit;
    private Peer bob;
    private String roomId;

    /**
     * Bob creates the room with Alice invited and invitationRequired false, so Alice is a member
     * without accepting. room.get() waits until the kit has the room stored, which the send
     * handlers look up by id.
     */
    @Before public void roomWithBob() throws Exception {
        String alice = Sessions.unique("alice");
        kit = Sessions.signedIn(alice);
        bob = new Peer(Sessions.unique("bob"));
        JSONObject body = new JSONObject().put("name", "Files").put("invitee", alice).put("invitationRequired", false);
        roomId = ((JSONObject) bob.call("POST", "rooms/createAndJoin", body.toString())).getString("_id");
        Sessions.Reply<app.chat.ChatRoom> room = new Sessions.Reply<>();
        kit.getRoom(roomId, room);
        room.get();
    }

    private File file(String name, String content) throws Exception {
        // Files go into the app's cache directory, which the Robolectric application context
        // provides.
        File file = new File(kit.getContext().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The newest message of the room on the server, once one of that type is there. */
    private JSONObject sent(String type) throws Exception {
        // A one-element array, because the lambda passed to await cannot assign a local variable.
        JSONObject[] found = new JSONObject[1];
        Sessions.await(() -> {
            JSONArray data = ((JSONObject) bob.call("GET", "rooms/" + roomId + "/messages/v3?limit=5", null)).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                // Every matching entry overwrites found[0], so when a page holds several messages
                // of this type, the last one in the array wins.
                if (data.getJSONObject(i).getString("messageType").equals(type)) found[0] = data.getJSONObject(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String download(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }

    private MessagePacket pending(String type) {
        // Picks the queued local packet of this type whose retries field is 11. That is how the
        // tests find a message that is still being sent.
        return kit.getRealm().where(MessagePacket.class).equalTo("messageType", type).equalTo("retries", 11).findFirst();
    }

    @Test public void fileIsUploadedWithProgressThenSent() throws Exception {
        new FileSendHandler(roomId).sendFile(file("notes.txt", "meeting notes"), "notes", "text/plain", "txt");
        AtomicInteger percent = new AtomicInteger();
        // The observer is keyed by the pending packet's message id, so it must be registered after
        // sendFile has queued that packet.
        TransferMonitor.getInstance().addProgressObserver(pending("file").getMessageId(),
                (progress, arg) -> percent.set(((TransferMonitor.TransferProgress) progress).getPercent()));
        JSONObject message = sent("file");
        // Checked only after the message reached the server, by which time the upload has reported
        // its final 100 percent.
        assertEquals(100, percent.get());
        assertEquals("notes", message.getJSONObject("extra").getString("fileName"));
        assertEquals("meeting notes", download(message.getString("originalUrl")));
    }

    @Test public void imageGoesUpAsThumbnailAndOriginal() throws Exception {
        File original = file("photo.jpg", "original bytes");
        File thumbnail = file("photo-thumb.jpg", "thumbnail bytes");
        // The arguments are original path, thumbnail path, MIME type, width 640, height 480 and
        // size in bytes. The thumbnail and the original are uploaded as two separate files.
        new ImageSendHandler(roomId).sendImageAttachment(new ImageItem(original.getPath(), thumbnail.getPath(), "image/jpeg", 640, 480, original.length()));
        JSONObject message = sent("image");
        assertEquals(640, message.getInt("width"));
        assertEquals("original bytes", download(message.getString("originalUrl")));
        assertEquals("thumbnail bytes", download(message.getString("thumbnailUrl")));
    }

    @Test public void videoGoesUpWithItsFrameAndDuration() throws Exception {
        File video = file("clip.mp4", "video bytes");
        File frame = file("clip.jpg", "frame bytes");
        // The duration goes in as 7000 and the server message reads 7, so the duration is sent in
        // whole seconds.
        new VideoSendHandler(roomId).sendVideo(new VideoItem(video.getPath(), frame.getPath(), "video/mp4", 320, 240, video.length(), 7000, "mp4"));
        JSONObject message = sent("video");
        assertEquals(7, message.getInt("duration"));
        assertEquals("video bytes", download(message.getString("originalUrl")));
        assertEquals("frame bytes", download(message.getString("thumbnailUrl")));
    }

    @Test public void voiceRecordingIsSentAndItsFileDeleted() throws Exception {
        File voice = file("voice.m4a", "voice bytes");
        AudioSendHandler handler = new AudioSendHandler(roomId);
        // The duration goes in as 3 and arrives on the server as 3, so it is passed through as
        // given.
        handler.sendVoice(voice, 3);
        MessagePacket local = pending("audio");
        JSONObject message = sent("audio");
        assertEquals(3, message.getInt("duration"));
        assertEquals("voice bytes", download(message.getString("originalUrl")));
        // The recording file is deleted only after the send has finished, so this has to wait for
        // it.
        Sessions.await(() -> !voice.exists());
        // Cancelling a packet that has already been sent must not leave a packet with retries 99
        // in Realm.
        handler.cancelUpload(local);
        assertNull(kit.getRealm().where(MessagePacket.class).equalTo("retries", 99).findFirst());
    }
}
