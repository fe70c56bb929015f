/*
 * Walks the demo app's screens against the stub server: login, avatar choice, the demo menu, each
 * demo's info screen and its start button, and logout. Every test configures the application with
 * the stub URL and uses a fresh unique user. Started activities are read from Robolectric's shadow
 * and not actually shown. The AppSettings logged-in and avatar-chosen flags decide where sign-in
 * lands, and logout must clear them together with the token, the stored profile and the
 * server-side device.
 */
package com.garrivex.hitutor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import app.core.IMKit;
import app.core.Peer;
import app.core.Sessions;
import app.core.StubServer;

import com.garrivex.hitutor.ui.login.AvatarActivity;
import com.garrivex.hitutor.ui.login.LoginActivity;
import com.garrivex.hitutor.ui.navigation.NavigateActivity;
import com.garrivex.hitutor.ui.navigation.NavigateInfoActivity;
import com.garrivex.hitutor.ui.networkingChat.NetworkingChatListActivity;
import com.garrivex.hitutor.ui.tradingPlatform.TradingPlatformActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DemoFlowTest {
    private String alice;

    @Before public void server() throws Exception {
        // Runs before each test, so every screen built later talks to the shared stub server with
        // this client key.
        DemoApplication.Companion.configure(StubServer.url(), "test-app");
        // A unique id keeps a test from seeing rooms or state that another test left behind for
        // the same user.
        alice = Sessions.unique("alice");
    }

    private static Intent next(android.app.Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        // The assignment inside the lambda both records and tests the intent.
        // getNextStartedActivity consumes it, so the intent is kept in started[0].
        Sessions.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Fills only the user id, which signs in without a token, and returns the screen that the
     * login opens once it succeeds.
     */
    private Intent signIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.userIdInput)).setText(alice);
        login.findViewById(R.id.signInButton).performClick();
        return next(login);
    }

    @Test public void signInLandsOnTheAvatarPickerThenOnTheMenuOnceChosen() throws Exception {
        // The avatar-chosen flag is not set, so a successful sign-in goes to the avatar picker and
        // also marks the user as logged in.
        assertEquals(AvatarActivity.class.getName(), signIn().getComponent().getClassName());
        assertTrue(AppSettings.Companion.isLoggedIn(RuntimeEnvironment.getApplication()));
        assertEquals(alice, IMKit.getInstance().getCurrentClient().readUserId());

        // Clearing logged-in and setting avatar-chosen makes the next sign-in skip the picker and
        // open the demo menu.
        AppSettings.Companion.setLoggedIn(RuntimeEnvironment.getApplication(), false);
        AppSettings.Companion.setAvatarChosen(RuntimeEnvironment.getApplication(), true);
        assertEquals(NavigateActivity.class.getName(), signIn().getComponent().getClassName());
    }

    @Test public void aRefusedSignInStaysOnLoginWithTheReason() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.tokenInput)).setText("no-such-token");
        ((TextView) login.findViewById(R.id.userIdInput)).setText(alice);
        // With an unknown token the sign-in fails asynchronously, so the test waits for the error
        // text instead of checking at once.
        login.findViewById(R.id.signInButton).performClick();
        TextView error = login.findViewById(R.id.errorText);
        Sessions.await(() -> error.getText().length() > 0);
        assertTrue(error.getText().toString().startsWith("Unauthorized"));
        // A failed sign-in must not start any activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test public void avatarContinueOpensTheMenuAndRemembersTheChoice() throws Exception {
        AvatarActivity avatar = Robolectric.buildActivity(AvatarActivity.class).setup().get();
        assertEquals(3, ((androidx.recyclerview.widget.RecyclerView) avatar.findViewById(R.id.avatarList)).getAdapter().getItemCount());
        avatar.findViewById(R.id.continueButton).performClick();
        assertEquals(NavigateActivity.class.getName(), shadowOf(avatar).getNextStartedActivity().getComponent().getClassName());
        // The picker finishes itself, so going back from the menu does not return to it.
        assertTrue(avatar.isFinishing());
        assertTrue(AppSettings.Companion.isAvatarChosen(avatar));
    }

    @Test public void eachMenuButtonOpensItsDemo() throws Exception {
        NavigateActivity menu = Robolectric.buildActivity(NavigateActivity.class).setup().get();
        // The version label is a fixed string on the menu.
        assertEquals("SDK v3.1.357", ((TextView) menu.findViewById(R.id.versionText)).getText().toString());
        // buttons and titles are parallel arrays in demo-type order. For example, the third button
        // must send demo_type 2 and lead to the networking-chat title.
        int[] buttons = {R.id.tradingPlatformButton, R.id.chatInBackingButton, R.id.networkingChatButton, R.id.businessChatButton};
        int[] titles = {R.string.demo_trading_platform, R.string.demo_chat_in_banking, R.string.demo_networking_chat, R.string.demo_business_chat};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(menu).getNextStartedActivity();
            assertEquals(i, intent.getIntExtra("demo_type", -1));
            // The info screen is built from the very intent the menu sent, so its title is derived
            // from demo_type.
            NavigateInfoActivity info = Robolectric.buildActivity(NavigateInfoActivity.class, intent).setup().get();
            assertEquals(menu.getString(titles[i]), ((TextView) info.findViewById(R.id.titleText)).getText().toString());
        }
    }

    @Test public void demoStartReadiesWhatItsScreenNeeds() throws Exception {
        Sessions.signedIn(alice);
        Peer bob = new Peer(Sessions.unique("bob"));
        // demo_type travels as the enum's ordinal, so reordering DemoType would change what each
        // value opens.
        Intent trading = new Intent().putExtra("demo_type", AppSettings.DemoType.TRADING_PLATFORM.ordinal());
        NavigateInfoActivity info = Robolectric.buildActivity(NavigateInfoActivity.class, trading).setup().get();
        ((TextView) info.findViewById(R.id.peerInput)).setText(bob.id);
        info.findViewById(R.id.startButton).performClick();
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity below can
        // still read it.
        Sessions.await(() -> shadowOf(info).peekNextStartedActivity() != null);
        String roomId = IMKit.generateDirectRoomId(alice, bob.id);
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals(TradingPlatformActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(roomId, chat.getStringExtra("roomId"));
        // Starting the trading demo creates the direct room on the server with both users in it.
        assertEquals(2, ((JSONObject) bob.call("GET", "rooms/" + roomId, null)).getJSONArray("members").length());

        Intent banking = new Intent().putExtra("demo_type", AppSettings.DemoType.CHAT_IN_BACKING.ordinal());
        NavigateInfoActivity bank = Robolectric.buildActivity(NavigateInfoActivity.class, banking).setup().get();
        // The banking start needs no peer. It sets the kit's mode and opens the room list without
        // waiting.
        bank.findViewById(R.id.startButton).performClick();
        assertEquals(IMKit.ChatMode.ChatInBanking, IMKit.getInstance().getMode());
        assertEquals(NetworkingChatListActivity.class.getName(), shadowOf(bank).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void logoutEndsTheSessionAndReturnsToLogin() throws Exception {
        IMKit kit = Sessions.fresh();
        // The device id is set before connecting, so this sign-in registers a device with the
        // server.
        kit.deviceId = "device-1";
        Sessions.Reply<app.chat.UserProfile> me = new Sessions.Reply<>();
        kit.connectSandbox(alice, me);
        me.get();
        AppSettings.Companion.setLoggedIn(RuntimeEnvironment.getApplication(), true);
        AppSettings.Companion.setAvatarChosen(RuntimeEnvironment.getApplication(), true);
        Peer device = new Peer(Sessions.unique("observer"));
        // The observer borrows Alice's token, so its "me" request shows Alice's devices.
        device.token = kit.getToken();
        Sessions.await(() -> ((JSONObject) device.call("GET", "me", null)).getJSONArray("devices").length() == 1);

        NavigateActivity menu = Robolectric.buildActivity(NavigateActivity.class).setup().get();
        ((Button) menu.findViewById(R.id.logoutButton)).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // Logout clears the token and the stored profile at once. The device is removed on the
        // server later, so only that step is awaited.
        assertTrue(kit.getToken().isEmpty());
        assertNull(kit.getRealm().where(app.chat.UserProfile.class).findFirst());
        assertFalse(AppSettings.Companion.isLoggedIn(menu));
        assertFalse(AppSettings.Companion.isAvatarChosen(menu));
        Sessions.await(() -> ((JSONObject) device.call("GET", "me", null)).getJSONArray("devices").length() == 0);
    }
}
