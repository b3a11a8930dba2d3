package com.tordenor.akhilsong;

/**
 * Where a track is played from, as the track-type arrays name it: asset, url, stream, podcast.
 */
public enum PlayableSource {
    /**
     * The track-types arrays name these constants in any case, so renaming one stops those entries
     * from being read.
     */
    ASSET, URL, STREAM, PODCAST;

    /**
     * @return Whether the source is a live stream.
     */
    public boolean isLiveStream() {
        return this == STREAM;
    }
}
