/*
 * Immutable request for one recording, set in the constructor and read only through getters.
 * Nothing is checked here, so values are passed on exactly as given.
 */
package media.config;

/**
 * What a recording asks of the encoder: rate, channels, bitrate, the encoder's name ("aacLc",
 * "aacEld", "aacHe", ...) and the output file path, null for a stream.
 */
public final class CodecConfig
{
    private final int sampleRate;
    /**
     * `WavCodecConfig` multiplies this by 2 to get its frame size in bytes, so it should be at
     * least 1.
     */
    private final int channelCount;
    private final int bitRate;
    /**
     * Kept as a plain string, so an unknown encoder name is not rejected here.
     */
    private final String encoder;
    private final String output;

    public CodecConfig(int sampleRate, int channelCount, int bitRate, String encoder, String output)
    {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitRate = bitRate;
        this.encoder = encoder;
        this.output = output;
    }

    public int getSampleRate()
    {
        return sampleRate;
    }

    public int getChannelCount()
    {
        return channelCount;
    }

    public int getBitRate()
    {
        return bitRate;
    }

    public String getEncoder()
    {
        return encoder;
    }

    public String getOutput()
    {
        return output;
    }
}
