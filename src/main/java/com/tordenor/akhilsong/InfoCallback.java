package com.tordenor.akhilsong;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask; info is null when nothing could be read.
 */
public interface InfoCallback {
    /**
     * Check for null before reading any field.
     */
    void onTrackInfo(TrackInfo info);
}
