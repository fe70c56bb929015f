/*
 * Keeps one layout id as a public constant, so callers read `roomItem` instead of the resource
 * path.
 */
package res;

import com.garrivex.hitutor.R;

/**
 * Layout resource ids of the demo's room rows.
 */
public final class LayoutRes {
    public static final int roomItem = R.layout.room_item;
}
