/*
 * Drives the chat screen under Robolectric against the stub server: before each test alice signs
 * in, and bob creates the group room "Team" and adds alice and carol to it. Each test posts
 * messages as peers, opens the chat activity on that room and works through its menus and pushed
 * fragments. The helpers share the room id and the activity controller, so open() must run before
 * pushed(), searchView() or any menu click. Results are checked on screen and also on the server,
 * through a peer's own calls.
 */
package app.chat.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;

import adapter.BaseMessageViewHolder;

import app.chat.ChatRoom;
import app.core.IMKit;
import app.core.Peer;
import app.core.Rows;
import app.core.Sessions;
import app.ui.PickerOptions;

import com.garrivex.hitutor.R;
import com.garrivex.hitutor.ui.networkingChat.NetworkingChatActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Searching a room's messages and its info page, in a group room of alice, bob and carol.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAndRoomInfoTest {
    private String alice;
    private IMKit kit;
    private Peer bob;
    private Peer carol;
    /**
     * Read by says(), open() and serverRoom(); the kick test reassigns it to a room alice creates
     * herself, so those helpers then work on that room.
     */
    private String roomId;
    /**
     * Set by open() and read by pushed() and searchView(), which therefore fail if called before
     * open().
     */
    private ActivityController<NetworkingChatActivity> screen;

    @Before public void signIn() throws Exception {
        alice = Sessions.unique("alice");
        kit = Sessions.signedIn(alice);
        bob = new Peer(Sessions.unique("bob"));
        carol = new Peer(Sessions.unique("carol"));
        JSONObject body = new JSONObject().put("name", "Team").put("invitee", alice).put("invitationRequired", false);
        // Bob creates the room with alice invited and no invitation step, so she is a member at
        // once; the reply's _id becomes the shared room id.
        roomId = ((JSONObject) bob.call("POST", "rooms/createAndJoin", body.toString())).getString("_id");
        // The same endpoint called with an existing _id adds carol to that room, which gives three
        // members: bob, alice and carol.
        bob.call("POST", "rooms/createAndJoin", new JSONObject().put("_id", roomId).put("invitee", carol.id).put("invitationRequired", false).toString());
        Sessions.Reply<ChatRoom> room = new Sessions.Reply<>();
        // The blocking get() makes alice's kit hold the room before any test opens the chat.
        kit.getRoom(roomId, room);
        room.get();
    }

    private String says(Peer who, String text) throws Exception {
        String id = ((JSONObject) who.call("POST", "rooms/" + roomId + "/message",
                new JSONObject().put("messageType", "text").put("message", text).toString())).getString("_id");
        // Keeps consecutive posts a few milliseconds apart, which the newest-first order check
        // relies on.
        Thread.sleep(3);
        return id;
    }

    private ChatFragment open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NetworkingChatActivity.class)
                .putExtra("roomId", roomId).putExtra("roomTitle", "Team");
        screen = Robolectric.buildActivity(NetworkingChatActivity.class, intent).setup();
        // The chat is expected as the activity's first fragment, before any search or info
        // fragment is pushed on top of it.
        ChatFragment chat = (ChatFragment) screen.get().getSupportFragmentManager().getFragments().get(0);
        // Waits until the fragment has loaded its message list, so tests never see an empty chat.
        Sessions.await(() -> chat.messages != null);
        return chat;
    }

    private <T> T pushed(Class<T> type) throws Exception {
        Sessions.settle(50);
        // Returns the first fragment of the type, or null once it has been popped; tests use the
        // null to check that a screen closed.
        for (Object fragment : screen.get().getSupportFragmentManager().getFragments()) if (type.isInstance(fragment)) return type.cast(fragment);
        return null;
    }

    /**
     * Depth-first search of the view tree; returns the first ListView found, or null if there is
     * none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private SearchView searchView() {
        Menu menu = shadowOf(screen.get()).getOptionsMenu();
        // The SearchView is the action view of the search item in the activity's options menu, so
        // it exists only after the menu is built.
        return (SearchView) menu.findItem(R.id.menuSearch).getActionView();
    }

    private JSONObject serverRoom(Peer who) throws Exception {
        return (JSONObject) who.call("GET", "rooms/" + roomId, null);
    }

    @Test public void searchListsMatchesNewestFirstAndAPickScrollsToItHighlighted() throws Exception {
        says(bob, "Hello there");
        says(carol, "nothing here");
        String latest = says(bob, "hello again");
        ChatFragment chat = open();
        shadowOf(screen.get()).clickMenuItem(R.id.menu_search_messages);
        ChatSearchFragment search = pushed(ChatSearchFragment.class);
        // Before any query the result list is empty.
        assertEquals(0, search.adapter.getItemCount());
        // Submitting "HELLO" matches "Hello there" and "hello again" regardless of case, but not
        // "nothing here", so two rows are expected.
        searchView().setQuery("HELLO", true);
        List<View> results = Rows.onScreen(search.recyclerView);
        assertEquals(2, results.size());
        // Newest first: "hello again" was posted last, so it is row 0.
        TextView first = results.get(0).findViewById(R.id.content);
        assertEquals("hello again", first.getText().toString());
        // The matched text must carry at least one span, which is the highlight on the query.
        assertEquals(1, ((Spanned) first.getText()).getSpans(0, first.length(), Object.class).length > 0 ? 1 : 0);
        assertEquals("Hello there", ((TextView) results.get(1).findViewById(R.id.content)).getText().toString());

        // A query with no match empties the list and shows the empty view's text.
        searchView().setQuery("zzz", true);
        assertEquals(0, search.adapter.getItemCount());
        assertEquals("No chats yet", ((TextView) search.emptyView).getText().toString());
        searchView().setQuery("hello", true);
        // Pressing the close button clears the query and also the results.
        searchView().findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        assertEquals(0, search.adapter.getItemCount());

        searchView().setQuery("hello", true);
        // Picking the top result, "hello again", closes the search screen and returns to the chat.
        Rows.onScreen(search.recyclerView).get(0).performClick();
        Sessions.settle(50);
        assertNull(pushed(ChatSearchFragment.class));
        List<View> chatRows = Rows.onScreen(chat.messageList);
        // Finds the picked message's row by id and requires a background highlight on its text;
        // the test fails if that row is not on screen.
        for (View row : chatRows) {
            BaseMessageViewHolder holder = (BaseMessageViewHolder) chat.messageList.getChildViewHolder(row);
            if (holder.message.getMessageId().equals(latest)) {
                CharSequence text = ((TextView) row.findViewById(R.id.content)).getText();
                assertTrue(((Spanned) text).getSpans(0, text.length(), BackgroundColorSpan.class).length > 0);
                return;
            }
        }
        fail("the picked message is not on screen");
    }

    @Test public void roomInfoShowsTheRoomAndSavesItsChanges() throws Exception {
        says(bob, "hi");
        open();
        shadowOf(screen.get()).clickMenuItem(R.id.menu_room_details);
        RoomInfoFragment info = pushed(RoomInfoFragment.class);
        assertEquals("Team", info.roomNameInput.getText().toString());
        // One row for each of the three members.
        assertEquals(3, Rows.onScreen(info.recyclerView).size());
        assertEquals(View.VISIBLE, Rows.onScreen(info.recyclerView).get(0).findViewById(R.id.member_more).getVisibility());

        // An empty name is rejected: the server keeps "Team" and the info screen stays open.
        info.roomNameInput.setText("");
        shadowOf(screen.get()).clickMenuItem(R.id.menu_save);
        Sessions.settle(300);
        assertEquals("Team", serverRoom(bob).getString("name"));
        assertNotNull(pushed(RoomInfoFragment.class));

        info.roomNameInput.setText("Core team");
        info.descriptionInput.setText("Weekly sync");
        ((SwitchCompat) info.encryptedSwitch).setChecked(true);
        shadowOf(screen.get()).clickMenuItem(R.id.menu_save);
        // A valid save both updates the server and pops the info screen, so the test waits on
        // both.
        Sessions.await(() -> "Core team".equals(serverRoom(bob).getString("name")) && pushed(RoomInfoFragment.class) == null);
        JSONObject room = serverRoom(bob);
        assertEquals("Weekly sync", room.getString("description"));
        assertTrue(room.getBoolean("encrypted"));
        // The local room in alice's kit picks up the new name as well.
        assertEquals("Core team", kit.findRoomById(roomId).getNameValue());
    }

    @Test public void roomInfoRecreatesItsScreenWhenTheClientIsReadyAgain() throws Exception {
        open();
        shadowOf(screen.get()).clickMenuItem(R.id.menu_room_details);
        assertNotNull(pushed(RoomInfoFragment.class));
        android.app.Activity before = screen.get();
        // Initialising the kit again while the info screen is open must recreate the activity, so
        // the controller then returns a different instance.
        kit.init(RuntimeEnvironment.getApplication());
        Sessions.settle(100);
        assertNotSame(before, screen.get());
    }

    @Test public void aMemberIsKickedFromTheMoreMenu() throws Exception {
        Peer me = new Peer(alice);
        // Alice creates this room herself, with carol invited, and then acts in it as the member
        // who kicks carol.
        roomId = ((JSONObject) me.call("POST", "rooms/createAndJoin", new JSONObject().put("name", "Mine").put("invitee", carol.id)
                .put("invitationRequired", false).toString())).getString("_id");
        Sessions.Reply<ChatRoom> room = new Sessions.Reply<>();
        kit.getRoom(roomId, room);
        room.get();
        java.util.concurrent.atomic.AtomicReference<Object> carolHeard = new java.util.concurrent.atomic.AtomicReference<>();
        io.socket.client.Socket carolSocket = app.core.BobSocket.open(carol);
        // Keeps the latest "room" event sent to carol's socket, so the test can see the update
        // that reaches carol.
        carolSocket.on("room", args -> carolHeard.set(args[0]));
        open();
        shadowOf(screen.get()).clickMenuItem(R.id.menu_room_details);
        RoomInfoFragment info = pushed(RoomInfoFragment.class);
        View carolRow = null;
        for (View row : Rows.onScreen(info.recyclerView)) {
            if (carol.id.equals(((TextView) row.findViewById(R.id.member_name)).getText().toString())) carolRow = row;
        }
        carolRow.findViewById(R.id.member_more).performClick();
        // The more button opens a popup menu; its list of options is found in the latest popup
        // window.
        ListView items = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // Option 0 of that list is the one that removes the member.
        items.performItemClick(null, 0, 0);
        Sessions.await(() -> !serverRoom(me).getJSONArray("members").toString().contains(carol.id));
        // Carol's own socket must also receive a room update whose member list no longer contains
        // her.
        Sessions.await(() -> carolHeard.get() != null && !((JSONObject) carolHeard.get()).getJSONArray("members").toString().contains(carol.id));
        carolSocket.close();
    }

    @Test public void leavingAfterTheConfirmClosesTheChat() throws Exception {
        open();
        shadowOf(screen.get()).clickMenuItem(R.id.menu_room_details);
        assertNotNull(pushed(RoomInfoFragment.class));
        // Leaving asks for confirmation first; only the positive button sends the leave request.
        shadowOf(screen.get()).clickMenuItem(R.id.menu_exit);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Done once alice is gone from the server's member list and the chat activity is
        // finishing.
        Sessions.await(() -> !serverRoom(bob).getJSONArray("members").toString().contains(alice) && screen.get().isFinishing());
    }

    @Test public void theSimpleLayoutHidesTheMenuActionsSwitchAndMore() throws Exception {
        // The layout style is held by a shared PickerOptions instance, so the finally block
        // restores DEFAULT and later tests are not affected.
        PickerOptions.getInstance().layoutStyle = PickerOptions.LayoutStyle.SIMPLE;
        try {
            open();
            shadowOf(screen.get()).clickMenuItem(R.id.menu_room_details);
            RoomInfoFragment info = pushed(RoomInfoFragment.class);
            // Rebuilds the options menu so it reflects the simple style before the save item is
            // checked.
            screen.get().invalidateOptionsMenu();
            Sessions.settle(50);
            assertNull(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.menu_save));
            assertEquals(View.GONE, info.primaryActionView.getVisibility());
            assertEquals(View.GONE, info.secondaryActionView.getVisibility());
            assertEquals(View.GONE, info.encryptedSwitch.getVisibility());
            assertEquals(View.GONE, Rows.onScreen(info.recyclerView).get(0).findViewById(R.id.member_more).getVisibility());
        } finally {
            PickerOptions.getInstance().layoutStyle = PickerOptions.LayoutStyle.DEFAULT;
        }
    }
}
