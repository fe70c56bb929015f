/*
 * Inflates the call controls, forwards each button tap to the ControlsListener and shows a status
 * line. setStatusText keeps the text in a field so it works before the view exists, and
 * onCreateView copies that field into the new view. The click handlers call the listener without a
 * null check, so setControlsListener must run before any tap.
 */
package im.call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.R;

/**
 * The call's controls (hang up, minimize, camera, video/speaker, microphone, capture format) and
 * its status line.
 */
public class CallControlsFragment extends Fragment {
    /**
     * The toggle methods return a state that the buttons reflect as their selected flag.
     */
    public interface ControlsListener {
        void onMinimize(boolean state);

        void onHangup();

        void switchCamera();

        boolean toggleVideo();

        boolean toggleAudio();

        void changeCaptureFormat(int width, int height, int framerate);
    }

    public ControlsListener listener;
    public TextView statusView;
    public String statusText = "";

    public void setControlsListener(ControlsListener listener) {
        this.listener = listener;
    }

    public void setStatusText(String text) {
        statusText = text;
        // statusView is null until onCreateView runs, so text set earlier is only stored.
        if (statusView != null) statusView.setText(text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_call_controls, container, false);
        statusView = root.findViewById(R.id.call_status);
        statusView.setText(statusText);
        root.findViewById(R.id.button_call_disconnect).setOnClickListener(v -> listener.onHangup());
        // The minimize button always passes true.
        root.findViewById(R.id.button_call_minimize).setOnClickListener(v -> listener.onMinimize(true));
        root.findViewById(R.id.button_call_switch_camera).setOnClickListener(v -> listener.switchCamera());
        Button video = root.findViewById(R.id.button_call_toggle_video);
        // The video button is selected exactly when toggleVideo returns true.
        video.setOnClickListener(v -> video.setSelected(listener.toggleVideo()));
        Button mic = root.findViewById(R.id.button_call_toggle_mic);
        // Inverted: the mic button is selected when toggleAudio returns false.
        mic.setOnClickListener(v -> mic.setSelected(!listener.toggleAudio()));
        // Always asks for the fixed format of 640x480 at 15 frames per second.
        root.findViewById(R.id.button_call_capture_format).setOnClickListener(v -> listener.changeCaptureFormat(640, 480, 15));
        return root;
    }
}
