package com.tordenor.akhilsong;

import static com.tordenor.akhilsong.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.tordenor.akhilsong.Playlist.PlaylistBuilder;
import com.tordenor.akhilsong.Playlist.PlaylistLoader;
import com.tordenor.akhilsong.Playlist.PlaylistLoader.PlaylistLoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that loads, expands and saves whole playlist objects.
 * Its progress is reported through broadcasts and a status kept in the shared preferences.
 */
public class Audio352235_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives each service instance and can be read by activities in the
     * same process; it is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;

    /**
     * Volatile for the same reason; broadcastError sends this value, so updateStatus must run
     * before broadcastError.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile boolean cancelled;

    public Audio352235_PlaylistManager() {
        super("Audio352235_PlaylistManager");
    }



    // return a reference to the currently loaded Playlist so that other activities can access it.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    // replace the currently loaded Playlist.
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }



    // load a playlist object from the specified file.
    // always run from a non-UI background thread.
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillisecs) {

        // init loading
        loader = new PlaylistLoader();
        if (loader == null) return null; // failed to instantiate playlist loader.

        Playlist result = null;
        try {
            // get current timestamp:
            final long now = System.currentTimeMillis();
            loader.open(this, playlistFileName);

            // bail if loader was cancelled or encountered an error:
            if (loader.isCancelled() || loader.hasFailed()) {
                updateStatus(ERROR_LOADING);
                return null;
            }

            // get file modified date and check if it isn't too old:
            final long timestamp = loader.timestamp;
            final long age = now - timestamp;
            // A maxAgeMillisecs of zero or less turns the age check off. A negative age means the
            // file's timestamp is after now, which also counts as stale. With the default 86400000
            // (24 h), a file written 25 h ago has age 90000000 and is rejected.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                updateStatus(STALE);
                return null;
            }

            // get result of the load operation and return it:
            result = loader.read(this);
            // Status becomes FRESH even when read returns null, so onHandleIntent then reports
            // PLAYLIST_NOT_LOADED with status FRESH.
            updateStatus(FRESH);
        } catch (final FileNotFoundException e1) {
            // playlist to load not found.
            updateStatus(NOT_FOUND);
        } catch (final IOException e2) {
            e2.printStackTrace();
            updateStatus(ERROR_LOADING);
        }
        return result;
    }



    /**
     * Read the manager's status from the shared preferences file.
     * This is used by the static isExpanding, isLoading and isSaving methods to figure out whether or not
     * the manager is currently running or not.
     * @param context the context wrapper to call getSharedPreferences() from.
     * @return the most recently stored PlaylistStatus enum, otherwise UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = UNKNOWN;

        // Same preference file and key as updateStatus; both must change together.
        final SharedPreferences prefs = context.getSharedPreferences("com.tordenor.akhilsong.Audio352235.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")){
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
        }

        return result;
    }



    // save the playlist into the specified file.
    // note: always run from a background thread.
    private void savePlaylist(final Playlist playlist, final String playlistFileName) {

        // bail:
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            // A null filename is passed on, so the error broadcast then carries no FILENAME extra.
            updateStatus(ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        // init saving:
        updateStatus(SAVING);

        // save the playlist to the specified file:
        loader = new PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.write(this, playlistFileName);
            updateStatus(SAVED);

            // broadcast this event to receivers:
            final Intent intent = new Intent();
            intent.setAction("com.tordenor.akhilsong.Audio352235.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", playlistFileName);
            sendBroadcast(intent);

        } catch (final IOException e) {
            e.printStackTrace();
            updateStatus(ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }

    }



    // set the status to the specified enum value and save this into the shared prefs so that it's persistent.
    private void updateStatus(final PlaylistStatus status) {

        // set current status of this playlistManager:
        this.status = status;

        // save the status in a shared pref so that other playlist activities can find it out:
        final SharedPreferences prefs = getSharedPreferences("com.tordenor.akhilsong.Audio352235.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows; receivers calling readStatus see the new value.
                prefsEditor.commit();
            }
        }
    }



    /**
     * Helper method to broadcast a copy of the manager's current state and the original parameters to receivers.
     * @param filename the original filename the manager operation received as an intent extra, otherwise null.
     * @param playlistId the playlist's ID, otherwise null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.akhilsong.Audio352235.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }



    /**
     * Look up the status in the shared prefs and return true if the status enum is equal to EXPANDING.
     * @param context the context wrapper to call getSharedPreferences() from.
     * @return true if the manager is expanding the playlist.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }


    /**
     * Look up the status in the shared prefs and return true if the status enum is equal to LOADING or EXPANDING.
     * @param context the context wrapper to call getSharedPreferences() from.
     * @return true if the manager is loading or expanding the playlist.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == LOADING || status == EXPANDING;
    }


    /**
     * Look up the status in the shared prefs and return true if the status enum is equal to SAVING or EXPANDING.
     * @param context the context wrapper to call getSharedPreferences() from.
     * @return true if the manager is saving or expanding the playlist, false otherwise.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }


    // overrides:

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // cancel the loading process immediately:
        if (status != SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
            loader.state = PlaylistLoaderState.CANCELLED;
        }

        // cancel the expanding process immediately:
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return; // no intent, no action.
        String action = intent.getAction();
        if ("com.tordenor.akhilsong.Audio352235.PlaylistManager.action.LOAD".equals(action)) {
            updateStatus(LOADING);

            // get the filename from the intent extras:
            final String playlistFileName = intent.getStringExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME");
            // 86400000 = 24 * 60 * 60 * 1000 ms.
            final long maxAgeMillisecs = intent.getLongExtra("com.tordenor.akhilsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // defaults to 1 day max.
            if (playlistFileName == null || "".equals(playlistFileName)) {
                updateStatus(ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }

            // load the playlist from the file:
            final Playlist result = loadPlaylist(playlistFileName, maxAgeMillisecs);

            // the load was cancelled.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                updateStatus(CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }

            // Status still holds the reason loadPlaylist recorded (NOT_FOUND, STALE, ERROR_LOADING
            // or FRESH), and it goes out with the broadcast.
            if (result == null) { // empty playlist or errors occurred when loading.

                // broadcast message to any registered receivers that the requested playlist could not be loaded.
                final Intent newIntent = new Intent();
                newIntent.setAction("com.tordenor.akhilsong.Audio352235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.STATUS", status.name());
                newIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", playlistFileName);
                sendBroadcast(newIntent);
                return;
            }

            if (result != null) {
                currentPlaylist = result;

                // broadcast a receiver message to tell the whole app which playlist has been loaded.
                final Intent newIntent = new Intent();
                newIntent.setAction("com.tordenor.akhilsong.Audio352235.PlaylistManager.broadcast.PLAYLIST_LOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", playlistFileName);
                sendBroadcast(newIntent);
            }
        }
        else if ("com.tordenor.akhilsong.Audio352235.PlaylistManager.action.EXPAND".equals(action)) {
            updateStatus(EXPANDING);

            // get the current playlist, or else bail as there isn't one to expand upon!
            final Playlist current = getCurrentPlaylist();
            if (current == null) {
                updateStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured before expanding so the cancel and error broadcasts can name the playlist
            // even when no result is built.
            final String playlistId = current.id;

            // get the raw data and playlist meta-data from the intent extras.
            final int filesResId = intent.getIntExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.tordenor.akhilsong.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.tordenor.akhilsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypeResId = intent.getIntExtra("com.tordenor.akhilsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            // Auto-save needs both a non-empty filename and the flag; either one alone does
            // nothing.
            final boolean saveAfterExpanding = !TextUtils.isEmpty(intent.getStringExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME")) && intent.getBooleanExtra("com.tordenor.akhilsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            final String filename = intent.getStringExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME");

            // expand the current playlist by populating the metadata properties of each track.
            Playlist result = null;
            if (cancelled) {
                updateStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (current != null) {

                // bail if unable to get the resources record for some reason:
                final Resources res = getResources();
                if (res != null) {

                    // init expander:
                    expander = new PlaylistBuilder(current.id, current.title);
                    if (expander != null) {

                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] types = res.getStringArray(trackTypeResId);

                        // The builder is created with only id and title, so the remaining metadata
                        // is copied here to keep it in the expanded playlist.
                        expander.description = current.description;
                        expander.author = current.author;
                        expander.version = current.version;
                        expander.date = current.date;

                        result = expander.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }

            // the expansion was cancelled.
            if (expander != null && expander.isCancelled()) {
                updateStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (result != null) {
                updateStatus(EXPANDED);
            }

            // broadcast the result to receivers:
            if (result != null) {
                // Replaced only on success, so a failed or cancelled expansion leaves the previous
                // playlist current.
                currentPlaylist = result;

                // broadcast a receiver message to tell the whole app which playlist has been expanded.
                final Intent newIntent = new Intent();
                newIntent.setAction("com.tordenor.akhilsong.Audio352235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.PLAYLIST_ID", result.id);
                sendBroadcast(newIntent);
            }
            else {
                updateStatus(ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // auto-save the expanded playlist into the given file.
            if (saveAfterExpanding) savePlaylist(result, filename);
        }
        else if ("com.tordenor.akhilsong.Audio352235.PlaylistManager.action.SAVE".equals(action)) {
            updateStatus(SAVING);

            final String filename = intent.getStringExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME");
            // A null current playlist or an empty filename ends in ERROR_SAVING plus an error
            // broadcast.
            savePlaylist(getCurrentPlaylist(), filename);
        }

        else if ("com.tordenor.akhilsong.Audio352235.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Intent is null when the system restarts the service, so action falls back to an empty
        // string.
        final String action = intent != null?intent.getAction():"";
        // Runs on the main thread as soon as the command arrives. onHandleIntent handles intents
        // one at a time on a single worker thread, so a queued CANCEL would only be seen after the
        // running work ends. Handling it here reaches the loader or expander while they still run.
        if ("com.tordenor.akhilsong.Audio352235.PlaylistManager.action.CANCEL".equals(action)) {
            // Never reset to false on this instance, so later EXPAND intents queued to the same
            // instance bail out as cancelled.
            cancelled = true;
            if (loader != null) loader.state = PlaylistLoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf(); // stop the service.
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
