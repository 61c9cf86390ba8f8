/*
 * Holds two constant int arrays of attribute ids used for theme styling.
 */
package app.theme;

// Styleable attribute id arrays
public final class ThemeIds {
    public static final int[] colorIds = {
        2130837680,
        2130837759
    };

    /**
     * The framework layout_gravity attribute sits at index 0, followed by six consecutive numeric
     * ids at indices 1 to 6.
     */
    public static final int[] styleableAttrs = {
        android.R.attr.layout_gravity,
        2130837688,
        2130837689,
        2130837690,
        2130837691,
        2130837692,
        2130837693
    };
}
