/*
 * Exposes the generated id of the empty list layout as emptyView.
 */
package config;

import com.garrivex.hitutor.R;

/**
 * Layout resource ids of the demo.
 */
public final class LayoutRes {
    public static final int emptyView = R.layout.empty_list_view;
}
