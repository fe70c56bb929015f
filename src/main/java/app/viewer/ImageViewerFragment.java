/*
 * Shows one image item: it inflates the viewer layout, tints a lock icon and asks the item's
 * provider to load into the image view, with a ZoomReadyListener that adds a zoom controller once
 * loading ends. The zoom flag lives in two places: the "zoom" argument, read by the listener, and
 * the saved-state "zoom" flag, which lets a recreated view rebuild its controller at once. setItem
 * must come before onCreateView, since loading starts only there.
 */
package app.viewer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.ui.ColorRes;
import app.ui.LayoutRes;
import app.ui.ViewIds;

import zoom.ZoomConfig;
import zoom.ZoomController;

public class ImageViewerFragment extends Fragment {

    public ImageView imageView;
    public AppCompatImageView lockIcon;
    public ImageItem item;
    public ZoomController zoomController;
    public ZoomConfig zoomConfig;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(LayoutRes.imageViewer, container, false);

        // Get image view
        imageView = view.findViewById(ViewIds.image);

        // Get lock icon and apply lock color
        lockIcon = view.findViewById(ViewIds.lockIcon);
        lockIcon.setColorFilter(ContextCompat.getColor(getContext(), ColorRes.lockTint));

        // savedInstanceState is null on first creation, so these restore steps run only when the
        // fragment is recreated.
        if (savedInstanceState != null) {

            // Get loaded bitmap
            if (savedInstanceState.containsKey("image")) {
                imageView.setImageBitmap((Bitmap) savedInstanceState.getParcelable("image"));
            }

            // Create zoom controller
            if (savedInstanceState.getBoolean("zoom")) {
                zoomController = new ZoomController(imageView);
                zoomController.setConfig(zoomConfig);
            }
        }

        if (item != null) {
            // Load image
            item.getProvider().load(getActivity(), imageView, new ZoomReadyListener(this));
            // The lock icon shows only when the provider reports the item is not an image.
            lockIcon.setVisibility(item.getProvider().isImage() ? View.GONE : View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only whether zoom was active is stored, not the config; a restored controller takes
        // whatever zoomConfig this instance holds.
        outState.putBoolean("zoom", zoomController != null);
        super.onSaveInstanceState(outState);
    }

    public void setItem(ImageItem item) {
        this.item = item;
    }

    public void setZoomConfig(ZoomConfig zoomConfig) {
        this.zoomConfig = zoomConfig;
        // A live controller gets the new config now; before one exists, the field is read when it
        // is created.
        if (zoomController != null) {
            zoomController.setConfig(zoomConfig);
        }
    }
}
