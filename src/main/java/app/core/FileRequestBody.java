/*
 * Upload body that streams an open ParcelFileDescriptor into OkHttp's sink in small chunks and
 * reports running progress to an optional listener. writeTo consumes and closes the descriptor, so
 * a body can be written only once. The reported length and progress totals both come from the
 * descriptor's stat size.
 */
package app.core;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static okhttp3.internal.Util.closeQuietly;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Request body that streams a file descriptor and reports upload progress.
 */
public class FileRequestBody extends RequestBody {

    public final ParcelFileDescriptor descriptor;
    public final String mediaType;
    public final IMKit.ProgressListener listener;

    public FileRequestBody(ParcelFileDescriptor descriptor, String mediaType, IMKit.ProgressListener listener) {
        this.descriptor = descriptor;
        this.mediaType = mediaType;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        // getStatSize returns -1 when the descriptor is not a regular file, and OkHttp treats -1
        // as an unknown length.
        return descriptor.getStatSize();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mediaType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(descriptor.getFileDescriptor());
            long total = 0;
            long read;
            try {
                source = Okio.source(fileInputStream);
                final int BUFFER_SIZE = 2048;
                // Each read moves up to 2048 bytes straight into the sink's buffer; -1 marks the
                // end of the file.
                while ((read = source.read(sink.getBuffer(), BUFFER_SIZE)) != -1) {
                    total += read;
                    // Flushing after every chunk pushes the data onward, so the progress totals
                    // follow bytes that have been handed on rather than left in the buffer.
                    sink.flush();
                    if (listener != null) {
                        // For a 5000-byte file read in full chunks, the listener sees 2048, 4096
                        // and then 5000, each against a total of 5000.
                        listener.onProgress(total, descriptor.getStatSize());
                    }
                }
            } finally {
                closeQuietly(source);
                closeQuietly(fileInputStream);
            }
        } finally {
            // The descriptor is closed even when opening the stream throws.
            closeQuietly(descriptor);
        }
    }
}
