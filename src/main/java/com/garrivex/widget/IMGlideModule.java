/*
 * Configures Glide for the app. Network loads of GlideUrl go through an OkHttp client, the disk
 * cache is set to 128 MiB in internal storage and the memory cache to 32 MiB. buildGlideUrl
 * attaches IMKit credentials and extra headers to image URLs before they reach the loader.
 */
package com.garrivex.widget;


import android.content.Context;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.module.AppGlideModule;

import app.core.IMKit;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;

public class IMGlideModule extends AppGlideModule {

    public IMGlideModule() {
        // Cache policy is built but not applied anywhere.
        new CacheControl.Builder().maxAge(30, TimeUnit.DAYS).build();
    }

    @Override
    public void registerComponents(Context context, Glide builder, Registry registry) {

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

        // Replacing the default GlideUrl-to-InputStream loader sends every GlideUrl fetch,
        // including those from buildGlideUrl with its headers, through a default OkHttpClient.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okHttpClientBuilder.build()));
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // This is the same "glide" folder under getCacheDir that InternalCacheDiskCacheFactory
        // uses below.
        File cacheDir = new File(context.getCacheDir(), "glide");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        // This is 128 × 1024 × 1024 = 134,217,728 bytes. The memory cache below is 32 × 1024 ×
        // 1024 = 33,554,432 bytes.
        int diskCacheSizeBytes = 1024 * 1024 * 128;
        builder.setDiskCache(new com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory(context, "glide", diskCacheSizeBytes));
        builder.setMemoryCache(new LruResourceCache(1024 * 1024 * 32));
    }

    /**
     * Returning false stops Glide from scanning AndroidManifest for older GlideModule entries.
     * Only this annotated module applies.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    /**
     * Returns null for a null or empty url. The three auth headers are added only when the url
     * starts with IMKit's base URL, so other hosts never receive the API key or token. The extra
     * params are added as headers for every url.
     */
    public static final GlideUrl buildGlideUrl(String url) {
        if (TextUtils.isEmpty(url)) return null;
        LazyHeaders.Builder b = new LazyHeaders.Builder();
        if (url.startsWith(IMKit.getInstance().getUrl())) {
            b.addHeader("IM-CLIENT-KEY", IMKit.getInstance().getApiKey())
                    .addHeader("CLIENT_KEY", IMKit.getInstance().getApiKey())
                    .addHeader("IM-Authorization", IMKit.getInstance().getToken());
        }
        Map<String, String> extraParams = IMKit.getInstance().getExtraParams();
        if (extraParams != null && extraParams.size() > 0) {
            for (Map.Entry<String, String> entry : extraParams.entrySet())
                b.addHeader(entry.getKey(), entry.getValue());
        }
        GlideUrl glideUrl = new GlideUrl(url, b.build());
        return glideUrl;
    }

}
