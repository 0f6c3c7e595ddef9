package com.dalvonix.patriarchs.prophets.adventist;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

/**
 * The app's accent colour and name.
 */
final class AppInfo {
    private AppInfo() {
    }

    /** The theme's accent colour. */
    static int resolveColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(
                new int[] { android.support.v7.appcompat.R.attr.colorAccent });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The app's label; the accent colour plays no part in it. */
    static String getAppName(Context context, int accentColor) {
        PackageManager pm = context.getPackageManager();
        return pm.getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
