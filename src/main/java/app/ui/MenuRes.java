package app.ui;

/**
 * Menu resource ids of the SDK screens.
 */
public final class MenuRes {
    public static final int location_picker = R.menu.location_picker;
}
