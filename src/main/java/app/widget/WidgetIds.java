package app.widget;

// Styleable attribute id arrays
public final class WidgetIds {
    /**
     * Keep every array sorted ascending, because styled attribute lookup expects ids in sorted
     * order.
     */
    public static final int[] frameAttrs = {
        16843173,
        16843551,
        2130837547
    };

    public static final int[] viewAttrs = {
        16844082,
        16844083,
        16844095,
        16844143,
        16844144,
        2130837652,
        2130837660,
        2130837661,
        2130837662,
        2130837810
    };

    /**
     * TypedArray indices follow this order, so inserting an id shifts every later index.
     */
    public static final int[] textAttrs = {
        16843165,
        16843166,
        16843169,
        16843170,
        16843171,
        16843172,
        16843265,
        16843275,
        16844048,
        16844049,
        16844050,
        16844051
    };

    public static final int[] paddingAttrs = {
        16843173,
        16844052
    };

    public static final int[] layoutIds = {
        2130837654,
        2130837655,
        2130837656,
        2130837657,
        2130837658,
        2130837659
    };
}
