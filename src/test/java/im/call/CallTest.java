/*
 * Drives the call screens end to end against a stub server, with alice signed in through the app's
 * kit and bob acting through REST calls plus a raw socket client. Each test opens the chat screen,
 * starts or receives a call, then checks the server's session record, the signalling events bob
 * hears and the call screen's status text. Setup creates a fresh room per test and finishes only
 * once alice's kit has loaded it. Teardown closes bob's socket and releases the session manager
 * singleton so no call carries over into the next test.
 */
package im.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.chat.CallInfo;
import app.chat.ChatRoom;
import app.core.BobSocket;
import app.core.IMKit;
import app.core.Peer;
import app.core.Rows;
import app.core.Sessions;
import app.ui.FloatingCallService;

import androidx.recyclerview.widget.RecyclerView;

import com.garrivex.hitutor.R;
import com.garrivex.hitutor.ui.networkingChat.NetworkingChatActivity;

import io.socket.client.Socket;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.PeerConnection;

/**
 * Calls from the chat screen against the stub server; bob's side of the signalling is the test's
 * own socket client.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String alice;
    private IMKit kit;
    private Peer bob;
    private Socket bobSocket;
    /**
     * Keeps only the latest payload per signalling event. It is written from the socket client's
     * callbacks while the test thread polls it through Sessions.await, hence the concurrent map.
     */
    private final Map<String, JSONObject> bobHeard = new ConcurrentHashMap<>();
    private String roomId;

    @Before public void signIn() throws Exception {
        alice = Sessions.unique("alice");
        // Unique names keep each test's users and room apart on the shared stub server.
        kit = Sessions.signedIn(alice);
        Sessions.online(kit);
        bob = new Peer(Sessions.unique("bob"));
        // invitationRequired false puts alice straight into bob's room without an accept step.
        JSONObject body = new JSONObject().put("name", "Call").put("invitee", alice).put("invitationRequired", false);
        roomId = ((JSONObject) bob.call("POST", "rooms/createAndJoin", body.toString())).getString("_id");
        Sessions.Reply<ChatRoom> room = new Sessions.Reply<>();
        // Waiting for getRoom ensures alice's kit knows the room before any chat screen is opened
        // for it.
        kit.getRoom(roomId, room);
        room.get();
        bobSocket = BobSocket.open(bob);
        // Registered before any call starts so no event bob receives can be missed.
        for (String event : new String[]{"offer", "answer", "candidate", "rtc_ready", "rtc_end"}) {
            bobSocket.on(event, args -> bobHeard.put(event, (JSONObject) args[0]));
        }
        // RECORD_AUDIO among these is what the call screen checks. The permission test later
        // denies it to force the cancel path.
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET);
        // Lets the floating call bubble add its overlay in the minimize test.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After public void hangUp() {
        bobSocket.close();
        // The singleton may already be null, for example after the other side ended the call.
        if (RtcSessionManager.getInstance() != null) RtcSessionManager.getInstance().release();
    }

    private NetworkingChatActivity openChat() {
        Intent intent = new Intent(app, NetworkingChatActivity.class).putExtra("roomId", roomId).putExtra("roomTitle", "Call");
        // setup() drives the activity through create, start and resume so its menu and list are
        // live.
        return Robolectric.buildActivity(NetworkingChatActivity.class, intent).setup().get();
    }

    /** Starts a call from the chat screen's menu and returns the call screen's intent. */
    private Intent callFromChat(int menuItem) throws Exception {
        NetworkingChatActivity chat = openChat();
        shadowOf(chat).clickMenuItem(menuItem);
        // The call screen is started asynchronously after the menu click, so the test polls with
        // peek, which leaves the intent queued, and then consumes it with getNextStartedActivity.
        Sessions.await(() -> shadowOf(chat).peekNextStartedActivity() != null);
        return shadowOf(chat).getNextStartedActivity();
    }

    private JSONObject session(String id) throws Exception {
        // Bob's view of the session on the server. Its topic moves through calling,
        // in-communication and end in these tests.
        return (JSONObject) bob.call("GET", "rtc/session/" + id, null);
    }

    private static String status(CallActivity call) {
        return ((TextView) call.findViewById(R.id.call_status)).getText().toString();
    }

    /** Bob joins, answers alice's offer and sends a candidate, as his app would. */
    private void bobAnswers(String sessionId) throws Exception {
        // Marking the session connected as bob comes first. The offer is awaited only after that,
        // and the answer and candidate are sent in reply to it.
        bob.call("PUT", "rtc/session/" + sessionId + "/connected", "{}");
        Sessions.await(() -> bobHeard.containsKey("offer"));
        bobSocket.emit("answer", new JSONObject().put("session", sessionId).put("type", "answer").put("sdp", "v=0\r\ns=bob\r\n"));
        bobSocket.emit("candidate", new JSONObject().put("session", sessionId).put("type", "candidate")
                .put("sdpMid", "0").put("sdpMLineIndex", 0).put("sdp", "candidate:2 1 udp 1 127.0.0.2 9 typ host"));
    }

    @Test public void aVideoAndAVoiceCallStartOutgoing() throws Exception {
        Intent video = callFromChat(R.id.menu_video_call);
        assertEquals(CallActivity.class.getName(), video.getComponent().getClassName());
        String sessionId = video.getStringExtra("com.garrivex.apprtc.SESSION_ID");
        // Starting a call from the menu has already created the server session in the calling
        // state before the call screen exists.
        assertEquals("calling", session(sessionId).getString("topic"));
        assertEquals(bob.id, video.getStringExtra("com.garrivex.apprtc.PEER_ID"));
        assertTrue(video.getBooleanExtra("com.garrivex.apprtc.VIDEO_CALL", false));
        CallActivity call = Robolectric.buildActivity(CallActivity.class, video).setup().get();
        // The call screen runs without an action bar.
        assertNull(call.getSupportActionBar());
        Sessions.await(() -> "Calling…".equals(status(call)));
        // rtc_ready reaching bob shows alice joined the session's signalling.
        Sessions.await(() -> bobHeard.containsKey("rtc_ready"));
        // Hanging up before the voice call keeps the two calls from overlapping on the session
        // manager.
        call.controlsListener.onHangup();

        Intent voice = callFromChat(R.id.menu_voice_call);
        assertFalse(voice.getBooleanExtra("com.garrivex.apprtc.VIDEO_CALL", true));
        CallActivity voiceCall = Robolectric.buildActivity(CallActivity.class, voice).setup().get();
        Sessions.await(() -> "Calling…".equals(status(voiceCall)));
        // A voice call creates no video capturer, unlike the video case checked in the controls
        // test.
        assertNull(voiceCall.callSession.peerSession.videoCapturer);
    }

    @Test public void offerAnswerAndCandidatesConnectTheCall() throws Exception {
        Intent intent = callFromChat(R.id.menu_video_call);
        String sessionId = intent.getStringExtra("com.garrivex.apprtc.SESSION_ID");
        CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        Sessions.await(() -> call.callSession.isStarted());
        bobAnswers(sessionId);
        JSONObject offer = bobHeard.get("offer");
        assertEquals("offer", offer.getString("type"));
        assertEquals(alice, offer.getString("from"));
        Sessions.await(() -> bobHeard.containsKey("candidate"));
        // A status of minutes and two-digit seconds, such as 0:03, means the call screen switched
        // to its running timer.
        Sessions.await(() -> status(call).matches("\\d+:\\d\\d"));
        assertEquals("in-communication", session(sessionId).getString("topic"));
        long beat = session(sessionId).getLong("heartbeatAt");
        // A later heartbeat timestamp proves heartbeats keep being sent while the call is
        // connected, not just once.
        Sessions.await(() -> session(sessionId).getLong("heartbeatAt") > beat);
    }

    @Test public void anOfferFromTheOtherSideIsAnswered() throws Exception {
        Intent intent = callFromChat(R.id.menu_voice_call);
        String sessionId = intent.getStringExtra("com.garrivex.apprtc.SESSION_ID");
        CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        Sessions.await(() -> call.callSession.isStarted());
        // Here bob offers first, so alice must take the answering role even though she placed the
        // call.
        bobSocket.emit("offer", new JSONObject().put("session", sessionId).put("type", "offer").put("sdp", "v=0\r\ns=bob\r\n"));
        Sessions.await(() -> bobHeard.containsKey("answer"));
        assertEquals("answer", bobHeard.get("answer").getString("type"));
    }

    @Test public void theControlsMuteSpeakSwitchAndTheViewsToggleAndSwap() throws Exception {
        CallActivity call = Robolectric.buildActivity(CallActivity.class, callFromChat(R.id.menu_video_call)).setup().get();
        Sessions.await(() -> call.callSession.isStarted());
        call.findViewById(R.id.button_call_toggle_mic).performClick();
        // The mic button turns off the peer session's audio.
        assertFalse(call.callSession.peerSession.audioEnabled);
        call.findViewById(R.id.button_call_toggle_video).performClick();
        assertTrue(((AudioManager) app.getSystemService(AudioManager.class)).isSpeakerphoneOn());
        assertNotNull(call.callSession.peerSession.videoCapturer);
        call.findViewById(R.id.button_call_switch_camera).performClick();
        call.findViewById(R.id.button_call_capture_format).performClick();

        // A tap on the local renderer hides the controls and a second tap shows them again.
        // Settling gives the fragment transaction time to run before isHidden is read.
        call.localRenderer.performClick();
        Sessions.settle(50);
        assertTrue(call.controlsFragment.isHidden());
        call.localRenderer.performClick();
        Sessions.settle(50);
        assertFalse(call.controlsFragment.isHidden());
        boolean swapped = call.swapped;
        call.remoteRenderer.performClick();
        // Only the remote renderer's tap flips swapped, whatever its starting value.
        assertEquals(!swapped, call.swapped);
    }

    @Test public void minimizingShowsTheBubbleWhichReopensTheSameCall() throws Exception {
        Intent intent = callFromChat(R.id.menu_voice_call);
        CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        Sessions.await(() -> call.callSession.isStarted());
        PeerConnectionClient peer = call.callSession.peerSession;
        call.findViewById(R.id.button_call_minimize).performClick();
        // Minimizing finishes the activity but keeps the call alive behind the bubble.
        assertTrue(call.isFinishing());
        Intent bubbleIntent = shadowOf(call).getNextStartedService();
        assertEquals(FloatingCallService.class.getName(), bubbleIntent.getComponent().getClassName());
        FloatingCallService bubble = Robolectric.buildService(FloatingCallService.class, bubbleIntent).create().get();
        assertNotNull(bubble.overlayView.findViewById(R.id.imgUserAvatar));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart, with no movement between them, is
        // treated by the bubble as a tap rather than a drag.
        bubble.overlayView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.overlayView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The bubble starts the call screen from the application context, so the intent is read
        // from the app's shadow rather than from an activity's.
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(intent.getStringExtra("com.garrivex.apprtc.SESSION_ID"), reopen.getStringExtra("com.garrivex.apprtc.SESSION_ID"));
        assertEquals(bob.id, reopen.getStringExtra("com.garrivex.apprtc.PEER_ID"));
        assertEquals("Call", reopen.getStringExtra("com.garrivex.apprtc.ROOM_NAME"));
        assertFalse(reopen.getBooleanExtra("com.garrivex.apprtc.VIDEO_CALL", true));
        CallActivity again = Robolectric.buildActivity(CallActivity.class, reopen).setup().get();
        // The reopened screen gets the very same peer connection client, so minimizing and
        // reopening never rebuilds the connection.
        assertSame(peer, again.callSession.peerSession);
    }

    private static View row(RecyclerView list, String content) {
        // Only rows currently laid out are scanned. A message scrolled off screen is not found,
        // and null is returned when there is no match.
        for (View row : Rows.onScreen(list)) {
            TextView text = row.findViewById(R.id.content);
            if (text != null && content.contentEquals(text.getText())) return row;
        }
        return null;
    }

    @Test public void bobsCallIsAnsweredFromItsRowAndLeavesTheEndedOrMissedRow() throws Exception {
        NetworkingChatActivity chat = openChat();
        RecyclerView list = chat.findViewById(R.id.messageList);
        String sessionId = ((JSONObject) bob.call("POST", "rtc/session", new JSONObject().put("room", roomId).toString())).getString("_id");
        JSONObject offer = new JSONObject().put("session", sessionId).put("type", "offer").put("sdp", "v=0\r\ns=bob\r\n");
        // Bob sends his offer only after alice's side signals rtc_ready, which is how his app
        // would wait for the callee.
        bobSocket.on("rtc_ready", args -> bobSocket.emit("offer", offer));
        Sessions.await(() -> row(list, "Incoming call") != null);
        row(list, "Incoming call").findViewById(R.id.bubble).performClick();
        // Tapping an incoming-call row starts the call screen for that session with bob as the
        // peer.
        Intent answer = shadowOf(chat).getNextStartedActivity();
        assertEquals(sessionId, answer.getStringExtra("com.garrivex.apprtc.SESSION_ID"));
        assertEquals(bob.id, answer.getStringExtra("com.garrivex.apprtc.PEER_ID"));
        CallActivity call = Robolectric.buildActivity(CallActivity.class, answer).setup().get();
        Sessions.await(() -> "Incoming call…".equals(status(call)) && bobHeard.containsKey("answer"));
        bob.call("PUT", "rtc/session/" + sessionId + "/connected", "{}");
        Sessions.await(() -> status(call).matches("\\d+:\\d\\d"));
        call.controlsListener.onHangup();
        Sessions.await(() -> row(list, "Call ended") != null);
        // Besides the local row, hanging up leaves an endCall record in the room's message history
        // on the server.
        assertTrue(bob.call("GET", "rooms/" + roomId + "/messages/v3?limit=50", null).toString().contains("endCall"));

        String missed = ((JSONObject) bob.call("POST", "rtc/session", new JSONObject().put("room", roomId).toString())).getString("_id");
        // Ending a session that nobody answered turns its row into a missed call.
        bob.call("PUT", "rtc/session/" + missed + "/end", "{}");
        Sessions.await(() -> row(list, "Missed call") != null);
        // A session alice creates herself shows as a Calling… row. Tapping that row starts no
        // activity, unlike bob's incoming row.
        kit.rtcSignalingClient.createSession(roomId, new Sessions.Reply<>());
        Sessions.await(() -> row(list, "Calling…") != null);
        row(list, "Calling…").findViewById(R.id.bubble).performClick();
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    @Test public void hangingUpEndsTheSessionAndTheOtherSidesEndClosesOurs() throws Exception {
        Intent intent = callFromChat(R.id.menu_video_call);
        String sessionId = intent.getStringExtra("com.garrivex.apprtc.SESSION_ID");
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, intent).setup();
        Sessions.await(() -> controller.get().callSession.isStarted());
        controller.get().findViewById(R.id.button_call_disconnect).performClick();
        assertTrue(controller.get().isFinishing());
        // Our hangup ends the server session and tells bob with rtc_end. Both are polled because
        // they arrive asynchronously.
        Sessions.await(() -> "end".equals(session(sessionId).getString("topic")) && bobHeard.containsKey("rtc_end"));

        Intent second = callFromChat(R.id.menu_video_call);
        String secondId = second.getStringExtra("com.garrivex.apprtc.SESSION_ID");
        CallActivity call = Robolectric.buildActivity(CallActivity.class, second).setup().get();
        Sessions.await(() -> call.callSession.isStarted());
        // The other side ending the session must close our screen and clear the session manager
        // singleton.
        bob.call("PUT", "rtc/session/" + secondId + "/end", "{}");
        Sessions.await(call::isFinishing);
        assertNull(RtcSessionManager.getInstance());
    }

    @Test public void aMissingPermissionCancelsAndAFailedJoinSaysWhy() throws Exception {
        Intent intent = callFromChat(R.id.menu_video_call);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        CallActivity denied = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        // With RECORD_AUDIO denied, the screen finishes right away and reports RESULT_CANCELED.
        assertTrue(denied.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String url = kit.getUrl();
        // Port 9 on loopback is used as an unreachable server so that joining fails and a toast
        // explains why. finally restores the real URL for the rest of the test.
        kit.setUrl("http://127.0.0.1:9/");
        try {
            Robolectric.buildActivity(CallActivity.class, intent).setup();
            Sessions.await(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            kit.setUrl(url);
        }

        // An error the peer connection reports reaches the call screen once the session is released.
        CallActivity running = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        // The alert is read after a short settle because the error is posted rather than shown
        // synchronously.
        running.callSession.postError("Camera failed");
        Sessions.settle(50);
        assertEquals("Camera failed", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test public void iceServersStatusTextAndSignallingObjectsFollowTheirRules() throws Exception {
        JSONArray servers = new JSONArray().put(new JSONObject().put("urls", "stun:host:3478"))
                .put(new JSONObject().put("urls", "turn:host:3478").put("username", "u").put("credential", "p"));
        // A server entry without username gets an empty string. The turn entry carries its
        // username and credential as username and password.
        List<PeerConnection.IceServer> parsed = RtcSessionManager.parseIceServers(null, servers);
        assertEquals("stun:host:3478", parsed.get(0).uri);
        assertEquals("", parsed.get(0).username);
        assertEquals("u", parsed.get(1).username);
        assertEquals("p", parsed.get(1).password);
        try {
            // An entry lacking urls throws, which the empty catch accepts as the expected outcome.
            RtcSessionManager.parseIceServers(null, new JSONArray().put(new JSONObject().put("username", "u")));
            fail("a server without urls is refused");
        } catch (Exception expected) {
        }

        CallActivity call = Robolectric.buildActivity(CallActivity.class, callFromChat(R.id.menu_voice_call)).setup().get();
        Sessions.await(() -> call.callSession.isStarted());
        CallInfo calling = CallInfo.class.getDeclaredConstructor().newInstance();
        calling.setTopic("calling");
        setField(calling, "initiator", bob.id);
        // Session events are fed straight to the screen. The same calling topic reads Incoming
        // call… when bob initiated it and Calling… when alice did.
        call.sessionEvents.onSessionChanged(calling);
        assertEquals("Incoming call…", status(call));
        setField(calling, "initiator", alice);
        call.sessionEvents.onSessionChanged(calling);
        assertEquals("Calling…", status(call));
        calling.setTopic("in-communication");
        // The timer counts from the session timestamp. 65 000 ms ago is 65 s, which shows as 1:05.
        setField(calling, "timestamp", System.currentTimeMillis() - 65_000);
        call.sessionEvents.onSessionChanged(calling);
        assertEquals("1:05", status(call));
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field inherited from a
        // superclass would not be found.
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
