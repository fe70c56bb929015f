/*
 * Feeds raw audio chunks into a MediaContainer created by the codec for the configured output,
 * stamping each chunk with a presentation time derived from the frames already written. start adds
 * the track and starts the container once, and write ignores chunks before that and after stop.
 * Each chunk either goes through encodeSample with the result sent to the listener, or is written
 * straight into the container, depending on isSeekable.
 */
package media.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.system.ErrnoException;

import kotlin.jvm.internal.Intrinsics;
import media.codec.AudioCodec;
import media.config.CodecConfig;
import media.muxer.MediaContainer;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class MediaAudioEncoder implements AudioEncoder {

    private final MediaFormat format;
    private final int frameSize;
    private final int sampleRate;
    private final MediaCodec.BufferInfo bufferInfo;
    private final AudioEncoderListener listener;

    private MediaContainer container;
    /**
     * Holds -1 until start stores the index returned by addTrack; write passes it to the
     * container.
     */
    private int trackIndex;
    private boolean started;
    /**
     * Running count of frames written; it drives the presentation time and only write changes it,
     * so stop does not reset it.
     */
    private long totalFrames;

    public MediaAudioEncoder(CodecConfig config, AudioCodec codec, MediaFormat format, AudioEncoderListener listener) throws IOException, IllegalAccessException {
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(codec, "format");
        Intrinsics.checkNotNullParameter(format, "mediaFormat");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.format = format;
        this.listener = listener;
        bufferInfo = new MediaCodec.BufferInfo();
        trackIndex = -1;
        container = codec.createContainer(config.getOutput());
        // Bytes per frame, used by write to count frames; getInteger fails here if the format
        // lacks either key.
        frameSize = format.getInteger("x-frame-size-in-bytes");
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    private final long getPresentationTimeUs() {
        // Microseconds from frame count: 96,000 frames at 48,000 Hz give 96,000 × 1,000,000 /
        // 48,000 = 2,000,000 µs. Multiplying before dividing keeps precision in integer
        // arithmetic.
        return (totalFrames * 1000000) / sampleRate;
    }

    @Override
    public void write(byte[] bytes) throws ErrnoException, IOException {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        if (!started) return;
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Whole frames in the chunk: 4,096 bytes with a 4-byte frame size give 1,024, and a
        // trailing partial frame is not counted.
        int frames = buffer.remaining() / frameSize;
        bufferInfo.offset = buffer.position();
        bufferInfo.size = buffer.limit();
        // Taken before totalFrames advances, so the stamp marks the chunk's first frame.
        bufferInfo.presentationTimeUs = getPresentationTimeUs();
        if (container.isSeekable()) {
            Intrinsics.checkNotNullExpressionValue(buffer, "buffer");
            listener.onData(container.encodeSample(trackIndex, buffer, bufferInfo));
        } else {
            Intrinsics.checkNotNullExpressionValue(buffer, "buffer");
            container.writeSampleData(trackIndex, buffer, bufferInfo);
        }
        totalFrames += frames;
    }

    @Override
    public void start() {
        if (started) return;
        // The track is added before the container starts, and the started guard keeps a repeat
        // call from adding it a second time.
        trackIndex = container.addTrack(format);
        container.start();
        started = true;
    }

    @Override
    public void stop() {
        if (started) {
            // started is cleared before stopping, so later writes are dropped even if
            // container.stop throws.
            started = false;
            container.stop();
        }
    }
}
