/*
 * Runs one folder through its whole life against the stub server. Bob, a REST peer, makes two
 * rooms that invite alice. Alice's kit then creates, renames, fills, empties and deletes a folder.
 * After each call the test blocks on a Sessions.Reply and only then reads PrefHelper.getFolders,
 * because the list is expected to be current once the callback has fired.
 */
package app.core;

import static org.junit.Assert.*;

import app.chat.ChatRoom;
import app.chat.TokenStore;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    /**
     * Finds a folder by its display name and returns null when none matches; the rename step
     * relies on that null to show that the old name is gone.
     */
    private static TokenStore folder(String name) {
        for (TokenStore folder : PrefHelper.getFolders()) if (folder.getSummary().equals(name)) return folder;
        return null;
    }

    /**
     * Joins entry keys with spaces in list order, so the assertions also check the order of rooms.
     */
    private static String roomIds(TokenStore folder) {
        StringBuilder ids = new StringBuilder();
        for (TokenStore.Entry entry : folder.getTokens()) ids.append(entry.getKey()).append(' ');
        return ids.toString().trim();
    }

    @Test public void foldersAreCreatedRenamedFilledEmptiedAndDeleted() throws Exception {
        String alice = Sessions.unique("alice");
        IMKit kit = Sessions.signedIn(alice);
        Peer bob = new Peer(Sessions.unique("bob"));
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            // The body asks for no invitation step, so the room is one the folder calls can use at
            // once.
            JSONObject body = new JSONObject().put("name", "r" + i).put("invitee", alice).put("invitationRequired", false);
            ids[i] = ((JSONObject) bob.call("POST", "rooms/createAndJoin", body.toString())).getString("_id");
        }
        ChatRoom first = new ChatRoom();
        // Only the id is set, and the folder calls are expected to need nothing more.
        first.assignRoomId(ids[0]);

        Sessions.Reply<List<JsonObject>> created = new Sessions.Reply<>();
        kit.createRoomFolder("Work", Collections.singletonList(first), created);
        created.get();
        assertEquals(ids[0], roomIds(folder("Work")));

        TokenStore work = folder("Work");
        // A rename is done by changing the fetched folder's summary and sending it back with its
        // rooms.
        work.setSummary("Office");
        Sessions.Reply<List<JsonObject>> renamed = new Sessions.Reply<>();
        kit.updateRoomFolder(work, Collections.singletonList(first), renamed);
        renamed.get();
        assertNull(folder("Work"));
        assertEquals(ids[0], roomIds(folder("Office")));

        Sessions.Reply<List<JsonObject>> added = new Sessions.Reply<>();
        kit.addRoomToFolder(folder("Office"), ids[1], added);
        added.get();
        assertEquals(ids[0] + " " + ids[1], roomIds(folder("Office")));

        Sessions.Reply<List<JsonObject>> removed = new Sessions.Reply<>();
        // Despite the method's name, the test expects ids[0] to leave this folder, leaving only
        // ids[1].
        kit.moveRoomToFolder(folder("Office"), ids[0], removed);
        removed.get();
        assertEquals(ids[1], roomIds(folder("Office")));

        Sessions.Reply<List<JsonObject>> deleted = new Sessions.Reply<>();
        kit.deleteRoomFolder(folder("Office"), deleted);
        deleted.get();
        assertTrue(PrefHelper.getFolders().isEmpty());
    }
}
