/*
 * Main menu that opens the demos and logs out. Four buttons each open NavigateInfoActivity for one
 * AppSettings.DemoType. A logout button clears IMKit state and both settings flags, then returns
 * to LoginActivity. Every click handler is a static method that takes the activity explicitly and
 * throws on a null one through Kotlin's null check. onCreate also shows a fixed SDK version
 * string.
 */
package com.garrivex.hitutor.ui.navigation;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garrivex.hitutor.AppSettings;
import com.garrivex.hitutor.ui.login.LoginActivity;

import app.core.IMKit;

import databinding.NavigateBinding;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

import app.ui2.StatusBarHelper;

public final class NavigateActivity extends AppCompatActivity {
    private NavigateBinding binding;

    private static final void onTradingPlatformClick(NavigateActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        activity.openDemo(AppSettings.DemoType.TRADING_PLATFORM);
    }

    private static final void onChatInBackingClick(NavigateActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        activity.openDemo(AppSettings.DemoType.CHAT_IN_BACKING);
    }

    private static final void onNetworkingChatClick(NavigateActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        activity.openDemo(AppSettings.DemoType.NETWORKING_CHAT);
    }

    private static final void onBusinessChatClick(NavigateActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        activity.openDemo(AppSettings.DemoType.BUSINESS_CHAT);
    }

    /**
     * The IMKit teardown runs before the settings flags are reset. Finishing after starting
     * LoginActivity removes this menu from the back stack.
     */
    private static final void onLogoutClick(NavigateActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        IMKit imkit = IMKit.getInstance();
        imkit.unsubscribeFcm(null);
        imkit.clearLocalData();
        imkit.setToken("");
        AppSettings.Companion settings = AppSettings.Companion;
        settings.setLoggedIn(activity, false);
        settings.setAvatarChosen(activity, false);
        activity.startActivity(new Intent(activity, LoginActivity.class));
        activity.finish();
    }

    /**
     * The demo type travels as its enum ordinal under "demo_type", so the receiver must map the
     * int back using the same enum order. Reordering the DemoType constants changes which demo a
     * given int selects.
     */
    private final void openDemo(AppSettings.DemoType demoType) {
        Intent intent = new Intent(this, NavigateInfoActivity.class);
        intent.putExtra("demo_type", demoType.ordinal());
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = NavigateBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(binding, "inflate(layoutInflater)");
        setContentView(binding.getRoot());
        binding.tradingPlatformButton.setOnClickListener(view -> onTradingPlatformClick(this, view));
        binding.chatInBackingButton.setOnClickListener(view -> onChatInBackingClick(this, view));
        binding.networkingChatButton.setOnClickListener(view -> onNetworkingChatClick(this, view));
        binding.businessChatButton.setOnClickListener(view -> onBusinessChatClick(this, view));
        binding.logoutButton.setOnClickListener(view -> onLogoutClick(this, view));
        TextView textView = binding.versionText;
        // With these arguments the format yields "SDK v3.1.357": %1$s takes "3.1" and %2$s takes
        // 357.
        Object[] args = {"3.1", Integer.valueOf(357)};
        // Arrays.copyOf only passes a same-length copy of args as the varargs array.
        String format = String.format("SDK v%1$s.%2$s", Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
        textView.setText(format);
        StatusBarHelper.Companion.setStatusBarColor(getWindow(), Color.WHITE);
    }

}
