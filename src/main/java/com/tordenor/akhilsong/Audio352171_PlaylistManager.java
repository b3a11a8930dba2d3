/*
 * Background service that loads, expands and saves one playlist and reports each outcome by
 * broadcast. LOAD, EXPAND and SAVE intents run one at a time on the IntentService worker thread in
 * onHandleIntent. CANCEL is acted on at once in onStartCommand on the main thread, so the flag,
 * loader, expander and status fields are volatile. Each step records a PlaylistStatus in a field
 * and in shared preferences, so static helpers can query progress from any context. The current
 * playlist lives in a static field that is set just before the loaded or expanded broadcast goes
 * out.
 */
package com.tordenor.akhilsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio352171_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and by callers through getCurrentPlaylist and setCurrentPlaylist.
     * broadcastLoaded and broadcastExpanded replace it; EXPAND uses it as the base and SAVE writes
     * it.
     */
    private static Playlist cachedPlaylist;
    /**
     * Set on the main thread by CANCEL; onHandleIntent checks it after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;
    /**
     * Holds the reader during LOAD, but savePlaylist replaces it with a writer, so cancel handling
     * acts on whichever loader was created last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Last status set; onDestroy reads it, and broadcastError and broadcastNotLoaded copy its name
     * into the STATUS extra.
     */
    private volatile PlaylistStatus status;

    public Audio352171_PlaylistManager() {
        super("Audio352171_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return cachedPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        cachedPlaylist = p;
    }

    /**
     * True while a load or an expansion is under way, according to the persisted status; SAVING
     * does not count.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        if (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Unlike isLoading, this counts SAVING and EXPANDING but not LOADING.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        if (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Reads the value persisted by setStatus, so it works from any component without the service
     * instance. It returns UNKNOWN when nothing has been stored yet. The stored string goes
     * through valueOf, so it must be the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                "com.tordenor.akhilsong.Audio352171.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            return PlaylistStatus.valueOf(settings.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent would only reach it after the running
            // LOAD or EXPAND had finished. The flag and the cancel marks make that running work
            // stop and report a CANCELLED status instead.
            if ("com.tordenor.akhilsong.Audio352171.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // a save in progress is left to finish
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist reuses playlistLoader as the writer, so during SAVING that field is
            // left untouched. Otherwise a loader that is started or running is marked cancelled.
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isStarted())) {
                playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isStarted())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources res;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.tordenor.akhilsong.Audio352171.PlaylistManager.action.LOAD".equals(action)) {
                // The status is persisted first so that isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME");
                // The default age limit is 86400000 ms, which is 24 hours; a value of 0 or less
                // turns off the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra("com.tordenor.akhilsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING and an ERROR
                // broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load and overrides the status loadPlaylist
                // set. For example, a loader marked cancelled during open turns ERROR_LOADING into
                // CANCELLED_LOADING.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result keeps the status from loadPlaylist (STALE, NOT_FOUND or
                // ERROR_LOADING) for the NOT_LOADED broadcast. A loaded playlist keeps FRESH and
                // becomes the cached one.
                if (playlist == null) {
                    broadcastNotLoaded(filename);
                } else {
                    broadcastLoaded(playlist, filename);
                }
            } else if ("com.tordenor.akhilsong.Audio352171.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the cached playlist, so a LOAD or a setCurrentPlaylist call
                // must have supplied one first.
                Playlist previousPlaylist = cachedPlaylist;
                if (previousPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept on its own so that cancel and error broadcasts can still name the
                // playlist.
                String previousId = previousPlaylist.id;
                Playlist expandedPlaylist = null;

                // All four resource ids default to 0, and getStringArray rejects 0 with
                // Resources.NotFoundException, so callers must supply every one.
                final int filesResId = intent.getIntExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.tordenor.akhilsong.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionResId = intent.getIntExtra("com.tordenor.akhilsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.tordenor.akhilsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME");
                // Saving after expansion needs both a non-empty filename and the
                // SAVE_AFTER_EXPANDING flag.
                final boolean saveExpandedPlaylist = filename != null && !"".equals(filename)
                        && intent.getBooleanExtra("com.tordenor.akhilsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylist.id);
                    return;
                } else {
                    res = getResources();
                    if (res != null) {
                        // The builder starts with the old id and title, and expandPlaylist copies
                        // the remaining metadata. The resource arrays are then appended as tracks
                        // before build produces the new playlist.
                        playlistExpander = new Playlist.PlaylistBuilder(previousPlaylist.id, previousPlaylist.title);
                        if (playlistExpander != null) {
                            String[] localFiles = res.getStringArray(filesResId);
                            String[] localTitles = res.getStringArray(titlesResId);
                            String[] localDescriptions = res.getStringArray(descriptionResId);
                            String[] localTrackTypes = res.getStringArray(trackTypesResId);
                            // add previous data
                            expandPlaylist(previousPlaylist);
                            expandedPlaylist = playlistExpander
                                    .addTracks(localFiles, localTitles, localDescriptions, localTrackTypes)
                                    .build();
                        }
                    }
                }

                // A CANCEL that arrives while tracks are being added is reported in place of the
                // built playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // broadcastExpanded makes the new playlist the cached one, so a following save
                    // writes the expanded data. savePlaylist then moves the status on to SAVING,
                    // then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    broadcastExpanded(expandedPlaylist);

                    if (saveExpandedPlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, previousId);
                }
            } else if ("com.tordenor.akhilsong.Audio352171.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME");
                // SAVE always writes the cached playlist; savePlaylist reports ERROR_SAVING if
                // that playlist or the filename is missing.
                final Playlist playlist = cachedPlaylist;
                savePlaylist(playlist, filename);
            } else if ("com.tordenor.akhilsong.Audio352171.PlaylistManager.action.CANCEL".equals(action)) {
                // See onStartCommand
            }
        }
    }

    /**
     * Updates the field and the preferences together. commit writes synchronously, so a getStatus
     * call from another component right after sees the new value. Callers set status before
     * broadcasting because the broadcasts read this field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.tordenor.akhilsong.Audio352171.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must handle
     * either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.tordenor.akhilsong.Audio352171.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Opens the file first to read its timestamp, and reads the playlist only if it is recent
     * enough. Example: a limit of 86400000 and a file stamped 25 hours ago give an age of
     * 90000000. That exceeds the limit, so the status becomes STALE and null is returned without
     * reading.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long timeNow = System.currentTimeMillis();
                playlistLoader.open(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                long dateLoaded = playlistLoader.timestamp;

                long age = timeNow - dateLoaded;
                // A negative age, from a timestamp later than now, also counts as stale.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Copies version, author, description and date into the builder; the id and title were already
     * given to its constructor.
     */
    private void expandPlaylist(Playlist previousPlaylist) {
        playlistExpander.version = previousPlaylist.version;
        playlistExpander.author = previousPlaylist.author;
        playlistExpander.description = previousPlaylist.description;
        playlistExpander.date = previousPlaylist.date;
    }

    /**
     * Wraps the playlist in a new loader that acts as the writer and stores it in playlistLoader,
     * which is why onDestroy skips that field while SAVING. Any missing input or write failure
     * ends in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist expandedPlaylist, final String filename) {
        if (expandedPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(expandedPlaylist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.tordenor.akhilsong.Audio352171.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * The cache is replaced before sendBroadcast, so receivers of PLAYLIST_LOADED find the new
     * playlist through getCurrentPlaylist. A null playlist sends nothing.
     */
    private void broadcastLoaded(Playlist newPlaylist, String filename) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction("com.tordenor.akhilsong.Audio352171.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            cachedPlaylist = newPlaylist;
            intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
    }

    /**
     * Carries the current status so that receivers can tell a stale file from a missing or
     * unreadable one.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.tordenor.akhilsong.Audio352171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Like broadcastLoaded, this updates the cache before sending; the broadcast names the
     * playlist by id only.
     */
    private void broadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction("com.tordenor.akhilsong.Audio352171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            cachedPlaylist = expandedPlaylist;
            intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            sendBroadcast(intent);
        }
    }
}
