package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import j7.c_2;

public class ImageRequestManager extends RequestManager {
    public ImageRequestManager(Glide glide, l7.l_2 lifecycle, l7.r_2 requestTracker, Context context) {
        super(glide, lifecycle, requestTracker, context);
    }

    @Override
    public void B(o7.h_2 target) {
        // Any target not already a GlideRequestOptions is wrapped in one before super sees it. An
        // instance of that type passes through unchanged, so it is never wrapped twice.
        if (!(target instanceof GlideRequestOptions)) {
            target = new GlideRequestOptions().a(target);
        }
        super.B(target);
    }

    @Override
    public <ResourceType> ImageRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Returning the subclass here is what the casts below depend on. They succeed only when
        // super builds its builders through this method.
        return new ImageRequestBuilder<>(this.t, this, resourceClass, this.u);
    }

    @Override
    public ImageRequestBuilder<Bitmap> f() {
        return (ImageRequestBuilder) super.f();
    }

    @Override
    public ImageRequestBuilder<Drawable> h() {
        return (ImageRequestBuilder) super.h();
    }

    public ImageRequestBuilder<c_2> asGif() {
        return (ImageRequestBuilder) super.o();
    }

    public ImageRequestBuilder<Drawable> loadUri(Uri uri) {
        return (ImageRequestBuilder) super.load(uri);
    }

    public ImageRequestBuilder<Drawable> loadResourceId(Integer resId) {
        return (ImageRequestBuilder) super.load(resId);
    }

    @Override
    public ImageRequestBuilder<Drawable> load(Object model) {
        return (ImageRequestBuilder) super.load(model);
    }

    @Override
    public ImageRequestBuilder<Drawable> load(String uriString) {
        return (ImageRequestBuilder) super.load(uriString);
    }
}
