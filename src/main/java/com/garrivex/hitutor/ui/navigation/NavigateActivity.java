package com.garrivex.hitutor.ui.navigation;

import android.content.Intent;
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
import kotlin.jvm.internal.StringCompanionObject;

import app.ui2.StatusBarHelper;

/**
 * Demo menu: each button opens NavigateInfoActivity for one DemoType, and logout clears the
 * session and returns to login.
 */
public final class NavigateActivity extends AppCompatActivity {
    private NavigateBinding binding;

    private static final void onTradingPlatformClick(NavigateActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.openDemo(AppSettings.DemoType.TRADING_PLATFORM);
    }

    private static final void onChatInBackingClick(NavigateActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.openDemo(AppSettings.DemoType.CHAT_IN_BACKING);
    }

    private static final void onNetworkingChatClick(NavigateActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.openDemo(AppSettings.DemoType.NETWORKING_CHAT);
    }

    private static final void onBusinessChatClick(NavigateActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.openDemo(AppSettings.DemoType.BUSINESS_CHAT);
    }

    /**
     * Order: unsubscribe from push, wipe local data, blank the token, then clear both login and
     * avatar flags before opening LoginActivity.
     */
    private static final void onLogoutClick(NavigateActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        IMKit imkit = IMKit.getInstance();
        imkit.unsubscribeFcm(null);
        imkit.clearLocalData();
        imkit.setToken("");
        AppSettings.Companion settings = AppSettings.Companion;
        settings.setLoggedIn(this$0, false);
        settings.setAvatarChosen(this$0, false);
        this$0.startActivity(new Intent(this$0, LoginActivity.class));
        // Finishing here keeps Back from reopening the menu after logout.
        this$0.finish();
    }

    /**
     * The demo type travels as its ordinal, so reordering DemoType changes which demo an existing
     * ordinal maps to on the receiving side. This screen stays open, so Back returns to the menu.
     */
    private final void openDemo(AppSettings.DemoType demoType) {
        Intent intent = new Intent(this, NavigateInfoActivity.class);
        intent.putExtra("demo_type", demoType.ordinal());
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigateBinding c2 = NavigateBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(c2, "inflate(layoutInflater)");
        binding = c2;
        if (c2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            c2 = null;
        }
        setContentView(c2.getRoot());
        NavigateBinding binding2 = binding;
        if (binding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding2 = null;
        }
        binding2.tradingPlatformButton.setOnClickListener(view -> onTradingPlatformClick(this, view));
        NavigateBinding binding3 = binding;
        if (binding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding3 = null;
        }
        binding3.chatInBackingButton.setOnClickListener(view -> onChatInBackingClick(this, view));
        NavigateBinding binding4 = binding;
        if (binding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding4 = null;
        }
        binding4.networkingChatButton.setOnClickListener(view -> onNetworkingChatClick(this, view));
        NavigateBinding binding5 = binding;
        if (binding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding5 = null;
        }
        binding5.businessChatButton.setOnClickListener(view -> onBusinessChatClick(this, view));
        NavigateBinding binding6 = binding;
        if (binding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding6 = null;
        }
        binding6.logoutButton.setOnClickListener(view -> onLogoutClick(this, view));
        NavigateBinding binding7 = binding;
        if (binding7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding7 = null;
        }
        TextView textView = binding7.versionText;
        StringCompanionObject a2 = StringCompanionObject.INSTANCE;
        // Formats to "SDK v3.1.357": the first argument fills %1$s and the number fills %2$s.
        Object[] objArr = {"3.1", Integer.valueOf(357)};
        String format = String.format("SDK v%1$s.%2$s", Arrays.copyOf(objArr, objArr.length));
        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
        textView.setText(format);
        // Unlike the chat screens, which pass -1 (opaque white), the color argument is left to its
        // default here.
        StatusBarHelper.Companion.setStatusBarColor$default(StatusBarHelper.Companion, getWindow(), 0, 2, null);
    }

}
