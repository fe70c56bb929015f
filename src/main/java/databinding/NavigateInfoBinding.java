/*
 * Inflates the demo info layout with no parent and looks up the title, description, peer input,
 * start button and status text once. NavigateInfoActivity reads and shows these through the
 * fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivex.hitutor.R;

/**
 * View binding of layout navigate_info.
 */
public final class NavigateInfoBinding {
    private final LinearLayout rootView;
    public final TextView titleText;
    public final TextView descriptionText;
    public final EditText peerInput;
    public final Button startButton;
    public final TextView statusText;

    private NavigateInfoBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.titleText = rootView.findViewById(R.id.titleText);
        this.descriptionText = rootView.findViewById(R.id.descriptionText);
        this.peerInput = rootView.findViewById(R.id.peerInput);
        this.startButton = rootView.findViewById(R.id.startButton);
        this.statusText = rootView.findViewById(R.id.statusText);
    }

    public static NavigateInfoBinding inflate(LayoutInflater inflater) {
        // The cast requires the navigate_info layout's root to be a LinearLayout. The view stays
        // detached until setContentView.
        return new NavigateInfoBinding((LinearLayout) inflater.inflate(R.layout.navigate_info, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
