/*
 * Static helpers that look theme attributes up through a context's theme, following references to
 * their final value. They return the attribute's resource id, its colour, or its primary-text
 * colour. When the theme does not set the attribute they fall back to 0, or to white for the
 * control colour. Two further helpers wrap a context in another theme and halve a colour's alpha.
 */
package com.almedor.raydiamond_tetema;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points at, or 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With references resolved, resourceId is 0 when the attribute holds a literal value
        // rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour of a theme attribute, or 0 when it is not set. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour resource is loaded through ContextCompat; a literal colour is already in data.
        // A result of 0 cannot be told apart from transparent black.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The context with the given theme style laid over its own. */
    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour of controls drawn in this theme: its primary text colour. */
    public static int getControlColor(Context context) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
            // Unlike resolveColor, a missing attribute gives white here, not 0.
            return Color.WHITE;
        }
        // The attribute can point at a colour state list, so its default colour is used.
        return value.resourceId != 0
                ? AppCompatResources.getColorStateList(context, value.resourceId).getDefaultColor()
                : value.data;
    }

    /** The colour at half its alpha, for controls that are not active. */
    public static int getDimmedColor(Context context, int color) {
        // The RGB bits are kept and the alpha is replaced by half of itself: 0xFF336699 gets alpha
        // 255 / 2 = 127, giving 0x7F336699.
        return (color & 0x00ffffff) | ((Color.alpha(color) / 2) << 24);
    }
}
