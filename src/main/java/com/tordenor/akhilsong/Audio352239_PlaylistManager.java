/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and keeps the current
 * playlist in a static field that callers reach through getPlaylist() and setPlaylist(). Each step
 * records a PlaylistStatus twice, in a volatile field and in shared preferences, so other
 * components can poll it with readStatus() and the is... helpers. Every outcome is also reported
 * by a broadcast. Cancel requests arrive in onStartCommand on the main thread and set flags on the
 * service, the loader and the builder, which the worker checks after each phase. Expanding needs a
 * playlist already loaded or set, because it copies that playlist's id, title and metadata into a
 * builder.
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

/**
 * IntentService queues requests and handles them one at a time in onHandleIntent, so only a cancel
 * bypasses the queue.
 */
public class Audio352239_PlaylistManager extends IntentService
{
	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Written on the worker thread and cancelled from the main thread, hence volatile;
     * savePlaylist also replaces it, so it holds the most recent load or save object.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a cancel intent and never reset, so any later load or expand handled by this same
     * instance also ends as cancelled.
     */
    private volatile boolean cancelled;
	
	/**
	 * Mirror of the last value written by saveStatus; onDestroy and every broadcast read this
	 * field rather than the preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// ***********************************************************************
	
	
	public Audio352239_PlaylistManager()
	{
		// The name is handed to IntentService, which uses it for its worker thread.
		super("Audio352239_PlaylistManager");
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is left to finish; other loader work is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}
		// The builder is cancelled whatever the status is, unlike the loader.
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			// A cancel must act here because onHandleIntent only runs after the current request
			// finishes; the intent still goes to super, is queued, and is later ignored.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
		    	stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				
				final String myCurrentPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 h = 86,400,000 ms; a value of 0 or less turns the age check in
				// loadPlaylist off.
				final long myMaxPlaylistAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				// A missing or empty filename skips loading altogether and reports ERROR_LOADING.
				if (myCurrentPlaylistFilename != null && !"".equals(myCurrentPlaylistFilename)) {
					Playlist myNewPlaylist = loadPlaylist(myCurrentPlaylistFilename, myMaxPlaylistAgeInMillisecs);
					
					// Three cancel signals are checked in turn: the service flag, the loader and
					// the builder. Any one of them turns the outcome into CANCELLED_LOADING, even
					// if a playlist was read.
					if (! cancelled) {
						if (loader == null || ! loader.isCancelled()) {
							if (expander == null || ! expander.isCancelled()) {
								Intent myIntent = null;
								if (myNewPlaylist != null) {
									if (myNewPlaylist != null) {
										myIntent = new Intent();
										myIntent.setAction(BROADCAST_PLAYLIST_LOADED);
										myIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// Replaced only on success, so a failed or stale load
										// keeps the previous playlist.
										currentPlaylist = myNewPlaylist;
										myIntent.putExtra(EXTRA_FILENAME, myCurrentPlaylistFilename);
										sendBroadcast(myIntent);
									}
								} else {
									// The status set by loadPlaylist() is reported as is.
									myIntent = new Intent();
									myIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
									myIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// For example STALE or NOT_FOUND, so receivers can tell an
									// outdated file from a missing one.
									myIntent.putExtra(EXTRA_STATUS, status.name());
									myIntent.putExtra(EXTRA_FILENAME, myCurrentPlaylistFilename);
									sendBroadcast(myIntent);
								}
							} else {
								saveStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(myCurrentPlaylistFilename, null);
							}
						} else {
							saveStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(myCurrentPlaylistFilename, null);
						}
					} else {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(myCurrentPlaylistFilename, null);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(myCurrentPlaylistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				
				// Without a current playlist there is nothing to expand, so ERROR_EXPANDING is
				// sent with neither filename nor id.
				if (currentPlaylist != null) {
					// The id is captured first so that error broadcasts name the playlist the
					// request started from.
					final String myPlaylistId = currentPlaylist.id;
					
					// Each id must name a string-array resource; the default of 0 makes
					// getStringArray throw Resources.NotFoundException.
					final int myFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int myTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int myDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int myTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String myPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding happens only when a non-empty filename was given;
					// otherwise the boolean extra is ignored.
					final boolean mySavePlaylistToFile = (myPlaylistFilename == null || "".equals(myPlaylistFilename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist myNewPlaylist = null;
					if (! cancelled) {
						if (currentPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									String[] myTrackFiles  = res.getStringArray(myFilesResId);
									String[] myTrackTitles = res.getStringArray(myTitlesResId);
									String[] myTrackDescriptions = res.getStringArray(myDescriptionsResId);
									String[] myTrackTypes  = res.getStringArray(myTrackTypesResId);
									// Copies the metadata so the expanded playlist keeps the
									// author, description, version and date of the current one.
									expander.author = currentPlaylist.author;
									expander.description = currentPlaylist.description;
									expander.version = currentPlaylist.version;
									expander.date = currentPlaylist.date;
									myNewPlaylist = expander
										.addTracks(
											myTrackFiles,
											myTrackTitles,
											myTrackDescriptions,
											myTrackTypes
										)
										.build();
								}
							}
						}
					} else {
						// Cancelled before building: the builder is never created, and the
						// broadcast carries the current id.
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					
					// Checked after build() because a cancel from the main thread can arrive while
					// tracks are being added.
					if (expander == null || ! expander.isCancelled()) {
						if (myNewPlaylist != null) {
							saveStatus(PlaylistStatus.EXPANDED);
							
							Intent myIntent = null;
							if (myNewPlaylist != null) {
								myIntent = new Intent();
								myIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								myIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast, so a receiver calling
								// getPlaylist() gets the expanded playlist.
								currentPlaylist = myNewPlaylist;
								myIntent.putExtra(EXTRA_PLAYLIST_ID, myNewPlaylist.id);
								sendBroadcast(myIntent);
								
								if (mySavePlaylistToFile) {
									// savePlaylist then writes its own SAVING and SAVED or
									// ERROR_SAVING status, which overwrites EXPANDED.
									savePlaylist(myNewPlaylist, myPlaylistFilename);
								}
							}
						} else {
							saveStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, myPlaylistId);
						}
					} else {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, myPlaylistId);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				saveStatus(PlaylistStatus.SAVING);
				
				final String myPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
				savePlaylist(currentPlaylist, myPlaylistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns the shared reference, which is null until a load succeeds or setPlaylist is called.
	 */
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
	 * the age is within the limit; every path sets a status. Example: with a max of 86,400,000 ms
	 * and a file timestamp 90,000,000 ms old, the age exceeds the max, so STALE is set and null is
	 * returned.
	 */
	private Playlist loadPlaylist(
		final String myFilename,
		final long myMaxPlaylistAgeInMillisecs
	)
	{
		// Stored in the field so that a cancel from onStartCommand can reach this load.
		loader = new Playlist.PlaylistLoader();
		
		Playlist myPlaylist = null;
		if (loader != null) {
			try {
				// The time is taken before open(), so the time spent opening does not count toward
				// the age.
				long myNow = System.currentTimeMillis();
				
				loader.open(this, myFilename);
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					long myCurrentPlaylistAgeInMillisecs = myNow - loader.timestamp;
					// A positive maximum age rejects playlists that are too old or dated in the future.
					if (myMaxPlaylistAgeInMillisecs > 0 && (myCurrentPlaylistAgeInMillisecs < 0 || myCurrentPlaylistAgeInMillisecs > myMaxPlaylistAgeInMillisecs)) {
						saveStatus(PlaylistStatus.STALE);
						return null;
					} else {
						myPlaylist = loader.read(this);
						saveStatus(PlaylistStatus.FRESH);
						return myPlaylist;
					}
				} else {
					// A cancelled or failed load returns null as an error; a cancel is then reported by the caller.
					saveStatus(PlaylistStatus.ERROR_LOADING);
					return myPlaylist;
				}
			} catch (FileNotFoundException ignoreEx) {
				// No playlist file in the app's internal storage; only the status is reported.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return myPlaylist;
	}
	
	/**
	 * Usable from any component through a ContextWrapper. Returns UNKNOWN when no status was ever
	 * stored; valueOf throws IllegalArgumentException for a stored name that is not a
	 * PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
	
		SharedPreferences dPlaylistManagerState = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (dPlaylistManagerState != null && dPlaylistManagerState.contains(KEY_PLAYLIST_MANAGER_STATUS)) {
			String currentStatusString = dPlaylistManagerState.getString(KEY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(currentStatusString);
		}
		
		return currentStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		if (currentStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	/**
	 * Status holds a single value, so a save started right after expanding reads as SAVING, not
	 * EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		if (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	/**
	 * Installs the given reference as is, for example before sending ACTION_SAVE or ACTION_EXPAND.
	 */
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean isSaved = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				saveStatus(PlaylistStatus.SAVING);
				// Replacing the loader while the status is SAVING means onDestroy leaves this
				// write running.
				loader = new Playlist.PlaylistLoader(playlist);
				
				if (loader != null) {
					try {
						loader.write(this, filename);
						isSaved = true;
						saveStatus(PlaylistStatus.SAVED);
						
						Intent myIntent = new Intent();
						myIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						myIntent.addCategory(Intent.CATEGORY_DEFAULT);
						myIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(myIntent);
						
						// Returning here keeps a successful save from falling through to the error
						// broadcast below.
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		if (! isSaved) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			// The broadcast carries ERROR_SAVING and the filename, which may be null.
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first; commit() writes synchronously on the worker thread, so
	 * readStatus in another component sees the value once this returns.
	 */
	private void saveStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences dPlaylistManagerState = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (dPlaylistManagerState != null) {
			SharedPreferences.Editor dEdit = dPlaylistManagerState.edit();
			if (dEdit != null) {
				dEdit.putString(KEY_PLAYLIST_MANAGER_STATUS, newStatus.name());
				dEdit.commit();
			}
		}
	}
	
	/**
	 * Extras are added only when non-null, and the status comes from the field, so saveStatus must
	 * be called before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent myIntent = new Intent();
		myIntent.setAction(BROADCAST_ERROR);
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			myIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			myIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(myIntent);
	}

	
	/**
	 * Actions, broadcasts and the preferences file are all prefixed with this, so senders and
	 * receivers must use these constants to match.
	 */
	private static final String PACKAGE_NAME = "com.tordenor.akhilsong.Audio352239";
	// extra keys use the base package without the app suffix
	private static final String EXTRA_PACKAGE_NAME = "com.tordenor.akhilsong";
	
	public static final String PREFS_FILE_NAME       = PACKAGE_NAME + "." + "PlaylistManager";
	public static final String KEY_PLAYLIST_MANAGER_STATUS = "STATUS";
	
	
	// action names
	public static final String ACTION_LOAD = PACKAGE_NAME + "." + "PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_NAME + "." + "PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_NAME + "." + "PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_NAME + "." + "PlaylistManager.action.CANCEL";
	
	// extra keys for action
	public static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + "." + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + "." + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + "." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME + "." + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + "." + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + "." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + "." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + "." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + "." + "PlaylistManager.extra.STATUS";

	// broadcast names	
	public static final String BROADCAST_PLAYLIST_LOADED        = PACKAGE_NAME + "." + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED    = PACKAGE_NAME + "." + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED      = PACKAGE_NAME + "." + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED         = PACKAGE_NAME + "." + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR                  = PACKAGE_NAME + "." + "PlaylistManager.broadcast.ERROR";
}
