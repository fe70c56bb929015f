/*
 * Maps names to generated R.drawable ids for the demo screens. There are three avatar images and
 * two pairs of tab names. In both pairs the plain name points at the incoming bubble and the
 * selected name at the outgoing bubble.
 */
package app.ui2;

import com.garrivex.hitutor.R;

/**
 * Drawable resource ids of the demo screens.
 */
public final class DrawableRes {
    public static final int avatarOne = R.drawable.avatar_one;
    public static final int avatarTwo = R.drawable.avatar_two;
    public static final int avatarThree = R.drawable.avatar_three;
    public static final int tabDrawable = R.drawable.bubble_incoming;
    public static final int tabSelectedDrawable = R.drawable.bubble_outgoing;
    public static final int tab = R.drawable.bubble_incoming;
    public static final int tabSelected = R.drawable.bubble_outgoing;
}
