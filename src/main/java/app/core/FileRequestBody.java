package app.core;

import android.os.ParcelFileDescriptor;

import ej.c0_2;
import ej.x_2;

import fj.b_2;

import java.io.FileInputStream;
import java.io.IOException;

import sj.b0_2;
import sj.f_2;
import sj.p_2;

/**
 * Request body that streams a file descriptor and reports upload progress.
 */
public class FileRequestBody extends c0_2 {

    public final ParcelFileDescriptor descriptor;
    public final String mediaType;
    public final ChatSession.ProgressListener listener;

    public FileRequestBody(ParcelFileDescriptor descriptor, String mediaType, ChatSession.ProgressListener listener) {
        this.descriptor = descriptor;
        this.mediaType = mediaType;
        this.listener = listener;
    }

    @Override
    public long a() {
        // getStatSize returns -1 when the size is unknown, such as for pipes or sockets.
        return descriptor.getStatSize();
    }

    @Override
    public x_2 b() {
        return x_2.g(mediaType);
    }

    @Override
    public void h(f_2 sink) throws IOException {
        b0_2 source = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(descriptor.getFileDescriptor());
            long total = 0;
            long read;
            try {
                source = p_2.e(fileInputStream);
                final int BUFFER_SIZE = 2048;
                // The loop ends when the call returns -1, and total sums every returned count.
                while ((read = source.I(sink.k(), BUFFER_SIZE)) != -1) {
                    total += read;
                    // Flushing each chunk keeps reported progress in step with bytes handed to the
                    // sink.
                    sink.flush();
                    if (listener != null) {
                        // Stat size is read again on each call, so an unknown size reports a total
                        // of -1.
                        listener.onProgress(total, descriptor.getStatSize());
                    }
                }
            } finally {
                // The inner finally runs first, so the source and stream are handled before the
                // descriptor.
                b_2.j(source);
                b_2.j(fileInputStream);
            }
        } finally {
            // The descriptor reaches b_2.j even when opening the stream throws.
            b_2.j(descriptor);
        }
    }
}
