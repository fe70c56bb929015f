/*
 * Exercises IMKit sign-in against the stub server: a sandbox sign-in by user id alone, a sign-in
 * with the id and token of a user the server already knows, and the two ways sign-in fails. Each
 * outcome arrives through a callback, so the tests pass a Sessions.Reply and then read either its
 * result or its error.
 */
package app.core;

import static org.junit.Assert.*;

import app.chat.UserProfile;

import java.security.InvalidParameterException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test public void sandboxSignInStoresTokenProfileAndOpensTheSocket() throws Exception {
        IMKit kit = Sessions.signedIn("alice");
        assertFalse(kit.getToken().isEmpty());
        assertEquals("alice", kit.getCurrentClient().readUserId());
        UserProfile stored = kit.getRealm().where(UserProfile.class).equalTo("userId", "alice").findFirst();
        assertEquals("alice", stored.readNickname());
        // The socket connects after the sign-in callback has fired, so this polls until it is
        // connected. A single check here could run before the connection exists.
        Sessions.await(() -> kit.socketManager.socket != null && kit.socketManager.socket.connected());
    }

    @Test public void signInWithIdAndTokenLoadsThatUser() throws Exception {
        Peer carol = new Peer("carol");
        IMKit kit = Sessions.fresh();
        Sessions.Reply<UserProfile> me = new Sessions.Reply<>();
        kit.connectWithCredentials("carol", carol.token, me);
        assertEquals("carol", me.get().readUserId());
        assertEquals(carol.token, kit.getToken());
    }

    @Test public void signInFailuresReachTheCallback() throws Exception {
        IMKit kit = Sessions.fresh();
        Sessions.Reply<UserProfile> empty = new Sessions.Reply<>();
        // An empty user id is refused with InvalidParameterException and handed to the callback
        // rather than thrown to the caller.
        kit.connectSandbox("", empty);
        assertTrue(empty.error() instanceof InvalidParameterException);

        Sessions.Reply<UserProfile> refused = new Sessions.Reply<>();
        // The server rejects a token it never issued, and its 401 status reaches the callback as
        // an ApiException.
        kit.connectWithCredentials("dave", "no-such-token", refused);
        assertEquals(401, ((ApiException) refused.error()).code);
    }
}
