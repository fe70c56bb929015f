/*
 * Wraps a toolbar view that is already inflated inside another layout and looks up its back button
 * and title once; bind inflates nothing.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import com.garrivex.hitutor.R;

/**
 * View binding of layout toolbar.
 */
public final class ToolbarBinding {
    private final View rootView;
    /**
     * Typed as TextView, so the view with the back button id must be a TextView or a subclass of
     * it.
     */
    public final TextView backButton;
    public final TextView titleText;

    private ToolbarBinding(View rootView) {
        this.rootView = rootView;
        this.backButton = rootView.findViewById(R.id.backButton);
        this.titleText = rootView.findViewById(R.id.titleText);
    }

    public static ToolbarBinding bind(View view) {
        return new ToolbarBinding(view);
    }

    public View getRoot() {
        return rootView;
    }
}
