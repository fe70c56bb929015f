/*
 * Adapts Android's MediaMuxer to the container interface. addTrack creates the muxer at the stored
 * path and output format and adds the track; start, writeSampleData and stop then act on it. Two
 * flags gate these calls so the lifecycle runs one way, from new to started to stopped, and cannot
 * restart. Calls made out of order are ignored rather than rejected, and release stops and frees
 * the muxer.
 */
package media.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;

public final class MediaMuxerContainer implements MediaContainer {
    private final String path;
    private final int outputFormat;
    private MediaMuxer muxer;
    /**
     * stopped stays true after stop, which is what blocks start and addTrack afterwards.
     */
    private AtomicBoolean started;
    private AtomicBoolean stopped;

    public MediaMuxerContainer(String path, int outputFormat) {
        Intrinsics.checkNotNullParameter(path, "path");
        this.path = path;
        this.outputFormat = outputFormat;

        this.started = new AtomicBoolean(false);
        this.stopped = new AtomicBoolean(false);
    }

    @Override
    public boolean isSeekable() {
        return MediaContainerDefaults.isSeekable(this);
    }

    @Override
    public void writeSampleData(int track, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        Intrinsics.checkNotNullParameter(byteBuffer, "byteBuffer");
        Intrinsics.checkNotNullParameter(bufferInfo, "bufferInfo");
        if (this.started.get() && !this.stopped.get()) {
            MediaMuxer mediaMuxer = this.muxer;
            if (mediaMuxer != null) {
                // Samples are dropped silently before start, after stop, or while no muxer exists.
                mediaMuxer.writeSampleData(track, byteBuffer, bufferInfo);
            }
        }
    }

    @Override
    public int addTrack(MediaFormat mediaFormat) {
        try {
            Intrinsics.checkNotNullParameter(mediaFormat, "mediaFormat");
            if (!this.started.get() && !this.stopped.get()) {
                this.muxer = new MediaMuxer(this.path, this.outputFormat);
                MediaMuxer mediaMuxer = this.muxer;
                Intrinsics.checkNotNull(mediaMuxer);
                return mediaMuxer.addTrack(mediaFormat);
            }
            // Once the container is started or stopped, addTrack returns -1 instead of throwing.
            return -1;
        } catch (Throwable throwable) {
            // MediaMuxer's constructor throws IOException, which is rethrown unchecked and
            // unchanged because addTrack declares no checked exceptions.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public byte[] encodeSample(int track, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        return MediaContainerDefaults.encodeSample(this, track, byteBuffer, bufferInfo);
    }

    @Override
    public void release() {
        // stop does nothing unless the container is started and not yet stopped, so release also
        // frees a muxer that was never started.
        stop();
        MediaMuxer mediaMuxer = this.muxer;
        if (mediaMuxer != null) {
            mediaMuxer.release();
        }
        this.muxer = null;
    }

    @Override
    public void start() {
        if (!this.started.get() && !this.stopped.get()) {
            // The flag is set even when no muxer exists, and in that case later writes are
            // ignored.
            this.started.set(true);
            MediaMuxer mediaMuxer = this.muxer;
            if (mediaMuxer != null) {
                mediaMuxer.start();
            }
        }
    }

    @Override
    public void stop() {
        if (this.started.get() && !this.stopped.get()) {
            this.started.set(false);
            this.stopped.set(true);
            MediaMuxer mediaMuxer = this.muxer;
            if (mediaMuxer != null) {
                mediaMuxer.stop();
            }
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
