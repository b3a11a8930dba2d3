package com.tordenor.akhilsong;

/**
 * What the cache knows of one audio URI.
 */
public class CacheItem {

    /**
     * The download and playback status of a cached item.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;

    public CacheState state = CacheState.NONE;

    public int progress;

    /**
     * Empty rather than null, so callers can use it without a null check.
     */
    public String filePath = "";

    /**
     * @return An item that is not in any cache.
     */
    public static CacheItem empty() {
        // A new item on each call, so changing one affects no other.
        return new CacheItem();
    }
}
