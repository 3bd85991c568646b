/*
 * Resolves theme attributes through TypedValue with references followed. The text-colour helpers
 * expect a context that already carries the theme, such as one returned by resolveToolbarTheme.
 * They turn a colour-state-list reference into that list's default colour.
 */
package com.dalvito.ozunanewsongs;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns the colour the theme attribute holds.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The boolean result is ignored; an attribute the theme does not set leaves data at its
        // initial 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * Returns the resource id the theme attribute refers to, or 0 if the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    /**
     * Returns a context styled with the given (toolbar) theme.
     */
    public static Context resolveToolbarTheme(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    public static int getPrimaryTextColor(Context themed) {
        return getTextColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * Returns the theme's secondary text colour, or the given colour if the theme has none.
     */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getTextColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getTextColor(Context themed, int attr, int fallback) {
        TypedValue value = new TypedValue();
        // false means the theme does not define the attribute at all.
        if (!themed.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // Text colours are often colour state lists referenced by id; a non-zero id means that
        // list's default colour is returned rather than data.
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(themed, value.resourceId).getDefaultColor();
        }
        // A plain colour value resolves with resourceId 0 and carries the colour in data.
        return value.data;
    }
}
