package com.tordenor.akhilsong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread. The
 * last step is persisted in shared preferences so other components can query it through
 * readStatus, and a finished playlist is handed over through a static field rather than in the
 * broadcast.
 */
public class Audio352163_PlaylistManager extends IntentService {
    // internal action used to run the playlist loading process
    private static final String ACTION_LOAD = "com.tordenor.akhilsong.Audio352163.PlaylistManager.action.LOAD";
    
    // internal action used to run the playlist expanding process, whether or not to save the filename
    private static final String ACTION_EXPAND = "com.tordenor.akhilsong.Audio352163.PlaylistManager.action.EXPAND";
    
    // internal action used to save an existing playlist
    private static final String ACTION_SAVE = "com.tordenor.akhilsong.Audio352163.PlaylistManager.action.SAVE";
    
    // internal action used to cancel the playlist loading process
    private static final String ACTION_CANCEL = "com.tordenor.akhilsong.Audio352163.PlaylistManager.action.CANCEL";

    // broadcast sent after playlist load completed (successfully)
    public static final String BROADCAST_PLAYLIST_LOADED = "com.tordenor.akhilsong.Audio352163.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    // broadcast sent as soon as playlist not loaded (for whatever reason; there may be a status)
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tordenor.akhilsong.Audio352163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    // broadcast sent after playlist save completed (successfully)
    public static final String BROADCAST_PLAYLIST_SAVED = "com.tordenor.akhilsong.Audio352163.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // broadcast sent after playlist expanded processing completed (successfully)
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.tordenor.akhilsong.Audio352163.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // error broadcast sent; there will be a status of what happened
    public static final String BROADCAST_ERROR = "com.tordenor.akhilsong.Audio352163.PlaylistManager.broadcast.ERROR";

    // filename to load
    public static final String EXTRA_FILENAME = "com.tordenor.akhilsong.PlaylistManager.extra.FILENAME";

    // playlist object id
    public static final String EXTRA_PLAYLIST_ID = "com.tordenor.akhilsong.PlaylistManager.extra.PLAYLIST_ID";

    // MAX_AGE_MILLISECS = maximum number of milliseconds that the file can be old before
    //      it is considered stale
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.tordenor.akhilsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // name of the current status
    public static final String EXTRA_STATUS = "com.tordenor.akhilsong.PlaylistManager.extra.STATUS";

    // whether to persist after expanding
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tordenor.akhilsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // the various string resources to use for populating playlist items fields
    public static final String EXTRA_FILES_RES_ID = "com.tordenor.akhilsong.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.tordenor.akhilsong.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tordenor.akhilsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tordenor.akhilsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * 24 hours, which is 86,400,000 ms; used when a load intent carries no max age.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    private static final String PREFS_NAME_PLAYLIST_MANAGER = "com.tordenor.akhilsong.Audio352163.PlaylistManager";
    private static final String PREFS_LAST_STATUS = "STATUS";

    /**
     * Holds the last loaded or expanded playlist. Receivers of the loaded and expanded broadcasts
     * fetch it here, because those intents carry only a filename or an id.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    public Audio352163_PlaylistManager() {
        super("Audio352163_PlaylistManager");
    }

    static Playlist getPendingPlaylist() {
        return currentPlaylist;
    }
    
    static void setPendingPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
    
    /**
     * Returns UNKNOWN if no status was ever stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        // read the last status from the shared preferences file so we know 
        // what we were last doing; but we might not have gotten that far yet!
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_LAST_STATUS)) {
            String lastStatus = prefs.getString(PREFS_LAST_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(lastStatus);
        }
        return result;
    }
    
    /**
     * This reads the last stored step, not whether the service is running; EXPANDING counts as
     * loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Loads the playlist from the given file unless it is older than the given
     * max age (a non-positive max age disables the check).  Returns null if the
     * file is stale, missing or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        
        // Kept in a field so a cancel from onStartCommand or onDestroy can reach the running
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // Taken before open, so the time spent opening is not counted in the file's age.
                long currentTime = System.currentTimeMillis();

                loader.open(this, filename);
                
                // A cancelled or failed open is stored as ERROR_LOADING; onHandleIntent may later
                // replace it with CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileTime = currentTime - loader.timestamp;
                    if (maxAgeMillisecs > 0L) {
                        // For example, a timestamp 25 hours old fails the 24-hour default. A
                        // negative age, meaning a timestamp in the future, is also stale.
                        if (fileTime < 0L || fileTime > maxAgeMillisecs) {
                            storeStatus(PlaylistStatus.STALE);
                            // The finally block still runs, but errorStatus is null there, so
                            // STALE is kept.
                            return null;
                        }
                    }
                    // FRESH is stored only if read returns; if it throws, the IOException catch
                    // stores ERROR_LOADING instead.
                    result = loader.read(this);
                    // at this point, we're good to go
                    storeStatus(PlaylistStatus.FRESH);
                } else {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e1) {
                // This catch must stay above the IOException catch, since FileNotFoundException is
                // a subclass of IOException.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                e2.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            } finally {
                if (errorStatus != null) {
                    storeStatus(errorStatus);
                }
            }
        }
        
        return result;
    }

    private void savePlaylist(Playlist pl, String filename) {
        // basic checks, although performed already outside of the intent service
        if (pl == null || filename == null || "".equals(filename)) {
            storeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // While SAVING is stored, onDestroy leaves the loader running so the write is not
        // interrupted.
        storeStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader in the field, so later cancels target this saver.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader != null) {
            PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
            try {
                loader.write(this, filename);
                // SAVED is stored only after write returns without throwing.
                storeStatus(PlaylistStatus.SAVED);

                // we should notify the application of success
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                
                intent.putExtra(EXTRA_FILENAME, filename);
                
                // broadcast to everyone (is there some other method?)
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                storeStatus(errorStatus);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * The field is updated first, so broadcastError reports this status. commit writes
     * synchronously on the worker thread, so the status is on disk before the next step.
     */
    private void storeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                // commit it immediately, so that we'll guaranteed to have it saved
                // in case anything were to happen
                e.putString(PREFS_LAST_STATUS, status.name());
                e.commit();
            }
        }
    }
    
    /**
     * The status extra is whatever was stored last, so callers store the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlist_id) {
        // we should notify the application of the error
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        
        // broadcast to everyone (is there some other method?)
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancellation is skipped during SAVING, but an expander that has started or is running is
     * always cancelled.
     */
    @Override
    public void onDestroy() {
        // if there is a loader/saver out there, it should get cancelled (until we can assure it won't conflict
        // with a refresh for example)
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isStarted() || loader.isRunning())) {
                
                // only if it's running should this matter
                loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
            }
        }
        
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // this is where the real work gets done;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a bad request briefly
                // shows as loading.
                storeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means 24 hours, and a value of 0 or less disables the age check.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    storeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, max_age_millisecs);
                    
                    // Cancellation is checked after the load and overrides whatever loadPlaylist
                    // stored, even FRESH, so the playlist is not published. An expander cancelled
                    // by this instance also counts.
                    if (cancelled || 
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        storeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl == null) { 
                        // if a play list was not found we return the whole status and not only a notification
                        // that a PLAY LIST WAS NOT FOUND!
                        
                        Intent notLoadedintent = new Intent();
                        // The broadcast carries the stored status (STALE, NOT_FOUND or
                        // ERROR_LOADING) so receivers can tell why nothing loaded.
                        notLoadedintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedintent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        notLoadedintent.putExtra(EXTRA_STATUS, status.name());
 
                        notLoadedintent.putExtra(EXTRA_FILENAME, filename);
                                              
                        // broadcast to everyone (is there some other method?)
                        sendBroadcast(notLoadedintent);
                    } else {
                        // if pl is non-null, we're all good
                        if (pl != null) {
                            // we should notify the application of success (and give it the pl reference
                            // we'd rather not serialize)
                            Intent loadedintent = new Intent();
                            // The static field is set before the broadcast, so receivers find the
                            // new playlist there.
                            loadedintent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedintent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // store this with a static outside of the event
                            Audio352163_PlaylistManager.currentPlaylist = pl;
                            
                            loadedintent.putExtra(EXTRA_FILENAME, filename);
                            
                            // broadcast to everyone (is there some other method?)
                            sendBroadcast(loadedintent);
                        }
                    } 
                }
            } else if (ACTION_EXPAND.equals(action)) {
                storeStatus(PlaylistStatus.EXPANDING);
                // save whatever was the current playlist
                Playlist source_pl = Audio352163_PlaylistManager.currentPlaylist;
                // Expanding works on the playlist left by an earlier load or expand; without one
                // it fails at once.
                if (source_pl == null) {
                    storeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlist_id = source_pl.id;
                boolean success = true;
                Playlist pl = null;
                // All four array ids are required, because 0 is not a valid resource id and
                // getStringArray throws Resources.NotFoundException for it.
                int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                String ext_filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only with a non-empty filename and the flag set to true.
                boolean persist_after_expand = 
                    (ext_filename != null && !"".equals(ext_filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                // The flag set by a cancel intent is checked once, before building starts.
                if (this.cancelled) {
                    storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                } else if (source_pl != null) {
                    // do main task of expanding here
                    Resources r = this.getResources();
                    if (r != null) {
                        // Kept in a field so onStartCommand and onDestroy can cancel it while
                        // tracks are added.
                        this.expander = new Playlist.PlaylistBuilder(source_pl.id, source_pl.title);
                        if (this.expander != null) {
                            String[] files = r.getStringArray(files_id);
                            String[] titles = r.getStringArray(titles_id);
                            String[] descriptions = r.getStringArray(descriptions_id);
                            String[] primary_track_types = r.getStringArray(track_types_id);
                            
                            this.expander.author = source_pl.author;
                            this.expander.version = source_pl.version;
                            this.expander.description = source_pl.description;
                            this.expander.date = source_pl.date;
                            pl = this.expander.addTracks(files, titles, descriptions, primary_track_types).build();
                        }
                    }
                }
    
                // A cancelled expander wins over a built playlist, so nothing is published.
                if (this.expander != null && this.expander.isCancelled()) {
                    storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    success = false;
                } else if (pl != null) {
                    storeStatus(PlaylistStatus.EXPANDED);
                    // if pl is non-null, we're all good; announce it!
                    if (pl != null) {
                        // we should notify the application of success (and give it the pl reference
                        // we'd rather not serialize)
                        Intent expandedintent = new Intent();
                        // The expanded playlist replaces the static one, and the broadcast names
                        // it by its id.
                        expandedintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedintent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // store this with a static outside of the event
                        Audio352163_PlaylistManager.currentPlaylist = pl;
                       
                        // notify the caller of the new playlist via the id
                        expandedintent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        
                        // broadcast to everyone (is there some other method?)
                        sendBroadcast(expandedintent);
                    }
                } else {
                    success = false;
                    storeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
                
                // if the task was successful and we should persist it, then do the save now as well!
                // (rather than enqueuing them on top of one another)
                if (success && pl != null) {
                    // The save runs within this same intent, so it writes the expanded playlist.
                    // The stored status then goes from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (persist_after_expand) {
                        // piggy-back on that action to perform the save immediately!
                        savePlaylist(pl, ext_filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                storeStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever the static playlist holds when this intent is reached, which
                // reflects any load or expand queued before it.
                savePlaylist(Audio352163_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do; handled within onStartCommand...
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread, because onHandleIntent would reach it
            // only after the queued intents finish.
            if (ACTION_CANCEL.equals(action)) {
                // cancel whatever is going on, regardless, then close
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service even if intents are still queued,
                // and onDestroy then cancels the loader and expander again.
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
