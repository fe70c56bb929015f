/*
 * Returns Glide request managers bound to a context or a view, cast to ImageRequestManager for
 * callers.
 */
package app.ui;

import android.content.Context;
import android.view.View;

/**
 * Helper util class for UI related glide methods.
 */
public final class GlideHelper {
    public static ImageRequestManager getRequestManager(Context context) {
        return (ImageRequestManager) com.bumptech.glide.Glide.with(context);
    }

    public static ImageRequestManager getRequestManagerForView(View view) {
        return (ImageRequestManager) com.bumptech.glide.Glide.with(view);
    }
}
