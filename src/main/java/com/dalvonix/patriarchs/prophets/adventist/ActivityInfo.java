package com.dalvonix.patriarchs.prophets.adventist;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the activities named in R.array.activity_000_classes.
 */
final class ActivityInfo {
    private ActivityInfo() {
    }

    /** The label of the activity at that index of the array, "" when not found. */
    static String getLabel(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
        try {
            return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
