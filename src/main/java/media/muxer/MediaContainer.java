package media.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.system.ErrnoException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import kotlin.jvm.internal.Intrinsics;

import kotlin.NotImplementedError;

/**
 * Implementations here accept one track, added before start. Writes are valid only between start
 * and stop.
 */
public interface MediaContainer {

    /**
     * @return true if the container provides a seekable output to write data
     */
    boolean isSeekable();

    /**
     * Writes encoded data into the container, can only be called while the
     * container is started.
     *
     * @param track      id of track (as returned by addTrack())
     * @param byteBuffer buffer containing data to write
     * @param bufferInfo buffer information
     */
    void writeSampleData(int track, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo)
            throws ErrnoException, IOException;

    /**
     * Adds a track to the media. Only one track is supported.
     *
     * @param mediaFormat the track's media format.
     * @return the id of the added track
     */
    int addTrack(MediaFormat mediaFormat);

    /**
     * Encodes a single media sample with optional headers, if the container
     * requires it. For example, in case of AAC, a 7 bytes ADTS header has to be
     * added to each encoded frame.
     *
     * @param track      id of track (as returned by addTrack())
     * @param byteBuffer buffer containing data to write
     * @param bufferInfo buffer information
     */
    byte[] encodeSample(int track, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo);

    /**
     * Releases resources
     */
    void release();

    /**
     * Starts the container
     */
    void start();

    /**
     * Stops the container
     */
    void stop();

    /**
     * Default implementations for subclasses
     */
    final class MediaContainerDefaults {

        /**
         * By default returns false, i.e. the output is not seekable.
         *
         * @return whether the container supports seeking
         */
        public static boolean isSeekable(MediaContainer mediaContainer) {
            // MediaMuxerContainer and WavContainer both report this default.
            return false;
        }

        /**
         * Not implemented by default, always throws {@link NotImplementedError}.
         *
         * @param track      id of track (as returned by addTrack())
         * @param byteBuffer buffer containing data to write
         * @param bufferInfo buffer information
         */
        public static byte[] encodeSample(MediaContainer mediaContainer, int track, ByteBuffer byteBuffer,
                                          MediaCodec.BufferInfo bufferInfo) {
            Intrinsics.checkNotNullParameter(byteBuffer, "byteBuffer");
            Intrinsics.checkNotNullParameter(bufferInfo, "bufferInfo");
            throw new NotImplementedError();
        }

        /**
         * "rw" creates the file if it is missing. Truncating to zero keeps old bytes from
         * lingering past the new, shorter output.
         */
        public static RandomAccessFile openFile(MediaContainer mediaContainer, String path) throws IOException {
            Intrinsics.checkNotNullParameter(path, "path");
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            file.setLength(0);
            return file;
        }
    }
}
