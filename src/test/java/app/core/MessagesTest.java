/*
 * Runs alice's messaging against the stub server end to end. Before each test, alice signs in
 * through IMKit and bob, a REST peer, makes a room that invites her. Alice's kit then fetches that
 * room and the socket is brought online. Sends go through the send handlers. Results are read both
 * from alice's realm and from bob's view of the server history. Anything asynchronous is waited
 * for with Sessions.await, which keeps the main looper running until the condition holds.
 */
package app.core;

import static org.junit.Assert.*;

import android.location.Location;

import app.chat.ChatRoom;
import app.chat.Membership;
import app.chat.MessagePacket;
import app.chat.PagedResult;
import app.chat.UserProfile;
import app.upload.LocationSendHandler;
import app.upload.StickerSendHandler;
import app.upload.TextSendHandler;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private IMKit kit;
    private Peer bob;
    private String alice;
    private String roomId;

    @Before public void roomWithBob() throws Exception {
        alice = Sessions.unique("alice");
        kit = Sessions.signedIn(alice);
        bob = new Peer(Sessions.unique("bob"));
        JSONObject body = new JSONObject().put("name", "Chat").put("invitee", alice).put("invitationRequired", false);
        roomId = ((JSONObject) bob.call("POST", "rooms/createAndJoin", body.toString())).getString("_id");
        Sessions.Reply<ChatRoom> room = new Sessions.Reply<>();
        // Fetching the room stores it in alice's realm before any handler looks for it.
        kit.getRoom(roomId, room);
        room.get();
        // Socket events used by several tests need the connection and its handshake in place.
        Sessions.online(kit);
    }

    private JSONArray serverHistory() throws Exception {
        // History comes newest first, so index 0 is the last message sent.
        return ((JSONObject) bob.call("GET", "rooms/" + roomId + "/messages/v3?limit=50", null)).getJSONArray("data");
    }

    private String bobSays(String text) throws Exception {
        JSONObject body = new JSONObject().put("messageType", "text").put("message", text);
        return ((JSONObject) bob.call("POST", "rooms/" + roomId + "/message", body.toString())).getString("_id");
    }

    private MessagePacket stored(String messageId) {
        return kit.getRealm().where(MessagePacket.class).equalTo("messageId", messageId).findFirst();
    }

    /**
     * Scoped to this room; findFirst gives null until a row of that type exists.
     */
    private MessagePacket storedOfType(String type) {
        return kit.getRealm().where(MessagePacket.class).equalTo("room", roomId).equalTo("messageType", type).findFirst();
    }

    @Test public void textStickerAndLocationAreSentAndReplaceTheirPendingCopies() throws Exception {
        new TextSendHandler(roomId).sendReply("hello bob", null);
        new StickerSendHandler(roomId).sendSticker("cat-1");
        Location here = new Location("gps");
        here.setLatitude(25.03);
        here.setLongitude(121.56);
        new LocationSendHandler(roomId).sendLocation(here, "here");
        // A row of each type carrying a 24-character id is the sign that the server's copy has
        // replaced the local pending one.
        Sessions.await(() -> storedOfType("location") != null && storedOfType("location").getMessageId().length() == 24
                && storedOfType("sticker") != null && storedOfType("sticker").getMessageId().length() == 24
                && storedOfType("text") != null && storedOfType("text").getMessageId().length() == 24);
        // One text row, not two, shows that the pending copy was replaced rather than kept beside
        // the sent message.
        assertEquals(1, kit.getRealm().where(MessagePacket.class).equalTo("messageType", "text").count());
        JSONArray history = serverHistory();
        // Newest first, so the order is the reverse of sending: location, sticker, text.
        assertEquals("location", history.getJSONObject(0).getString("messageType"));
        assertEquals(121.56, history.getJSONObject(0).getDouble("longitude"), 1e-9);
        assertEquals("cat-1", history.getJSONObject(1).getString("sticker"));
        assertEquals("hello bob", history.getJSONObject(2).getString("message"));
    }

    @Test public void textWithALinkIsSentWithThePagesPreview() throws Exception {
        String page = "<html><head><title>Plain</title><meta property=\"og:title\" content=\"Spring menu\">"
                + "<meta name=\"description\" content=\"Five courses\"></head><body><img src=\"dish.png\"></body></html>";
        // The page is served by the stub server, so the preview is fetched locally. The expected
        // preview takes og:title over the title tag, takes the meta description, and gives the
        // image as an absolute address.
        String url = bob.upload("menu.html", "text/html", page);
        new TextSendHandler(roomId).sendReply("see " + url, null);
        // The message is expected to reach the server only once its preview is attached, so the
        // single history entry already carries extra.
        Sessions.await(() -> serverHistory().length() == 1);
        JSONObject sent = serverHistory().getJSONObject(0);
        assertEquals("see " + url, sent.getString("message"));
        JSONObject preview = sent.getJSONObject("extra").getJSONArray("data").getJSONObject(0);
        assertEquals("Spring menu", preview.getString("title"));
        assertEquals("Five courses", preview.getString("description"));
        assertTrue(preview.getString("images").endsWith("/dish.png"));
    }

    @Test public void editRecallAndLocalDelete() throws Exception {
        new TextSendHandler(roomId).sendReply("first", null);
        Sessions.await(() -> storedOfType("text") != null && storedOfType("text").getMessageId().length() == 24);
        String id = storedOfType("text").getMessageId();

        // The edit is given the stored packet, whose id ties it to the server's message.
        new TextSendHandler(roomId).sendEdit("first, edited", stored(id));
        Sessions.await(() -> serverHistory().getJSONObject(0).getString("message").equals("first, edited"));

        kit.recallMessage(id);
        Sessions.await(() -> serverHistory().getJSONObject(0).getString("messageType").equals("recall"));
        // The recall is checked on the server first, then in alice's store.
        Sessions.await(() -> "recall".equals(stored(id).getMessageTypeOrDefault()));

        // The delete is local: the row goes away while the server still lists the same id at the
        // top.
        kit.deleteMessage(id);
        Sessions.await(() -> stored(id) == null);
        assertEquals(id, serverHistory().getJSONObject(0).getString("_id"));
    }

    @Test public void historyPagesBackwardsFromAMessage() throws Exception {
        for (int i = 1; i <= 5; i++) bobSays("m" + i);
        Sessions.Reply<PagedResult<MessagePacket>> newest = new Sessions.Reply<>();
        // Empty anchors ask for the newest page; of m1 to m5 it holds m5, m4, m3, so index 2 is
        // m3.
        kit.getRoomMessages(roomId, "", "", 3, newest);
        PagedResult<MessagePacket> page = newest.get();
        assertEquals(3, page.getData().size());
        String oldestShown = page.getData().get(2).getMessageId();
        assertEquals("m3", stored(oldestShown).getMessage());

        Sessions.Reply<PagedResult<MessagePacket>> older = new Sessions.Reply<>();
        // Anchored on m3, the next page of three starts at m2, and its rows are stored too.
        kit.getRoomMessages(roomId, oldestShown, "", 3, older);
        assertEquals("m2", older.get().getData().get(0).getMessage());
        assertNotNull(stored(older.get().getData().get(1).getMessageId()));
    }

    @Test public void receivedMessagesRaiseTheBadgeAndLastReadClearsIt() throws Exception {
        bobSays("one");
        String last = bobSays("two");
        // Both the stored row and a badge of 2 are awaited, since they arrive separately.
        Sessions.await(() -> stored(last) != null && kit.getBadgeCount() == 2);
        ChatRoom room = kit.findRoomById(roomId);
        assertEquals(last, room.getLastMessageValue().getMessageId());

        Sessions.Reply<app.chat.Badge> badge = new Sessions.Reply<>();
        kit.getBadge(badge);
        assertEquals(2, (int) badge.get().getBadge());

        Sessions.Reply<Membership> read = new Sessions.Reply<>();
        kit.updateLastRead(roomId, last, read);
        // After the last-read call the local badge drops to 0, and so does the server's count in
        // the member entry at index 1, which the test reads as alice's.
        assertEquals(last, read.get().readLastRead());
        Sessions.await(() -> kit.getBadgeCount() == 0);
        assertEquals(0, ((JSONObject) bob.call("GET", "rooms/" + roomId, null)).getJSONArray("memberProperties").getJSONObject(1).getInt("badge"));
    }

    @Test public void typingAndLastReadEventsArriveOverTheSocket() throws Exception {
        AtomicReference<String> typing = new AtomicReference<>();
        // The listener folds room, user and text into one string, so one assertion checks all
        // three.
        TypingCallback listener = (room, user, text) -> typing.set(room + "/" + user.readUserId() + "/" + text);
        kit.setTypingListener(listener);
        io.socket.client.Socket bobSocket = BobSocket.open(bob);
        // The typing text goes out as unwrapped Base64 and is expected to reach the listener
        // decoded.
        bobSocket.emit("typing", roomId, android.util.Base64.encodeToString("writ".getBytes(), android.util.Base64.NO_WRAP));
        Sessions.await(() -> typing.get() != null);
        assertEquals(roomId + "/" + bob.id + "/writ", typing.get());

        String mine = ((JSONObject) bob.call("POST", "rooms/" + roomId + "/message",
                new JSONObject().put("messageType", "text").put("message", "read me").toString())).getString("_id");
        // Bob marks his own message read. Alice's room should then show his membership with that
        // lastRead, which arrives over the socket.
        bob.call("PUT", "rooms/" + roomId + "/lastRead", new JSONObject().put("message", mine).toString());
        Sessions.await(() -> {
            for (Membership member : kit.findRoomById(roomId).getMemberPropertiesList()) {
                if (bob.id.equals(member.readClient()) && mine.equals(member.readLastRead())) return true;
            }
            return false;
        });
        // Closed here so bob's socket does not outlive the test.
        bobSocket.close();
    }

    @Test public void clearLocalDataEmptiesTheStore() throws Exception {
        bobSays("keep me on the server");
        Sessions.await(() -> kit.getRealm().where(MessagePacket.class).count() > 0);
        kit.clearLocalData();
        assertNull(kit.findRoomById(roomId));
        assertEquals(0, kit.getRealm().where(UserProfile.class).count());
        // Only local data is cleared; the server still holds the message.
        assertEquals(1, serverHistory().length());
    }
}
