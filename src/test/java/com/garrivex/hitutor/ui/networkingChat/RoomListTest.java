/*
 * Drives the networking-chat room list against the stub server. Bob's account makes rooms and
 * invitations for a freshly signed-in Alice. Each test opens NetworkingChatListActivity and checks
 * rows through the titles shown on screen. It changes rooms through long-press menus and
 * bottom-sheet dialogs, and checks the results both on screen and in the server state fetched as
 * Alice or Bob. Most assertions poll with Sessions.await or pause with Sessions.settle, because
 * loading, socket updates and server writes all finish asynchronously.
 */
package com.garrivex.hitutor.ui.networkingChat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.core.IMKit;
import app.core.Peer;
import app.core.Rows;
import app.core.PrefHelper;
import app.core.Sessions;

import com.garrivex.hitutor.AppSettings;
import com.garrivex.hitutor.R;
import com.garrivex.hitutor.ui.navigation.NavigateInfoActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The room list of the networking-chat demo against the stub server, with rooms and invitations
 * made by another user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomListTest {
    private String alice;
    private IMKit kit;
    private Peer bob;
    /**
     * Set by open() and also in the last test. pause/stop/restart calls go through it to drive the
     * list's lifecycle.
     */
    private ActivityController<NetworkingChatListActivity> screen;

    @Before public void signIn() throws Exception {
        alice = Sessions.unique("alice");
        kit = Sessions.signedIn(alice);
        bob = new Peer(Sessions.unique("bob"));
    }

    /**
     * Alice is already a member unless invitationRequired is true. In that case the room reaches
     * her as an invitation.
     */
    private String bobsRoom(String name, boolean invitationRequired) throws Exception {
        JSONObject body = new JSONObject().put("name", name).put("invitee", alice).put("invitationRequired", invitationRequired);
        String id = ((JSONObject) bob.call("POST", "rooms/createAndJoin", body.toString())).getString("_id");
        // Spacing the creations 5 ms apart keeps each room newer than the one before, which the
        // newest-first order checks depend on.
        Thread.sleep(5);
        return id;
    }

    /**
     * Builds the activity all the way to resumed, and returns its room list, which may still be
     * empty until loading finishes.
     */
    private RecyclerView open() {
        screen = Robolectric.buildActivity(NetworkingChatListActivity.class).setup();
        return screen.get().findViewById(R.id.recyclerView_room);
    }

    /** The titles of the rows on screen, rooms and folders alike. */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (View row : Rows.onScreen(list)) {
            TextView title = row.findViewById(R.id.roomTitle);
            if (title == null) title = row.findViewById(R.id.group_title);
            // Strips a trailing count such as " (2)", so "Lunch (2)" compares as "Lunch". Rows
            // with neither a room title nor a folder title, such as the search header, are
            // skipped.
            if (title != null) titles.add(title.getText().toString().replaceAll(" \\(\\d+\\)$", ""));
        }
        return titles;
    }

    private static View row(RecyclerView list, String title) {
        for (View child : Rows.onScreen(list)) {
            TextView text = child.findViewById(R.id.roomTitle);
            if (text == null) text = child.findViewById(R.id.group_title);
            if (text != null && text.getText().toString().replaceAll(" \\(\\d+\\)$", "").equals(title)) return child;
        }
        // The error lists every title on screen, which shows what was shown instead.
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    private static void awaitTitles(RecyclerView list, String... expected) throws Exception {
        try {
            // Compares the whole list in order, so an extra row or a swapped pair keeps waiting
            // until timeout.
            Sessions.await(() -> titles(list).equals(List.of(expected)));
        } catch (AssertionError e) {
            // On timeout the rows on screen at that moment are added to the message.
            throw new AssertionError("rows " + titles(list), e);
        }
    }

    /** Picks an entry of the open list dialog by its title. */
    private static void choose(String title) throws Exception {
        // Relies on the long-press menu being the latest dialog, so it must be called right after
        // the press that opened it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                // A null view is enough here, because the click is dispatched by position and id.
                // The 50 ms settle lets the chosen action run.
                items.performItemClick(null, i, i);
                Sessions.settle(50);
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    private static List<String> entries() {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) entries.add(items.getAdapter().getItem(i).toString());
        return entries;
    }

    private static Dialog sheet() {
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) throws Exception {
        dialog.findViewById(id).performClick();
        Sessions.settle(50);
    }

    private static void tickRoom(Dialog dialog, String title) {
        RecyclerView rooms = dialog.findViewById(R.id.recyclerView_crateFolderRoomFragment_chatRooms);
        row(rooms, title).performClick();
    }

    /**
     * A new Peer for Alice reads her server preferences and turns the array of key and data pairs
     * into one object. For example [{key:"folders-meta",data:[...]}] becomes
     * {"folders-meta":[...]}.
     */
    private JSONObject folderPrefs() throws Exception {
        JSONObject prefs = new JSONObject();
        JSONArray all = (JSONArray) new Peer(alice).call("GET", "me/pref", null);
        for (int i = 0; i < all.length(); i++) prefs.put(all.getJSONObject(i).getString("key"), all.getJSONObject(i).get("data"));
        return prefs;
    }

    @Test public void roomsLoadPageByPageNewestFirstAndPinnedFirst() throws Exception {
        // Twelve rooms, all shown newest first, so Room 11 is at the top and Room 0 at the bottom.
        for (int i = 0; i < 12; i++) bobsRoom("Room " + i, false);
        RecyclerView list = open();
        ViewGroup root = (ViewGroup) list.getParent();
        awaitTitles(list, "Room 11", "Room 10", "Room 9", "Room 8", "Room 7", "Room 6", "Room 5", "Room 4", "Room 3", "Room 2", "Room 1", "Room 0");
        // The spinner goes when the first page arrives, which may come after the stored rooms show.
        Sessions.await(() -> {
            for (int i = 0; i < root.getChildCount(); i++) if (root.getChildAt(i) instanceof android.widget.ProgressBar) return false;
            return true;
        });

        row(list, "Room 0").performLongClick();
        choose("Pin");
        // Pinning moves the oldest room to the top and stores a room priority of 255.
        Sessions.await(() -> titles(list).get(0).equals("Room 0"));
        assertEquals(255, (int) PrefHelper.getRoomPriority(screen.get(), kit.findRoomById(titles(list).isEmpty() ? null : roomId("Room 0")).getIdValue()));
        row(list, "Room 0").performLongClick();
        choose("Unpin");
        // Unpinning puts it back at index 11, its place by age.
        Sessions.await(() -> titles(list).get(11).equals("Room 0"));
    }

    private String roomId(String name) {
        return kit.getRealm().where(app.chat.ChatRoom.class).equalTo("roomName", name).findFirst().getIdValue();
    }

    @Test public void anEmptyListShowsTheProgressThenTheEmptyView() throws Exception {
        RecyclerView list = open();
        ViewGroup root = (ViewGroup) list.getParent();
        Sessions.await(() -> {
            for (int i = 0; i < root.getChildCount(); i++) {
                if (root.getChildAt(i) instanceof TextView && ((TextView) root.getChildAt(i)).getText().toString().equals("No chats yet")) return true;
            }
            return false;
        });
        // After the empty view appears, 1.5 s of settling shows that the progress bar does not
        // come back.
        Sessions.settle(1500);
        for (int i = 0; i < root.getChildCount(); i++) assertFalse(root.getChildAt(i) instanceof android.widget.ProgressBar);
    }

    @Test public void invitationsShowAndGoWhenCancelled() throws Exception {
        // Alice must be online to receive the invitation and its withdrawal as they happen.
        Sessions.online(kit);
        bobsRoom("Joined", false);
        String party = bobsRoom("Party", true);
        RecyclerView list = open();
        // The invitation is listed above the joined room, and its last-message line names who
        // invited her.
        awaitTitles(list, "Party", "Joined");
        assertTrue(((TextView) row(list, "Party").findViewById(R.id.lastMessage)).getText().toString().startsWith("Invited by " + bob.id));
        // Bob removes Alice from the invited room on the server, which takes the invitation off
        // her list.
        bob.call("DELETE", "rooms/" + party + "/members/" + alice, null);
        awaitTitles(list, "Joined");
    }

    @Test public void typingInTheHeaderFiltersAndTheArchiveWordShowsQuittedRooms() throws Exception {
        bobsRoom("Apple", false);
        bobsRoom("Banana", false);
        String old = bobsRoom("Old", false);
        RecyclerView list = open();
        awaitTitles(list, "Old", "Banana", "Apple");
        bob.call("DELETE", "rooms/" + old + "/members/" + alice, null);
        // Pausing and resuming makes the list reload, which marks the room Alice was removed from
        // with local status 1 while keeping it listed.
        screen.pause().resume();
        Sessions.await(() -> kit.findRoomById(old).getLocalStatus() == 1);
        awaitTitles(list, "Old", "Banana", "Apple");
        // The search field sits in the list's first child, the header row.
        TextView search = list.getChildAt(0).findViewById(R.id.searchInput);
        // The filter ignores case, since "APP" matches only Apple.
        search.setText("APP");
        awaitTitles(list, "Apple");
        ((TextView) list.getChildAt(0).findViewById(R.id.searchInput)).setText("arch");
        awaitTitles(list, "Old");
    }

    @Test public void aTapOpensTheRoomOnceASecond() throws Exception {
        String id = bobsRoom("Lunch", false);
        RecyclerView list = open();
        awaitTitles(list, "Lunch");
        // Waits a full second after loading, so the first tap is accepted.
        Sessions.settle(1000);
        row(list, "Lunch").performClick();
        // The second tap comes straight after the first and is ignored, so only one activity is
        // started.
        row(list, "Lunch").performClick();
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(NetworkingChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getStringExtra("roomId"));
        // The room title handed on keeps the " (2)" suffix that titles() strips.
        assertEquals("Lunch (2)", started.getStringExtra("roomTitle"));
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test public void longPressMutesUnmutesAndHides() throws Exception {
        String id = bobsRoom("Noisy", false);
        bobsRoom("Quiet", false);
        RecyclerView list = open();
        awaitTitles(list, "Quiet", "Noisy");
        row(list, "Noisy").performLongClick();
        // The long-press menu offers exactly these entries in this order for an unpinned, unmuted
        // room.
        assertEquals(List.of("Pin", "Mute", "Hide", "Create folder", "Manage tags"), entries());
        choose("Mute");
        // Muting is stored on the server in Alice's mute list.
        Sessions.await(() -> ((JSONObject) new Peer(alice).call("GET", "me", null)).getJSONArray("mute").toString().contains(id));
        // A room refresh copies the server's mute state into the stored room, where isMutedFlag
        // reads it.
        IMKit.getInstance().getRooms(0, 10, true, new Sessions.Reply<>());
        Sessions.await(() -> kit.findRoomById(id).isMutedFlag());
        row(list, "Noisy").performLongClick();
        choose("Unmute");
        Sessions.await(() -> !((JSONObject) new Peer(alice).call("GET", "me", null)).getJSONArray("mute").toString().contains(id));
        row(list, "Noisy").performLongClick();
        choose("Hide");
        // Hiding takes the room off the list without leaving it.
        awaitTitles(list, "Quiet");
    }

    @Test public void foldersAreCreatedRenamedAndDeleted() throws Exception {
        bobsRoom("Alpha", false);
        String beta = bobsRoom("Beta", false);
        RecyclerView list = open();
        awaitTitles(list, "Beta", "Alpha");

        screen.get().findViewById(R.id.createFolderRoomFab).performClick();
        Dialog create = sheet();
        // Confirm stays disabled until the folder has a name.
        assertFalse(create.findViewById(R.id.confirmButton_createFolderRoomFragment).isEnabled());
        ((TextView) create.findViewById(R.id.editText_createFolderRoomFragment_title)).setText("Work");
        // Ticking Beta puts it in the new folder, so Beta leaves the top level and Work takes its
        // place.
        tickRoom(create, "Beta");
        click(create, R.id.confirmButton_createFolderRoomFragment);
        Sessions.await(() -> !create.isShowing());
        awaitTitles(list, "Work", "Alpha");
        JSONObject prefs = folderPrefs();
        // The folders-meta list gives each folder's key, and the preference under that key holds
        // the folder's children by room id.
        String key = prefs.getJSONArray("folders-meta").getJSONObject(0).getString("key");
        assertEquals(beta, prefs.getJSONObject(key).getJSONArray("children").getJSONObject(0).getString("id"));

        // Tapping a folder row opens it to show its rooms under it. A second tap closes it again.
        row(list, "Work").performClick();
        awaitTitles(list, "Work", "Beta", "Alpha");
        row(list, "Work").performClick();
        awaitTitles(list, "Work", "Alpha");

        row(list, "Work").performLongClick();
        choose("Edit folder");
        Dialog edit = sheet();
        TextView name = edit.findViewById(R.id.editText_createFolderRoomFragment_title);
        assertEquals("Work", name.getText().toString());
        name.setText("");
        // Clearing the name disables the update button again.
        assertFalse(edit.findViewById(R.id.confirmButton_updateFolderRoomFragment).isEnabled());
        name.setText("Office");
        // Beta was already ticked, so ticking it again unticks it. After the update the folder is
        // empty and Beta is back at the top level.
        tickRoom(edit, "Beta");
        click(edit, R.id.confirmButton_updateFolderRoomFragment);
        Sessions.await(() -> !edit.isShowing());
        awaitTitles(list, "Office", "Beta", "Alpha");
        assertEquals(0, folderPrefs().getJSONObject(key).getJSONArray("children").length());

        row(list, "Office").performLongClick();
        choose("Delete folder");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Deleting a folder needs the positive button of a confirmation dialog.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitTitles(list, "Beta", "Alpha");
        assertEquals(0, folderPrefs().getJSONArray("folders-meta").length());
    }

    @Test public void aRoomGoesIntoAFolderAndOutAgain() throws Exception {
        bobsRoom("Alpha", false);
        String beta = bobsRoom("Beta", false);
        RecyclerView list = open();
        awaitTitles(list, "Beta", "Alpha");
        screen.get().findViewById(R.id.createFolderRoomFab).performClick();
        Dialog create = sheet();
        ((TextView) create.findViewById(R.id.editText_createFolderRoomFragment_title)).setText("Home");
        // A folder can be created with no rooms ticked.
        click(create, R.id.confirmButton_createFolderRoomFragment);
        awaitTitles(list, "Home", "Beta", "Alpha");

        row(list, "Beta").performLongClick();
        choose("Add to folder");
        Dialog picker = sheet();
        RecyclerView folders = picker.findViewById(R.id.recyclerView_dialogroomselector_notjoined);
        // The first row of the picker is the only folder, Home.
        Rows.onScreen(folders).get(0).performClick();
        awaitTitles(list, "Home", "Alpha");
        String key = folderPrefs().getJSONArray("folders-meta").getJSONObject(0).getString("key");
        assertEquals(beta, folderPrefs().getJSONObject(key).getJSONArray("children").getJSONObject(0).getString("id"));

        row(list, "Home").performClick();
        awaitTitles(list, "Home", "Beta", "Alpha");
        row(list, "Beta").performLongClick();
        choose("Remove from folder");
        // Removal is checked on the server. The list looks the same before and after, because the
        // open folder and the top level both end up showing Beta once.
        Sessions.await(() -> folderPrefs().getJSONObject(key).getJSONArray("children").length() == 0);
        awaitTitles(list, "Home", "Beta", "Alpha");
    }

    @Test public void tagsAreAddedEditedAndDeletedWithTheirColours() throws Exception {
        // Alice must be online, so that the tag changes saved on the server reach her stored room.
        Sessions.online(kit);
        String id = bobsRoom("Deals", false);
        RecyclerView list = open();
        awaitTitles(list, "Deals");
        Peer me = new Peer(alice);

        row(list, "Deals").performLongClick();
        choose("Manage tags");
        Dialog style = sheet();
        // Confirm stays disabled until the tag has a name.
        assertFalse(style.findViewById(R.id.confirmButton_manageDialogColor).isEnabled());
        ((TextView) style.findViewById(R.id.editText_manageDialogColor_memberTag)).setText("vip");
        click(style, R.id.colorButton_newTag_blue);
        click(style, R.id.confirmButton_manageDialogColor);
        // The blue button gives the colour #007abf, which is saved in the room's serverInfo.
        Sessions.await(() -> ((JSONObject) me.call("GET", "rooms/" + id, null)).getJSONObject("serverInfo").toString().contains("#007abf"));
        // The tag reaches the stored room as one member state.
        Sessions.await(() -> kit.findRoomById(id).getMemberStatesList().size() == 1);

        row(list, "Deals").performLongClick();
        choose("Manage tags");
        Dialog tags = sheet();
        RecyclerView rows = tags.findViewById(R.id.recyclerView_manageTag_tagList);
        Rows.onScreen(rows).get(0).findViewById(R.id.tag_edit).performClick();
        Dialog edit = sheet();
        TextView colour = edit.findViewById(R.id.editText_manageDialogColor_memberTagColor);
        // Editing fills in the stored colour and leaves confirm enabled.
        assertEquals("#007abf", colour.getText().toString());
        assertTrue(edit.findViewById(R.id.confirmButton_manageDialogColor).isEnabled());
        colour.setText("#123456");
        click(edit, R.id.confirmButton_manageDialogColor);
        // The edit is saved only when the tag manager's own confirm is pressed after the edit
        // dialog.
        click(tags, R.id.confirmButton_manageTag);
        Sessions.await(() -> ((JSONObject) me.call("GET", "rooms/" + id, null)).getJSONObject("serverInfo").toString().contains("#123456"));

        row(list, "Deals").performLongClick();
        choose("Manage tags");
        Dialog again = sheet();
        RecyclerView rows2 = again.findViewById(R.id.recyclerView_manageTag_tagList);
        Rows.onScreen(rows2).get(0).findViewById(R.id.tag_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Sessions.settle(50);
        click(again, R.id.confirmButton_manageTag);
        Sessions.await(() -> !((JSONObject) me.call("GET", "rooms/" + id, null)).getJSONObject("serverInfo").toString().contains("vip"));
    }

    @Test public void theFabIsDraggedAndKeepsItsPlace() throws Exception {
        RecyclerView list = open();
        View fab = screen.get().findViewById(R.id.createFolderRoomFab);
        Sessions.settle(100);
        // The long press starts dragging. The move and the up events then drop the button at (200,
        // 500).
        fab.performLongClick();
        long now = SystemClock.uptimeMillis();
        fab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200, 500, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 500, 0));
        // The saved position equals the button's own x and y after the drop.
        Point saved = PrefHelper.getCreateFolderPosition(screen.get());
        assertEquals(new Point((int) fab.getX(), (int) fab.getY()), saved);
        assertEquals(new Point(80, 75), saved);
        screen.pause().stop().destroy();

        RecyclerView second = open();
        View moved = screen.get().findViewById(R.id.createFolderRoomFab);
        // A newly opened list puts the button back at the saved position.
        Sessions.await(() -> moved.getX() == 80 && moved.getY() == 75);
    }

    @Test public void pollingRefreshesEveryFiveSecondsUntilTheListLeaves() throws Exception {
        // In polling mode the list gets new rooms by refreshing on a timer rather than through
        // socket events.
        kit.socketManager.transportMode = IMKit.TransportType.Polling;
        RecyclerView list = open();
        Sessions.settle(1500);
        // The room is created after the first load, so only a later refresh can show it.
        bobsRoom("Late", false);
        awaitTitles(list, "Late");
        app.chat.ui.RoomListFragment fragment = (app.chat.ui.RoomListFragment) screen.get().getSupportFragmentManager().getFragments().get(0);
        assertNotNull(fragment.pollingTimer);
        screen.pause().stop();
        // Stopping the screen cancels the timer and sets the field to null.
        assertNull(fragment.pollingTimer);

        // Back on the list, the configured decoration is there once.
        app.ui.PickerOptions.getInstance().adapter = new androidx.recyclerview.widget.DividerItemDecoration(screen.get(), 1);
        try {
            // Several restart cycles leave the decoration set in PickerOptions added only once.
            screen.restart().resume().pause().stop().restart().resume();
            assertEquals(1, list.getItemDecorationCount());
        } finally {
            // Reset in finally, so the singleton's decoration does not carry into other tests even
            // if the assertion fails.
            app.ui.PickerOptions.getInstance().adapter = null;
        }
    }

    @Test public void theDemoStartOpensTheListAndARowReadsWell() throws Exception {
        Sessions.online(kit);
        bobsRoom("Design", false);
        String ops = bobsRoom("Ops", false);
        bobsRoom("Invite", true);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), NavigateInfoActivity.class)
                .putExtra("demo_type", AppSettings.DemoType.BUSINESS_CHAT.ordinal());
        NavigateInfoActivity info = Robolectric.buildActivity(NavigateInfoActivity.class, start).setup().get();
        // The business-chat start switches the kit to the Customized mode and starts the list with
        // the intent that is read below.
        info.findViewById(R.id.startButton).performClick();
        Intent started = shadowOf(info).getNextStartedActivity();
        assertEquals(IMKit.ChatMode.Customized, IMKit.getInstance().getMode());
        screen = Robolectric.buildActivity(NetworkingChatListActivity.class, started).setup();
        RecyclerView list = screen.get().findViewById(R.id.recyclerView_room);
        awaitTitles(list, "Invite", "Ops", "Design");
        // Putting Ops into a new folder replaces the Ops row with the Team folder row in the same
        // position.
        kit.createRoomFolder("Team", List.of(kit.findRoomById(ops)), new Sessions.Reply<>());
        awaitTitles(list, "Invite", "Team", "Design");

        // Laying out again and settling for 200 ms lets the rows finish drawing before the
        // screenshot is taken.
        list.requestLayout();
        Sessions.settle(200);
        View root = screen.get().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/room-list.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
