package com.tordenor.akhilsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset track.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    /**
     * @param files The asset, which is closed once read.
     * @return The tags, or null when the asset could not be read.
     */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; an empty array throws ArrayIndexOutOfBoundsException.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor points into the packaged file, so the offset and length are
            // needed to read just this track.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException on unreadable data; the caller then
            // receives null.
            return null;
        } finally {
            // The retriever is released and the asset closed on every path, failure included.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the UI thread; info may be null.
        callback.onTrackInfo(info);
    }
}
