/*
 * Shows a fixed list of three avatar drawables in a grid. On Continue, it sets the avatar-chosen
 * setting to true and hands off to NavigateActivity. onCreate builds the view and wires the list
 * and the button. The click handler is the only way forward, and it finishes this screen so Back
 * does not return to it.
 */
package com.garrivex.hitutor.ui.login;


import android.content.Intent;
import android.graphics.Color;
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

public final class AvatarActivity extends AppCompatActivity {
    private AvatarBinding binding;
    private final AvatarAdapter avatarAdapter = new AvatarAdapter();
    /**
     * The order of this list is the order shown, and its size also sets the grid's span count
     * below.
     */
    private final List<Integer> avatars = CollectionsKt.listOf(new Integer[]{DrawableRes.avatarOne, DrawableRes.avatarTwo, DrawableRes.avatarThree});

    private static final void onContinueClick(AvatarActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        AppSettings.Companion.setAvatarChosen(activity, true);
        activity.startActivity(new Intent(activity, NavigateActivity.class));
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = AvatarBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(binding, "inflate(layoutInflater)");
        setContentView(binding.getRoot());
        RecyclerView recyclerView = binding.avatarList;
        recyclerView.setAdapter(avatarAdapter);
        // The span count equals the list size, so the three avatars fill one row. The 1 is
        // StaggeredGridLayoutManager's vertical orientation constant.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(avatars.size(), 1));
        binding.continueButton.setOnClickListener(view -> onContinueClick(this, view));
        avatarAdapter.setItems(avatars);
        StatusBarHelper.Companion.setStatusBarColor(getWindow(), Color.WHITE);
    }

}
