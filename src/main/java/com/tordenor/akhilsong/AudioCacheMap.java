/*
 * Keeps one CacheItem per URI in a synchronized HashMap and lets services share it through intents
 * or a JSON file. Setters for status and file path create the item when it is missing, while the
 * progress-only and downloaded setters change existing items only. Readers fall back to
 * CacheItem.empty() for unknown URIs, so they never add entries. JSON and Parcel forms store the
 * same four fields per URI: downloaded, state name, progress and file path. The listener is not
 * part of either form.
 */
package com.tordenor.akhilsong;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache as a map from URI to CacheItem. It travels in intents as a Parcelable and is stored as JSON
 * by AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * The synchronized wrapper makes only single calls atomic, so get-then-put and iteration lock
     * on items itself.
     */
    private final Map<String, CacheItem> items = Collections.synchronizedMap(new HashMap<String, CacheItem>());

    /**
     * A cache rebuilt from JSON or a Parcel has no listener until setListener is called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * @return The item of the URI, added to the map when it is missing.
     */
    private CacheItem addItem(String fromUri) {
        // The lock makes lookup and insert one step, so two threads adding the same URI share one
        // item.
        synchronized (items) {
            CacheItem item = items.get(fromUri);
            if (item == null) {
                item = new CacheItem();
                items.put(fromUri, item);
            }
            return item;
        }
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return {@code <external storage>/Android/data/com.tordenor.akhilsong/cache/audio}.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.tordenor.akhilsong/cache/audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        // Progress for a URI with no item is dropped, unlike setProgressStatus, which creates the
        // item.
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
        // Progress is stored before setStatus so a listener called for the new status already sees
        // the new progress.
        addItem(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    /**
     * Sets the status of the item, adding the item when it is missing; a change is told to the listener.
     */
    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        CacheItem item = addItem(fromUri);
        // Setting the same status again sends no callback.
        if (item.state != status) {
            item.state = status;
            // The listener is read once into a local so a concurrent setListener(null) between the
            // check and the call cannot cause a call on null.
            CacheListener current = listener;
            if (current != null) {
                current.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setFilePath(String fromUri, String path) {
        addItem(fromUri).filePath = path;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    @Override
    public boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getFileName(String fromUri) {
        String path = getFilePath(fromUri);
        // An empty path yields "" and not the name of a File built from "".
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * @return A file in the cache folder named by a hash of the URI and the URI's last path segment.
     */
    @Override
    public String createFilePath(String fromUri) {
        // The URI's hash as hex keeps two URIs with the same last segment from sharing one file.
        String name = Integer.toHexString(fromUri.hashCode());
        String segment = Uri.parse(fromUri).getLastPathSegment();
        if (segment != null) {
            // Characters other than letters, digits, dot, underscore and hyphen become
            // underscores, so a segment "my song!.mp3" gives "my_song_.mp3".
            name += "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        }
        return new File(getCacheDirectory(), name).getPath();
    }

    /**
     * @return The items as a JSON object keyed by URI.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Iterating a synchronized map needs this lock, or a concurrent put could break the loop.
        synchronized (items) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("downloaded", item.downloaded)
                        .put("state", item.state.name())
                        .put("progress", item.progress)
                        .put("filePath", item.filePath));
            }
        }
        return json;
    }

    /**
     * @return The cache written by {@link #toJson()}.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap cache = new AudioCacheMap();
        Iterator<String> uris = json.keys();
        while (uris.hasNext()) {
            String uri = uris.next();
            JSONObject value = json.getJSONObject(uri);
            CacheItem item = cache.addItem(uri);
            item.downloaded = value.getBoolean("downloaded");
            // valueOf throws IllegalArgumentException for an unknown name, which AudioCacheLoader
            // treats as a load error.
            item.state = CacheItem.CacheState.valueOf(value.getString("state"));
            item.progress = value.getInt("progress");
            item.filePath = value.getString("filePath");
        }
        return cache;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        synchronized (items) {
            // The count is written first so createFromParcel knows how many entries follow; the
            // field order below must match the reads there.
            dest.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                dest.writeString(entry.getKey());
                dest.writeInt(item.downloaded ? 1 : 0);
                dest.writeString(item.state.name());
                dest.writeInt(item.progress);
                dest.writeString(item.filePath);
            }
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap cache = new AudioCacheMap();
            // Counts down from the stored size and reads each entry's fields in the order
            // writeToParcel wrote them.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = cache.addItem(in.readString());
                item.downloaded = in.readInt() == 1;
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                item.filePath = in.readString();
            }
            return cache;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
