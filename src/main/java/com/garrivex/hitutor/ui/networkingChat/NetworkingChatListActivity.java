/*
 * Lists chat rooms for the networking chat. onCreate styles a toolbar and gives PickerOptions a
 * ChatViewHolder factory for the rows. It then adds a RoomListFragment whose listener opens
 * NetworkingChatActivity for a tapped room and supplies the empty-list view. The Intent extras
 * "roomId" and "roomTitle" put here are the keys NetworkingChatActivity reads, so both sides must
 * change together.
 */
package com.garrivex.hitutor.ui.networkingChat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import config.LayoutRes;
import app.ui.PickerOptions;

import databinding.NetworkingChatListBinding;
import databinding.ToolbarBinding;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import app.chat.ChatRoom;

import app.ui2.ColorRes;
import app.ui2.IdRes;
import app.ui2.StatusBarHelper;
import app.ui2.StringRes;

import app.chat2.UiUtils;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class NetworkingChatListActivity extends AppCompatActivity {
    private NetworkingChatListBinding binding;

    private final Lazy primaryColor = LazyKt.lazy(new Function0<Integer>() {
        @Override
        public final Integer invoke() {
            return ContextCompat.getColor(NetworkingChatListActivity.this, ColorRes.primary);
        }
    });

    /**
     * Despite its name, this resolves ColorRes.tint, and the result is used as the toolbar
     * background.
     */
    private final Lazy secondaryColor = LazyKt.lazy(new Function0<Integer>() {
        @Override
        public final Integer invoke() {
            return ContextCompat.getColor(NetworkingChatListActivity.this, ColorRes.tint);
        }
    });

    private int getPrimaryColor() {
        return ((Number) this.primaryColor.getValue()).intValue();
    }

    private int getSecondaryColor() {
        return ((Number) this.secondaryColor.getValue()).intValue();
    }

    private static final void onBackClick(NetworkingChatListActivity activity, View v) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.binding = NetworkingChatListBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(this.binding, "inflate(layoutInflater)");
        setContentView(this.binding.getRoot());
        // -1 is opaque white as an ARGB int.
        StatusBarHelper.Companion.setStatusBarColor(getWindow(), -1);

        ToolbarBinding toolbarBinding = binding.toolbar;

        toolbarBinding.getRoot().setBackgroundColor(getSecondaryColor());
        toolbarBinding.titleText.setText(StringRes.networkingChatTitle);
        toolbarBinding.titleText.setTextColor(getPrimaryColor());
        toolbarBinding.backButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                onBackClick(NetworkingChatListActivity.this, view);
            }
        });

        // The menu is hidden and the row factory installed before the fragment exists.
        final PickerOptions options = PickerOptions.getInstance();
        options.setShowMenu(false);
        options.setListener(new ChatViewHolder.ViewHolderFactory());

        // A null tag stores no "roomTag" argument, so the fragment gets an empty argument bundle.
        RoomListFragment fragment = RoomListFragment.companion.newInstance(null);

        fragment.setListener(new RoomListFragment.RoomListListener() {
            @Override
            public void onRoomSelected(ChatRoom room) {
                // A null room is ignored. Otherwise the title comes from UiUtils.getChatTitle for
                // this context and room.
                if (room != null) {
                    Context ctx = NetworkingChatListActivity.this;
                    Intent intent = new Intent(ctx, NetworkingChatActivity.class);
                    intent.putExtra("roomId", room.getIdValue());
                    intent.putExtra("roomTitle", UiUtils.getChatTitle(ctx, room));
                    ctx.startActivity(intent);
                }
            }

            @Override
            public View createEmptyView(ViewGroup parent) {
                // 60dp bottom margin
                int fabHeight = (int) (60 * getResources().getDisplayMetrics().density);
                // Inflated with no parent, so it has no layout params of its own. The FrameLayout
                // params set below fill the parent, center the content and keep fabHeight pixels
                // free at the bottom.
                View emptyView = LayoutInflater.from(NetworkingChatListActivity.this).inflate(LayoutRes.emptyView, null, false);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
                params.gravity = Gravity.CENTER;
                params.setMargins(0, 0, 0, fabHeight);
                emptyView.setLayoutParams(params);
                return emptyView;
            }

            @Override
            public void onHeaderClicked() {
            }
        });

        // The tag is "RoomListFragment". The listener is set before the add, so it is already
        // present when the transaction runs.
        getSupportFragmentManager()
            .beginTransaction()
            .add(IdRes.fragmentContainer, fragment, Reflection.getOrCreateKotlinClass(RoomListFragment.class).getSimpleName())
            .commit();
    }

}
