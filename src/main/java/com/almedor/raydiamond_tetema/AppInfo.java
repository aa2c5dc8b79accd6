/*
 * Resolves the app's display name from its manifest label, either through a string resource id or
 * by loading the label directly.
 */
package com.almedor.raydiamond_tetema;

import android.content.Context;

/**
 * The app's name, for share texts.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string with the given resource id, or the app's label when the id is 0 or -1. */
    public static String getName(Context context, int resId) {
        // Both 0 and -1 mean "no resource". loadLabel then returns the label even when it is plain
        // text and not a resource.
        if (resId == 0 || resId == -1) {
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
        return context.getString(resId);
    }
}
