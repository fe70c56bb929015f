package app.ui;

public final class StringIds2 {
    /**
     * The name is the hex form of the value: 0x7F120000 + 0x2E6 = 2131886080 + 742 = 2131886822.
     */
    public static final int downloadDialogTheme = 2131886822;
}
