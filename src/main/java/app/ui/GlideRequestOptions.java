/*
 * Extends Glide's RequestOptions so that chained option calls keep this subclass as their static
 * type. Each override forwards to the superclass and casts the result back. The cast relies on the
 * superclass returning an object of this runtime class.
 */
package app.ui;

import android.graphics.Bitmap;

/**
 * Request options whose chained calls keep returning this type.
 */
public final class GlideRequestOptions extends com.bumptech.glide.request.RequestOptions {
    @Override
    public GlideRequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy option) {
        // Chooses which source or transformed data Glide writes to its disk cache.
        return (GlideRequestOptions) super.diskCacheStrategy(option);
    }

    @Override
    public GlideRequestOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy option) {
        // Sets how the image is scaled down while it is decoded.
        return (GlideRequestOptions) super.downsample(option);
    }

    @Override
    public GlideRequestOptions error(int resourceId) {
        // Drawable resource shown when the load fails.
        return (GlideRequestOptions) super.error(resourceId);
    }

    @Override
    public GlideRequestOptions format(com.bumptech.glide.load.DecodeFormat option) {
        // Chooses the bitmap decode format, trading quality for memory.
        return (GlideRequestOptions) super.format(option);
    }

    @Override
    public GlideRequestOptions optionalCenterCrop() {
        // The optional variants apply their transform only where Glide supports it for the
        // resource type, and skip it otherwise instead of failing.
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    @Override
    public GlideRequestOptions optionalCircleCrop() {
        return (GlideRequestOptions) super.optionalCircleCrop();
    }

    @Override
    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }

    @Override
    public GlideRequestOptions override(int value) {
        // A single value sets the same target width and height, in pixels.
        return (GlideRequestOptions) super.override(value);
    }

    @Override
    public GlideRequestOptions override(int width, int height) {
        // Loads at this pixel size instead of the target view's size.
        return (GlideRequestOptions) super.override(width, height);
    }

    @Override
    public GlideRequestOptions placeholder(int resourceId) {
        return (GlideRequestOptions) super.placeholder(resourceId);
    }

    @Override
    public GlideRequestOptions priority(com.bumptech.glide.Priority option) {
        return (GlideRequestOptions) super.priority(option);
    }

    @Override
    public <Y> GlideRequestOptions set(com.bumptech.glide.load.Option<Y> option, Y value) {
        // Generic option setter; Y ties the type of the value to the option key.
        return (GlideRequestOptions) super.set(option, value);
    }

    @Override
    public GlideRequestOptions signature(com.bumptech.glide.load.Key option) {
        // The key is mixed into cache keys, so changing it stops cached entries from being reused.
        return (GlideRequestOptions) super.signature(option);
    }

    @Override
    public GlideRequestOptions sizeMultiplier(float value) {
        // Scales the requested size by this factor.
        return (GlideRequestOptions) super.sizeMultiplier(value);
    }

    @Override
    public GlideRequestOptions skipMemoryCache(boolean flag) {
        return (GlideRequestOptions) super.skipMemoryCache(flag);
    }

    @Override
    public GlideRequestOptions transform(com.bumptech.glide.load.Transformation<Bitmap> option) {
        return (GlideRequestOptions) super.transform(option);
    }

    @Override
    public GlideRequestOptions useAnimationPool(boolean flag) {
        return (GlideRequestOptions) super.useAnimationPool(flag);
    }

    @Override
    public GlideRequestOptions apply(com.bumptech.glide.request.BaseRequestOptions<?> other) {
        // Merges another set of options into this one.
        return (GlideRequestOptions) super.apply(other);
    }

    @Override
    public GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.centerInside();
    }

    @Override
    public GlideRequestOptions clone() {
        // The copy keeps this subclass as its runtime type, which the cast needs.
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions decode(Class<?> type) {
        // Sets the resource class that the request decodes into.
        return (GlideRequestOptions) super.decode(type);
    }
}
