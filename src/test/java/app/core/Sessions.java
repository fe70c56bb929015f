/*
 * Sets up an IMKit against the stub server and waits for its callbacks while keeping Robolectric's
 * main looper running. fresh tears down the previous test's kit and builds a new one. signedIn
 * adds a sandbox sign-in. await drives the looper with a clock that follows real time until a
 * condition holds. online, settle and Reply.get are all built on await.
 */
package app.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.chat.UserProfile;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import retrofit2.Call;

/**
 * A fresh IMKit against the stub server, and waiting for its callbacks while the main looper runs.
 */
public final class Sessions {

    public static IMKit fresh() throws Exception {
        if (IMKit.instance != null) {
            // The previous test's screens are still alive: they no longer hear the ready call.
            IMKit.instance.setConnectionListener(null);
            // Idling runs whatever the disconnect posted before the old instance is dropped.
            IMKit.instance.disconnect();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Cleared so getInstance builds a new kit.
        IMKit.instance = null;
        // Reset so the first await does not advance the looper by the time spent between tests.
        pumped = System.nanoTime();
        IMKit kit = IMKit.getInstance().init(RuntimeEnvironment.getApplication()).setSessionId("com.garrivex.hitutor.files")
                .setUrl(StubServer.url()).setApiKey("test-app");
        // The ready call that init posts runs now, before a test opens a screen that listens for it.
        shadowOf(Looper.getMainLooper()).idle();
        return kit;
    }

    private static int users;

    /** A user id of its own for each test, since the server lives as long as the test run. */
    public static String unique(String name) {
        // The counter is static and only grows, so successive calls give names like alice-1, then
        // bob-2.
        return name + "-" + (++users);
    }

    public static IMKit signedIn(String userId) throws Exception {
        IMKit kit = fresh();
        Reply<UserProfile> me = new Reply<>();
        kit.connectSandbox(userId, me);
        me.get();
        return kit;
    }

    /**
     * The real time up to which the looper clock was last advanced.
     */
    private static long pumped = System.nanoTime();

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper, its clock following the real one, until the condition holds. */
    public static void await(Condition condition) throws Exception {
        // The condition is checked before any sleep, so one that already holds returns at once;
        // otherwise the test fails after 10 s.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.holds()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(10);
            long now = System.nanoTime();
            // Advances the looper by the real time since the last pump, about 10 ms per turn, so
            // tasks posted with a delay fall due on time.
            shadowOf(Looper.getMainLooper()).idleFor(now - pumped, TimeUnit.NANOSECONDS);
            pumped = now;
        }
    }

    /** Waits for the socket to connect, then for its conf and auth2 handshake to pass. */
    public static void online(IMKit kit) throws Exception {
        await(() -> kit.socketManager.socket != null && kit.socketManager.socket.connected());
        // The extra half second covers the handshake that follows the connection.
        settle(500);
    }

    /** Lets the main looper and the socket run for a while. */
    public static void settle(long millis) throws Exception {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        // The condition is false until the deadline passes, so the looper runs for the whole
        // period.
        await(() -> System.nanoTime() > end);
    }

    /** A callback whose result the test waits for. */
    public static class Reply<T> extends RestCallback<T> {
        /**
         * Whichever of onSuccess or onFailure runs first releases the latch; later calls change
         * nothing on it.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because the callback may run on another thread than the waiting test.
         */
        private volatile T data;
        private volatile Throwable error;

        @Override
        public void onSuccess(T data) {
            this.data = data;
            done.countDown();
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            error = t;
            done.countDown();
        }

        public T get() throws Exception {
            await(() -> done.getCount() == 0);
            // A failure becomes an AssertionError with the cause attached, so get ends the test.
            if (error != null) throw new AssertionError("failed: " + error, error);
            return data;
        }

        /**
         * For tests that expect a failure; null means the call succeeded.
         */
        public Throwable error() throws Exception {
            await(() -> done.getCount() == 0);
            return error;
        }
    }
}
