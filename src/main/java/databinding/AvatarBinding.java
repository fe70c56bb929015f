/*
 * Inflates the avatar layout with no parent and looks up its list and continue button once. The
 * activity then uses typed fields instead of repeated findViewById calls.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garrivex.hitutor.R;

/**
 * View binding of layout avatar.
 */
public final class AvatarBinding {
    private final LinearLayout rootView;
    public final RecyclerView avatarList;
    public final Button continueButton;

    private AvatarBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.avatarList = rootView.findViewById(R.id.avatarList);
        this.continueButton = rootView.findViewById(R.id.continueButton);
    }

    public static AvatarBinding inflate(LayoutInflater inflater) {
        // The cast throws ClassCastException unless the layout's root is a LinearLayout. With no
        // parent, the view stays detached until setContentView attaches it.
        return new AvatarBinding((LinearLayout) inflater.inflate(R.layout.avatar, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
