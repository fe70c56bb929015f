/*
 * Describes AAC encoding: it turns a CodecConfig into a MediaFormat and picks an output container.
 * createFormat, applySampleRate and applyChannelCount record the sample rate, channel count and
 * profile in fields, and createContainer(null) builds an ADTS stream from those fields. With a
 * file path it writes an MPEG-4 file through MediaMuxer instead. If createContainer(null) runs
 * before any format is set up, the defaults of 44100 Hz, 2 channels and profile 2 are used.
 */
package media.codec;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import media.config.CodecConfig;

import media.muxer.AdtsContainer;
import media.muxer.MediaContainer;
import media.muxer.MediaMuxerContainer;

public final class AacCodecConfig extends AudioCodec
{
    private final String mimeType = "audio/mp4a-latm";
    private boolean enabled;
    private int sampleRate = 44100;
    private int channelCount = 2;
    /**
     * Holds the value of AACObjectLC, and it is kept when the config's encoder name matches none
     * of the switch cases.
     */
    private int aacProfile = 2;

    public AacCodecConfig()
    {
        super(null);
    }

    @Override
    public String getMimeType()
    {
        return mimeType;
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    protected void applyChannelCount(MediaFormat format, int channelCount)
    {
        // The superclass updates the format first, and the field then mirrors it for a later
        // stream container.
        super.applyChannelCount(format, channelCount);
        this.channelCount = channelCount;
    }

    @Override
    protected void applySampleRate(MediaFormat format, int sampleRate)
    {
        super.applySampleRate(format, sampleRate);
        this.sampleRate = sampleRate;
    }

    @Override
    public MediaContainer createContainer(String filePath)
    {
        // A null path means streaming output with ADTS headers, which need the rate, channels and
        // profile.
        if (filePath == null)
            return new AdtsContainer(sampleRate, channelCount, aacProfile);
        else
            return new MediaMuxerContainer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    @Override
    public MediaFormat createFormat(CodecConfig config)
    {
        MediaFormat format = new MediaFormat();

        format.setString(MediaFormat.KEY_MIME, getMimeType());
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, config.getSampleRate());
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, config.getChannelCount());
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.getBitRate());
        // An encoder name other than the three listed sets no profile key, leaving the encoder's
        // own default in the format.
        switch (config.getEncoder())
        {
            case "aacLc" :
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                break;
            case "aacEld" :
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectELD);
                break;
            case "aacHe" :
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE);
                break;
        }

        // These are read back from the format just built, so they equal the config's values.
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // With no profile key set, the two-argument getInteger returns the current field, so an
        // unknown encoder name keeps the previous profile.
        aacProfile = format.getInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);

        return format;
    }
}
