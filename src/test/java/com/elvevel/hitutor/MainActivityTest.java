/*
 * Plays the Flutter side against MainActivity's method channels. Each test sends channel calls on
 * the engine's binary messenger and waits for the Reply to be filled. The chat channel configures
 * the kit, connects, updates the profile, starts a direct chat and opens the room list. The
 * PathUtil and JPush channels return a directory and a registration id. Replies are compared as
 * text, because Reply encodes each outcome as a single string.
 */
package com.elvevel.hitutor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import app.core.IMKit;
import app.core.Peer;
import app.core.Sessions;
import app.core.StubServer;

import com.garrivex.hitutor.ui.networkingChat.NetworkingChatListActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Flutter side: each channel call goes to MainActivity's handlers and its reply is read.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    /** A reply of the host: "ok:<result>", "error:<code>:<message>", or "none". */
    private static final class Reply implements MethodChannel.Result {
        /**
         * Volatile because the handler may answer on another thread while Sessions.await polls
         * this field from the test thread.
         */
        volatile String value;

        @Override public void success(Object result) { value = "ok:" + result; }
        @Override public void error(String code, String message, Object details) { value = "error:" + code + ":" + message; }
        @Override public void notImplemented() { value = "none"; }
    }

    @Before public void host() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String call(String channel, String method, Object... keysAndValues) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come as alternating key and value, for example call(ch, "connect", "userId",
        // id) builds {userId=id}. An odd count would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        Reply reply = new Reply();
        new MethodChannel(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), channel).invokeMethod(method, arguments, reply);
        // Waits until any one of the three outcomes has been recorded. A call that never answers
        // makes await fail.
        Sessions.await(() -> reply.value != null);
        return reply.value;
    }

    @Test public void chatChannelConfiguresConnectsUpdatesAndStartsChats() throws Exception {
        String alice = Sessions.unique("alice");
        Peer bob = new Peer(Sessions.unique("bob"));
        Reply configured = new Reply();
        // configure is sent directly, not through call(), because it never replies. call() would
        // wait forever.
        new MethodChannel(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), "com.elvevel.chat/pin_chat")
                .invokeMethod("configure", Map.of("serverUrl", StubServer.url(), "clientKey", "test-app"), configured);
        Sessions.settle(100);
        // The value is still null after the settle, which confirms that no reply came. The effect
        // is checked on IMKit instead.
        assertNull(configured.value);
        assertEquals(StubServer.url(), IMKit.getInstance().getUrl());

        assertEquals("ok:true", call("com.elvevel.chat/pin_chat", "connect", "userId", alice));
        assertEquals("ok:true", call("com.elvevel.chat/pin_chat", "updateMyProfile", "nickname", "Alice", "avatarUrl", ""));
        assertEquals("Alice", IMKit.getInstance().getCurrentClient().readNickname());
        assertEquals("ok:true", call("com.elvevel.chat/pin_chat", "startChat", "toUserId", bob.id));
        // The direct room id is computed from both user ids, so the test can ask the server for
        // the room as Bob.
        String roomId = IMKit.generateDirectRoomId(alice, bob.id);
        assertEquals(2, ((JSONObject) bob.call("GET", "rooms/" + roomId, null)).getJSONArray("members").length());

        Reply list = new Reply();
        // goChatRoomList is also sent without waiting for a reply. Its result is read from the
        // activity it starts.
        new MethodChannel(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), "com.elvevel.chat/pin_chat")
                .invokeMethod("goChatRoomList", null, list);
        Sessions.settle(100);
        assertEquals(NetworkingChatListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A method the channel does not know is answered with error 404 and a fixed message, not
        // with notImplemented.
        assertEquals("error:404:can not find this method", call("com.elvevel.chat/pin_chat", "openWallet"));
    }

    @Test public void signInFailuresAnswer201WithTheReason() throws Exception {
        IMKit.getInstance().setUrl(StubServer.url()).setApiKey("test-app");
        // Sign-in failures come back under code 201 with the failure message. Here that is the
        // empty-id case, because no userId is given.
        assertEquals("error:201:Empty clientId", call("com.elvevel.chat/pin_chat", "connect"));
        assertTrue(call("com.elvevel.chat/pin_chat", "connect", "userId", "dave", "accessToken", "no-such-token").startsWith("error:201:Unauthorized"));
    }

    @Test public void pathAndPushChannelsAnswerWithADirectoryAndARegistrationId() throws Exception {
        // substring(3) strips the "ok:" prefix that Reply adds to a success.
        String path = call("PathUtil", "getDownloadPath").substring(3);
        assertTrue(new File(path).isDirectory());
        String regId = call("JPush", "getRegId").substring(3);
        assertFalse(regId.isEmpty());
        // A second call returns the same id, so the id stays the same across calls.
        assertEquals("ok:" + regId, call("JPush", "getRegId"));
    }
}
