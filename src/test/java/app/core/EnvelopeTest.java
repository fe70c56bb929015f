/*
 * Checks the room encryption path and the direct-room id helper on a fresh IMKit. The first test
 * makes an RSA key pair for one of two room members and encrypts a text packet for the room. It
 * then feeds the envelope back through MessageUtil.decryptMessage once as each member, setting the
 * kit's currentClient and privateKey before each call. The second test expects the same
 * 32-character MD5 hex id for either argument order and either letter case.
 */
package app.core;

import static org.junit.Assert.*;

import android.util.Base64;

import app.chat.ChatRoom;
import app.chat.MessagePacket;
import app.chat.UserProfile;

import io.realm.RealmList;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnvelopeTest {

    /**
     * Builds a member whose public key is the Base64 of the key's standard encoded form, without
     * line breaks; null keys leave the member with no public key, which is how bob is made unable
     * to read the envelope.
     */
    private static UserProfile member(String id, KeyPair keys) {
        UserProfile user = new UserProfile();
        user.setUserId(id);
        if (keys != null) user.setPublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        return user;
    }

    @Test public void encryptedRoomMessagesOpenOnlyForMembersWithAKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair aliceKeys = generator.generateKeyPair();
        IMKit kit = Sessions.fresh();
        ChatRoom room = new ChatRoom();
        // Only alice has a key, so the envelope is expected to hold an entry for her alone.
        room.setMembers(new RealmList<>(member("alice", aliceKeys), member("bob", null)));
        MessagePacket secret = new MessagePacket();
        secret.setRoom("room-1");
        secret.setMessageType("text");
        secret.setMessage("meet at noon");

        String envelope = kit.encryptMessage(room, secret);
        String[] parts = envelope.split("\\|");
        assertEquals(2, parts.length);
        // The entry is keyed by the Base64 of the member id followed by a colon.
        assertTrue(parts[0].startsWith(Base64.encodeToString("alice".getBytes(), Base64.NO_WRAP) + ":"));

        MessagePacket received = new MessagePacket();
        received.setMessageType("encrypted");
        received.setMessage(envelope);
        // decryptMessage reads the reader's identity and private key from the kit, so both are set
        // before the call.
        kit.currentClient = member("alice", aliceKeys);
        kit.privateKey = aliceKeys.getPrivate();
        MessageUtil.decryptMessage(received);
        assertEquals("meet at noon", received.getMessage());
        assertEquals("text", received.getMessageTypeValue());

        MessagePacket forBob = new MessagePacket();
        forBob.setMessageType("encrypted");
        forBob.setMessage(envelope);
        // privateKey is still alice's, so the packet staying "encrypted" shows that the current
        // client's id picks the entry, not the loaded key.
        kit.currentClient = member("bob", null);
        MessageUtil.decryptMessage(forBob);
        assertEquals("encrypted", forBob.getMessageTypeValue());

        // Inputs of unequal or empty size are expected to give null rather than throw.
        assertNull(AesUtil.decryptString(new byte[16], new byte[8], parts[1]));
        assertNull(AesUtil.encryptString(new byte[16], new byte[16], ""));
    }

    @Test public void directRoomIdIsTheSameFromBothSidesAndIgnoresCase() {
        String id = IMKit.generateDirectRoomId("Bob", "alice");
        assertEquals(id, IMKit.generateDirectRoomId("alice", "bob"));
        assertEquals(IMKit.md5Hex("alice_bob".getBytes()), id);
        // MD5 is 128 bits, which is 32 hex digits.
        assertEquals(32, id.length());
    }
}
