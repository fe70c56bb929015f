/*
 * Narrows Glide's fluent RequestBuilder so that each chained option call returns
 * ImageRequestBuilder instead of the base type, letting callers keep chaining app-typed calls
 * without casting. Every override passes its arguments straight to the superclass method and casts
 * the result, and the class keeps no state of its own. Instances are created by
 * ImageRequestManager.as.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    /**
     * Passes all four arguments unchanged to RequestBuilder. The transcode class fixes the
     * resource type the finished request delivers, such as Bitmap, Drawable or GifDrawable.
     */
    public ImageRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> apply(com.bumptech.glide.request.BaseRequestOptions<?> requestOptions) {
        // The raw cast is unchecked, so it compiles with only a warning. It fails at runtime with
        // ClassCastException if the superclass returns an object whose class is not
        // ImageRequestBuilder, and the same holds for every override below.
        return (ImageRequestBuilder) super.apply(requestOptions);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> circleCrop() {
        return (ImageRequestBuilder) super.circleCrop();
    }


    @Override
    public ImageRequestBuilder<TranscodeType> clone() {
        // Returns the copy, not this builder, so options set on the result afterwards act on the
        // copy.
        return (ImageRequestBuilder) super.clone();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        return (ImageRequestBuilder) super.decode(resourceClass);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy imageOptions) {
        return (ImageRequestBuilder) super.diskCacheStrategy(imageOptions);
    }


    @Override
    public ImageRequestBuilder<TranscodeType> downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy signature) {
        return (ImageRequestBuilder) super.downsample(signature);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> error(int value) {
        // Takes a resource id for the image shown when the load fails. placeholder, further below,
        // takes the id shown while the load is running.
        return (ImageRequestBuilder) super.error(value);
    }


    @Override
    public ImageRequestBuilder<TranscodeType> load(Uri uri) {
        return (ImageRequestBuilder) super.load(uri);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(Integer resourceId) {
        return (ImageRequestBuilder) super.load(resourceId);
    }

    /**
     * With four load overloads, the argument's static type picks the method. A value declared as
     * Object always lands here, even when it holds a String or a Uri.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> load(Object model) {
        return (ImageRequestBuilder) super.load(model);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(String string) {
        return (ImageRequestBuilder) super.load(string);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (ImageRequestBuilder) super.optionalCenterCrop();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> optionalCenterInside() {
        return (ImageRequestBuilder) super.optionalCenterInside();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> optionalCircleCrop() {
        return (ImageRequestBuilder) super.optionalCircleCrop();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> optionalFitCenter() {
        return (ImageRequestBuilder) super.optionalFitCenter();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> override(int value, int value2) {
        // Requests a fixed target width and height in pixels, in that order, in place of the size
        // measured from the target view.
        return (ImageRequestBuilder) super.override(value, value2);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> placeholder(int value) {
        return (ImageRequestBuilder) super.placeholder(value);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> priority(Priority priority) {
        return (ImageRequestBuilder) super.priority(priority);
    }

    @Override
    public <Y> ImageRequestBuilder<TranscodeType> set(com.bumptech.glide.load.Option<Y> option, Y newValue) {
        // The type parameter Y ties the value to its Option, so a value of the wrong type is
        // rejected at compile time.
        return (ImageRequestBuilder) super.set(option, newValue);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> signature(com.bumptech.glide.load.Key key) {
        return (ImageRequestBuilder) super.signature(key);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // Scales the target size by the given factor, which Glide accepts from 0 to 1. For
        // example, 0.5 on a 200 by 100 target decodes at 100 by 50.
        return (ImageRequestBuilder) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        return (ImageRequestBuilder) super.skipMemoryCache(skip);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (ImageRequestBuilder) super.transform(transformation);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> listener(com.bumptech.glide.request.RequestListener<TranscodeType> requestListener) {
        return (ImageRequestBuilder) super.listener(requestListener);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> useAnimationPool(boolean isTransitionEnabled) {
        return (ImageRequestBuilder) super.useAnimationPool(isTransitionEnabled);
    }
}
