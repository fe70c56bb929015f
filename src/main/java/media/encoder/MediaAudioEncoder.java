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

    private MediaContainer encoder;
    private int bufferIndex;
    private boolean started;
    private long totalFrames;

    public MediaAudioEncoder(CodecConfig config, AudioCodec outputFormat, MediaFormat format, AudioEncoderListener listener) throws IOException, IllegalAccessException {
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(outputFormat, "format");
        Intrinsics.checkNotNullParameter(format, "mediaFormat");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.format = format;
        this.listener = listener;
        bufferInfo = new MediaCodec.BufferInfo();
        // Stays -1 until start adds the track to the container.
        bufferIndex = -1;
        encoder = outputFormat.createContainer(config.getOutput());
        // Both keys must be present in format. A frame size of zero would make write divide by
        // zero.
        frameSize = format.getInteger("x-frame-size-in-bytes");
        sampleRate = format.getInteger("sample-rate");
    }

    private final long getPresentationTimeUs() {
        // Gives microseconds from the frames written so far. For example, 44100 frames at 44100 Hz
        // gives 1000000 µs. Multiplying before dividing keeps sub-second precision.
        return (totalFrames * 1000000) / sampleRate;
    }

    @Override
    public void write(byte[] bytes) throws ErrnoException, IOException {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        if (!started) return;
        ByteBuffer wrap = ByteBuffer.wrap(bytes);
        // Trailing bytes that do not fill a whole frame are not counted. For example, 4098 bytes
        // with frameSize 4 gives 1024 frames.
        int size = wrap.remaining() / frameSize;
        bufferInfo.offset = wrap.position();
        bufferInfo.size = wrap.limit();
        // The timestamp covers only earlier buffers, because totalFrames is advanced after the
        // sample is handled.
        bufferInfo.presentationTimeUs = getPresentationTimeUs();
        // For a seekable container the encoded sample goes back to the listener. Otherwise it is
        // written into the container.
        if (encoder.isSeekable()) {
            AudioEncoderListener audioEncoderListener = listener;
            MediaContainer mediaContainer = encoder;
            int trackIndex = bufferIndex;
            Intrinsics.checkNotNullExpressionValue(wrap, "buffer");
            audioEncoderListener.onData(mediaContainer.encodeSample(trackIndex, wrap, bufferInfo));
        } else {
            MediaContainer mediaContainer2 = encoder;
            int trackIndex2 = bufferIndex;
            Intrinsics.checkNotNullExpressionValue(wrap, "buffer");
            mediaContainer2.writeSampleData(trackIndex2, wrap, bufferInfo);
        }
        totalFrames += size;
    }

    @Override
    public void start() {
        if (started) return;
        // The track is added only once, because the started guard makes repeated start calls do
        // nothing.
        bufferIndex = encoder.addTrack(format);
        encoder.start();
        started = true;
    }

    @Override
    public void stop() {
        if (started) {
            // started is cleared before stopping, so later writes are dropped even if encoder.stop
            // throws.
            started = false;
            encoder.stop();
        }
    }
}
