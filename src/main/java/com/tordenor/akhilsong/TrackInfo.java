package com.tordenor.akhilsong;

/**
 * What could be read about a track: its tags, or a SHOUTcast server's status.
 */
public class TrackInfo {

    /**
     * Shared by every empty() caller: writing one of its public fields changes what all of them
     * see.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

    public String artist, album, year;

    String songTitle;

    /**
     * @return The one shared instance that holds nothing.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * @return The song title the server reports, never null.
     */
    public String getSongTitle() {
        return songTitle == null ? "" : songTitle;
    }
}
