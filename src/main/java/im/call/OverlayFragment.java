/*
 * Builds the call overlay in code rather than from a layout: a single TextView with white text and
 * 24-pixel padding, showing the `ROOM_NAME` argument string.
 */
package im.call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The call's overlay over the video: the other side's name.
 */
public class OverlayFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView name = new TextView(getContext());
        // Opaque white in ARGB form, so the name stays readable over dark video.
        name.setTextColor(0xFFFFFFFF);
        name.setPadding(24, 24, 24, 24);
        // Without arguments the text stays empty. A missing key gives null, which TextView shows
        // as empty text.
        if (getArguments() != null) name.setText(getArguments().getString("com.garrivex.apprtc.ROOM_NAME"));
        return name;
    }
}
