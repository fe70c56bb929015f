/*
 * Tests the room calls against the stub server. Each test signs in a new alice and makes a new bob
 * peer; bob creates rooms over REST. Alice's kit then lists, fetches, creates, updates, tags,
 * leaves, mutes and watches rooms. Each result is checked in the callback data, in alice's realm
 * and, where it matters, in bob's view of the server. Changes pushed over the socket need
 * Sessions.online first and are waited for rather than read at once.
 */
package app.core;

import static org.junit.Assert.*;

import app.chat.ChatRoom;
import app.chat.Invitation;
import app.chat.MemberColor;
import app.chat.PagedResult;
import app.chat.UserProfile;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
    private IMKit kit;
    private Peer bob;
    private String alice;

    @Before public void signIn() throws Exception {
        alice = Sessions.unique("alice");
        kit = Sessions.signedIn(alice);
        bob = new Peer(Sessions.unique("bob"));
    }

    private String bobsRoomWithAlice(String name) throws Exception {
        JSONObject body = new JSONObject().put("name", name).put("invitee", alice).put("invitationRequired", false);
        // The room is created with no invitation step, so alice is a member right away.
        return ((JSONObject) bob.call("POST", "rooms/createAndJoin", body.toString())).getString("_id");
    }

    /**
     * Null when alice's realm has no such room.
     */
    private ChatRoom stored(String roomId) {
        return kit.getRealm().where(ChatRoom.class).equalTo("roomId", roomId).findFirst();
    }

    @Test public void roomsComePageByPageAndAreStored() throws Exception {
        for (int i = 0; i < 3; i++) bobsRoomWithAlice("room " + i);
        Sessions.Reply<PagedResult<ChatRoom>> first = new Sessions.Reply<>();
        kit.getRooms(0, 2, false, first);
        assertEquals(2, first.get().getData().size());
        // The total covers all pages, so it counts at least the three rooms made here even though
        // only two came back.
        assertTrue(first.get().getTotalCount() >= 3);
        Sessions.Reply<PagedResult<ChatRoom>> second = new Sessions.Reply<>();
        // Offset 2 with size 2 should return the third room.
        kit.getRooms(2, 2, false, second);
        assertFalse(second.get().getData().isEmpty());
        for (ChatRoom room : first.get().getData()) assertNotNull(stored(room.getIdValue()));
    }

    @Test public void oneRoomIsFetchedAndStored() throws Exception {
        String id = bobsRoomWithAlice("Lunch");
        Sessions.Reply<ChatRoom> room = new Sessions.Reply<>();
        kit.getRoom(id, room);
        assertEquals("Lunch", room.get().getNameValue());
        // The stored copy includes both members, bob and alice.
        assertEquals(2, stored(id).getMembersList().size());
    }

    @Test public void directAndGroupRoomsAreCreated() throws Exception {
        Sessions.Reply<ChatRoom> direct = new Sessions.Reply<>();
        kit.createDirectRoom(bob.id, direct);
        // The direct room's id is the same hash either user would compute.
        assertEquals(IMKit.generateDirectRoomId(alice, bob.id), direct.get().getIdValue());
        assertNotNull(stored(direct.get().getIdValue()));

        ChatRoom group = new ChatRoom();
        group.setName("Team");
        Sessions.Reply<ChatRoom> created = new Sessions.Reply<>();
        kit.createRoom(group, bob.id, true, false, created);
        String id = created.get().getIdValue();
        // A created group gets a 24-character server id, unlike the 32-character direct id.
        assertEquals(24, id.length());
        JSONObject onServer = (JSONObject) bob.call("GET", "rooms/" + id, null);
        assertEquals("Team", onServer.getString("name"));
        assertEquals(2, onServer.getJSONArray("members").length());
    }

    @Test public void roomUpdateMemberRemovalAndTagsReachServerAndStore() throws Exception {
        String id = bobsRoomWithAlice("Old");
        Sessions.Reply<ChatRoom> fetched = new Sessions.Reply<>();
        kit.getRoom(id, fetched);
        ChatRoom room = fetched.get();
        // The fetched room is changed and sent back whole; both the callback and the store should
        // show the new name.
        room.setName("New");
        room.setDescription("about");
        Sessions.Reply<ChatRoom> updated = new Sessions.Reply<>();
        kit.updateRoom(room, updated);
        assertEquals("New", updated.get().getNameValue());
        assertEquals("New", stored(id).getNameValue());

        // The tag change reaches the stored member states asynchronously, so the socket is brought
        // up and the store is waited on.
        Sessions.online(kit);
        Sessions.Reply<Object> tagged = new Sessions.Reply<>();
        kit.updateRoomTags(room, Collections.singletonList(new MemberColor("vip", "#ff0000")), tagged);
        tagged.get();
        Sessions.await(() -> stored(id).getMemberStatesList() != null && stored(id).getMemberStatesList().size() == 1);
        assertEquals("vip", stored(id).getMemberStatesList().get(0).getValueText());

        Sessions.Reply<ChatRoom> left = new Sessions.Reply<>();
        // Alice leaves; one member remains, and the server lists bob as the first member.
        kit.deleteMember(id, alice, true, left);
        assertEquals(1, left.get().getMembersList().size());
        assertEquals(bob.id, ((JSONObject) bob.call("GET", "rooms/" + id, null)).getJSONArray("members").getJSONObject(0).getString("_id"));
    }

    @Test public void muteAndUnmuteFollowTheCurrentUsersMuteList() throws Exception {
        String id = bobsRoomWithAlice("Noisy");
        kit.getRoom(id, new Sessions.Reply<>());
        Sessions.await(() -> stored(id) != null);
        Sessions.Reply<UserProfile> muted = new Sessions.Reply<>();
        kit.muteRoom(id, muted);
        // The callback gives the current user, whose mute list now holds this room.
        assertEquals(1, muted.get().readMutes().size());
        Sessions.await(() -> stored(id).isMutedFlag());
        // The unmute reply is never read, so a failed call shows only as a timeout on the flag.
        kit.unmuteRoom(id, new Sessions.Reply<>());
        Sessions.await(() -> !stored(id).isMutedFlag());
    }

    @Test public void invitationsArriveOverRestAndSocket() throws Exception {
        AtomicReference<Invitation> pushed = new AtomicReference<>();
        ConnectionListener listener = new ConnectionListener() {
            @Override public void onStart() { }
            @Override public void onMessage(Invitation invitation) { pushed.set(invitation); }
        };
        kit.setInvitationListener(listener);
        Sessions.online(kit);
        // This time an invitation is required, so alice gets an invitation rather than membership.
        JSONObject body = new JSONObject().put("name", "Party").put("invitee", alice).put("invitationRequired", true);
        String id = ((JSONObject) bob.call("POST", "rooms/createAndJoin", body.toString())).getString("_id");
        Sessions.await(() -> pushed.get() != null);
        // The pushed invitation's sender is the room itself, so its id is the room id.
        assertEquals(id, pushed.get().getSender().getIdValue());

        Sessions.Reply<PagedResult<Invitation>> mine = new Sessions.Reply<>();
        kit.getInvitations(mine);
        assertEquals("Party", mine.get().getData().get(0).getSender().getNameValue());
    }

    @Test public void roomChangeOverSocketIsStored() throws Exception {
        String id = bobsRoomWithAlice("Before");
        kit.getRoom(id, new Sessions.Reply<>());
        Sessions.await(() -> stored(id) != null);
        Sessions.online(kit);
        // Bob renames the room over REST. Alice's kit makes no fetch, so the new name can only
        // reach her store through the socket.
        bob.call("PUT", "rooms/" + id, new JSONObject().put("name", "After").toString());
        Sessions.await(() -> "After".equals(stored(id).getNameValue()));
    }
}
