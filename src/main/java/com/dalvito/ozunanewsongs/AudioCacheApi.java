/*
 * Declares the per-URI reads and writes a client may make on the download cache, and the listener
 * that hears of state changes. The parameters named filename and fileUri both take an entry's URI
 * key.
 */
package com.dalvito.ozunanewsongs;

/**
 * What a client of the download cache reads and sets per URI. AudioCacheService implements it.
 */
public interface AudioCacheApi
{
    /**
     * Told of each state change of an entry; filename is the entry's key (its URI).
     */
    interface CacheStateListener
    {
        void onStateChanged(String filename, CacheItem.CacheItemState state);
    }

    CacheItem getCacheItem(String filename);

    boolean isDownloaded(String filename);

    boolean isCached(String filename);

    String getCachedPath(String filename);

    void setState(String fileUri, CacheItem.CacheItemState state);

    void setProgress(String fileUri, int progress);

    void setPinned(String fileUri, boolean pinned);
}
