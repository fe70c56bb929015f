/*
 * Maps the demo screens' colour names to generated R.color ids; icon shares the id of secondary
 * and unused shares the id of divider.
 */
package app.ui2;

import com.garrivex.hitutor.R;

/**
 * Colour resource ids of the demo screens.
 */
public final class ColorRes {
    public static final int primary = R.color.primary;
    public static final int tint = R.color.tint;
    public static final int secondary = R.color.secondary;
    public static final int divider = R.color.divider;
    public static final int icon = R.color.secondary;
    public static final int unused = R.color.divider;
}
