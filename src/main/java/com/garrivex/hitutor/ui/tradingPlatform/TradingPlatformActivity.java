/*
 * Shows a chat screen for one trading-platform room. onCreate reads the room id and title from the
 * launching Intent, styles the toolbar, switches IMKit into trading-platform chat mode and sets up
 * the PickerOptions instance. It then adds a TradingPlatformFragment built from the same id and
 * title. Toolbar and picker colors come from color resources that are each looked up through
 * ContextCompat at most once per activity instance. Chat mode and picker options are set on
 * objects obtained through getInstance, not on this activity.
 */
package com.garrivex.hitutor.ui.tradingPlatform;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.core.IMKit;

import app.ui.PickerOptions;

import app.ui2.ColorRes;
import app.ui2.DrawableRes;
import app.ui2.IdRes;
import app.ui2.StatusBarHelper;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import databinding.ToolbarBinding;

import databinding.TradingPlatformBinding;

public final class TradingPlatformActivity extends AppCompatActivity {

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final Companion Companion = new Companion(null);

    /**
     * Each Lazy runs its supplier on the first getValue call and caches the int it returns, so
     * later reads do not touch resources again.
     */
    private final Lazy unusedColor = LazyKt.lazy(new UnusedColorSupplier());
    private final Lazy textColor = LazyKt.lazy(new PrimaryColorSupplier());
    private final Lazy iconColor = LazyKt.lazy(new IconColorSupplier());
    private TradingPlatformBinding binding;

    /**
     * The Lazy holds a boxed Integer, so the value is cast to Number and unboxed here.
     */
    private final int getTextColor() {
        return ((Number) textColor.getValue()).intValue();
    }

    private final int getIconColor() {
        return ((Number) iconColor.getValue()).intValue();
    }

    /**
     * Initializer for the unusedColor Lazy. It is an inner class because ContextCompat needs the
     * enclosing activity as its Context.
     */
    private final class UnusedColorSupplier extends Lambda<Integer> implements Function0<Integer> {
        UnusedColorSupplier() {
            super(0);
        }

        @Override
        public final Integer invoke() {
            return ContextCompat.getColor(TradingPlatformActivity.this, ColorRes.unused);
        }
    }

    private final class PrimaryColorSupplier extends Lambda<Integer> implements Function0<Integer> {
        PrimaryColorSupplier() {
            super(0);
        }

        @Override
        public final Integer invoke() {
            return ContextCompat.getColor(TradingPlatformActivity.this, ColorRes.primary);
        }
    }

    private final class IconColorSupplier extends Lambda<Integer> implements Function0<Integer> {
        IconColorSupplier() {
            super(0);
        }

        @Override
        public final Integer invoke() {
            return ContextCompat.getColor(TradingPlatformActivity.this, ColorRes.icon);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must be inflated before setContentView, because its root view is what
        // becomes the content.
        binding = TradingPlatformBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        StatusBarHelper.Companion.setStatusBarColor(getWindow(), -1);

        // Both extras are required. If either is missing, onCreate returns with the bare layout
        // shown: no toolbar text, no chat mode change and no fragment.
        String roomId = getIntent().getStringExtra("roomId");
        if (roomId == null) {
            return;
        }

        String roomTitle = getIntent().getStringExtra("roomTitle");
        if (roomTitle == null) {
            return;
        }
        ToolbarBinding _toolbar = binding.toolbar;

        // As an ARGB int, -1 is 0xFFFFFFFF, which is opaque white.
        _toolbar.getRoot().setBackgroundColor(-1);

        _toolbar.titleText.setText(roomTitle);
        _toolbar.titleText.setTextColor(getTextColor());
        _toolbar.backButton.setTextColor(getIconColor());
        // getCompoundDrawablesRelative returns four slots (start, top, end, bottom), with null for
        // each side that has no drawable, hence the null check.
        for (Drawable drawable : _toolbar.backButton.getCompoundDrawablesRelative()) {
            if (drawable != null) {
                // mutate gives this view its own drawable state, so the tint does not spread to
                // other views that share the same drawable resource.
                drawable.mutate();
                // SRC_IN keeps the icon's shape and alpha but paints every visible pixel in the
                // icon color.
                drawable.setColorFilter(new PorterDuffColorFilter(getIconColor(), PorterDuff.Mode.SRC_IN));
            }
        }
        _toolbar.backButton.setOnClickListener(v -> {
            onBackClick(TradingPlatformActivity.this, v);
        });


        IMKit.getInstance().setChatMode(IMKit.ChatMode.TradingPlatform);

        PickerOptions pickerOptions = PickerOptions.getInstance();
        pickerOptions.setTabColor(DrawableRes.tab);
        pickerOptions.setTabSelectedColor(DrawableRes.tabSelected);
        pickerOptions.setSelectedTextColor(getTextColor());
        pickerOptions.setSelectedIndex(getTextColor());
        pickerOptions.setShowHeader(true);
        pickerOptions.setItemSpacing(-1);

        TradingPlatformFragment fragment = TradingPlatformFragment.Companion.newInstance(roomId, roomTitle);
        // commit is asynchronous, so the fragment attaches after onCreate returns. The tag is the
        // Kotlin simple class name, "TradingPlatformFragment".
        getSupportFragmentManager()
                .beginTransaction()
                .add(IdRes.fragmentContainer, fragment, Reflection.getOrCreateKotlinClass(fragment.getClass()).getSimpleName())
                .commit();
    }

    /**
     * Ends the activity, which returns the user to the previous screen in the task.
     */
    private static final void onBackClick(TradingPlatformActivity activity, View v) {
        activity.finish();
    }
}
