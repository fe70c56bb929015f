/*
 * Load callback that, once a provider finishes loading, gives the fragment a zoom controller on
 * its image view when the fragment's "zoom" argument is true, using the fragment's current zoom
 * config.
 */
package app.viewer;

import android.os.Bundle;

import app.media.MediaLoader;
import zoom.ZoomController;

public class ZoomReadyListener implements MediaLoader.LoadCallback {

    public final ImageViewerFragment fragment;

    public ZoomReadyListener(ImageViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoaded() {
        Bundle bundle = fragment.getArguments();
        if (bundle.getBoolean("zoom")) {
            fragment.zoomController = new ZoomController(fragment.imageView);
            fragment.zoomController.setConfig(fragment.zoomConfig);
        }
    }
}
