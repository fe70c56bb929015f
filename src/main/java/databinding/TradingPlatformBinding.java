/*
 * Inflates the trading platform layout and exposes its toolbar, bound as a nested binding, and the
 * container that hosts the chat fragment.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.garrivex.hitutor.R;

/**
 * View binding of layout trading_platform.
 */
public final class TradingPlatformBinding {
    private final View rootView;
    public final ToolbarBinding toolbar;
    public final FrameLayout fragmentContainer;

    private TradingPlatformBinding(View rootView) {
        this.rootView = rootView;
        // The toolbar is found by its id within this layout and shares ToolbarBinding with the
        // chat list screen.
        this.toolbar = ToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.fragmentContainer = rootView.findViewById(R.id.fragmentContainer);
    }

    public static TradingPlatformBinding inflate(LayoutInflater inflater) {
        return new TradingPlatformBinding(inflater.inflate(R.layout.trading_platform, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
