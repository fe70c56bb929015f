package com.garrivex.hitutor.ui.login;


import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import avatar.AvatarAdapter;

import com.garrivex.hitutor.AppSettings;
import com.garrivex.hitutor.ui.navigation.NavigateActivity;

import databinding.AvatarBinding;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import app.ui2.DrawableRes;
import app.ui2.StatusBarHelper;

/**
 * Avatar picker shown before the navigation screen; its only exit is Continue, which opens
 * NavigateActivity.
 */
public final class AvatarActivity extends AppCompatActivity {
    private AvatarBinding binding;
    private final AvatarAdapter avatarAdapter = new AvatarAdapter();
    /**
     * Three avatars, so three grid columns.
     */
    private final List<Integer> avatars = CollectionsKt.listOf(new Integer[]{DrawableRes.avatarOne, DrawableRes.avatarTwo, DrawableRes.avatarThree});

    /**
     * finish() drops this screen from the back stack, so Back from NavigateActivity does not
     * return to the avatar picker.
     */
    private static final void onContinueClick(AvatarActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        AppSettings.Companion.setAvatarChosen(this$0, true);
        this$0.startActivity(new Intent(this$0, NavigateActivity.class));
        this$0.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AvatarBinding c2 = AvatarBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(c2, "inflate(layoutInflater)");
        binding = c2;
        if (c2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            c2 = null;
        }
        setContentView(c2.getRoot());
        AvatarBinding binding2 = binding;
        if (binding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding2 = null;
        }
        RecyclerView recyclerView = binding2.avatarList;
        recyclerView.setAdapter(avatarAdapter);
        // Span count equals the avatar count and orientation 1 is vertical, so all three avatars
        // sit side by side in a single row.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(avatars.size(), 1));
        AvatarBinding binding3 = binding;
        if (binding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding3 = null;
        }
        binding3.continueButton.setOnClickListener(view -> onContinueClick(this, view));
        avatarAdapter.setItems(avatars);
        // The mask 2 leaves the color argument at its default, so the 0 passed here is not used.
        StatusBarHelper.Companion.setStatusBarColor$default(StatusBarHelper.Companion, getWindow(), 0, 2, null);
    }

}
