/*
 * Checks the audio encoder's output paths on Robolectric: AAC streamed to a listener as ADTS
 * frames, AAC written to a file through the media muxer, and raw PCM written as a WAV file. It
 * also checks the ADTS header packing and the formats each codec config builds. A shadow of
 * android.system.Os routes write, truncate and seek to the host file system so that file-backed
 * containers really produce bytes. Every output is read back and compared against sizes derived
 * from the number of samples written.
 */
package media;

import static org.junit.Assert.*;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

import media.codec.AacCodecConfig;
import media.codec.AmrNbCodecConfig;
import media.codec.WavCodecConfig;
import media.config.CodecConfig;
import media.encoder.AudioEncoderListener;
import media.encoder.MediaAudioEncoder;
import media.muxer.AdtsContainer;
import media.muxer.MediaContainer;
import media.muxer.MediaMuxerContainer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaAudioEncoderTest.HostOs.class)
public class MediaAudioEncoderTest {
    /** Robolectric leaves Os.write and Os.ftruncate empty: these reach the host's file instead. */
    @Implements(Os.class)
    public static class HostOs {
        /**
         * Each call opens a fresh channel on the same descriptor, so the file position is shared
         * through the descriptor rather than kept in the shadow.
         */
        private static FileChannel channel(FileDescriptor fd) { return new FileOutputStream(fd).getChannel(); }

        @Implementation protected static int write(FileDescriptor fd, ByteBuffer buffer) throws IOException {
            return channel(fd).write(buffer);
        }

        @Implementation protected static void ftruncate(FileDescriptor fd, long length) throws IOException {
            channel(fd).truncate(length);
        }

        @Implementation protected static long lseek(FileDescriptor fd, long offset, int whence) throws IOException {
            FileChannel channel = channel(fd);
            // Only SEEK_SET is taken as absolute. Any other whence moves relative to the current
            // position, and the new position is returned.
            return channel.position(whence == OsConstants.SEEK_SET ? offset : channel.position() + offset).position();
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    /**
     * Streamed output collects in stream, and any encoder error fails the test at once.
     */
    private final AudioEncoderListener listener = new AudioEncoderListener() {
        @Override public void onData(byte[] bytes) { stream.write(bytes, 0, bytes.length); }
        @Override public void onError(Exception e) { fail(e.toString()); }
    };

    private static byte[] samples(int n) {
        byte[] b = new byte[n];
        // Byte i holds (byte) i, so any output byte can be traced back to its sample index. Values
        // wrap above 127.
        for (int i = 0; i < n; i++) b[i] = (byte) i;
        return b;
    }

    @Test public void aacWithoutPathStreamsAdtsFramesBetweenStartAndStop() throws Exception {
        CodecConfig config = new CodecConfig(44100, 2, 128000, "aacLc", null);
        AacCodecConfig aac = new AacCodecConfig();
        MediaFormat format = aac.createFormat(config);
        format.setInteger("x-frame-size-in-bytes", 4);
        MediaAudioEncoder encoder = new MediaAudioEncoder(config, aac, format, listener);
        // This write happens before start and is dropped, as is the one after stop.
        encoder.write(samples(10));
        encoder.start();
        encoder.write(samples(100));
        encoder.stop();
        encoder.write(samples(10));
        byte[] out = stream.toByteArray();
        // 107 bytes is one 7-byte ADTS header plus the 100 samples written between start and stop.
        // The last byte is therefore sample 99.
        assertEquals(107, out.length);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xF9, 0x50, (byte) 0x80, 0x0D, 0x7F, (byte) 0xFC},
                java.util.Arrays.copyOf(out, 7));
        assertEquals(99, out[106]);
    }

    @Test public void aacWithPathWritesSamplesThroughMediaMuxer() throws Exception {
        File file = tmp.newFile("voice.m4a");
        CodecConfig config = new CodecConfig(44100, 1, 64000, "aacLc", file.getPath());
        AacCodecConfig aac = new AacCodecConfig();
        MediaFormat format = aac.createFormat(config);
        format.setInteger("x-frame-size-in-bytes", 2);
        MediaAudioEncoder encoder = new MediaAudioEncoder(config, aac, format, listener);
        encoder.start();
        encoder.write(samples(64));
        encoder.write(samples(32));
        encoder.stop();
        // With a path, nothing reaches the listener. The file holds exactly the 64 + 32 = 96
        // sample bytes written.
        assertEquals(0, stream.size());
        assertEquals(96, Files.readAllBytes(file.toPath()).length);
    }

    @Test public void pcmWithPathWritesWavFile() throws Exception {
        File file = tmp.newFile("voice.wav");
        CodecConfig config = new CodecConfig(16000, 1, 0, "pcm", file.getPath());
        WavCodecConfig wav = new WavCodecConfig();
        // Bitrate 0 is passed for PCM.
        MediaAudioEncoder encoder = new MediaAudioEncoder(config, wav, wav.createFormat(config), listener);
        encoder.start();
        encoder.write(samples(1000));
        encoder.stop();
        ByteBuffer wavBytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 1044 is a 44-byte header plus 1000 data bytes. The RIFF size of 1036 is the file length
        // minus the 8-byte RIFF prefix.
        assertEquals(1044, wavBytes.limit());
        assertEquals("RIFF", new String(wavBytes.array(), 0, 4));
        assertEquals(1036, wavBytes.getInt(4));
        assertEquals("WAVEfmt ", new String(wavBytes.array(), 8, 8));
        assertEquals(1, wavBytes.getShort(22));          // channels
        assertEquals(16000, wavBytes.getInt(24));        // sample rate
        // Byte rate is 16000 Hz × 1 channel × 2 bytes = 32000, and block align is 1 × 2 = 2.
        assertEquals(32000, wavBytes.getInt(28));        // byte rate
        assertEquals(2, wavBytes.getShort(32));          // block align
        assertEquals(16, wavBytes.getShort(34));         // bits per sample
        assertEquals("data", new String(wavBytes.array(), 36, 4));
        assertEquals(1000, wavBytes.getInt(40));
        // Data starts at offset 44, so the byte at 44 + 5 is sample 5.
        assertEquals(5, wavBytes.get(44 + 5));
    }

    @Test public void adtsHeaderCarriesRateIndexChannelsAndLongFrameLength() {
        AdtsContainer adts = new AdtsContainer(48000, 1, 2);
        adts.addTrack(new MediaFormat());
        adts.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The payload is 3000 bytes starting at offset 3 of the buffer. The frame is 7 + 3000 =
        // 3007 bytes.
        info.set(3, 3000, 0, 0);
        byte[] frame = adts.encodeSample(0, ByteBuffer.wrap(samples(3003)), info);
        assertEquals(3007, frame.length);
        assertEquals(0x4C, frame[2] & 0xFF);               // LC, index 3 (48000), channel high bit 0
        assertEquals(0x41, frame[3] & 0xFF);               // channel low bits 01, length bits 12..11
        // The 13-bit length is spread over bytes 3 to 5. 3007 exceeds 11 bits, so the two high
        // bits held in byte 3 are exercised.
        assertEquals(3007, ((frame[3] & 3) << 11) | ((frame[4] & 0xFF) << 3) | ((frame[5] & 0xFF) >> 5));
        assertEquals(3, frame[7]);                         // payload read from the buffer's offset
    }

    @Test public void aacFormatSetsProfileOnlyForKnownEncoderNames() {
        AacCodecConfig aac = new AacCodecConfig();
        MediaFormat he = aac.createFormat(new CodecConfig(22050, 1, 32000, "aacHe", null));
        // 5 is the AACObjectHE profile constant. For an encoder name it does not know, the config
        // leaves the profile key out entirely.
        assertEquals(5, he.getInteger(MediaFormat.KEY_AAC_PROFILE));
        MediaFormat other = new AacCodecConfig().createFormat(new CodecConfig(22050, 1, 32000, "opus", null));
        assertFalse(other.containsKey(MediaFormat.KEY_AAC_PROFILE));
    }

    @Test public void amrNbForcesNarrowbandAndPicksNearestModeBitrate() throws Exception {
        AmrNbCodecConfig amr = new AmrNbCodecConfig();
        MediaFormat format = amr.createFormat(new CodecConfig(44100, 2, 7000, "amrNb", null));
        assertEquals(8000, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(1, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // AMR-NB is forced to 8000 Hz mono. 7000 snaps to 6700, which is nearer than 7400, while
        // 64000 clamps to the top mode 12200 and 0 clamps to the lowest mode 4750.
        assertEquals(6700, format.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(12200, amr.createFormat(new CodecConfig(8000, 1, 64000, "amrNb", null)).getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(4750, amr.createFormat(new CodecConfig(8000, 1, 0, "amrNb", null)).getInteger(MediaFormat.KEY_BIT_RATE));
        MediaContainer container = amr.createContainer(tmp.newFile("voice.3gp").getPath());
        assertTrue(container instanceof MediaMuxerContainer);
        // AMR needs a file path: with one it gets a muxer container, and with null it throws.
        assertThrows(IllegalArgumentException.class, () -> amr.createContainer(null));
    }
}
