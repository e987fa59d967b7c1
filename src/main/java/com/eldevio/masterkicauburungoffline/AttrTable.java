package com.eldevio.masterkicauburungoffline;

/**
 * The styleables that the custom views read, as aapt generates them.
 */
final class AttrTable {

    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
