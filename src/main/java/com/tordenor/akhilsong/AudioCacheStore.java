package com.tordenor.akhilsong;

/**
 * The cache of downloaded audio files: one item per URI, with its file, status and progress.
 */
public interface AudioCacheStore {

    /**
     * Told when the status of an item changes.
     */
    interface CacheListener {
        /**
         * fromUri is the key the item is kept under, so one listener can follow the status of
         * every item.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    /**
     * @return The item of the URI, or an empty item when the URI is unknown.
     */
    CacheItem getItem(String fromUri);

    /**
     * @return The folder where the files are downloaded.
     */
    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setFilePath(String fromUri, String path);

    void setDownloaded(String fromUri, boolean downloaded);

    /**
     * Unlike getItem, this tells an unknown URI apart from a known one, since getItem answers an
     * empty item for both.
     */
    boolean containsItem(String fromUri);

    /**
     * @return Whether the file of the URI has been downloaded.
     */
    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    /**
     * @return The path of a file in the cache folder for the URI.
     */
    String createFilePath(String fromUri);
}
