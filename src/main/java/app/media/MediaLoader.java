/*
 * Contract for filling an ImageView with a page's media, where each method reports completion
 * through LoadCallback.onLoaded.
 */
package app.media;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads one gallery page's media into its image view, and a lighter placeholder first.
 */
public interface MediaLoader {
    interface LoadCallback {
        void onLoaded();
    }

    void load(Context context, ImageView imageView, LoadCallback callback);

    void loadPlaceholder(Context context, ImageView imageView, LoadCallback callback);

    /**
     * Tells callers whether the page holds a still image.
     */
    boolean isImage();
}
