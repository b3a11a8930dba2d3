package com.tordenor.akhilsong;

/**
 * Listeners of the player library.
 */
public class PlaylistListener {

    /**
     * Receives what HtmlTrackInfoTask found of a stream's server.
     */
    public interface DownloadCallback {
        void onTrackInfoFound(TrackInfo info);

        void onTrackInfoError(String url, int code);
    }
}
