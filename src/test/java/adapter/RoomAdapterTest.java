package adapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.chat.ChatRoom;
import app.chat.Invitation;
import app.chat.TokenStore;
import app.core.PrefHelper;
import app.core.Sessions;

import com.google.gson.JsonParser;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomAdapterTest {

    private static ChatRoom room(String id, long timestamp, int pin) {
        ChatRoom room = new ChatRoom();
        room.assignRoomId(id);
        room.assignTimestamp(timestamp);
        room.assignPendingCount(pin);
        room.setLocalStatusValue(0);
        return room;
    }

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
        assertEquals(List.of("header", "invitation", "pinned", "folder Work", "new", "old"), rows(adapter));

        adapter.expandedFolders.add("folder_1");
        adapter.scheduleReload();
        assertEquals(List.of("header", "invitation", "pinned", "folder Work", "filed", "new", "old"), rows(adapter));
    }
}
