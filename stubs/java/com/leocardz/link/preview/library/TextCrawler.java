// Replacement of the link-preview library (not served by a registry): fetches the page through OkHttp, reads its
// title, description and first image (Open Graph tags first) with jsoup, and answers on the main thread.
package com.leocardz.link.preview.library;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Calls onPre at once, then posts onPos to the main thread: null and true for a bad URL, a failed
 * fetch or a non-success status, otherwise Open Graph title and description with fallbacks and the
 * first image as an absolute URL; after cancel, no posted result reaches the callback.
 */
public class TextCrawler {
    private static final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    private Call call;

    public void makePreview(LinkPreviewCallback callback, String url) {
        callback.onPre();
        try {
            call = client.newCall(new Request.Builder().url(url).build());
        } catch (IllegalArgumentException e) {
            deliver(callback, null);
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response page = response) {
                    if (!page.isSuccessful() || page.body() == null) {
                        deliver(callback, null);
                        return;
                    }
                    Document document = Jsoup.parse(page.body().string(), page.request().url().toString());
                    SourceContent content = new SourceContent();
                    content.fill(first(document, "meta[property=og:title]", document.title()),
                            first(document, "meta[property=og:description]", first(document, "meta[name=description]", "")),
                            image(document));
                    deliver(callback, content);
                }
            }
        });
    }

    public void cancel() {
        cancelled = true;
        if (call != null) call.cancel();
    }

    private void deliver(LinkPreviewCallback callback, SourceContent content) {
        mainHandler.post(() -> {
            if (!cancelled) callback.onPos(content, content == null);
        });
    }

    private static String first(Document document, String selector, String fallback) {
        String value = document.select(selector).attr("content");
        return value.isEmpty() ? fallback : value;
    }

    private static String image(Document document) {
        String image = document.select("meta[property=og:image]").attr("abs:content");
        return image.isEmpty() ? document.select("img[src]").attr("abs:src") : image;
    }
}
