/*
 * Describes AMR-NB encoding: the format is fixed at 8000 Hz mono, and the requested bitrate is
 * passed through the inherited pickBitrate together with the eight mode rates below. Output goes
 * only to a file, in a 3GPP container written by MediaMuxer.
 */
package media.codec;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import media.config.CodecConfig;

import media.muxer.MediaContainer;
import media.muxer.MediaMuxerContainer;

public final class AmrNbCodecConfig extends AudioCodec
{
    private final String mimeType = "audio/3gpp";

    /**
     * Bitrates in bits per second of the eight AMR-NB modes, in ascending order, as named by the
     * trailing comments.
     */
    private final int[] bitrates = new int[]{
        4750,  // MR475
        5150,  // MR515
        5900,  // MR59
        6700,  // MR67
        7400,  // MR74
        7950,  // MR795
        10200, // MR102
        12200, // MR122
    };

    private boolean enabled;

    public AmrNbCodecConfig()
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
    public MediaContainer createContainer(String filePath) throws IllegalAccessException
    {
        // The path is checked first, so a null path gives an unchecked IllegalArgumentException
        // even on old devices. Only a valid path on API levels below 26 gives the declared
        // IllegalAccessException.
        if (filePath == null)
            throw new IllegalArgumentException("Path not provided. Stream is not supported.");
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            throw new IllegalAccessException("AmrNb requires min API version: 26");
        else
            return new MediaMuxerContainer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP);
    }

    @Override
    public MediaFormat createFormat(CodecConfig config)
    {
        MediaFormat format = new MediaFormat();

        format.setString(MediaFormat.KEY_MIME, getMimeType());
        // The sample rate and channel count are fixed here, and the config's own values for them
        // are ignored.
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, pickBitrate(bitrates, config.getBitRate()));

        return format;
    }
}
