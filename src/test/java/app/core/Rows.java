/*
 * Measures a RecyclerView at exactly 1080 by 4000 pixels and lays it out, so the adapter binds
 * every row that fits in that height. It then collects the attached children and sorts them by
 * their top edge, because child index order need not match screen order. Rows that fall below 4000
 * pixels are not returned.
 */
package app.core;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lays a list out tall enough for all its rows and returns them top to bottom.
 */
public final class Rows {
    public static List<View> onScreen(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        rows.sort(Comparator.comparingInt(View::getTop));
        return rows;
    }
}
