/*
 * Glide's app module hook passes every option and every component registration on to IMGlideModule
 * and excludes no modules. Its RequestManager factory builds ImageRequestManager instances, so
 * every RequestManager Glide creates through it is of that type.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import app.ui.ImageRequestManager;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.garrivex.widget.IMGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The class Glide looks up by name at start: it applies IMGlideModule and builds every
 * RequestManager as an ImageRequestManager, so GlideHelper's casts hold.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final IMGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new IMGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    /**
     * IMGlideModule's answer alone decides whether Glide also reads modules declared in the
     * manifest.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The constructor reference implements the factory interface; the factory's arguments go
        // straight to the ImageRequestManager constructor.
        return ImageRequestManager::new;
    }
}
