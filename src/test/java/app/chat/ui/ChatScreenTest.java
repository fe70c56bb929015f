/*
 * Drives the chat screen end to end under Robolectric. Each test signs alice in, creates a room
 * with bob as a Peer that talks to the server over REST, and opens NetworkingChatActivity on that
 * room. It then compares three things: what the RecyclerView shows, what the fragment holds in
 * messages, and what the server returns to bob. The helpers share the screen and roomId fields, so
 * open() must run before fragment(), stored(), type() or menu(), and reassigning roomId redirects
 * says() and serverMessages() to another room. Waits go through Sessions.await and Sessions.settle
 * because server replies arrive after the clicks that cause them.
 */
package app.chat.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import adapter.BaseMessageViewHolder;

import app.chat.ChatRoom;
import app.chat.MessagePacket;
import app.core.IMKit;
import app.core.Peer;
import app.core.Sessions;
import app.core.Rows;

import com.garrivex.hitutor.R;
import com.garrivex.hitutor.ui.networkingChat.NetworkingChatActivity;
import com.garrivex.hitutor.ui.tradingPlatform.TradingPlatformActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
 * The chat screen of the networking-chat and trading-platform demos against the stub server, with
 * bob talking over REST.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatScreenTest {
    private String alice;
    private IMKit kit;
    private Peer bob;
    /**
     * The room most helpers act on; the forwarding test reassigns it to read another room's
     * messages.
     */
    private String roomId;
    private ActivityController<NetworkingChatActivity> screen;

    /**
     * Runs before each test with freshly made unique user names, so each test has its own users
     * and its own room, "Talk", owned by bob with alice invited.
     */
    @Before public void signIn() throws Exception {
        alice = Sessions.unique("alice");
        kit = Sessions.signedIn(alice);
        bob = new Peer(Sessions.unique("bob"));
        roomId = room("Talk", bob, alice);
    }

    /**
     * Creates the room with the first member as invitee, then adds each further member by calling
     * createAndJoin again with the room's _id, so members must hold at least one id. It then
     * fetches the room through the kit and reads the reply before returning, so the signed-in
     * client has the room before a screen opens on it.
     */
    private String room(String name, Peer owner, String... members) throws Exception {
        JSONObject body = new JSONObject().put("name", name).put("invitee", members[0]).put("invitationRequired", false);
        String id = ((JSONObject) owner.call("POST", "rooms/createAndJoin", body.toString())).getString("_id");
        for (int i = 1; i < members.length; i++) {
            owner.call("POST", "rooms/createAndJoin", new JSONObject().put("_id", id).put("invitee", members[i]).put("invitationRequired", false).toString());
        }
        Sessions.Reply<ChatRoom> room = new Sessions.Reply<>();
        kit.getRoom(id, room);
        room.get();
        return id;
    }

    private String says(Peer who, String text) throws Exception {
        JSONObject message = new JSONObject().put("messageType", "text").put("message", text);
        String id = ((JSONObject) who.call("POST", "rooms/" + roomId + "/message", message.toString())).getString("_id");
        // Keeps successive posts a few milliseconds apart, so each message gets a later send time
        // than the one before.
        Thread.sleep(3);
        return id;
    }

    /**
     * Reads up to 100 messages of the current roomId as the given peer; the tests treat index 0 as
     * the most recent message.
     */
    private JSONArray serverMessages(Peer who) throws Exception {
        return ((JSONObject) who.call("GET", "rooms/" + roomId + "/messages/v3?limit=100&beforeMessage=&afterMessage=", null)).getJSONArray("data");
    }

    /**
     * Runs the activity through its full setup with the room's id and title in the intent and
     * keeps the controller in screen; a second call replaces the earlier controller.
     */
    private RecyclerView open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NetworkingChatActivity.class)
                .putExtra("roomId", roomId).putExtra("roomTitle", "Talk");
        screen = Robolectric.buildActivity(NetworkingChatActivity.class, intent).setup();
        return screen.get().findViewById(R.id.messageList);
    }

    private ChatFragment fragment() {
        // Assumes the chat fragment is the first fragment in the activity's support fragment
        // manager.
        return (ChatFragment) screen.get().getSupportFragmentManager().getFragments().get(0);
    }
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Returns null when the row has no view with that id, which texts() uses to skip rows
        // without a content text.
        return view == null ? null : view.getText().toString();
    }

    /** The message texts on screen, top to bottom, date rows left out. */
    private static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (View row : Rows.onScreen(list)) {
            MessagePacket message = ((BaseMessageViewHolder) list.getChildViewHolder(row)).message;
            // Date separators are recognised by their message type, not by their layout, and are
            // left out together with rows that lack a content view.
            if (text(row, R.id.content) != null && !"date".equals(message.getMessageTypeOrDefault())) texts.add(text(row, R.id.content));
        }
        return texts;
    }

    /** The room's stored messages, newest first, date rows left out. */
    private List<MessagePacket> stored() {
        List<MessagePacket> stored = new ArrayList<>();
        for (MessagePacket message : fragment().messages) if (!"date".equals(message.getMessageTypeOrDefault())) stored.add(message);
        return stored;
    }

    private static View row(RecyclerView list, String content) {
        for (View row : Rows.onScreen(list)) if (content.equals(text(row, R.id.content))) return row;
        // Only an exact content match counts; the failure message lists what is on screen.
        throw new AssertionError("no row " + content + " in " + texts(list));
    }

    private static void awaitTexts(RecyclerView list, String... expected) throws Exception {
        try {
            // The list must match exactly and in order; a timeout is rethrown with the rows
            // actually shown.
            Sessions.await(() -> texts(list).equals(List.of(expected)));
        } catch (AssertionError e) {
            throw new AssertionError("rows " + texts(list), e);
        }
    }

    /** Long-presses the message's bubble and picks an entry of its menu. */
    private static List<String> menu(RecyclerView list, String content, String choice) throws Exception {
        row(list, content).findViewById(R.id.bubble).performLongClick();
        // The menu is an AlertDialog list, and its entries are read through the adapter, so titles
        // holds every entry, not only the laid-out ones.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        int chosen = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
            if (titles.get(i).equals(choice)) chosen = i;
        }
        // With a null choice only the titles are gathered. The dialog is dismissed either way, and
        // a 50 ms settle lets the chosen action run.
        if (choice != null) {
            assertTrue(choice + " not in " + titles, chosen >= 0);
            items.performItemClick(items.getChildAt(chosen), chosen, chosen);
        }
        ShadowDialog.getLatestDialog().dismiss();
        Sessions.settle(50);
        return titles;
    }

    private void type(String text) throws Exception {
        fragment().messageInput.setText(text);
        screen.get().findViewById(R.id.sendButton).performClick();
        Sessions.settle(50);
    }

    /**
     * Bob posts 25 messages, m0 through m24, before alice opens the room.
     */
    @Test public void historyLoadsWithDateRowsAndOlderPagesAtTheTop() throws Exception {
        for (int i = 0; i < 25; i++) says(bob, "m" + i);
        RecyclerView list = open();
        // The first page loads at least 20 of the 25, newest first in messages, so the bottom
        // row's text is m24.
        Sessions.await(() -> stored().size() >= 20);
        assertEquals("m24", texts(list).get(texts(list).size() - 1));
        // Index 1 of stored() is the second-newest message; the test expects the bit with value 2
        // to be set in its progress.
        assertEquals(2, stored().get(1).getProgress() & 2);
        // The newest item sits at the bottom and the oldest at the highest adapter position.
        // Scrolling to the last position therefore reaches the top, and the screen loads the
        // remaining older page until all 25 texts show, with m0 first.
        list.scrollToPosition(fragment().messageAdapter.getItemCount() - 1);
        Sessions.await(() -> texts(list).size() == 25);
        assertEquals("m0", texts(list).get(0));
        // Once the older page is in, the oldest end of messages is a date row.
        assertEquals("date", fragment().messages.get(fragment().messages.size() - 1).getMessageTypeOrDefault());
    }

    @Test public void sentTextGoesFromSendingToSentAndReachesTheOtherUser() throws Exception {
        RecyclerView list = open();
        // A text made only of spaces is not sent, so nothing is stored.
        type("   ");
        assertEquals(0, stored().size());
        fragment().messageInput.setText("hello bob");
        screen.get().findViewById(R.id.sendButton).performClick();
        // This is read right after the click, before the server answers: the new message is
        // already stored, with retries 11.
        assertEquals(11, stored().get(0).getRetries());
        // A 24-character id marks a message the server has accepted; until then the stored message
        // has an id of another length.
        Sessions.await(() -> stored().size() == 1 && stored().get(0).getMessageId().length() == 24);
        assertEquals("hello bob", serverMessages(bob).getJSONObject(0).getString("message"));
        assertEquals(View.GONE, row(list, "hello bob").findViewById(R.id.statusIcon).getVisibility());
    }

    @Test public void othersMessagesArriveLiveWithReadReceiptsAndOpeningMarksRead() throws Exception {
        Sessions.online(kit);
        Peer carol = new Peer(Sessions.unique("carol"));
        Peer dave = new Peer(Sessions.unique("dave"));
        // Replaces the default room with one of four members, so that three other members can mark
        // alice's message read.
        roomId = room("Team", bob, alice, carol.id, dave.id);
        String early = says(bob, "before");
        RecyclerView list = open();
        awaitTexts(list, "before");
        // Opening the room marks it read: alice's lastRead on the server becomes the id of the
        // message she was shown.
        Sessions.await(() -> early.equals(memberLastRead(alice)));
        says(bob, "live");
        Sessions.await(() -> texts(list).contains("live"));
        type("mine");
        Sessions.await(() -> stored().get(0).getMessageId().length() == 24);
        String mine = stored().get(0).getMessageId();
        // Each PUT moves one member's lastRead to alice's message. One reader gives the label
        // "Read", and three readers give "Read 3".
        bob.call("PUT", "rooms/" + roomId + "/lastRead", new JSONObject().put("message", mine).toString());
        Sessions.await(() -> "Read".equals(text(row(list, "mine"), R.id.readStatus)));
        carol.call("PUT", "rooms/" + roomId + "/lastRead", new JSONObject().put("message", mine).toString());
        dave.call("PUT", "rooms/" + roomId + "/lastRead", new JSONObject().put("message", mine).toString());
        Sessions.await(() -> "Read 3".equals(text(row(list, "mine"), R.id.readStatus)));
    }

    /**
     * Finds the member in the memberProperties of bob's view of the room and returns its lastRead.
     * An unlisted member gives an empty string, so the await on it keeps waiting.
     */
    private String memberLastRead(String member) throws Exception {
        JSONArray props = ((JSONObject) bob.call("GET", "rooms/" + roomId, null)).getJSONArray("memberProperties");
        for (int i = 0; i < props.length(); i++) {
            if (props.getJSONObject(i).getString("client").equals(member)) return props.getJSONObject(i).getString("lastRead");
        }
        return "";
    }

    @Test public void aReplyQuotesItsMessageAndTheQuoteScrollsToIt() throws Exception {
        says(bob, "question");
        // Thirty fillers put the question far above the newest messages.
        for (int i = 0; i < 30; i++) says(bob, "filler " + i);
        RecyclerView list = open();
        Sessions.await(() -> stored().size() >= 20);
        // Scrolling to the top loads the older messages; the settle and the await wait until all
        // 31 are shown.
        list.scrollToPosition(fragment().messageAdapter.getItemCount() - 1);
        Sessions.settle(2000);
        Sessions.await(() -> texts(list).size() == 31);
        // Reply puts the screen into its compose state, whose view becomes visible.
        menu(list, "question", "Reply");
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.composeState).getVisibility());
        type("answer");
        Sessions.await(() -> stored().get(0).getMessageId().length() == 24);
        // The server stores the reply with the quoted message embedded, readable as reply.message.
        assertEquals("question", serverMessages(bob).getJSONObject(0).getJSONObject("reply").getString("message"));
        // Position 0 is the newest message, so this brings the answer into view.
        list.scrollToPosition(0);
        View answer = row(list, "answer");
        assertEquals("question", text(answer, R.id.replyContent));
        // Shrinking the list to 1080 by 600 keeps the question off screen, so only a scroll
        // triggered by the quote can make it visible. Measure and layout are forced by hand after
        // the click so the layout manager reports positions for the new scroll.
        RecyclerView.LayoutParams small = new RecyclerView.LayoutParams(1080, 600);
        list.setLayoutParams(small);
        answer.findViewById(R.id.reply).performClick();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        int target = -1;
        // The loop keeps the last match, and the test treats an index in messages as the adapter
        // position the layout manager reports.
        for (int i = 0; i < fragment().messages.size(); i++) if ("question".equals(fragment().messages.get(i).getMessage())) target = i;
        assertTrue(fragment().layoutManager.findFirstVisibleItemPosition() <= target && target <= fragment().layoutManager.findLastVisibleItemPosition());
    }

    @Test public void editRecallAndDeleteFromTheMessageMenu() throws Exception {
        Sessions.online(kit);
        says(bob, "from bob");
        RecyclerView list = open();
        awaitTexts(list, "from bob");
        // Another user's message offers exactly these four entries in this order; alice's own
        // message also offers Edit and Recall.
        assertEquals(List.of("Copy", "Reply", "Forward", "Forward several"), menu(list, "from bob", null));
        type("draft");
        Sessions.await(() -> stored().get(0).getMessageId().length() == 24);
        assertTrue(menu(list, "draft", null).containsAll(List.of("Edit", "Recall")));
        // Waiting 3100 ms makes the edit land more than 3000 ms after the send: for a send at time
        // T, the await below needs updatedAt above T + 3000.
        Sessions.settle(3100);
        // Edit loads the message text back into the input. Sending from there replaces the
        // server's newest message instead of adding a new one.
        menu(list, "draft", "Edit");
        assertEquals("draft", fragment().messageInput.getText().toString());
        type("final");
        Sessions.await(() -> "final".equals(serverMessages(bob).getJSONObject(0).getString("message")));
        Sessions.await(() -> stored().get(0).getUpdatedAtValue() > stored().get(0).getMessageTimeValue() + 3000);
        // Destroying and reopening the screen shows the edit as loaded back from the server, with
        // "edited" in the row's time label.
        screen.pause().stop().destroy();
        RecyclerView again = open();
        Sessions.await(() -> texts(again).contains("final") && text(row(again, "final"), R.id.time).contains("edited"));

        menu(again, "final", "Recall");
        // Recall changes the server's newest message to type recall. The screen then drops its
        // text and shows a row mentioning the recall instead.
        Sessions.await(() -> "recall".equals(serverMessages(bob).getJSONObject(0).getString("messageType")));
        Sessions.await(() -> !texts(again).contains("final") && texts(again).stream().anyMatch(t -> t.contains("recalled")));

        // Copy puts the bubble's text on the system clipboard.
        menu(again, "from bob", "Copy");
        ClipboardManager clipboard = (ClipboardManager) screen.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("from bob", clipboard.getText().toString());
    }

    @Test public void aFailedMessageIsResentOrCancelled() throws Exception {
        RecyclerView list = open();
        String url = kit.getUrl();
        // Points the kit at a local address so the sends that follow fail and both messages end up
        // stored with retries 99. The real URL is restored before any retry.
        kit.setUrl("http://127.0.0.1:9/");
        type("lost");
        type("retry me");
        // stored() is newest first, so index 0 is "retry me" and index 1 is "lost".
        Sessions.await(() -> stored().size() == 2 && stored().get(0).getRetries() == 99 && stored().get(1).getRetries() == 99);
        kit.setUrl(url);
        View failed = row(list, "retry me");
        assertEquals(View.VISIBLE, failed.findViewById(R.id.statusIcon).getVisibility());
        assertEquals(View.VISIBLE, failed.findViewById(R.id.retry).getVisibility());
        assertEquals(View.VISIBLE, failed.findViewById(R.id.cancel).getVisibility());
        // Retry sends the message through the restored URL; once it is sent, its cancel button
        // hides.
        failed.findViewById(R.id.retry).performClick();
        Sessions.await(() -> serverMessages(bob).length() == 1);
        Sessions.await(() -> row(list, "retry me").findViewById(R.id.cancel).getVisibility() == View.GONE);
        assertEquals("retry me", serverMessages(bob).getJSONObject(0).getString("message"));

        // Cancel opens an action sheet whose second button removes the message locally; the server
        // still holds only the retried message.
        row(list, "lost").findViewById(R.id.cancel).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.action_sheet_second).performClick();
        Sessions.await(() -> !texts(list).contains("lost"));
        assertEquals(1, serverMessages(bob).length());
    }

    @Test public void theStatusIconSheetRunsItsActions() throws Exception {
        RecyclerView list = open();
        String url = kit.getUrl();
        kit.setUrl("http://127.0.0.1:9/");
        type("offline");
        type("drop me");
        Sessions.await(() -> stored().size() == 2 && stored().get(0).getRetries() == 99 && stored().get(1).getRetries() == 99);
        kit.setUrl(url);
        // Action 6 of the status icon's sheet removes the failed message from the list.
        row(list, "drop me").findViewById(R.id.statusIcon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.action6ItemView).performClick();
        Sessions.await(() -> !texts(list).contains("drop me"));
        row(list, "offline").findViewById(R.id.statusIcon).performClick();
        Dialog actions = ShadowDialog.getLatestDialog();
        ((TextView) actions.findViewById(R.id.action4ItemView)).performClick();
        assertEquals("offline", fragment().messageInput.getText().toString());
        row(list, "offline").findViewById(R.id.statusIcon).performClick();
        // Action 8 resends the message, so the server holds exactly one message, since the other
        // was removed locally.
        ShadowDialog.getLatestDialog().findViewById(R.id.action8ItemView).performClick();
        Sessions.await(() -> serverMessages(bob).length() == 1);
    }

    @Test public void messagesAreForwardedOneOrSeveralToPickedRooms() throws Exception {
        // A second room with the same members serves as the forward target. roomId is switched
        // back and forth so serverMessages reads the room being checked.
        String other = room("Other", bob, alice);
        String target = roomId;
        says(bob, "one");
        says(bob, "two");
        RecyclerView list = open();
        awaitTexts(list, "one", "two");
        menu(list, "one", "Forward");
        // Forward opens a recipient picker dialog; picking "Other" and pressing send posts a copy
        // there.
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView rooms = picker.findViewById(R.id.verticalRecipientList);
        pick(rooms, "Other");
        picker.findViewById(R.id.tvSend).performClick();
        roomId = other;
        Sessions.await(() -> serverMessages(bob).length() == 1);
        assertEquals("one", serverMessages(bob).getJSONObject(0).getString("message"));

        roomId = target;
        // Forward several enters a selection mode that starts with "one". Tapping "two" adds it,
        // and the send button then counts the selection.
        menu(list, "one", "Forward several");
        row(list, "two").findViewById(R.id.bubble).performClick();
        assertEquals("Forward (2)", ((TextView) screen.get().findViewById(R.id.sendButton)).getText().toString());
        screen.get().findViewById(R.id.sendButton).performClick();
        Dialog picker2 = ShadowDialog.getLatestDialog();
        pick(picker2.findViewById(R.id.verticalRecipientList), "Other");
        picker2.findViewById(R.id.tvSend).performClick();
        roomId = other;
        // One earlier forward plus two now gives three messages in the other room.
        Sessions.await(() -> serverMessages(bob).length() == 3);
    }

    /**
     * Clicks the first visible room row whose title text starts with the given title.
     */
    private static void pick(RecyclerView rooms, String title) {
        for (View row : Rows.onScreen(rooms)) {
            if (text(row, R.id.title).startsWith(title)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no room " + title);
    }

    @Test public void aLinkIsClickableAndGetsItsPreviewCard() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress(). Every
        // path answers the same HTML, with a title and a description.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] html = "<html><head><title>Offer page</title><meta name=\"description\" content=\"A fine offer\"></head><body></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        page.start();
        try {
            String link = "http://127.0.0.1:" + page.getAddress().getPort() + "/offer";
            RecyclerView list = open();
            type("see " + link);
            Sessions.await(() -> stored().size() == 1 && stored().get(0).getMessageId().length() == 24);
            // The preview card's title comes from the page's title element, fetched after the
            // message is sent.
            Sessions.await(() -> "Offer page".equals(text(row(list, "see " + link), R.id.urlPreviewTitle)));
            View card = row(list, "see " + link).findViewById(R.id.urlPreview);
            assertEquals(View.VISIBLE, card.getVisibility());
            // Tapping the card starts an ACTION_VIEW intent for the exact link.
            card.performClick();
            Intent opened = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link, opened.getDataString());
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            page.stop(0);
        }
    }

    @Test public void pollingBringsNewMessages() throws Exception {
        // Switches the kit to polling before the screen opens, so bob's later message has to
        // arrive through the fragment's polling timer.
        kit.socketManager.transportMode = IMKit.TransportType.Polling;
        RecyclerView list = open();
        Sessions.settle(200);
        says(bob, "polled");
        awaitTexts(list, "polled");
        assertNotNull(fragment().pollingTimer);
        // Pausing and stopping the screen clears the timer field.
        screen.pause().stop();
        assertNull(fragment().pollingTimer);
    }

    @Test public void bothDemoScreensShowTheirHeaderAndTheChat() throws Exception {
        says(bob, "hi there");
        // The trading-platform screen shows the intent's title in its header and lists the same
        // room's messages.
        Intent trading = new Intent(RuntimeEnvironment.getApplication(), TradingPlatformActivity.class)
                .putExtra("roomId", roomId).putExtra("roomTitle", "Desk");
        TradingPlatformActivity desk = Robolectric.buildActivity(TradingPlatformActivity.class, trading).setup().get();
        assertEquals("Desk", ((TextView) desk.findViewById(R.id.titleText)).getText().toString());
        RecyclerView deskList = desk.findViewById(R.id.messageList);
        awaitTexts(deskList, "hi there");

        RecyclerView list = open();
        // The networking-chat header shows the other member's id.
        assertEquals(bob.id, ((TextView) screen.get().findViewById(R.id.nameText)).getText().toString());
        awaitTexts(list, "hi there");
        type("hello");
        menu(list, "hi there", "Reply");
        type("yes, really");
        Sessions.await(() -> texts(list).size() == 3 && stored().get(0).getMessageId().length() == 24);
        // Forcing a layout and settling lets the final rows draw before the decor view is rendered
        // into a bitmap, which the native graphics mode makes real.
        list.requestLayout();
        Sessions.settle(200);
        View root = screen.get().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The PNG goes to target/chat.png relative to the working directory; nothing is asserted
        // on it.
        try (FileOutputStream out = new FileOutputStream("target/chat.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
