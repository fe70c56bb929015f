/*
 * Asks a list of image header parsers, in order, for an image's orientation or its type, and stops
 * at the first parser that gives a definite answer. The public methods take a rewindable file
 * descriptor, an InputStream or a ByteBuffer, wrap that source in a small callback, and pass it to
 * one of two loops. c handles orientation, where -1 means unknown, and g handles type, where
 * UNKNOWN means unknown. The stream variants mark and reset, and the descriptor variants rewind
 * before and after each read, so each parser sees the data from the same starting point.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import streams.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import pool.ArrayPool;

public final class a_2 {

    /**
     * Reads an orientation from one parser, so c can loop over parsers without knowing where the
     * bytes come from.
     */
    private interface f_2 {
        int a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * Type counterpart of f_2, used by g.
     */
    private interface g_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    public static int a(final List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final ArrayPool arrayPool) throws IOException {
        return c(list, new f_2() {
            @Override // com.bumptech.glide.load.a_2.f_2
            public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream recyclableBufferedInputStream = null;
                int orientation;
                try {
                    // rewindAndGet moves the descriptor back to its start before a fresh buffered
                    // stream is opened on it, so each parser reads from the beginning.
                    recyclableBufferedInputStream = new RecyclableBufferedInputStream(new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()), arrayPool);
                    orientation = imageHeaderParser.getOrientation(recyclableBufferedInputStream, arrayPool);
                } catch (Throwable e) {
                    if (recyclableBufferedInputStream != null) {
                        try {
                            recyclableBufferedInputStream.close();
                        } catch (IOException unused2) {
                        }
                    }
                    // Rewinds on failure as well, leaving the descriptor at its start for the next
                    // reader, then rethrows the original error.
                    parcelFileDescriptorRewinder.rewindAndGet();
                    throw e;
                }
                try {
                    recyclableBufferedInputStream.close();
                } catch (IOException unused) {
                }
                parcelFileDescriptorRewinder.rewindAndGet();
                return orientation;
            }
        });
    }

    public static int b(final List<ImageHeaderParser> list, InputStream recyclableBufferedInputStream, final ArrayPool arrayPool) throws IOException {
        // A null stream gives -1, the same answer as no parser recognizing the data.
        if (recyclableBufferedInputStream == null) {
            return -1;
        }
        // Each parser must reread the header, which needs mark/reset; a stream without it is
        // wrapped in a buffered stream backed by the array pool.
        if (!recyclableBufferedInputStream.markSupported()) {
            recyclableBufferedInputStream = new RecyclableBufferedInputStream(recyclableBufferedInputStream, arrayPool);
        }
        final InputStream inputStream = recyclableBufferedInputStream;
        // Mark limit of 5242880 bytes (5 MiB). Under the InputStream contract, a parser that reads
        // past this before reset may invalidate the mark, and reset can then throw.
        inputStream.mark(5242880);
        return c(list, new f_2() {
            @Override // com.bumptech.glide.load.a_2.f_2
            public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(inputStream, arrayPool);
                } finally {
                    // Reset sits in finally, so the next parser and the caller start at the marked
                    // position even when this parser throws.
                    inputStream.reset();
                }
            }
        });
    }

    /**
     * Returns the first result other than -1. For example, if parsers answer -1 and then 6, the
     * result is 6 and a third parser is never called. An empty list, or all parsers answering -1,
     * gives -1, and an exception from any parser ends the loop and propagates.
     */
    private static int c(List<ImageHeaderParser> list, f_2 orientationParser) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int orientation = orientationParser.a(list.get(i));
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    /**
     * Same descriptor handling as a, but each parser is asked for the image type.
     */
    public static ImageHeaderParser.ImageType d(final List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final ArrayPool arrayPool) throws IOException {
        return g(list, new g_2() {
            @Override // com.bumptech.glide.load.a_2.g_2
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream recyclableBufferedInputStream = null;
                ImageHeaderParser.ImageType type;
                try {
                    recyclableBufferedInputStream = new RecyclableBufferedInputStream(new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()), arrayPool);
                    type = imageHeaderParser.getType(recyclableBufferedInputStream);
                } catch (Throwable e) {
                    if (recyclableBufferedInputStream != null) {
                        try {
                            recyclableBufferedInputStream.close();
                        } catch (IOException unused2) {
                        }
                    }
                    parcelFileDescriptorRewinder.rewindAndGet();
                    throw e;
                }
                try {
                    recyclableBufferedInputStream.close();
                } catch (IOException unused) {
                }
                parcelFileDescriptorRewinder.rewindAndGet();
                return type;
            }
        });
    }

    public static ImageHeaderParser.ImageType e(final List<ImageHeaderParser> list, InputStream recyclableBufferedInputStream, final ArrayPool arrayPool) throws IOException {
        // A null stream gives UNKNOWN; otherwise the mark/reset handling matches b.
        if (recyclableBufferedInputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!recyclableBufferedInputStream.markSupported()) {
            recyclableBufferedInputStream = new RecyclableBufferedInputStream(recyclableBufferedInputStream, arrayPool);
        }
        final InputStream inputStream = recyclableBufferedInputStream;
        inputStream.mark(5242880);
        return g(list, new g_2() {
            @Override // com.bumptech.glide.load.a_2.g_2
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(inputStream);
                } finally {
                    inputStream.reset();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType f(List<ImageHeaderParser> list, final ByteBuffer byteBuffer) throws IOException {
        // A null buffer gives UNKNOWN. Unlike the stream and descriptor variants, no mark, reset
        // or rewind is done: each parser gets the same buffer object.
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return g(list, new g_2() {
            @Override // com.bumptech.glide.load.a_2.g_2
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                return imageHeaderParser.getType(byteBuffer);
            }

        });
    }

    /**
     * Returns the first type other than UNKNOWN; if the second parser answers with a known type, a
     * third is never consulted. An empty list, or all parsers answering UNKNOWN, gives UNKNOWN.
     */
    private static ImageHeaderParser.ImageType g(List<ImageHeaderParser> list, g_2 typeParser) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = typeParser.a(list.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
