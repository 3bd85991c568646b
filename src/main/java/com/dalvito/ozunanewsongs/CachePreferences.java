/*
 * Static checks against the external storage state: both methods return true exactly when it reads
 * MEDIA_MOUNTED, so read-only or removed storage blocks both.
 */
package com.dalvito.ozunanewsongs;

import android.os.Environment;

/**
 * Conditions the cache sync tasks check before they touch cached files.
 */
public final class CachePreferences {

    /**
     * Private so the class is used only through its static methods.
     */
    private CachePreferences() {
    }

    /**
     * Whether cached files can be kept, that is whether external storage is mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether queued downloads may be started again: only while storage is available.
     */
    public static boolean isDownloadAllowed() {
        return isStorageAvailable();
    }
}
