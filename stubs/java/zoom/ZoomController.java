// Replacement for the zoom part of PhotoView (not served by a registry): pinch and double tap scale the
// image view, a single tap goes to the config's tap listener.
package zoom;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ZoomController {
    private final ImageView imageView;
    private ZoomConfig config;

    public ZoomController(ImageView imageView) {
        this.imageView = imageView;
        ScaleGestureDetector pinch = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleTo(imageView.getScaleX() * detector.getScaleFactor());
                return true;
            }
        });
        GestureDetector taps = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (config != null && config.tapListener != null) {
                    // Fractions of the view's size here; PhotoView reports fractions of the
                    // displayed drawable.
                    config.tapListener.onPhotoTap(imageView, e.getX() / imageView.getWidth(), e.getY() / imageView.getHeight());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between 1x and 2x; PhotoView steps through its minimum, medium and
                // maximum scales.
                scaleTo(imageView.getScaleX() > 1f ? 1f : 2f);
                return true;
            }
        });
        imageView.setOnTouchListener((v, event) -> {
            pinch.onTouchEvent(event);
            taps.onTouchEvent(event);
            return true;
        });
    }

    public void setConfig(ZoomConfig config) {
        this.config = config;
    }

    private void scaleTo(float scale) {
        float max = config == null ? 3f : config.maxScale;
        float clamped = Math.max(1f, Math.min(max, scale));
        imageView.setScaleX(clamped);
        imageView.setScaleY(clamped);
    }
}
