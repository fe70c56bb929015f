package app.viewer;

import android.os.Bundle;

import images.ImageProvider;
import zoom.ZoomController;

/**
 * Creates the fragment's zoom controller once its image has loaded, replacing any existing one.
 */
public class ZoomReadyListener implements ImageProvider.ReadyListener {

    public final ImageViewerFragment fragment;

    public ZoomReadyListener(ImageViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReady() {
        Bundle bundle = fragment.s();
        // Uses the fragment's zoomConfig as it is at ready time.
        if (bundle.getBoolean("zoom")) {
            fragment.zoomController = new ZoomController(fragment.imageView);
            fragment.zoomController.setConfig(fragment.zoomConfig);
        }
    }
}
