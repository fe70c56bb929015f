package app.ui2;

import android.graphics.Color;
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
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
            window.setStatusBarColor(color);
        }

        /**
         * setStatusBarColor with default arguments: a mask with the 2 bit set leaves the color at
         * its default, white.
         */
        public static void setStatusBarColor$default(StatusBarOps ops, Window window, int color, int mask, Object unused) {
            if ((mask & 2) != 0) {
                color = Color.WHITE;
            }
            ops.setStatusBarColor(window, color);
        }
    }

}
