/*
 * Shows one demo from the menu, chosen by the demo_type int extra, as a title and a description,
 * and opens its chat screen on Start. The trading platform needs a peer id: Start creates a direct
 * room with that user, then opens TradingPlatformActivity with the room's id and title. The
 * banking and business demos set the SDK chat mode before opening the list. The networking chat
 * opens the list as it is.
 */
package com.garrivex.hitutor.ui.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.chat.ChatRoom;
import app.chat2.UiUtils;
import app.core.IMKit;
import app.core.RestCallback;

import com.garrivex.hitutor.AppSettings;
import com.garrivex.hitutor.R;
import com.garrivex.hitutor.ui.networkingChat.NetworkingChatListActivity;
import com.garrivex.hitutor.ui.tradingPlatform.TradingPlatformActivity;

import databinding.NavigateInfoBinding;

/**
 * One demo of the menu, named by the "demo_type" extra: what it shows, and Start, which readies
 * what its chat screen needs (the chat mode, and for the trading platform a room with another
 * user).
 */
public final class NavigateInfoActivity extends AppCompatActivity {
    /**
     * Indexed by DemoType ordinal, so the order must follow the enum: trading platform, banking,
     * networking, business. DESCRIPTIONS follows the same order.
     */
    private static final int[] TITLES = {R.string.demo_trading_platform, R.string.demo_chat_in_banking,
            R.string.demo_networking_chat, R.string.demo_business_chat};
    private static final int[] DESCRIPTIONS = {R.string.demo_trading_platform_info, R.string.demo_chat_in_banking_info,
            R.string.demo_networking_chat_info, R.string.demo_business_chat_info};

    private NavigateInfoBinding binding;
    private AppSettings.DemoType demoType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, the trading platform. A value outside 0..3 throws
        // ArrayIndexOutOfBoundsException here.
        demoType = AppSettings.DemoType.values()[getIntent().getIntExtra("demo_type", 0)];
        binding = NavigateInfoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.titleText.setText(TITLES[demoType.ordinal()]);
        binding.descriptionText.setText(DESCRIPTIONS[demoType.ordinal()]);
        // Only the trading platform asks for a peer, so the field is removed from the layout for
        // the other demos.
        binding.peerInput.setVisibility(demoType == AppSettings.DemoType.TRADING_PLATFORM ? View.VISIBLE : View.GONE);
        binding.startButton.setOnClickListener(this::onStartClick);
    }

    private void onStartClick(View view) {
        switch (demoType) {
            case TRADING_PLATFORM:
                String peer = binding.peerInput.getText().toString().trim();
                // trim turns a blank entry into an empty one, so spaces alone also stop here with
                // a hint and no network call.
                if (TextUtils.isEmpty(peer)) {
                    binding.statusText.setText(R.string.demo_peer_needed);
                    return;
                }
                IMKit.getInstance().createDirectRoom(peer, new RestCallback<ChatRoom>() {
                    @Override
                    public void onSuccess(ChatRoom room) {
                        // runOnUiThread makes the activity start run on the main thread, whichever
                        // thread delivers the callback. The extras carry the room's id and the
                        // title UiUtils.getChatTitle builds for it.
                        runOnUiThread(() -> startActivity(new Intent(NavigateInfoActivity.this, TradingPlatformActivity.class)
                                .putExtra("roomId", room.getIdValue()).putExtra("roomTitle", UiUtils.getChatTitle(NavigateInfoActivity.this, room))));
                    }
                });
                break;
            case CHAT_IN_BACKING:
                IMKit.getInstance().setChatMode(IMKit.ChatMode.ChatInBanking);
                startActivity(new Intent(this, NetworkingChatListActivity.class));
                break;
            case BUSINESS_CHAT:
                IMKit.getInstance().setChatMode(IMKit.ChatMode.Customized);
                startActivity(new Intent(this, NetworkingChatListActivity.class));
                break;
            // NETWORKING_CHAT lands here: the list opens and no chat mode is set.
            default:
                startActivity(new Intent(this, NetworkingChatListActivity.class));
                break;
        }
    }
}
