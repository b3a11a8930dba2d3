package com.tordenor.akhilsong;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote audio file.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    private final InfoCallback callback;

    public StreamInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    /**
     * @param urls The file's URL.
     * @return The tags, or null when the file could not be read.
     */
    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map sends the request without extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, failures included.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the UI thread; info may be null.
        callback.onTrackInfo(info);
    }
}
