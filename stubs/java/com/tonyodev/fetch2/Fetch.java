// Replacement for the Fetch2 download manager (not served by a registry): only the members the SDK calls,
// downloading through OkHttp.
// Downloads run one at a time; listeners hear of them on the main looper.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Response;

public interface Fetch {
    Fetch addListener(FetchListener listener);

    Fetch removeListener(FetchListener listener);

    Fetch cancelAll();

    Fetch removeAll();

    void close();

    Fetch enqueue(Request request, Func<Request> onQueued, Func<Error> onError);

    class Impl implements Fetch {
        private static final OkHttpClient http = new OkHttpClient();
        private final ExecutorService worker = Executors.newSingleThreadExecutor();
        private final Handler main = new Handler(Looper.getMainLooper());
        private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
        private final List<Future<?>> running = new CopyOnWriteArrayList<>();
        private final List<Request> done = new CopyOnWriteArrayList<>();

        public static Fetch getInstance(FetchConfiguration configuration) {
            // The configuration is ignored, so its concurrency limit has no effect; each call
            // makes a separate instance.
            return new Impl();
        }

        @Override
        public Fetch addListener(FetchListener listener) {
            listeners.add(listener);
            return this;
        }

        @Override
        public Fetch removeListener(FetchListener listener) {
            listeners.remove(listener);
            return this;
        }

        @Override
        public Fetch cancelAll() {
            // Listeners hear no onCancelled here, unlike Fetch.
            for (Future<?> future : running) future.cancel(true);
            running.clear();
            return this;
        }

        @Override
        public Fetch removeAll() {
            cancelAll();
            done.clear();
            return this;
        }

        @Override
        public void close() {
            worker.shutdownNow();
        }

        @Override
        public Fetch enqueue(Request request, Func<Request> onQueued, Func<Error> onError) {
            // onError is never called and listeners get no onAdded, onQueued or onStarted; Fetch
            // reports those steps.
            Download download = new Download(request);
            main.post(() -> onQueued.call(request));
            running.add(worker.submit(() -> download(download)));
            return this;
        }

        private void download(Download download) {
            okhttp3.Request.Builder get = new okhttp3.Request.Builder().url(download.request.url);
            for (Map.Entry<String, String> header : download.request.headers.entrySet()) {
                if (header.getValue() != null) get.header(header.getKey(), header.getValue());
            }
            try (Response response = http.newCall(get.build()).execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                long total = response.body().contentLength();
                File file = new File(download.request.file);
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    done.add(download.request);
                    byte[] buffer = new byte[8192];
                    long written = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (Thread.currentThread().isInterrupted()) return;
                        out.write(buffer, 0, n);
                        written += n;
                        // An unknown length gives 0 here, where Fetch's getProgress gives -1; ETA
                        // and speed are always -1.
                        int progress = total > 0 ? (int) (written * 100 / total) : 0;
                        if (progress != download.progress) {
                            download.progress = progress;
                            main.post(() -> { for (FetchListener l : listeners) l.onProgress(download, -1, -1); });
                        }
                    }
                }
                download.progress = 100;
                main.post(() -> { for (FetchListener l : listeners) l.onCompleted(download); });
            } catch (IOException e) {
                // Every IOException, connection failures included, is reported as
                // REQUEST_NOT_SUCCESSFUL.
                main.post(() -> { for (FetchListener l : listeners) l.onError(download, Error.REQUEST_NOT_SUCCESSFUL, e); });
            }
        }
    }
}
