/*
 * Describes raw 16-bit PCM for WAV recording. `createFormat` sets the MIME type, sample rate and
 * channel count, and works out the frame size. `createContainer` then opens a WavContainer with
 * that size.
 */
package media.codec;

import android.media.MediaFormat;

import java.io.IOException;

import media.config.CodecConfig;

import media.muxer.MediaContainer;
import media.muxer.WavContainer;

/**
 * 16-bit PCM written into a WAV file. The frame size in bytes is what MediaAudioEncoder counts
 * frames by and what WavContainer takes as its block align.
 */
public final class WavCodecConfig extends AudioCodec
{
    private final String mimeType = "audio/raw";
    /**
     * Starts at 4 bytes, i.e. two 16-bit channels. `createFormat` overwrites it, so it must run
     * before `createContainer` for any other channel count.
     */
    private int frameSize = 4;

    public WavCodecConfig()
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
        return true;
    }

    @Override
    public MediaContainer createContainer(String filePath) throws IOException
    {
        return new WavContainer(filePath, frameSize);
    }

    @Override
    public MediaFormat createFormat(CodecConfig config)
    {
        MediaFormat format = new MediaFormat();

        format.setString(MediaFormat.KEY_MIME, getMimeType());
        applySampleRate(format, config.getSampleRate());
        applyChannelCount(format, config.getChannelCount());
        // Two bytes per 16-bit sample times the channels. Mono gives 2 and stereo gives 4.
        frameSize = config.getChannelCount() * 2;
        // Custom key, not a MediaFormat constant, so the frame size travels with the format
        // itself.
        format.setInteger("x-frame-size-in-bytes", frameSize);

        return format;
    }
}
