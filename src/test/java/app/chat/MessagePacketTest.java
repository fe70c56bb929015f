/*
 * Checks that MessagePacket converts both ways between the model and the JSON the server uses. The
 * first test builds a packet with setters and parses its toString() output to see which fields are
 * written. The second feeds raw JSON to fromJson and reads the values back through the getters.
 */
package app.chat;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagePacketTest {

    /**
     * A width set to 0 is left out, but a latitude set to 0.0 is written, so zero values are not
     * dropped the same way for every field. The unset longitude and the retry counter do not
     * appear. The extra string goes out as a nested object, and the reply goes out as just the
     * replied packet's id.
     */
    @Test public void outgoingJsonCarriesOnlySetFieldsAndTheReplyId() throws Exception {
        MessagePacket replied = new MessagePacket();
        replied.setMessageId("6b2163c0aaaaaaaaaaaaaaaa");
        MessagePacket message = new MessagePacket();
        message.setRoom("room-1");
        message.setMessageType("image");
        message.setWidth(0);
        message.setHeight(480);
        message.setLatitude(0.0);
        message.setExtra("{\"mimeType\":\"image/png\"}");
        message.setReply(replied);
        message.setRetries(11);

        JSONObject json = new JSONObject(message.toString());
        assertEquals("room-1", json.getString("room"));
        assertFalse(json.has("width"));
        assertEquals(480, json.getInt("height"));
        assertEquals(0.0, json.getDouble("latitude"), 0);
        assertFalse(json.has("longitude"));
        assertEquals("image/png", json.getJSONObject("extra").getString("mimeType"));
        assertEquals("6b2163c0aaaaaaaaaaaaaaaa", json.getString("reply"));
        assertFalse(json.has("retries"));
    }

    /**
     * fromJson maps _id to the message id and reads sender and reply as nested objects. An
     * object-valued extra is kept as its JSON text, while a string-valued extra is parsed later by
     * getExtraJson. Input that is not JSON gives null rather than an exception.
     */
    @Test public void incomingJsonFillsTheModelWithExtraAsObjectOrEscapedString() {
        MessagePacket fromObject = MessagePacket.fromJson("{\"_id\":\"6b2163c0bbbbbbbbbbbbbbbb\",\"room\":\"room-1\",\"messageType\":\"file\","
                + "\"sender\":{\"_id\":\"bob\",\"nickname\":\"Bob\"},\"messageTimeMS\":1797336000000,"
                + "\"extra\":{\"fileName\":\"a.txt\"},\"reply\":{\"_id\":\"6b2163c0aaaaaaaaaaaaaaaa\",\"message\":\"hi\"}}");
        assertEquals("6b2163c0bbbbbbbbbbbbbbbb", fromObject.getMessageId());
        assertEquals("Bob", fromObject.getSender().readNickname());
        assertEquals(1797336000000L, fromObject.getMessageTimeValue());
        assertEquals("{\"fileName\":\"a.txt\"}", fromObject.getExtraStr());
        assertEquals("hi", fromObject.getReply().getMessage());

        MessagePacket fromString = MessagePacket.fromJson("{\"_id\":\"x\",\"extra\":\"{\\\"fileName\\\":\\\"b.txt\\\"}\"}");
        assertEquals("b.txt", fromString.getExtraJson().optString("fileName"));
        // There are three levels of escaping here. The Java literal yields JSON whose extra is the
        // string {"fileName":"a\"b"}, and parsing that string gives a"b, so the escaped quote
        // survives both decodes.
        assertEquals("a\"b", MessagePacket.fromJson("{\"_id\":\"y\",\"extra\":\"{\\\"fileName\\\":\\\"a\\\\\\\"b\\\"}\"}").getExtraJson().optString("fileName"));
        assertNull(MessagePacket.fromJson("not json"));
    }
}
