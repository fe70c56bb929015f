/*
 * Replaces Glide's RequestManager so that the builders it hands out are ImageRequestBuilder and
 * its options are GlideRequestOptions. The as override is the one place a builder is constructed.
 * The other methods call the superclass and cast, so their casts hold only as long as the
 * superclass obtains its builder through as.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.load.resource.gif.GifDrawable;

public class ImageRequestManager extends RequestManager {
    public ImageRequestManager(Glide glide, com.bumptech.glide.manager.Lifecycle lifecycle, com.bumptech.glide.manager.RequestManagerTreeNode requestTracker, Context context) {
        super(glide, lifecycle, requestTracker, context);
    }

    @Override
    public void setRequestOptions(com.bumptech.glide.request.RequestOptions target) {
        if (!(target instanceof GlideRequestOptions)) {
            // Applies the given options onto a fresh GlideRequestOptions so the superclass
            // receives that type. Options that are already of that type are passed on unchanged.
            target = new GlideRequestOptions().apply(target);
        }
        super.setRequestOptions(target);
    }

    @Override
    public <ResourceType> ImageRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Shares this manager's glide and context and passes this manager as the builder's owner.
        return new ImageRequestBuilder<>(this.glide, this, resourceClass, this.context);
    }

    @Override
    public ImageRequestBuilder<Bitmap> asBitmap() {
        return (ImageRequestBuilder) super.asBitmap();
    }

    @Override
    public ImageRequestBuilder<Drawable> asDrawable() {
        return (ImageRequestBuilder) super.asDrawable();
    }

    public ImageRequestBuilder<GifDrawable> asGif() {
        return (ImageRequestBuilder) super.asGif();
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
