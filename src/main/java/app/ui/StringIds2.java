package app.ui;

public final class StringIds2 {
    /**
     * A style id: 0x7F120000 + 0x2E6 = 2131886080 + 742 = 2131886822.
     */
    public static final int downloadDialogTheme = 2131886822;
}
