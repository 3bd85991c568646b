/*
 * Looks up the application label's string resource id and turns a resource id into text; together
 * they give the app name for share texts.
 */
package com.dalvito.ozunanewsongs;

import android.content.Context;

/**
 * The app's name, used where a text needs it (the share text fallback).
 */
public final class AppNames {

    private AppNames() {
    }

    /**
     * Returns the string resource id of the app's label.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppTitle(Context context, int resId) {
        return context.getString(resId);
    }
}
