package com.tordenor.akhilsong;

import android.os.Environment;

/**
 * When audio files may be downloaded to the cache.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /**
     * @return Whether files can be downloaded to the cache now.
     */
    public static boolean canCache() {
        // Storage being mounted is the only condition.
        return isStorageReady();
    }

    /**
     * @return Whether the external storage, which holds the cache folder, is mounted.
     */
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return Whether queued downloads are started again.
     */
    public static boolean isAutoDownloadEnabled() {
        // Always true.
        return true;
    }
}
