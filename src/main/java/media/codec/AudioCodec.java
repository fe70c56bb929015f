/*
 * Base of the audio output formats. A subclass names its MIME type, says whether it is usable,
 * builds the MediaFormat from a CodecConfig, and opens the container that will take the encoded
 * samples. The protected helpers fill common format keys and snap a requested bitrate to a
 * supported value.
 */
package media.codec;

import android.media.MediaFormat;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;

import media.config.CodecConfig;
import media.muxer.MediaContainer;

/**
 * An output format of the audio encoder: the MediaFormat it records with and the container that
 * takes its samples.
 */
public abstract class AudioCodec
{
    /**
     * The marker argument is ignored; `WavCodecConfig` passes null.
     */
    public AudioCodec(DefaultConstructorMarker marker)
    {
    }

    public abstract String getMimeType();

    public abstract boolean isEnabled();

    public abstract MediaFormat createFormat(CodecConfig config);

    public abstract MediaContainer createContainer(String path) throws IOException, IllegalAccessException;

    protected void applySampleRate(MediaFormat format, int sampleRate)
    {
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
    }

    protected void applyChannelCount(MediaFormat format, int channelCount)
    {
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
    }

    /**
     * Returns the value of the table nearest to the wanted one.
     */
    protected int pickBitrate(int[] table, int wanted)
    {
        int best = table[0];
        for (int bitrate : table)
            if (Math.abs(bitrate - wanted) < Math.abs(best - wanted))
                best = bitrate;
        return best;
    }
}
