/*
 * Callback that receives the dark mode flag and theme name.
 */
package app.ui2;

/**
 * Listener that receives theme settings.
 */
public interface ThemeListener {
    void apply(boolean isDarkMode, String themeName);
}
