package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Typed subclass of Glide's RequestBuilder. Every method calls super and casts the result back, so
 * chained calls keep returning ImageRequestBuilder.
 */
public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    public ImageRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> a(o7.a_2<?> requestOptions) {
        // Each cast succeeds only while super returns this builder or a copy of the same class.
        // Any other RequestBuilder subclass would fail with ClassCastException at the call site.
        return (ImageRequestBuilder) super.a(requestOptions);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> e() {
        return (ImageRequestBuilder) super.e();
    }

    /**
     * This is not an override. It exposes super.g() under this name and casts its result like the
     * overrides.
     */
    public ImageRequestBuilder<TranscodeType> asGif() {
        return (ImageRequestBuilder) super.g();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> clone() {
        // The cast requires super.clone() to produce an ImageRequestBuilder. Otherwise it throws
        // ClassCastException.
        return (ImageRequestBuilder) super.clone();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> k(Class<?> resourceClass) {
        return (ImageRequestBuilder) super.k(resourceClass);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> l(y6.j_2 imageOptions) {
        return (ImageRequestBuilder) super.l(imageOptions);
    }

    /**
     * This is not an override. It exposes super.n() under this name with the same cast.
     */
    public ImageRequestBuilder<TranscodeType> asBitmap() {
        return (ImageRequestBuilder) super.n();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> o(f7.o_2 signature) {
        return (ImageRequestBuilder) super.o(signature);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> q(int value) {
        return (ImageRequestBuilder) super.q(value);
    }

    /**
     * This is not an override. It exposes super.r() under this name with the same cast.
     */
    public ImageRequestBuilder<TranscodeType> asFile() {
        return (ImageRequestBuilder) super.r();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(Uri uri) {
        // A bare null argument matches the Uri, Integer and String overloads equally and does not
        // compile. Cast null to one type to choose the overload.
        return (ImageRequestBuilder) super.load(uri);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(Integer resourceId) {
        return (ImageRequestBuilder) super.load(resourceId);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(Object model) {
        return (ImageRequestBuilder) super.load(model);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(String string) {
        return (ImageRequestBuilder) super.load(string);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> W() {
        return (ImageRequestBuilder) super.W();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> X() {
        return (ImageRequestBuilder) super.X();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> Y() {
        return (ImageRequestBuilder) super.Y();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> Z() {
        return (ImageRequestBuilder) super.Z();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> d0(int value, int value2) {
        return (ImageRequestBuilder) super.d0(value, value2);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> e0(int value) {
        return (ImageRequestBuilder) super.e0(value);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> f0(Priority priority) {
        return (ImageRequestBuilder) super.f0(priority);
    }

    @Override
    public <Y> ImageRequestBuilder<TranscodeType> k0(w6.g_2<Y> option, Y newValue) {
        return (ImageRequestBuilder) super.k0(option, newValue);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> l0(w6.f_2 key) {
        return (ImageRequestBuilder) super.l0(key);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> m0(float sizeMultiplier) {
        return (ImageRequestBuilder) super.m0(sizeMultiplier);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> n0(boolean skip) {
        return (ImageRequestBuilder) super.n0(skip);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> q0(w6.l_2<Bitmap> transformation) {
        return (ImageRequestBuilder) super.q0(transformation);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> t0(o7.g_2<TranscodeType> requestListener) {
        return (ImageRequestBuilder) super.t0(requestListener);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> s0(boolean isTransitionEnabled) {
        return (ImageRequestBuilder) super.s0(isTransitionEnabled);
    }
}
