package com.tordenor.akhilsong;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background task that reads what can be known about a track; the screens keep the one in progress to cancel it.
 *
 * @param <P> What the task reads from.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    /**
     * @param retriever A retriever whose data source is set.
     * @return The artist, album and year tags it reads.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // Each call builds a new instance. A tag the retriever lacks comes back null from
        // extractMetadata, so artist, album or year may be null.
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Frees the retriever's resources.
     */
    static void release(MediaMetadataRetriever retriever) {
        // The IOException that release() declares is swallowed, so callers go on as if the
        // retriever were freed.
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        }
    }
}
