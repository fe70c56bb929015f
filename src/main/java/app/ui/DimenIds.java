/*
 * Holds three dimension resource ids as constants, assigned once in a static initializer.
 */
package app.ui;

/**
 * Dimension resource ids.
 */
public final class DimenIds {
    public static final int firstDimenRes;
    public static final int secondDimenRes;
    public static final int thirdDimenRes;

    static {
        firstDimenRes = 2131165342;
        secondDimenRes = 2131165343;
        thirdDimenRes = 2131165346;
    }
}
