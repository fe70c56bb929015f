// Replacement for the zoom part of PhotoView (not served by a registry): what a page's zoom does on tap
// and how far it scales.
package zoom;

import com.github.chrisbanes.photoview.OnPhotoTapListener;

public class ZoomConfig {
    public final OnPhotoTapListener tapListener;
    public final float maxScale;

    public ZoomConfig(OnPhotoTapListener tapListener, float maxScale) {
        this.tapListener = tapListener;
        this.maxScale = maxScale;
    }
}
