/*
 * Frames raw AAC output as ADTS. encodeSample copies one encoded frame out of the codec buffer and
 * prefixes it with a 7-byte header built from the sample rate, channel configuration and profile
 * given at construction. A started flag and a single track index enforce the call order: addTrack,
 * start, then per-frame calls, then stop. writeSampleData only checks that order and the track id.
 */
package media.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class AdtsContainer implements MediaContainer {
    private boolean started;
    private final int channelConfig;
    private final int profile;
    private final int sampleRate;
    private final int[] sampleRateTable;
    private int trackIndex;

    public AdtsContainer(int sampleRate, int channelConfig, int profile) {
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.profile = profile;
        // Ordered as the ADTS sampling-frequency index table, so a rate's position is the 4-bit
        // index the header stores; for example, 44100 sits at 4.
        this.sampleRateTable = new int[]{96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
        this.trackIndex = -1;
    }

    private final byte[] buildAdtsHeader(int size) {
        // The ADTS frame length is 13 bits and counts the 7-byte header, so a 371-byte frame gives
        // 378.
        int frameLength = size + 7;
        // indexOf returns -1 for a rate that is not in the table.
        int rateIndex = sampleRateIndex(this.sampleRate);
        byte[] header = new byte[7];
        header[0] = -1;
        header[1] = -7;
        // Profile minus one fills the top two bits, followed by the rate index and the channel
        // config's high bit. For example, profile 2, 44100 Hz and 2 channels give 64 + 16 + 0 =
        // 80.
        header[2] = (byte) (((this.profile - 1) << 6) + (rateIndex << 2) + (this.channelConfig >> 2));
        // A frame length of 378 splits into 378 >> 11 = 0 here and (378 & 2047) >> 3 = 47 in the
        // next byte. Then (378 & 7) << 5 = 64 goes into the top bits of byte 5, with 31 filling
        // its low five bits.
        header[3] = (byte) (((this.channelConfig & 3) << 6) + (frameLength >> 11));
        header[4] = (byte) ((frameLength & 2047) >> 3);
        header[5] = (byte) (((frameLength & 7) << 5) + 31);
        header[6] = -4;
        return header;
    }

    private final int sampleRateIndex(int rate) {
        return ArraysKt.indexOf(this.sampleRateTable, rate);
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public void writeSampleData(int track, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        Intrinsics.checkNotNullParameter(byteBuffer, "byteBuffer");
        Intrinsics.checkNotNullParameter(bufferInfo, "bufferInfo");
        if (this.started) {
            int index = this.trackIndex;
            if (index < 0) {
                throw new IllegalStateException("No track has been added");
            } else if (index != track) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Invalid track: ");
                stringBuilder.append(track);
                throw new IllegalStateException(stringBuilder.toString());
            }
        } else {
            throw new IllegalStateException("Container not started");
        }
    }

    @Override
    public int addTrack(MediaFormat mediaFormat) {
        Intrinsics.checkNotNullParameter(mediaFormat, "mediaFormat");
        if (!this.started) {
            if (this.trackIndex < 0) {
                this.trackIndex = 0;
                return 0;
            }
            throw new IllegalStateException("Track already added");
        }
        throw new IllegalStateException("Container already started");
    }

    @Override
    public byte[] encodeSample(int track, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        Intrinsics.checkNotNullParameter(byteBuffer, "byteBuffer");
        Intrinsics.checkNotNullParameter(bufferInfo, "bufferInfo");
        byte[] header = buildAdtsHeader(bufferInfo.size);
        int size = bufferInfo.size;
        byte[] data = new byte[size];
        // Reads size bytes starting at offset, which leaves the buffer's position advanced past
        // the frame.
        byteBuffer.position(bufferInfo.offset);
        byteBuffer.get(data, 0, size);
        return ArraysKt.plus(header, data);
    }

    @Override
    public void release() {
        if (this.started) {
            stop();
        }
    }

    @Override
    public void start() {
        if (!this.started) {
            this.started = true;
            return;
        }
        throw new IllegalStateException("Container already started");
    }

    @Override
    public void stop() {
        if (this.started) {
            this.started = false;
            return;
        }
        throw new IllegalStateException("Container not started");
    }
}
