/*
 * Exposes the generated ids of the fragment container and the extra view.
 */
package app.ui2;

import com.garrivex.hitutor.R;

/**
 * View ids of the demo screens.
 */
public final class IdRes {
    public static final int fragmentContainer = R.id.fragmentContainer;
    public static final int extraView = R.id.extraView;
}
