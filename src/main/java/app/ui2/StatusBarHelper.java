/*
 * Sets a window's status bar color and switches the status bar to light appearance, so its icons
 * are drawn dark. The methods are reached through the static Companion instance, because the
 * helper class has a private constructor.
 */
package app.ui2;

import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

public final class StatusBarHelper {

    /**
     * Helper methods for status bar styling.
     */
    public static final StatusBarOps Companion = new StatusBarOps();

    /**
     * Helper methods for status bar styling.
     */
    public static final class StatusBarOps {

        private StatusBarOps() {
        }

        /**
         * Set the status bar background color for a dedicated window.
         *
         * @param window A valid {@code Window}.
         * @param color  Background color in int value.
         */
        public final void setStatusBarColor(Window window, int color) {
            // Light appearance is set whatever the color, so a dark color may leave the dark icons
            // hard to see.
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
            window.setStatusBarColor(color);
        }
    }

}
