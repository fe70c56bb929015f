/*
 * Writes PCM samples to a WAV file whose 44-byte header is filled in only at the end. The
 * constructor opens and truncates the file, and addTrack records the channel count and sample rate
 * from the format. start truncates again and moves to offset 44, then each writeSampleData appends
 * a buffer at the current offset. stop seeks back, writes the header sized from the final offset,
 * and closes the file. Checked I/O and errno exceptions from start and stop are rethrown
 * unchecked.
 */
package media.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.Pair;

public final class WavContainer implements MediaContainer {
    public static final Companion companion;
    private static final byte[] dataChunk;
    private static final byte[] fmtChunk;
    private static final byte[] riffHeader;
    private static final byte[] waveHeader;
    private final int bitsPerSample;
    private int channelCount;
    private final RandomAccessFile file;
    private boolean started;
    private int sampleRate;
    private int trackId;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        companion = new Companion(null);
        // ASCII chunk IDs of the RIFF/WAVE layout, written verbatim into the header.
        riffHeader = new byte[]{(byte) 'R', (byte) 'I', (byte) 'F', (byte) 'F'};
        waveHeader = new byte[]{(byte) 'W', (byte) 'A', (byte) 'V', (byte) 'E'};
        fmtChunk = new byte[]{(byte) 'f', (byte) 'm', (byte) 't', (byte) ' '};
        dataChunk = new byte[]{(byte) 'd', (byte) 'a', (byte) 't', (byte) 'a'};
    }

    public WavContainer(String path, int bitsPerSample) throws IOException {
        Intrinsics.checkNotNullParameter(path, "path");
        this.bitsPerSample = bitsPerSample;
        this.file = openFile(path);
        this.trackId = -1;
    }

    private final ByteBuffer buildWavHeader(long fileSize) {
        ByteBuffer buffer = ByteBuffer.allocate(44);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Positions of Integer.MAX_VALUE or more would overflow the int cast, so both sizes are
        // written as 0. Otherwise a 1044-byte file gives a RIFF size of 1036 and a data size of
        // 1000.
        Pair<Integer, Integer> sizes = fileSize >= Integer.MAX_VALUE ? new Pair<>(0, 0) : new Pair<>(((int) fileSize) - 8, ((int) fileSize) - 44);
        int riffChunkSize = sizes.getFirst();
        int dataSize = sizes.getSecond();
        buffer.put(riffHeader);
        buffer.putInt(riffChunkSize);
        buffer.put(waveHeader);
        buffer.put(fmtChunk);
        // A 16-byte fmt chunk with format tag 1, which is uncompressed PCM.
        buffer.putInt(16);
        buffer.putShort((short) 1);
        buffer.putShort((short) this.channelCount);
        buffer.putInt(this.sampleRate);
        // Byte rate, block align and bits per sample all derive from bitsPerSample as given; with
        // 4, 2 channels and 44100 Hz they come out as 176400, 4 and 16. The division by
        // channelCount relies on addTrack having set it, which stop ensures by building the header
        // only when a track exists.
        buffer.putInt(this.sampleRate * this.bitsPerSample);
        buffer.putShort((short) this.bitsPerSample);
        buffer.putShort((short) ((this.bitsPerSample / this.channelCount) * 8));
        buffer.put(dataChunk);
        buffer.putInt(dataSize);
        ((Buffer) buffer).flip();
        return buffer;
    }

    @Override
    public boolean isSeekable() {
        return MediaContainerDefaults.isSeekable(this);
    }

    @Override
    public void writeSampleData(int track, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) throws ErrnoException, IOException {
        Intrinsics.checkNotNullParameter(byteBuffer, "byteBuffer");
        Intrinsics.checkNotNullParameter(bufferInfo, "bufferInfo");
        if (this.started) {
            int index = this.trackId;
            if (index < 0) {
                throw new IllegalStateException("No track has been added");
            } else if (index != track) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Invalid track: ");
                stringBuilder.append(track);
                throw new IllegalStateException(stringBuilder.toString());
            } else {
                // Os.write sends the bytes from the buffer's position up to its limit, at the
                // file's current offset.
                Os.write(this.file.getFD(), byteBuffer);
                return;
            }
        }
        throw new IllegalStateException("Container not started");
    }

    @Override
    public int addTrack(MediaFormat mediaFormat) {
        Intrinsics.checkNotNullParameter(mediaFormat, "mediaFormat");
        if (!this.started) {
            if (this.trackId < 0) {
                this.trackId = 0;
                // The channel count and sample rate feed the header built in stop.
                this.channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                this.sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                return this.trackId;
            }
            throw new IllegalStateException("Track already added");
        }
        throw new IllegalStateException("Container already started");
    }

    @Override
    public byte[] encodeSample(int track, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        return MediaContainerDefaults.encodeSample(this, track, byteBuffer, bufferInfo);
    }

    public RandomAccessFile openFile(String path) throws IOException {
        return MediaContainerDefaults.openFile(this, path);
    }

    @Override
    public void release() {
        // On a started container, release goes through stop, which writes the header and closes
        // the file.
        if (this.started) {
            stop();
        } else {
            // A container never started still holds the file opened by the constructor.
            try {
                this.file.close();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
    }

    @Override
    public void start() {
        try {
            if (!this.started) {
                // Truncation drops any earlier content before the header space is reserved.
                Os.ftruncate(this.file.getFD(), 0);
                // Leave room for the header, which is written on stop
                Os.lseek(this.file.getFD(), 44, OsConstants.SEEK_SET);
                this.started = true;
                return;
            }
            throw new IllegalStateException("Container already started");
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public void stop() {
        try {
            if (this.started) {
                this.started = false;
                // Without a track there are no format values, so the file is closed with no
                // header.
                if (this.trackId >= 0) {
                    // The current offset equals the file size: 44 plus every sample byte written
                    // since start.
                    long position = Os.lseek(this.file.getFD(), 0, OsConstants.SEEK_CUR);
                    ByteBuffer header = buildWavHeader(position);
                    Os.lseek(this.file.getFD(), 0, OsConstants.SEEK_SET);
                    Os.write(this.file.getFD(), header);
                }
                this.file.close();
                return;
            }
            throw new IllegalStateException("Container not started");
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
