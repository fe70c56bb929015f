package app.chat.ui;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import app.core.IMKit;

import app.ui.LayoutRes;
import app.ui.PickerOptions;
import app.ui.ViewIds;

import java.io.File;
import java.io.IOException;
import java.util.Timer;

/**
 * A simple {@link Fragment} subclass.
 */
public class VoiceRecorderFragment extends Fragment {
    public String fileName = null;
    public MediaRecorder recorder = null;
    public View rootView;
    public AppCompatTextView timerText;
    public AppCompatImageView micButton;
    public RecordListener recordListener;
    public Timer durationTimer;
    public long durationSeconds = 0;
    public Handler mainHandler;
    public boolean recording = false;

    public VoiceRecorderFragment() {
        // Required empty public constructor
    }

    /**
     * Tears the recorder down, stops the duration timer, then hands the recorded file and its
     * duration to the listener. The file is delivered only when getContext() is non-null, so if that check
     * fails the recording stays on disk and no one is notified.
     */
    public static void stopMediaRecorder(VoiceRecorderFragment fragment) {
        IMKit.logDebug("IMVoiceRecorder", "stopMediaRecorder");
        MediaRecorder mediaRecorder = fragment.recorder;
        if (mediaRecorder != null) {
            // The recorder must be stopped before reset and release. A stop right after the start,
            // with no audio written, throws; the recorder is still reset and released. The field
            // is set to null whether or not a recorder existed, so a second call skips straight to
            // the timer and listener steps.
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e("IMVoiceRecorder", "stop", e);
            }
            fragment.recorder.reset();
            fragment.recorder.release();
        }
        fragment.recorder = null;
        Timer timer = fragment.durationTimer;
        if (timer != null) {
            timer.cancel();
            fragment.durationTimer = null;
        }
        if (fragment.getContext() == null) {
            Log.e("IMVoiceRecorder", "Fragment is gone");
        } else {
            File recordedFile = fragment.getContext().getFileStreamPath(fragment.fileName);
            IMKit.logDebug("IMVoiceRecorder", "file length = " + recordedFile.length());
            RecordListener listener = fragment.recordListener;
            if (listener != null) {
                // durationSeconds is whatever the timer reached, since it is reset to 0 only when a
                // new recording starts.
                listener.onRecorded(recordedFile, fragment.durationSeconds);
            }
        }
    }

    /**
     * Returns the value it stores, so it can be used inside an expression.
     */
    public static boolean setRecording(VoiceRecorderFragment fragment, boolean recording) {
        fragment.recording = recording;
        return recording;
    }

    /**
     * Each call writes to a new file, "tmpvoice-<current millis>.m4a", under the path from
     * getFileStreamPath. The recorder field is assigned before prepare(), so if prepare() or
     * start() throws IOException it still holds the unstarted recorder.
     */
    public static void startMediaRecorder(VoiceRecorderFragment fragment) throws IOException {
        IMKit.logDebug("IMVoiceRecorder", "startMediaRecorder");
        if (fragment.getContext() == null) {
            Log.e("IMVoiceRecorder", "Fragment is gone");
        } else {
            fragment.fileName = "tmpvoice-" + System.currentTimeMillis() + ".m4a";
            fragment.recorder = new MediaRecorder();
            // MediaRecorder requires this order: audio source, then output format, then output
            // file and encoder, then prepare and start.
            fragment.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            fragment.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            fragment.recorder.setOutputFile(fragment.getContext().getFileStreamPath(fragment.fileName).getAbsolutePath());
            fragment.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Caps a clip at 180000 ms (3 minutes), recorded as mono AAC at 44100 Hz and 64000
            // bit/s.
            fragment.recorder.setMaxDuration(180000);
            fragment.recorder.setAudioSamplingRate(44100);
            fragment.recorder.setAudioChannels(1);
            fragment.recorder.setAudioEncodingBitRate(64000);
            fragment.recorder.setOnErrorListener(new RecorderErrorListener(fragment));
            fragment.recorder.setOnInfoListener(new RecorderInfoListener(fragment));
            fragment.recorder.prepare();
            fragment.recorder.start();
            fragment.durationSeconds = 0;
            // Any earlier timer is cancelled so only one task drives the duration. The new one
            // first runs after 1000 ms and then every 1000 ms.
            Timer timer = fragment.durationTimer;
            if (timer != null) {
                timer.cancel();
            }
            fragment.durationTimer = new Timer();
            fragment.durationTimer.scheduleAtFixedRate(new RecordTimerTask(fragment), 1000, 1000);
        }
    }

    public static VoiceRecorderFragment newInstance() {
        VoiceRecorderFragment fragment = new VoiceRecorderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(LayoutRes.voice_recorder, container, false);
        timerText = rootView.findViewById(ViewIds.record_time);
        micButton = rootView.findViewById(ViewIds.record_button);
        micButton.setColorFilter(PickerOptions.getInstance().getIconColor());
        if (IMKit.getInstance().isConnected()) {
            micButton.setOnClickListener(new VoiceToggleListener(this));
        } else {
            micButton.setOnTouchListener(new VoiceTouchListener(this));
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseRecorder();
        if (durationTimer != null) {
            durationTimer.cancel();
            durationTimer = null;
        }
    }

    public void setRecordListener(RecordListener listener) {
        recordListener = listener;
    }

    /**
     * Only releases the recorder. It does not stop it, cancel the timer or notify the listener.
     */
    public void releaseRecorder() {
        if(recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    public interface RecordListener {
        void onRecorded(File file, long durationSeconds);
    }
}
