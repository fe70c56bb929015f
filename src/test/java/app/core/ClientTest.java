/*
 * Checks the client's account calls against the stub server. A profile update must reach the
 * server and the kit's current user, and a reload must return it. Push is subscribed at sign-in
 * only when a device id is already set. A crash report is kept in the "imkit" preferences until
 * the server takes it.
 */
package app.core;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import app.chat.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    @Test public void profileUpdateReachesServerAndCurrentUser() throws Exception {
        String alice = Sessions.unique("alice");
        IMKit kit = Sessions.signedIn(alice);
        Sessions.Reply<UserProfile> updated = new Sessions.Reply<>();
        kit.updateCurrentUserInfo("Alice A.", "http://127.0.0.1/a.png", updated);
        assertEquals("Alice A.", updated.get().readNickname());
        assertEquals("Alice A.", kit.getCurrentClient().readNickname());

        Sessions.Reply<UserProfile> reloaded = new Sessions.Reply<>();
        kit.loadCurrentClient(reloaded);
        assertEquals("http://127.0.0.1/a.png", reloaded.get().readAvatarUrl());
    }

    @Test public void pushIsSubscribedOnSignInOnceADeviceIdIsSetAndUnsubscribed() throws Exception {
        IMKit kit = Sessions.fresh();
        // The device id is set before signing in, so the sign-in can subscribe to push.
        kit.deviceId = "device-1";
        Sessions.Reply<UserProfile> me = new Sessions.Reply<>();
        kit.connectSandbox(Sessions.unique("alice"), me);
        me.get();
        // Retries until an unsubscribe succeeds, which shows a subscription existed.
        Sessions.await(() -> {
            Sessions.Reply<Object> unsubscribed = new Sessions.Reply<>();
            kit.unsubscribeFcm(unsubscribed);
            return unsubscribed.error() == null;
        });
        Sessions.Reply<Object> again = new Sessions.Reply<>();
        kit.unsubscribeFcm(again);
        // A second unsubscribe finds nothing to remove and fails with a 404 ApiException.
        assertEquals(404, ((ApiException) again.error()).code);
    }

    @Test public void crashReportIsKeptUntilTheServerTakesIt() throws Exception {
        IMKit kit = Sessions.signedIn(Sessions.unique("alice"));
        SharedPreferences prefs = kit.getContext().getSharedPreferences("imkit", Context.MODE_PRIVATE);
        kit.reportUncaughtException("ChatFragment.java", 42, "boom");
        assertEquals("boom", prefs.getString("crash_message", null));
        // The stored message is removed only after the server has accepted the report.
        Sessions.await(() -> !prefs.contains("crash_message"));
    }
}
