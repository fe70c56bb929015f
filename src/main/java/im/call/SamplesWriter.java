/*
 * Receives the recorded-audio sample callbacks from WebRTC's JavaAudioDeviceModule, keeping an
 * executor for writes, a lock object, an output stream, a recording flag and a count of bytes
 * written.
 */
package im.call;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

import org.webrtc.audio.JavaAudioDeviceModule;

public class SamplesWriter implements JavaAudioDeviceModule.SamplesReadyCallback {
    public final ExecutorService writerExecutor;
    public final java.lang.Object lock = new java.lang.Object();
    public OutputStream outputStream;
    public boolean recording;

    public long bytesWritten;

    public SamplesWriter(ExecutorService executor) {
        this.writerExecutor = executor;
    }

    @Override
    public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples samples) {
    }

}
