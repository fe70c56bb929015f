/*
 * Inflates the menu layout with no parent and looks up one button per demo, the logout button and
 * the version text once, so the menu screen uses typed fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivex.hitutor.R;

/**
 * View binding of layout navigate.
 */
public final class NavigateBinding {
    private final LinearLayout rootView;
    public final Button tradingPlatformButton;
    public final Button chatInBackingButton;
    public final Button networkingChatButton;
    public final Button businessChatButton;
    public final Button logoutButton;
    public final TextView versionText;

    private NavigateBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.tradingPlatformButton = rootView.findViewById(R.id.tradingPlatformButton);
        this.chatInBackingButton = rootView.findViewById(R.id.chatInBackingButton);
        this.networkingChatButton = rootView.findViewById(R.id.networkingChatButton);
        this.businessChatButton = rootView.findViewById(R.id.businessChatButton);
        this.logoutButton = rootView.findViewById(R.id.logoutButton);
        this.versionText = rootView.findViewById(R.id.versionText);
    }

    public static NavigateBinding inflate(LayoutInflater inflater) {
        // The cast requires the navigate layout's root to be a LinearLayout; any id missing from
        // the layout leaves its field null.
        return new NavigateBinding((LinearLayout) inflater.inflate(R.layout.navigate, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
