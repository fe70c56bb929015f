/*
 * Robolectric tests of MessageAdapter against a real Realm. Each test signs in its own user,
 * stores MessagePacket rows in that user's room, builds the adapter on the time-sorted results and
 * checks view types, bound text and listener calls. Every `message()` call moves the shared clock
 * forward one second, so rows appear in the order the test built them.
 */
package adapter;

import static org.junit.Assert.*;

import android.widget.FrameLayout;
import android.widget.TextView;


import app.chat.Membership;
import app.chat.MessagePacket;
import app.chat.UserProfile;
import app.chat2.MessageDirection;
import app.core.Sessions;
import app.ui.MessageViewHolder;
import app.ui.PickerOptions;

import com.garrivex.hitutor.R;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MessageAdapterTest {
    private String me;
    private Realm realm;
    /**
     * Shared clock in milliseconds. `message()` adds 1000 before each use, so each message is one
     * second later than the one built before it.
     */
    private long time = 0x60000000L * 1000;

    /**
     * Runs before each test, giving it a fresh signed-in user. The room name "room-" + me keeps
     * its messages apart from other tests'.
     */
    @Before public void signIn() throws Exception {
        me = Sessions.unique("alice");
        realm = Sessions.signedIn(me).getRealm();
    }

    /**
     * Each message gets the next clock value and a new UserProfile holding only the sender id.
     */
    private MessagePacket message(String id, String sender, String type, String text) {
        MessagePacket message = new MessagePacket();
        message.setMessageId(id);
        message.setRoom("room-" + me);
        message.setMessageType(type);
        message.setMessage(text);
        message.setMessageTime(time += 1000);
        message.setRetries(1);
        UserProfile user = new UserProfile();
        user.setUserId(sender);
        message.setSender(user);
        return message;
    }

    /**
     * Writes all messages in one transaction. A message whose primary key is already stored
     * updates that row. The query keeps only this user's room, sorted by `messageTime` ascending,
     * so a quoted message stored in another room never becomes a row.
     */
    private MessageAdapter adapter(MessagePacket... messages) {
        realm.beginTransaction();
        for (MessagePacket message : messages) realm.copyToRealmOrUpdate(message);
        realm.commitTransaction();
        RealmResults<MessagePacket> stored = realm.where(MessagePacket.class).equalTo("room", "room-" + me).findAll()
                .sort(new String[]{"messageTime"}, new Sort[]{Sort.ASCENDING});
        MessageAdapter adapter = new MessageAdapter(null);
        adapter.setCurrentUserId(me);
        adapter.setData(stored);
        return adapter;
    }

    /**
     * Creates a holder of the position's own view type in a throwaway parent and binds it, as
     * RecyclerView would for one row.
     */
    private static MessageViewHolder bound(MessageAdapter adapter, int position) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        MessageViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    /**
     * The quoted message is built first and so has the earliest time, but it lives in another room
     * and is left out. Nine rows remain, in build order.
     */
    @Test public void viewTypesFollowTypeAndDirection() {
        MessagePacket quoted = message("q", "bob", "text", "q");
        quoted.setRoom("elsewhere");
        MessagePacket mine = message("a", me, "text", "mine");
        MessagePacket theirs = message("b", "bob", "text", "theirs");
        MessagePacket reply = message("r", me, "text", "re");
        reply.setReply(quoted);
        MessagePacket link = message("l", "bob", "text", "see http://x.y");
        link.setOriginalUrl("http://x.y");
        // Registering "poll" before the adapter is built gives received poll messages a view type
        // of their own.
        PickerOptions.getInstance().registerViewHolder("poll", MessageDirection.received, null);
        MessageAdapter adapter = adapter(mine, theirs, reply, link, message("c", "bob", "image", ""), message("d", me, "recall", ""),
                message("e", "bob", "date", ""), message("f", me, "whatever", ""), message("g", "bob", "poll", ""));
        int[] types = new int[adapter.getItemCount()];
        for (int i = 0; i < types.length; i++) types[i] = adapter.getItemViewType(i);
        // Expected types by row: own text 2, received text 1, own reply 23, received text with a
        // link 17, image 3, own recall 24, date 0, unknown type 33, then the registered poll
        // index.
        assertArrayEquals(new int[]{2, 1, 23, 17, 3, 24, 0, 33, PickerOptions.getInstance().getIndex("poll", MessageDirection.received)}, types);
        // Registered types are numbered from 35 up, above every built-in type seen in this test.
        assertTrue(types[8] >= 35);
    }

    /**
     * The `lastRead` strings start with a hex seconds value. `sent` is the message time in
     * seconds, so each member's read point is placed relative to the message.
     */
    @Test public void readReceiptsCountOtherMembersWhoReadPastTheMessage() {
        MessageAdapter adapter = adapter(message("aaaaaaaaaaaaaaaaaaaaaaa1", me, "text", "hello"));
        long sent = time / 1000;
        Membership own = new Membership();
        own.setClient(me);
        // Own read point is 100 seconds after the message, so `lastReadTimestamp` becomes (sent +
        // 100) × 1000 = sent × 1000 + 100000 milliseconds.
        own.setLastRead(Long.toHexString(sent + 100) + "0000000000000000");
        Membership[] others = new Membership[3];
        for (int i = 0; i < 3; i++) {
            others[i] = new Membership();
            others[i].setClient("m" + i);
            // Members m0 and m1 read up to the message's own second. Member m2 stops 10 seconds
            // before it.
            others[i].setLastRead(Long.toHexString(i == 2 ? sent - 10 : sent) + "0000000000000000");
        }
        adapter.setMemberProperties(List.of(own, others[0], others[1]));
        assertEquals("Read", ((TextView) bound(adapter, 0).itemView.findViewById(R.id.readStatus)).getText().toString());
        assertEquals(sent * 1000 + 100000, adapter.lastReadTimestamp);
        // Only m2 is passed, and it read before the message, so the label stays "Read" without a
        // count.
        adapter.setMemberProperties(List.of(others[2]));
        assertEquals("Read", ((TextView) bound(adapter, 0).itemView.findViewById(R.id.readStatus)).getText().toString());
        others[2].setLastRead(Long.toHexString(sent + 5) + "0000000000000000");
        // Once m2 reads 5 seconds past the message, the label becomes "Read 3". Members m0 and m1
        // from the first call are still counted, and reading at the same second counts.
        adapter.setMemberProperties(List.of(others[2]));
        assertEquals("Read 3", ((TextView) bound(adapter, 0).itemView.findViewById(R.id.readStatus)).getText().toString());
    }

    /**
     * The emoji-only row is bound separately from a mixed row. Its text must be twice as large,
     * and its parent has no background, while the mixed row's parent keeps one.
     */
    @Test public void onlyEmojiTextIsShownDoubleWithoutABubble() {
        MessageAdapter adapter = adapter(message("x", "bob", "text", "\ud83d\ude00\ud83d\ude00"), message("y", "bob", "text", "hi \ud83d\ude00"));
        TextView emoji = bound(adapter, 0).itemView.findViewById(R.id.content);
        TextView text = bound(adapter, 1).itemView.findViewById(R.id.content);
        assertEquals(2 * text.getTextSize(), emoji.getTextSize(), 0.01);
        assertNull(((android.view.View) emoji.getParent()).getBackground());
        assertNotNull(((android.view.View) text.getParent()).getBackground());
    }

    /**
     * The message text is a JSON list of nicknames. With the sender cleared, the row still names
     * the added members, and the text starts with a space where no sender name precedes it.
     */
    @Test public void aMembersAddedRowWithoutASenderStillNamesThem() {
        MessagePacket added = message("m", "bob", "addMembers", "[{\"nickname\":\"Ann\"},{\"nickname\":\"Ben\"}]");
        added.setSender(null);
        MessageAdapter adapter = adapter(added);
        assertEquals(" added Ann, Ben", ((TextView) bound(adapter, 0).itemView.findViewById(R.id.content)).getText().toString());
    }

    /**
     * Two messages arrive in one transaction after the listener is set, so it must hear a single
     * call with 2, not two calls with 1.
     */
    @Test public void theListenerHearsHowManyMessagesCameIn() {
        MessageAdapter adapter = adapter(message("a", "bob", "text", "one"));
        List<Integer> heard = new ArrayList<>();
        adapter.setAdapterListener(heard::add);
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(message("b", "bob", "text", "two"));
        realm.copyToRealmOrUpdate(message("c", "bob", "text", "three"));
        realm.commitTransaction();
        // Running the main looper for a second lets the pending change notification reach the
        // adapter before the check.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(2), heard);
    }
}
