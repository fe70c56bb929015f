/*
 * Supplies a fragment pager with one ImageViewerFragment per ImageItem. Each fragment gets its
 * item, the zoom flag as the "zoom" argument and the adapter's current zoom config. The base
 * adapter creates fragments on demand through getItem and sizes the pager from getCount.
 */
package app.viewer;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import zoom.ZoomConfig;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {

    public List<ImageItem> items;
    public boolean zoomEnabled;
    public ZoomConfig zoomConfig;

    public ImagePagerAdapter(FragmentManager fm, List<ImageItem> items, boolean zoomEnabled) {
        super(fm);
        this.items = items;
        this.zoomEnabled = zoomEnabled;
        // A null list becomes an empty one, so getCount and getItem can call size without a null
        // check.
        if (items == null)
            this.items = new ArrayList<>();
    }

    @Override
    public Fragment getItem(int position) {
        if (position < items.size()) {
            ImageItem item = items.get(position);
            ImageViewerFragment fragment = new ImageViewerFragment();
            fragment.setItem(item);

            Bundle bundle = new Bundle();
            bundle.putBoolean("zoom", zoomEnabled);
            fragment.setArguments(bundle);
            // The config is read only when a fragment is built, so setZoomConfig reaches only
            // fragments created after it.
            fragment.setZoomConfig(zoomConfig);
            return fragment;
        }
        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public void setItems(List<ImageItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setZoomConfig(ZoomConfig zoomConfig) {
        this.zoomConfig = zoomConfig;
    }
}
