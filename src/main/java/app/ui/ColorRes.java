/*
 * Static aliases for the colour resource ids used by the message rows. Each field holds only an
 * id, so the actual colour comes from resolving it against a Context.
 */
package app.ui;

/**
 * Colour resource ids of the message rows.
 */
public final class ColorRes {
    public static final int statusIconTint = R.color.status_icon_tint;
    public static final int failedIconTint = R.color.failed_icon_tint;
    public static final int systemText = R.color.system_text;
    public static final int progressFinished = R.color.progress_finished;
    public static final int progressUnfinished = R.color.progress_unfinished;
    public static final int viewer_icon = R.color.viewer_icon;
    public static final int lockTint = R.color.lock_tint;
    public static final int recording_active = R.color.recording_active;
    public static final int icon_tint = R.color.icon_tint;
}
