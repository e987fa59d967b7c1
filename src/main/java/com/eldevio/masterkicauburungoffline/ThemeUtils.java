package com.eldevio.masterkicauburungoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that the theme gives the attribute, or 0 when it gives none. */
    static int getAttrColor(Context context, int attr) {
        // Read through the context's theme, so a themed context from resolveTheme gives that
        // theme's colour.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        // The TypedArray is recycled as soon as the colour has been read.
        values.recycle();
        return color;
    }

    /** The resource id that the theme gives the attribute, or 0 when it gives none. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With true, a reference attribute is followed to the resource it points to.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context resolveTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The main text colour of a themed context. */
    static int getThemeColor(Context themed) {
        // A colour state list in this attribute gives its default colour.
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** A dimmed form of the main colour, at half its alpha. */
    static int getInactiveColor(Context themed, int mainColor) {
        // For example 0xFF202020 becomes 0x7F202020, since 255 / 2 is 127; an alpha of 1 gives 0.
        return Color.argb(Color.alpha(mainColor) / 2, Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor));
    }
}
