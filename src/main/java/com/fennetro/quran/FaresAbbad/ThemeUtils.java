package com.fennetro.quran.FaresAbbad;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes.
 */
public class ThemeUtils {
    /**
     * The resource id that the given attribute of the context's theme points to, or 0.
     */
    public static int getThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed to the end. If the theme lacks the attribute, the result is 0.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    /**
     * The swatch of a toolbar theme: its accent colour, read from colorAccent.
     */
    public static int getSwatch(Context context, int themeResId) {
        TypedArray attributes = context.obtainStyledAttributes(themeResId, new int[]{android.support.v7.appcompat.R.attr.colorAccent});
        // A theme without colorAccent gives 0, which getAccentColor turns into opaque black.
        int swatch = attributes.getColor(0, 0);
        // Recycled only after the colour is read, because the array cannot be used afterwards.
        attributes.recycle();
        return swatch;
    }

    /**
     * The accent colour of a swatch, made opaque so text drawn in it stays readable.
     */
    public static int getAccentColor(int swatch) {
        // Any alpha is forced to full: 0x80FF8800 becomes 0xFFFF8800.
        return 0xFF000000 | swatch;
    }
}
