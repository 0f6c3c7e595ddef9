package com.dalvonix.patriarchs.prophets.adventist;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes and makes themed contexts.
 */
final class ThemeResolver {
    private ThemeResolver() {
    }

    /** The resource id that the theme gives the attribute, 0 when unset. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getTheme(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The context's primary text colour. */
    static int getColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
