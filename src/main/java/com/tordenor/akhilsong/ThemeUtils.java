package com.tordenor.akhilsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values of the current theme or of another theme.
 */
public class ThemeUtils {

    /**
     * @return The resource id the theme attribute refers to, or 0 when it is unset.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value; false means the theme does not
        // define the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return A context with the given theme.
     */
    public static Context getThemeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * @return The theme's android:textColorPrimary (black when unset).
     */
    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * @return The theme's android:textColorSecondary, or fallback when unset.
     */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * @return The color the theme attribute gives (0 when unset).
     */
    public static int resolveColor(Context context, int attr) {
        // 0 is fully transparent, so an unset attribute cannot be told apart from a transparent
        // color.
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // Read from the context's theme; index 0 is the only attribute asked for.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycled in finally so the TypedArray goes back to the pool even when getColor
            // throws.
            values.recycle();
        }
    }
}
