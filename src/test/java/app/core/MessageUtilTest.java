/*
 * Stores packets through processFetchedMessage on a fresh realm and reads back the bit flags kept
 * in each row's progress, plus the date rows it inserts. Each test fetches text packets at fixed
 * offsets from one constant time, varying the sender and the gap between them. The static
 * dateSectionKeys collection is cleared first, so day rows recorded by an earlier test cannot hold
 * back this test's date rows.
 */
package app.core;

import static org.junit.Assert.*;

import app.chat.MessagePacket;
import app.chat.UserProfile;

import io.realm.Realm;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageUtilTest {
    /**
     * A fixed instant in milliseconds; only offsets from it matter.
     */
    private static final long NOON = 1797336000000L;
    private Realm realm;

    @Before public void store() throws Exception {
        realm = Sessions.fresh().getRealm();
        MessageUtil.dateSectionKeys.clear();
    }

    private MessagePacket fetched(String id, String sender, long time) {
        MessagePacket message = new MessagePacket();
        message.setMessageId(id);
        message.setMessageType("text");
        message.setMessage(id);
        message.setMessageTime(time);
        UserProfile user = new UserProfile();
        user.setUserId(sender);
        message.setSender(user);
        // processFetchedMessage writes to Realm, which requires an open write transaction.
        realm.beginTransaction();
        MessagePacket stored = MessageUtil.processFetchedMessage(realm, message, "room-1");
        realm.commitTransaction();
        return stored;
    }

    private int flags(String id) {
        return realm.where(MessagePacket.class).equalTo("messageId", id).findFirst().getProgress();
    }

    @Test public void messagesGroupBySenderWithinAMinute() {
        fetched("a", "ann", NOON);
        fetched("b", "ann", NOON + TimeUnit.SECONDS.toMillis(30));
        fetched("c", "ann", NOON + TimeUnit.SECONDS.toMillis(120));
        fetched("d", "ben", NOON + TimeUnit.SECONDS.toMillis(125));
        // Trace: a, the first message, gets 1|2; b, from the same sender 30 s later, gets only 4;
        // c, 90 s after b, and d, from another sender 5 s after c, each get 1|4, so both a gap
        // over a minute and a change of sender set bit 1 again.
        assertEquals(1 | 2, flags("a"));
        assertEquals(4, flags("b"));
        assertEquals(1 | 4, flags("c"));
        assertEquals(1 | 4, flags("d"));
    }

    @Test public void oneDateRowPerRoomAndDay() {
        fetched("a", "ann", NOON);
        fetched("b", "ann", NOON + TimeUnit.HOURS.toMillis(1));
        fetched("c", "ann", NOON + TimeUnit.DAYS.toMillis(1));
        assertEquals(2, realm.where(MessagePacket.class).equalTo("messageType", "date").count());
        MessagePacket firstDay = realm.where(MessagePacket.class).equalTo("messageType", "date").findAll().get(0);
        // The day row is stamped at or before the first message and less than a day earlier.
        assertTrue(firstDay.getMessageTimeValue() <= NOON && NOON - firstDay.getMessageTimeValue() < TimeUnit.DAYS.toMillis(1));
        // c opens the second day but gets 1|4, unlike a's 1|2.
        assertEquals(1 | 4, flags("c"));
    }
}
