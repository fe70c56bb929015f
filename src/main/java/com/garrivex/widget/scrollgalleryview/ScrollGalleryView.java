/*
 * Wraps a ViewPager that fills the frame and feeds it an ImagePagerAdapter over this view's item
 * list. The setters return this, so they can be chained. Call order matters: setZoom must come
 * before setFragmentManager, which reads the zoom flag when it builds the adapter. addMedia and
 * setPhotoTapListener use the adapter, so they fail with a NullPointerException if called before
 * setFragmentManager.
 */
package com.garrivex.widget.scrollgalleryview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.viewer.ImageItem;
import app.viewer.ImagePagerAdapter;

import com.github.chrisbanes.photoview.OnPhotoTapListener;

import java.util.ArrayList;
import java.util.List;

import zoom.ZoomConfig;

/**
 * A pager of image pages: each item gets a viewer page with zoom, and a tap on a page goes to the
 * photo tap listener.
 */
public class ScrollGalleryView extends FrameLayout {
    private final ViewPager pager;
    private final List<ImageItem> items = new ArrayList<>();
    private ImagePagerAdapter adapter;
    private boolean zoom;

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        // A pager that hosts fragment pages needs a view id. A fresh id per instance also keeps
        // two galleries on one screen apart.
        pager.setId(generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The pager shows no thumbnail strip, so the size changes nothing. */
    public ScrollGalleryView setThumbnailSize(int size) {
        return this;
    }

    public ScrollGalleryView setZoom(boolean zoom) {
        this.zoom = zoom;
        return this;
    }

    public ScrollGalleryView setFragmentManager(FragmentManager fragmentManager) {
        // Passes the same list that addMedia later appends to before notifying the adapter.
        adapter = new ImagePagerAdapter(fragmentManager, items, zoom);
        pager.setAdapter(adapter);
        return this;
    }

    public ScrollGalleryView addMedia(List<ImageItem> media) {
        items.addAll(media);
        adapter.notifyDataSetChanged();
        return this;
    }

    public ScrollGalleryView addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
        return this;
    }

    public ScrollGalleryView setCurrentItem(int position) {
        // false jumps to the page without the scroll animation.
        pager.setCurrentItem(position, false);
        return this;
    }

    public ScrollGalleryView setPhotoTapListener(OnPhotoTapListener listener) {
        // Replaces the adapter's zoom config, pairing the tap listener with a fixed 3f.
        adapter.setZoomConfig(new ZoomConfig(listener, 3f));
        return this;
    }
}
