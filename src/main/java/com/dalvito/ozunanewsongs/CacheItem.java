/*
 * A mutable record for one cached URI, with public fields that start blank, so createEmpty() gives
 * the same item as the constructor.
 */
package com.dalvito.ozunanewsongs;

/**
 * One entry of an AudioCacheMap: a URI (cacheKey), the file it is cached in, whether it is kept
 * (pinned), its download progress and its state.
 */
public class CacheItem
{
    public enum CacheItemState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String cacheKey = "";
    public String cachedPath = "";
    public boolean pinned;
    public int progress;
    /**
     * Starts at NONE, which is also what callers get from createEmpty() for URIs the cache does
     * not hold.
     */
    public CacheItemState state = CacheItemState.NONE;

    // An item with no key, no file and state NONE, for URIs the cache does not hold.
    public static CacheItem createEmpty()
    {
        return new CacheItem();
    }
}
