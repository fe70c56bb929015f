/*
 * Opens one chat room. onCreate reads the room id and title from the launching Intent and looks
 * the room up through IMKit. It fills the header from the first member who is not the current
 * user, then sets the IMKit chat mode and PickerOptions styling. Finally it adds a ChatFragment
 * for the room. Colors come from resources lazily on first use, which happens inside onCreate once
 * the activity has a context; any missing input stops the method early.
 */
package com.garrivex.hitutor.ui.networkingChat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import app.ui.PickerOptions;

import app.core.IMKit;

import databinding.ChatHeaderBinding;
import databinding.NetworkingChatBinding;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import app.chat.ChatRoom;
import app.chat.UserProfile;

import app.ui2.ColorRes;
import app.ui2.DrawableRes;
import app.ui2.IdRes;
import app.ui2.StatusBarHelper;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class NetworkingChatActivity extends AppCompatActivity {
    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private NetworkingChatBinding binding;
    private String roomId;
    private String roomTitle;
    public static final Companion companion = new Companion(null);
    private final Lazy dividerColor = LazyKt.lazy(new Function0<Integer>() {
        @Override
        public final Integer invoke() {
            return ContextCompat.getColor(NetworkingChatActivity.this, ColorRes.divider);
        }
    });
    /**
     * Each Lazy calls ContextCompat.getColor once, on first access, and caches the boxed Integer.
     * The getters below unbox it through Number.
     */
    private final Lazy secondaryColor = LazyKt.lazy(new Function0<Integer>() {
        @Override
        public final Integer invoke() {
            return ContextCompat.getColor(NetworkingChatActivity.this, ColorRes.secondary);
        }
    });
    private final Lazy primaryColor = LazyKt.lazy(new Function0<Integer>() {
        @Override
        public final Integer invoke() {
            return ContextCompat.getColor(NetworkingChatActivity.this, ColorRes.primary);
        }
    });
    private final Lazy tintColor = LazyKt.lazy(new Function0<Integer>() {
        @Override
        public final Integer invoke() {
            return ContextCompat.getColor(NetworkingChatActivity.this, ColorRes.tint);
        }
    });

    private final int getPrimaryColor() {
        return ((Number) this.primaryColor.getValue()).intValue();
    }

    private final int getSecondaryColor() {
        return ((Number) this.secondaryColor.getValue()).intValue();
    }

    private final int getTintColor() {
        return ((Number) this.tintColor.getValue()).intValue();
    }

    private static final void onBackClick(NetworkingChatActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UserProfile userProfile = null;
        super.onCreate(savedInstanceState);
        this.binding = NetworkingChatBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(this.binding, "inflate(layoutInflater)");
        setContentView(this.binding.getRoot());
        // -1 is the ARGB int for opaque white, the same value as Color.WHITE used in the other
        // screens.
        StatusBarHelper.Companion.setStatusBarColor(getWindow(), -1);
        
        // 從 Intent 取得 roomId 和 roomTitle
        String roomIdIntent = getIntent().getStringExtra("roomId");
        // A missing extra returns with the layout already set, but with no header data and no
        // fragment; the activity stays open.
        if (roomIdIntent == null) return;
        roomId = roomIdIntent;
        
        String roomTitleIntent = getIntent().getStringExtra("roomTitle");
        if (roomTitleIntent == null) return;
        roomTitle = roomTitleIntent;
        
        // 找到對應的 room
        ChatRoom room = IMKit.getInstance().findRoomById(roomId);
        // When IMKit has no room for the id, a short toast is shown and the activity closes before
        // anything else is bound.
        if (room == null) {
            Toast.makeText(this, "查無此userId", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        ChatHeaderBinding headerBinding = binding.header;
        headerBinding.getRoot().setBackgroundColor(getTintColor());
        headerBinding.backButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                onBackClick(NetworkingChatActivity.this, view);
            }
        });
        
        // 找出第一個 userId 與 myUserId 不同的成員
        String myUserId = room.getUserValue();
        // areEqual treats two nulls as equal, so a member with a null id counts as the current
        // user only when getUserValue is also null. If every member matches, userProfile stays
        // null and the header keeps its layout defaults.
        for (UserProfile member : room.getMembersList())
        {
            if (!Intrinsics.areEqual(member.readUserId(), myUserId)) {
                userProfile = member;
                break;
            }
        }
        
        if (userProfile != null) {
            // Glide loads the avatar URL and CircleCrop crops it to a circle before it is set on
            // the image view.
            Glide.with(headerBinding.avatarImage).load(userProfile.readAvatarUrl()).transform(new CircleCrop())
                    .into(headerBinding.avatarImage);
            headerBinding.nameText.setText(userProfile.readNickname());
            headerBinding.descriptionText.setText(userProfile.readDescription());
            // TextUtils.isEmpty is true for null as well as for empty text, so the description
            // line is hidden in both cases.
            headerBinding.descriptionText.setVisibility(TextUtils.isEmpty(userProfile.readDescription()) ? View.GONE : View.VISIBLE);
        }
        
        // 設定 chat mode 和 sticker
        IMKit.getInstance().setChatMode(IMKit.ChatMode.TYPE_3);
        
        // Every picker option is set before the ChatFragment is created and added below.
        final PickerOptions options = PickerOptions.getInstance();
        options.setTabColor(DrawableRes.tabDrawable);
        options.setTabSelectedColor(DrawableRes.tabSelectedDrawable);
        options.setSelectedTextColor(getPrimaryColor());
        options.setSelectedIndex(getPrimaryColor());
        options.setItemSpacing(-1);
        options.setIconColor(getSecondaryColor());
        options.setAccentColor(getSecondaryColor());
        options.setShowHeader(true);
        options.setEnableSound(false);
        options.setShowFooter(true);
        options.setShowAnimation(true);
        options.setShowSearch(false);
        options.setEnableHaptics(false);
        options.setShowDivider(false);
        options.setStickerPackName("stickers");
        
        // Create chat fragment
        ChatFragment fragment = ChatFragment.companion.newInstance(roomId, roomTitle);
        
        // Put fragment in container
        getSupportFragmentManager()
            .beginTransaction()
            .add(IdRes.fragmentContainer, fragment, Reflection.getOrCreateKotlinClass(fragment.getClass()).getSimpleName())
            .commit();
    }

}
