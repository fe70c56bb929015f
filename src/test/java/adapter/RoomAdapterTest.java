/*
 * Robolectric tests of the room list adapters against a real Realm. RoomAdapter's tests check the
 * order of header, invitations, pinned rooms, folders and loose rooms as folders open and rooms
 * get pinned. The other tests bind rows, sometimes rebinding a recycled row to another position,
 * and check that avatars, selection ticks, tag labels, click targets and placeholders follow the
 * row's current item.
 */
package adapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.FrameLayout;

import app.chat.ChatRoom;
import app.chat.Invitation;
import app.chat.TokenStore;
import app.chat.UserProfile;
import app.core.PrefHelper;
import app.core.Sessions;
import app.core.StubServer;

import com.garrivex.hitutor.R;

import com.google.gson.JsonParser;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoomAdapterTest {

    /**
     * The third value goes to `assignPendingCount`. Rooms given 255 here are the ones the
     * assertions expect in the pinned block.
     */
    private static ChatRoom room(String id, long timestamp, int pin) {
        ChatRoom room = new ChatRoom();
        room.assignRoomId(id);
        room.assignTimestamp(timestamp);
        room.assignPendingCount(pin);
        room.setLocalStatusValue(0);
        return room;
    }

    /**
     * Idles the main looper first so any reload that `setRooms`, `setInvitations` or
     * `scheduleReload` posted has run. Each item is then turned into a readable label.
     */
    private static List<String> rows(RoomAdapter adapter) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ChatRoom) rows.add(((ChatRoom) item).getIdValue());
            else if (item instanceof TokenStore) rows.add("folder " + ((TokenStore) item).getSummary());
            else if (item instanceof Invitation) rows.add("invitation");
            else rows.add("header");
        }
        return rows;
    }

    /**
     * Rooms are sorted newest first: new 4, pinned 3, filed 2, old 1. The folder data puts `filed`
     * in `folder_1`, and the folder metadata names it Work.
     */
    @Test public void headerThenInvitationsPinnedRoomsFoldersAndLooseRooms() throws Exception {
        Realm realm = Sessions.fresh().getRealm();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(room("old", 1, 0));
        realm.copyToRealmOrUpdate(room("filed", 2, 0));
        realm.copyToRealmOrUpdate(room("pinned", 3, 255));
        realm.copyToRealmOrUpdate(room("new", 4, 0));
        realm.commitTransaction();
        PrefHelper.parseFolders(List.of(
                JsonParser.parseString("{key:'folder_1',data:{children:[{id:'filed',type:'room'}]}}").getAsJsonObject(),
                JsonParser.parseString("{key:'folders-meta',data:[{key:'folder_1',name:'Work'}]}").getAsJsonObject()));

        RoomAdapter adapter = new RoomAdapter();
        adapter.setRooms(realm.where(ChatRoom.class).findAll().sort(new String[]{"timestamp"}, new Sort[]{Sort.DESCENDING}), null);
        adapter.setInvitations(List.of(new Invitation()));
        // While the folder is closed, `filed` is hidden. Pinned rooms come before folders, and
        // loose rooms follow in timestamp order.
        assertEquals(List.of("header", "invitation", "pinned", "folder Work", "new", "old"), rows(adapter));

        adapter.expandedFolders.add("folder_1");
        adapter.scheduleReload();
        // Opening the folder lists its room right after the folder row, ahead of the loose rooms.
        assertEquals(List.of("header", "invitation", "pinned", "folder Work", "filed", "new", "old"), rows(adapter));

        realm.beginTransaction();
        realm.copyToRealmOrUpdate(room("filed", 2, 255));
        realm.commitTransaction();
        adapter.scheduleReload();
        // Once `filed` is pinned it leaves the folder for the pinned block, after `pinned` because
        // its timestamp is older. The folder row stays in place.
        assertEquals(List.of("header", "invitation", "pinned", "filed", "folder Work", "new", "old"), rows(adapter));
    }

    private static UserProfile user(String id, String avatarUrl) {
        UserProfile user = new UserProfile();
        user.setUserId(id);
        user.setNickname(id);
        user.setAvatarUrl(avatarUrl);
        return user;
    }

    /**
     * Three members, each with an avatar URL on the stub server, so every group row has three
     * avatars to load.
     */
    private static ChatRoom group(String id) throws Exception {
        ChatRoom room = room(id, 1, 0);
        room.setMembers(new RealmList<>(user(id + "x", StubServer.url() + "none/x"), user(id + "y", StubServer.url() + "none/y"), user(id + "z", StubServer.url() + "none/z")));
        return room;
    }

    @Test public void groupRowsEachLoadTheirAvatarsAndForwardRowsShowTheirOwnTick() throws Exception {
        Realm realm = Sessions.fresh().getRealm();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(group("one"));
        realm.copyToRealmOrUpdate(group("two"));
        realm.commitTransaction();
        // Sorted by room id, so position 0 is "one" and position 1 is "two".
        RealmResults<ChatRoom> rooms = realm.where(ChatRoom.class).findAll().sort(new String[]{"roomId"}, new Sort[]{Sort.ASCENDING});
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        CreateFolderRoomAdapter folder = new CreateFolderRoomAdapter();
        folder.setRooms(rooms, false);
        ForwardRoomAdapter forward = new ForwardRoomAdapter();
        List<String> picked = new ArrayList<>();
        forward.setListener(new ForwardRoomAdapter.OnRoomSelectionListener() {
            public void onRoomSelected(ChatRoom room) { picked.add(room.getIdValue()); }
            public void onRoomDeselected(ChatRoom room) { picked.remove(room.getIdValue()); }
        });
        forward.setRooms(rooms);
        CreateFolderRoomAdapter.RoomViewHolder[] folderRows = {folder.onCreateViewHolder(parent, 0), folder.onCreateViewHolder(parent, 0)};
        ForwardRoomAdapter.ForwardRoomViewHolder[] forwardRows = {forward.onCreateViewHolder(parent, 0), forward.onCreateViewHolder(parent, 0)};
        for (int i = 0; i < 2; i++) {
            folder.onBindViewHolder(folderRows[i], i);
            forward.onBindViewHolder(forwardRows[i], i);
        }
        // Waits until all four rows hold three images each, showing that each row's loads go to
        // its own holder.
        Sessions.await(() -> folderRows[0].avatarsView.images.size() == 3 && folderRows[1].avatarsView.images.size() == 3
                && forwardRows[0].avatarGroup.images.size() == 3 && forwardRows[1].avatarGroup.images.size() == 3);

        // Clicking row 0 selects "one". Rebinding that holder to "two" must clear its tick, and a
        // second click then selects "two".
        forwardRows[0].rootView.performClick();
        forward.onBindViewHolder(forwardRows[0], 1);
        assertFalse(forwardRows[0].selectedIcon.isSelected());
        forwardRows[0].rootView.performClick();
        assertEquals(List.of("one", "two"), picked);
        // Binding the other holder to "one" shows its tick, so selection follows the room rather
        // than the holder.
        forward.onBindViewHolder(forwardRows[1], 0);
        assertTrue(forwardRows[1].selectedIcon.isSelected());
    }

    @Test public void aTagWhoseColourDoesNotParseStillShowsItsOwnNameAndActions() {
        ManageTagAdapter adapter = new ManageTagAdapter();
        List<app.chat.MemberColor> edited = new ArrayList<>();
        adapter.setListener(new ManageTagAdapter.TagActionListener() {
            public void onAdd() {}
            public void onEdit(app.chat.MemberColor tag) { edited.add(tag); }
            public void onDelete(app.chat.MemberColor tag) {}
        });
        // This colour string cannot be parsed as a colour; binding must not stop before the label
        // and buttons are set.
        app.chat.MemberColor odd = new app.chat.MemberColor("Odd", "not a colour");
        adapter.setTags(List.of(new app.chat.MemberColor("VIP", "#FF0000"), odd));
        ManageTagAdapter.TagViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(row, 0);
        // The same holder is rebound from VIP to Odd, so both the label and the edit button's
        // target must switch to the new tag.
        adapter.onBindViewHolder(row, 1);
        assertEquals("Odd", row.labelView.getText().toString());
        row.editButton.performClick();
        assertEquals(List.of(odd), edited);
    }

    /**
     * The row starts with a 4×4 bitmap, as if it had been bound to a member with a picture.
     * Binding a member without an avatar URL must replace it with the placeholder drawable.
     */
    @Test public void aMemberWithoutAvatarShowsThePlaceholderOnARecycledRow() {
        RoomMemberAdapter adapter = new RoomMemberAdapter(RuntimeEnvironment.getApplication());
        adapter.members = List.of(user("nopicture", ""));
        RoomMemberViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        row.avatarView.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        adapter.onBindViewHolder(row, 0);
        assertEquals(R.drawable.avatar_placeholder, shadowOf(row.avatarView.getDrawable()).getCreatedFromResId());
    }
}
