package com.tordenor.akhilsong;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of a screen in play order, with the current track and the shuffle and repeat modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * advance takes a reason but moves the same way for every value.
     */
    public enum AdvanceReason { MANUAL }

    /**
     * The Random used by shuffle, made once by init().
     */
    private static Random random;

    public String id, title, audioFolder, author, version, description, date;

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    public RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * AudioService.setState writes this on every state change.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();

    /**
     * -1 when there is no current track, including after build() on no tracks.
     */
    private int currentIndex = -1;

    /**
     * Playlists are made only by PlaylistBuilder.build and PlaylistLoader.
     */
    private Playlist() {
    }

    /**
     * Prepares the state the playlists share (the Random used by shuffle); it is made once.
     */
    public static synchronized void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * @param context  The context whose resources hold the arrays.
     * @param typesRes The track-types array.
     * @param filesRes The track-files array.
     * @return Whether a track of the arrays is a podcast, which is expanded into its episodes.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        int files = res.getStringArray(filesRes).length;
        // Only positions present in both arrays are checked; a type without a file does not count.
        for (int i = 0; i < types.length && i < files; i++) {
            if (PlayableSource.PODCAST.name().equalsIgnoreCase(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * @return The index of the current track, -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Takes any index. An invalid one makes getCurrentItem null, so callers check isValidIndex
     * first.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * @return The current track, null when there is none.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return The track at the index, null when the index is not valid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * @return The uri of the track at the index, null when the index is not valid.
     */
    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * @return The index of the first track that is the same as the item (same uri and type), -1 when absent.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return The index of the first track with the uri, -1 when absent.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A track with a null uri never matches, and a null uri argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the tracks in a random order; the current track stays the current one.
     */
    public void shuffle() {
        init();
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            // AudioItem has no equals of its own, so this finds the very same object, not another
            // track with the same uri.
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Makes the next track current; after the last track it wraps to the first only when repeat is ALL_TRACKS.
     *
     * @return Whether the current track changed.
     */
    public boolean advance(AdvanceReason reason) {
        // From -1 this moves to 0. For example, with 3 tracks and index 2, it moves to 3, which
        // wraps to 0 only with ALL_TRACKS.
        return moveTo(currentIndex + 1);
    }

    /**
     * Makes the previous track current; before the first track it wraps to the last only when repeat is ALL_TRACKS.
     *
     * @return Whether the current track changed.
     */
    public boolean previous() {
        return moveTo(currentIndex - 1);
    }

    private boolean moveTo(int index) {
        // An empty list never moves, in any mode, which also keeps the modulo below from dividing
        // by zero.
        if (items.isEmpty()) {
            return false;
        }
        if (!isValidIndex(index)) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Adding the size first keeps the result non-negative, since Java's % keeps the sign.
            // With 4 tracks, -1 gives 3 and 4 gives 0.
            index = (index + items.size()) % items.size();
        }
        currentIndex = index;
        return true;
    }

    /**
     * @return Whether the other playlist is the same playlist (the same id), false for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * @return Whether the object is this very playlist.
     */
    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /**
     * @return Whether the other playlist has the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Compares uri and type position by position; titles may differ.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from track arrays; addTracks expands podcast entries from their RSS feeds.
     */
    public static class PlaylistBuilder {

        /**
         * addTracks moves IDLE to STARTED, reading a feed moves to RUNNING and back to STARTED,
         * and the end moves to DONE. CANCELLED is final.
         */
        private enum State { IDLE, STARTED, RUNNING, DONE, CANCELLED }

        /**
         * The playlist's assets folder, which is also its id.
         */
        public String path;

        /**
         * The class of the screen the playlist belongs to.
         */
        public String ownerClassName;

        public String author, version, description, date;

        public ExpandMode expandMode = ExpandMode.AUTOMATIC;

        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        public RepeatMode repeatMode = RepeatMode.OFF;

        private String title;

        private final List<AudioItem> items = new ArrayList<>();

        private volatile State state = State.IDLE;

        private volatile HttpURLConnection connection;

        /**
         * @param context The screen the playlist belongs to.
         */
        public PlaylistBuilder(Context context) {
            // path and title stay null, so build() gives a playlist with a null id and assets
            // folder.
            ownerClassName = context.getClass().getName();
        }

        /**
         * @param id    The playlist's id, which is also its assets folder.
         * @param title The playlist's title.
         */
        public PlaylistBuilder(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /**
         * Adds the tracks of the string arrays as they are (podcast entries are not expanded).
         */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            add(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
                    res.getStringArray(types), false);
            return this;
        }

        /**
         * Adds the tracks; each podcast entry is replaced by the episodes of its RSS feed (none when the feed
         * cannot be read).
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(State.STARTED);
            add(files, titles, descriptions, types, true);
            setState(State.DONE);
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            // Checked before each track, so a cancel stops the loop at the next entry.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                // Each type must name a constant in any case; an unknown one throws
                // IllegalArgumentException. titles, descriptions and types must be at least as
                // long as files.
                PlayableSource type = PlayableSource.valueOf(types[i].toUpperCase(Locale.US));
                if (expand && type == PlayableSource.PODCAST) {
                    items.addAll(readFeed(files[i]));
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
        }

        /**
         * @return One url item per feed item with an enclosure; none when the feed cannot be read or the
         * expansion is cancelled.
         */
        private List<AudioItem> readFeed(String feedUrl) {
            List<AudioItem> episodes = new ArrayList<>();
            try {
                // Kept in a field, so cancel() on another thread can disconnect it, which ends a
                // blocked read with an IOException.
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                // Goes through setState, so a cancel made before this point stays.
                setState(State.RUNNING);
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    String title = null, description = null, url = null;
                    boolean inItem = false;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        String name = parser.getName();
                        if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                            inItem = true;
                            // Reset at each item, so no field of one item carries over to the
                            // next.
                            title = description = url = null;
                        } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
                            // The channel's own title and description come before the first item
                            // and are skipped, since inItem is still false.
                            title = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
                            description = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
                            url = parser.getAttributeValue(null, "url");
                        } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                            inItem = false;
                            // Items without an enclosure url are skipped. Title and description
                            // may be null.
                            if (url != null) {
                                episodes.add(new AudioItem(url, title, description, PlayableSource.URL));
                            }
                        }
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // A feed that fails partway adds no episodes at all.
                episodes.clear();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
                // Back to STARTED after each feed, unless the expansion was cancelled.
                setState(State.STARTED);
            }
            // A cancel during the read drops the episodes read so far.
            return state == State.CANCELLED ? new ArrayList<AudioItem>() : episodes;
        }

        /**
         * @return The playlist with the tracks added so far; the first one is current.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.audioFolder = path;
            playlist.title = title;
            playlist.author = author;
            playlist.version = version;
            playlist.description = description;
            playlist.date = date;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The items are copied, so tracks added to the builder later do not change this
            // playlist.
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        /**
         * Moves to the state unless the expansion is cancelled, which no other thread's move undoes.
         */
        private synchronized void setState(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }

        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Stops an expansion in progress: a feed being read adds no items, and no more tracks are added.
         */
        public void cancel() {
            // The state is set before the disconnect, so the reader, woken by the resulting error,
            // already sees CANCELLED.
            synchronized (this) {
                state = State.CANCELLED;
            }
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder.
     */
    public static class PlaylistLoader {

        public enum PlaylistLoaderState { IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so another thread can set CANCELLED; open and write then keep that state
         * instead of DONE or FAILED.
         */
        public volatile PlaylistLoaderState state = PlaylistLoaderState.IDLE;

        /**
         * When the file last changed (ms), set by open.
         */
        public long timestamp;

        private final Playlist playlist;

        private Playlist loaded;

        public PlaylistLoader() {
            this(null);
        }

        /**
         * @param playlist The playlist that write saves.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist file.
         *
         * @throws FileNotFoundException When there is no such file.
         * @throws IOException           When it cannot be read or is not a playlist.
         */
        public void open(Context context, String file) throws IOException {
            state = PlaylistLoaderState.STARTED;
            try (InputStream in = context.openFileInput(file)) {
                state = PlaylistLoaderState.RUNNING;
                // File.lastModified gives 0 when the time cannot be read.
                timestamp = context.getFileStreamPath(file).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops between chunks once cancelled; loaded is then left as it was.
                for (int n; (n = in.read(buffer)) != -1 && state != PlaylistLoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state != PlaylistLoaderState.CANCELLED) {
                    // Decoded as UTF-8, the charset write uses.
                    loaded = fromJson(new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())));
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                finish(PlaylistLoaderState.FAILED);
                // JSON errors and unknown enum names from valueOf become IOException, so callers
                // catch one type. FileNotFoundException passes through as it is.
                throw e instanceof IOException ? (IOException) e : new IOException(file + " is not a playlist", e);
            }
            finish(PlaylistLoaderState.DONE);
        }

        /**
         * @return The playlist read by open, null when none was read.
         */
        public Playlist read(Context context) {
            // Null until an open succeeds. A later failed or cancelled open keeps the playlist
            // read before.
            return loaded;
        }

        /**
         * Writes the playlist given to the constructor to the file.
         */
        public void write(Context context, String file) throws IOException {
            state = PlaylistLoaderState.STARTED;
            // MODE_PRIVATE replaces any file of that name.
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                state = PlaylistLoaderState.RUNNING;
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                finish(PlaylistLoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException("cannot write " + file, e);
            }
            finish(PlaylistLoaderState.DONE);
        }

        private void finish(PlaylistLoaderState end) {
            if (state != PlaylistLoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isStarted() {
            return state == PlaylistLoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistLoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistLoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist pl) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : pl.items) {
                // JSONObject.put with a null value leaves the key out, and fromJson's optString
                // with a null fallback turns an absent key back into null.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", pl.id).put("title", pl.title).put("audioFolder", pl.audioFolder)
                    .put("author", pl.author).put("version", pl.version).put("description", pl.description)
                    .put("date", pl.date).put("shuffleMode", pl.shuffleMode.name())
                    .put("repeatMode", pl.repeatMode.name()).put("currentIndex", pl.currentIndex)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist pl = new Playlist();
            pl.id = json.optString("id", null);
            pl.title = json.optString("title", null);
            pl.audioFolder = json.optString("audioFolder", null);
            pl.author = json.optString("author", null);
            pl.version = json.optString("version", null);
            pl.description = json.optString("description", null);
            pl.date = json.optString("date", null);
            // shuffleMode, repeatMode, items and currentIndex are required; a missing one throws
            // JSONException and open reports the file as not a playlist.
            pl.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            pl.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), PlayableSource.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                pl.items.add(item);
            }
            // Restored as written, with no check against the number of items.
            pl.currentIndex = json.getInt("currentIndex");
            return pl;
        }
    }
}
