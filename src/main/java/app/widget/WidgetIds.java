/*
 * Holds five constant int arrays, each grouping attribute ids for one styleable item: color-state
 * entries, font entries, gradients, gradient stops and a layout group.
 */
package app.widget;

// Styleable attribute id arrays
public final class WidgetIds {
    /**
     * Passed to obtainStyledAttributes, the resulting TypedArray is indexed by position here, so
     * color is 0, alpha 1 and the numeric id 2.
     */
    public static final int[] colorStateListItemAttrs = {
        android.R.attr.color,
        android.R.attr.alpha,
        2130837547
    };

    /**
     * Five framework font attributes take indices 0 to 4, so the numeric ids start at index 5.
     */
    public static final int[] fontFamilyFontAttrs = {
        android.R.attr.font,
        android.R.attr.fontWeight,
        android.R.attr.fontStyle,
        android.R.attr.ttcIndex,
        android.R.attr.fontVariationSettings,
        2130837652,
        2130837660,
        2130837661,
        2130837662,
        2130837810
    };

    /**
     * Holds only framework attributes, twelve entries at indices 0 to 11.
     */
    public static final int[] gradientColorAttrs = {
        android.R.attr.startColor,
        android.R.attr.endColor,
        android.R.attr.type,
        android.R.attr.centerX,
        android.R.attr.centerY,
        android.R.attr.gradientRadius,
        android.R.attr.tileMode,
        android.R.attr.centerColor,
        android.R.attr.startX,
        android.R.attr.startY,
        android.R.attr.endX,
        android.R.attr.endY
    };

    public static final int[] gradientColorItemAttrs = {
        android.R.attr.color,
        android.R.attr.offset
    };

    /**
     * Holds only numeric ids, six consecutive values at indices 0 to 5.
     */
    public static final int[] layoutIds = {
        2130837654,
        2130837655,
        2130837656,
        2130837657,
        2130837658,
        2130837659
    };
}
