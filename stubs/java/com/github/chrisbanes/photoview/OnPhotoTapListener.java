// Replacement for PhotoView's tap listener (PhotoView is not served by a registry).
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    /** x and y are the tap's place within the image, from 0 to 1. */
    void onPhotoTap(ImageView view, float x, float y);
}
