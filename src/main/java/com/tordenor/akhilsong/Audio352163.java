/*
 * Shows one audio playlist in a RecyclerView with transport controls, and drives playback through
 * a bound AudioService and download caching through a bound AudioCacheService. onStart binds both
 * services and registers three broadcast receivers; onStop saves, unbinds and unregisters them, so
 * the two methods must stay paired. The playlist is either built straight from resource arrays or,
 * when expandable, loaded, expanded and saved by Audio352163_PlaylistManager, which hands lists
 * over through a static pending slot and answers with broadcasts. Buttons and context-menu entries
 * send action intents to the audio service, and its state broadcasts update the seek bar,
 * play/pause buttons and title line. Shuffle and repeat choices persist in shared preferences, and
 * track details use a progress dialog (id 3) followed by a details dialog (id 2).
 */
package com.tordenor.akhilsong;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tordenor.akhilsong.CacheItem.CacheState;
import com.tordenor.akhilsong.Playlist.ExpandMode;
import com.tordenor.akhilsong.Playlist.RepeatMode;
import com.tordenor.akhilsong.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the adapter's row-click and
 * context-menu listener, so all user input funnels through this class.
 */
public class Audio352163 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ItemContextMenuListener {

	private static boolean playbackEnabled = true;
	/**
	 * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
	 * named "material" can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Track-info fields feed the details dialog in onPrepareDialog and round-trip through the
	 * saved-instance bundle so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; a non-null value in the saved bundle tells onCreate that a
	 * fetch was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch task; cancelled by the progress dialog's cancel listener and by onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Stream address compared by isNewBadHtml; a live stream with this address skips the HTML
	 * fetch and shows empty info. volatile makes writes from any thread visible to reads here.
	 */
	volatile String lastBadHtml;

	private int toolbarSwatchColor;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists, and saved as
	 * "StatusText" for restoring after recreation.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started on each cache-service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	/**
	 * When true, the next service connection or list refresh starts track 0 and then clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean pendingRefresh;
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, or null when the menu lacks it or has not been created yet.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a requested refresh animation that could not start because the menu item did not
	 * exist yet; onCreateOptionsMenu starts it later.
	 */
	private boolean refreshAnimating;
	boolean showingTrackInfo;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Whether the track arrays describe a list the playlist manager must expand; decides whether
	 * onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Controls whether the refresh action stays in the options menu.
	 */
	private boolean needRefreshAction;
	private AudioCacheService audioCacheService;
	private AudioCacheStore serviceTask;
	private AudioService audioService;
	private boolean cacheBound;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not resolved yet; onCreate looks up the app-name resource once.
	 */
	int appNameResId = -1;
	/**
	 * Ringtone request (1, 2 or 3, the context-menu group) and row index held across permission
	 * dialogs; -1 marks nothing pending, and both are reset together on every exit path.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private View trackInfoView;
	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a new message replaces the text of the same toast.
	 */
	private Toast toast = null;

	/**
	 * Start as translucent white and are replaced by applyToolbarColors from the theme or the
	 * toolbar swatch.
	 */
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;

	/**
	 * playerBound is true while connected, bindingRequested once bindService was called; onStart
	 * binds only when both are false and onStop unbinds when either is set.
	 */
	private boolean playerBound = false;
	private boolean bindingRequested = false;

	/**
	 * Feature switches that decide which context-menu entries exist and whether their selection is
	 * acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility the next blink tick applies to the current-time label.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Connection to the playback service; on connect it reconciles the screen's list with the one
	 * the service already holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is a ServiceBinder whose serviceRef yields the running AudioService
			// instance.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			playerBound = true;
			bindSeekBar();
			// If playback was left paused, resume blinking the elapsed-time label as the paused
			// cue.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			// An empty service takes this list without autoplay; a service on the same list is
			// adopted so screen and service share one instance and the adapter rebinds to it; a
			// service on a different list is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A start request made before the service connected is carried out now.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Indicators follow the stored preferences, not the service's list.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		public final void onServiceDisconnected(ComponentName className) {
			playerBound = false;
		}
	};

	/**
	 * Connection to the cache service; each connect loads this screen's cache index and starts a
	 * CacheSyncTask to reconcile entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.requestCacheFile("Audio352163_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads the activity's fields directly from its background thread.
			cacheSyncTask.activity = Audio352163.this;
			cacheSyncTask.execute();
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The cache task handle is dropped once the service is gone.
			serviceTask = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time label between visible and invisible; started while paused,
	 * and every stop also forces the label back to VISIBLE.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time label, then reposts itself one second later only while the
	 * service is playing, so pausing or stopping ends the loop; bindSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				// -1 from the service means no position is known, and the label then reads 0:00.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormat.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the string "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display label; any other value throws
	 * IllegalArgumentException, and callers pass only the ringtone, notification and alarm types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a Wi-Fi-only
	 * device; a missing manager counts as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds the share text for an item. Example: title "Song", no album, artist "Ann", year
	 * "1999" gives "Song (Ann, 1999)"; a stream then appends a space and its uri. Without a title
	 * the uri alone is used, and with neither the empty text is passed to the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String currentTitle = item.title;
			boolean gotTitle = currentTitle != null && currentTitle.length() > 0;

			if (gotTitle) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotYear = year != null && year.length() > 0;
				StringBuilder text = new StringBuilder();
				if (gotAlbum || gotArtist || gotYear) {
					text.append(currentTitle).append(" (");
					if (gotAlbum) {
						text.append(album);
						if (gotArtist) {
							text.append(", ").append(artist);
						}
						if (gotYear) {
							text.append(", ").append(year);
						}
					} else if (gotArtist) {
						text.append(artist);
						if (gotYear) {
							text.append(", ").append(year);
						}
					} else if (gotYear) {
						text.append(year);
					}
					text.append(")");
					currentTitle = text.toString();
				}

				// For streams, append the stream address
				if (item.isStream()) {
					// currentTitle is non-empty on this path, so a space always separates it from
					// the uri.
					currentTitle = (currentTitle.length() > 0 ? currentTitle + " " : currentTitle) + item.uri;
				}

				nowPlaying = currentTitle;
			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlaying = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and the file at the
	 * service's path for that uri exists on disk.
	 */
	private static boolean isCached(Audio352163 activity, String uri) {
		return activity.audioCacheService != null && uri != null && uri.length() > 0
			&& new File(activity.audioCacheService.getFilePath(uri)).exists();
	}

    @Override
    protected boolean isToolbarEnabled() { return true; }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio352163_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Parent screen class names come from a resource array consumed by the base class.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved state and then either
	 * loads the playlist through the manager or builds it directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio352163_activity_title);

		// The stub is swapped for the controls layout; NO_ID keeps the inflated root's own id, and
		// the stub is hidden when inflation yields nothing.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached in fields and only looked up when not cached yet; missing buttons are
		// skipped.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler is required here; later code reaches it without null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNameUtils.getAppNameResId(this);
		}

		// True while track info is shown or still being fetched
		boolean trackInfoPending;
		// Restores track-info state; trackInfoPending becomes true if the details dialog was
		// showing or a fetch was still running when the state was saved. The keys must match those
		// written in onSaveInstanceState.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restoring these lets onCreateOptionsMenu show or hide the refresh action and restart
			// its animation.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		pendingRefresh = false;
		// Only when the manager is idle is the list built here; otherwise its pending broadcast
		// will deliver the list.
		if (!Audio352163_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio352163_track_types,
				R.array.Audio352163_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// An expandable list is loaded from the saved JSON with a maximum age of 86400000
				// ms, which is 24 hours; while track info is shown or pending, 0 is passed
				// instead.
				loadPlaylistFromFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Asset folder of the tracks; the same path is used by expandPlaylist and by the
				// asset-info lookup in onPrepareDialog.
				builder.path = "Audio352163/playlist_823543_702461_352163";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
					R.array.Audio352163_track_files,
					R.array.Audio352163_track_titles,
					R.array.Audio352163_track_descriptions,
					R.array.Audio352163_track_types);
				resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, a fresh start works out expandability itself, while a
			// recreation keeps the restored flags; an expansion in progress restarts the spinner.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio352163_track_types, R.array.Audio352163_track_files);
			}
			if (Audio352163_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyToolbarColors to take colors from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Binds the playback service once, registers the three receivers if absent, refreshes the seek
	 * bar and binds the cache service; onStop reverses each step.
	 */
	@Override 
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		if (!playerBound && !bindingRequested) {
			bindingRequested = true;
			Intent service = new Intent("com.tordenor.akhilsong.audio.action.START", null,
                    this, AudioService.class);
			// Player type 0 is sent whatever value playerType holds.
			service.putExtra("com.tordenor.akhilsong.extra.PLAYER_TYPE", 0);
			bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when their field is null; onStop unregisters them and
		// nulls the fields so the next start registers them again.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.tordenor.akhilsong.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.tordenor.akhilsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.tordenor.akhilsong.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.tordenor.akhilsong.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.tordenor.akhilsong.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.tordenor.akhilsong.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.tordenor.akhilsong.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.tordenor.akhilsong.Audio352163.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.tordenor.akhilsong.Audio352163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.tordenor.akhilsong.Audio352163.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.tordenor.akhilsong.Audio352163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.tordenor.akhilsong.Audio352163.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// audioService can still hold the instance from before the last onStop, so the seek bar
		// may be set up before the new connection arrives.
		bindSeekBar();
		// The cache service is bound on every start without a guard; onStop unbinds it without
		// one, so the two calls must stay balanced.
		bindService(new Intent("com.tordenor.akhilsong.AudioCache.action.START", null, this, AudioCacheService.class),
			cacheConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Saves an expandable list unless a save is already running, cancels the cache sync, releases
	 * both services and all receivers, and drops cached views so they are looked up again on
	 * return.
	 */
	@Override 
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio352163_PlaylistManager.isSaving(this)) {
				savePlaylistFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (playerBound || bindingRequested) {
			unbindService(playerConnection);
			playerBound = false;
			bindingRequested = false;
		}
		unbindService(cacheConnection);
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing the cached title view makes bindSeekBar fetch the now-playing text again on the
		// next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Persists the list scroll position and playback state before the screen can be stopped.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running is cancelled so it cannot act on this destroyed screen.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Request codes 1, 2 and 3 equal the context-menu groups for ringtone, notification and alarm;
	 * on a grant the remembered row is applied, and the pending values are cleared on every path,
	 * denial included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Below API 23 the answer is always true.
	 */
	private boolean canWriteSettings() {
		// Setting a ringtone, notification or alarm sound needs the WRITE_SETTINGS permission on API 23+
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Remembers the request, explains why write-settings access is needed and, on OK, opens the
	 * system screen for this package with request code 50, answered in onActivityResult; any other
	 * button or a cancel forgets the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int selectedIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = selectedIndex;
		String prompt = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dlg, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.tordenor.akhilsong"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showPermissionDialog(prompt, onClick, onCancel);
	}

	/**
	 * For request 50 a granted write-settings access continues to the storage-permission step with
	 * the remembered values, otherwise they are dropped; the base class always sees the result
	 * too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						setSoundWithPermission(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * When coming back to an expandable list, the manager's last status decides: an expanded list
	 * is expanded again and a saved one is reloaded if it is under a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio352163_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
	}

	@Override
    protected void onResume() {
        super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        // Flagged so the screen knows a configuration change is recreating it; onPause clears the
        // flag.
        retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only written when a fetch is running; its presence on restore means the fetch must
		// resume.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scroller = trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null) {
					trackInfoScrollY = scroller.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Fills the details dialog (2) or starts the info fetch behind the progress dialog (3) each
	 * time one of them is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Every row is a heading, a divider line and a text; all three are hidden together
			// when the value is null or empty, and the title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// Posting defers the scroll until the new text has been laid out, so the
						// saved offset can be reached.
						final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							scroller.post(new Runnable() {
								public final void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Runs the fetch for pendingItem: live streams use the HTML task unless their address
		// equals lastBadHtml, assets read tags from an opened file descriptor, and other sources
		// read tags from the uri.
		case 3:
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new Audio352163ShoutcastInfoCallback(this, item));
						pendingTask = htmlTask;
						htmlTask.execute(item.uri);
					} else {
						// A known address skips the network fetch and shows the dialog with empty
						// info.
						showTrackInfo(item, TrackInfo.empty());
					}
				} else { // Not a live stream
					pendingItem = item;
					Audio352163TagInfoCallback infoListener = new Audio352163TagInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(infoListener);
						pendingTask = infoTask;

						try {
							String filename = item.uri;
							// after a rotation an expandable playlist may still be loading: its tracks are in the screen's folder
							String folder = playlist != null ? playlist.audioFolder : "Audio352163/playlist_823543_702461_352163";
							// A null or empty folder leaves the filename as given; otherwise
							// "folder/name" is opened from the assets.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							infoTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio352163TrackInfoWithoutTags(this, item));
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(infoListener);
						pendingTask = streamTask;
						streamTask.execute(item.uri);
					}
				}
			} else if (handler != null) {
				handler.post(new Audio352163TrackInfoError(this));
			}
		}
	}

	/**
	 * Creates the managed dialogs; later fills happen in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog stops the running fetch, forgets the item and
			// discards the dialog.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return pd;
		// The inflated view is kept in a field because onPrepareDialog fills it and
		// onSaveInstanceState reads its scroll offset; OK or cancel marks the details as no longer
		// shown.
		case 2: // trackInfo
			LayoutInflater li = LayoutInflater.from(Audio352163.this);
			trackInfoView = li.inflate(R.layout.audio_track_info, null);

			return (new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create());
		default:
			break;
		}
		return super.onCreateDialog(id);
	}

    /**
     * Pins the share action with its icon or removes it, and keeps the refresh action only when
     * the list can be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// An animation requested before the menu existed starts now that the item is
			// available.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Ticks the shuffle and repeat sub-menu entries that match the stored preferences each time
	 * the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		MenuItem classicModeItem = null;
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				int resId = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				classicModeItem = subMenu.findItem(resId);
				if (classicModeItem != null) {
					classicModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		MenuItem currentMenuItem = null;
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					break;
				}
				currentMenuItem = subMenu.findItem(resId);
				if (currentMenuItem != null) {
					currentMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle choices leave handled false so the base class also receives them; repeat choices
	 * count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.stop: handled = true;
			if (audioService != null) {
				Intent service = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(service);
			}
			break;
		// Saves the scroll position, then asks the manager to rebuild the list, which also starts
		// the spinner.
		case R.id.refresh: handled = true;
			savePlaybackPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Shares the service's now-playing text when it has a track, with a stream's uri appended;
		// otherwise the list's current item; otherwise the app name.
		case R.id.share: handled = true;
			String nowPlaying = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				// The no_track placeholder text counts as having no title.
				boolean gotTitle = trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track));
				if (gotTitle) {
					nowPlaying = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStream()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(sendIntent);
			break;
		// Always answers with the no_current_track message.
		case R.id.goto_current_track: handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}

		if (!handled && super.onOptionsItemSelected(item)) {
			handled = true;
		}

		return handled;
	}

	/**
	 * Negative indexes are ignored; any other row starts playing.
	 */
	@Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and the item id carries the row index, which
     * onContextItemSelected reads back: 6 info, 11 to 13 and 19 downloads, 14 play, 16 pause, 17
     * stop, 18 restart, 1 to 3 sounds, 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contetMenu, int contextMenuIndex) {
        if (playlist != null && playlist.isValidIndex(contextMenuIndex)) {
            AudioItem item = playlist.getItem(contextMenuIndex);
            if (item != null) {
				contetMenu.setHeaderTitle(item.title);
				int groupId = 6;
				contetMenu.add(groupId, contextMenuIndex, 0,
					R.string.audio_context_menu_track_info);
				// Download entries appear only for downloadable items that are not live streams.
				if (item.isDownloadable() && !item.type.isLiveStream()) {
					contetMenu.add(11, contextMenuIndex, 0, R.string.audio_context_menu_download_and_play);
					contetMenu.add(12, contextMenuIndex, 0, R.string.audio_context_menu_download);
					contetMenu.add(13, contextMenuIndex, 0, R.string.audio_context_menu_cancel_download);
					contetMenu.add(19, contextMenuIndex, 0, R.string.audio_context_menu_delete_download);
				}
				contetMenu.add(14, contextMenuIndex, 0, R.string.audio_context_menu_play);
				contetMenu.add(16, contextMenuIndex, 0, R.string.audio_context_menu_pause);
				contetMenu.add(17, contextMenuIndex, 0, R.string.audio_context_menu_stop);
				contetMenu.add(18, contextMenuIndex, 0, R.string.audio_context_menu_restart);
            } else {
                contetMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			int groupId = 1;
			// The ringtone entry also needs a device with telephony.
			if (ringtoneEnabled && hasTelephony()) {
				contetMenu.add(groupId, contextMenuIndex, 0,
					R.string.audio_context_menu_ringtone);
			}
			groupId = 2;
			if (notificationEnabled) {
				contetMenu.add(groupId, contextMenuIndex, 0,
					R.string.audio_context_menu_notification_sound);
			}
			groupId = 3;
			if (alarmEnabled) {
				contetMenu.add(groupId, contextMenuIndex, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			groupId = 4;
			if (shareEnabled) {
				contetMenu.add(groupId, contextMenuIndex, 0, R.string.audio_context_menu_share);
			}
		}
    }

	/**
	 * Checks in order that external storage is mounted, a list exists, the index is valid, the
	 * item is not a live stream and, for the ringtone type, that telephony exists; then passes
	 * item, folder and type to SetRingtoneService, and each failure shows its own message.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (selectedItem != null) {
					PlayableSource source = selectedItem.type;
					if (source.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent setRingtoneIntent = new Intent(Audio352163.this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.tordenor.akhilsong.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneIntent.putExtra("com.tordenor.akhilsong.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						setRingtoneIntent.putExtra("com.tordenor.akhilsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {					
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Second permission step after write-settings: stores the request first because the rationale
	 * dialog and the permission callback read the stored values, then asks for storage access, or
	 * applies the sound at once when it is already granted.
	 */
	private void setSoundWithPermission(int requestCode, int selectedIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = selectedIndex;
		if (ContextCompat.checkSelfPermission(Audio352163.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio352163.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String prompt = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio352163.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showPermissionDialog(prompt, onClick, onCancel);
			} else {
				// Without a rationale the system prompt is shown directly; its answer arrives in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(Audio352163.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else { // Permission granted
			switch (requestCode) {
			case 1:
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * The item id is the row index set when the menu was built, and the group picks the action; a
	 * disabled feature is ignored but still counts as handled.
	 */
	@Override 
	public boolean onContextItemSelected(MenuItem aItem) {
		boolean handled = false;
		int selectedIndex = aItem.getItemId();
		if (selectedIndex != -1) {
			handled = true;
			int groupId = aItem.getGroupId();
			switch (groupId) {
			case 1: // ringtone
			case 2: // notification
			case 3: // alarm
				if ((groupId == 1 && !ringtoneEnabled) ||
					(groupId == 2 && !notificationEnabled) ||
					(groupId == 3 && !alarmEnabled)) {
					break;
				}
				// Write-settings access is checked before storage permission; each path ends in
				// setAsRingtone once both are granted.
				if (canWriteSettings()) {
					setSoundWithPermission(groupId, selectedIndex);
				} else {
					requestWriteSettingsPermission(groupId, selectedIndex);
				}
				break;
			case 4: // share
				if (shareEnabled) {
					String trackTitle = "";
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(selectedIndex);
						if (item != null) {
							trackTitle = buildNowPlayingText(item);
							if (trackTitle.length() == 0) {
								trackTitle = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(selectedIndex);
					if (item != null) {
						item.type.isLiveStream();
						pendingItem = item;
						// Showing the progress dialog makes onPrepareDialog start the fetch for
						// the item stored just above.
						showDialog(3);
					}
				}
				break;
			case 11: // download to cache and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(selectedIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// A bound cache service takes the download directly; otherwise an intent
						// starts the service with the uri and the autoplay flag.
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(item.uri, false, true);
						} else {
							Intent cacheIntent = new Intent("com.tordenor.akhilsong.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.tordenor.akhilsong.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.tordenor.akhilsong.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12: // download to cache
				if (playlist != null) {
					AudioItem item = playlist.getItem(selectedIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(item.uri, false, false);
						} else {
							Intent cacheIntent = new Intent("com.tordenor.akhilsong.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.tordenor.akhilsong.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.tordenor.akhilsong.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13: // cancel download
				// Cancelling needs the bound service; no intent fallback exists.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(selectedIndex);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(selectedIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause
				// Pause and stop act only on the row that is the current track of the list the
				// service is playing.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(selectedIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent service = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(service);
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(selectedIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent service = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(service);
				}
				break;
			// Restarting the playing row seeks to 0; in both paths a bound cache service resets
			// the stored progress to 0, and rows are redrawn whenever something changed.
			case 18: // rewind to the start of the track
				if (audioService != null && playlist != null) {
                    boolean playable;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(selectedIndex)) {
                        playable = true;
                    } else {
                        playable = false;
                    }
                    boolean cacheUpdated;
                    if (playable) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						cacheUpdated = true;
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(selectedIndex), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(selectedIndex), 0);
						cacheUpdated = true;
					} else {
						cacheUpdated = false;
					}
					if (cacheUpdated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete from cache
				if (playlist != null) {
					AudioItem item = playlist.getItem(selectedIndex);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteAudio(item.uri);
						} else {
							Intent cacheIntent = new Intent("com.tordenor.akhilsong.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.tordenor.akhilsong.extra.FROM_URI", item.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
			}
		}

		if (!handled) {
			handled = super.onContextItemSelected(aItem);
		}
		return handled;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared checker whether the "material" parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	/**
	 * -1 means no swatch color, so the controls keep their background; icon colors are reapplied
	 * with the given text color either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * A named preferences file holds shuffle and repeat; scroll position and track state go to the
	 * screen's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.tordenor.akhilsong.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name, defaulting to SEQUENTIAL, is always read when preferences exist, and
	 * valueOf throws on an unknown name; the list, service and SEQUENTIAL fallbacks apply only
	 * when no preferences object is returned.
	 */
	private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as the shuffle mode, under "REPEAT_MODE" with OFF as the default.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * With a refresh item, its action view expands now and the request is consumed; otherwise the
	 * flag stays set for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		refreshAnimating = true;
		if (refreshItem != null) {
			refreshItem.expandActionView();
			refreshAnimating = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.collapseActionView();
		}
		refreshAnimating = false;
	}

	/**
	 * True only when the bound service's list is this screen's list.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Looks the seek bar up fresh and enables it only while the service plays this list, copying
	 * duration, position and times from the service and starting the one-second updater when
	 * playing.
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is fetched only after the cached title view was cleared, by onStop
					// or playTrack.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormat.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromTouch) {
						// Only user drags seek, and only while this list is playing; the time
						// label follows the thumb either way.
						if (fromTouch && audioService != null) {
							boolean playing = isPlayingPlaylist();
							if (playing) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar seekBar) { }
					public final void onStopTrackingTouch(SeekBar seekBar) { }
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The list travels through the manager's static pending slot rather than the intent, so it
	 * must be set before the service starts.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.tordenor.akhilsong.Audio352163.PlaylistManager.action.SAVE", null, Audio352163.this,
			Audio352163_PlaylistManager.class);
		saveIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME",
			"Audio352163_playlist.json");
		Audio352163_PlaylistManager.setPendingPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The manager replies with PLAYLIST_LOADED when a saved file within maxAgeMillis is found, or
	 * PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.tordenor.akhilsong.Audio352163.PlaylistManager.action.LOAD", null, Audio352163.this,
			Audio352163_PlaylistManager.class);
		loadIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME",
			"Audio352163_playlist.json");
		loadIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Hands the manager an empty template list with the screen's folder and current modes plus the
	 * resource array ids; it saves after expanding and answers with PLAYLIST_EXPANDED or an ERROR
	 * broadcast, both of which stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.tordenor.akhilsong.Audio352163.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio352163_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio352163.this);
		builder.path = "Audio352163/playlist_823543_702461_352163";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio352163_PlaylistManager.setPendingPlaylist(builder.build());

		expandIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio352163_track_files);
		expandIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio352163_track_titles);
		expandIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio352163_track_descriptions);
		expandIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio352163_track_types);
		expandIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME",
			"Audio352163_playlist.json");
        expandIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Active color is the given text color or the toolbar theme's primary text color; inactive
	 * derives from the theme's secondary text color. Transport icons, title and times use active,
	 * while shuffle and repeat start inactive until their indicators are updated. The locals
	 * shadow the cached view fields, which stay untouched.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, styleId));
			}
		} else {
			activeIconColor = textColor;
		}

		inactiveIconColor = activeIconColor;
		int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, styleId), activeIconColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeIconColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeIconColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			shuffleIndicatorView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			repeatIndicatorView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeIconColor);
		}
	}

	/**
	 * Creates the adapter on first use or swaps its list, scrolls to the row saved by
	 * savePlaybackPosition, and honours a pending start request.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio352163));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int lastIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}
		// Start the first track if a start was requested and the service isn't playing this list
		if (pendingRefresh && playlist != null && audioService != null) {
            boolean playable;
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                playable = true;
            } else {
                playable = false;
            }
            // Track 0 starts only when the service is stopped, or paused on a different list.
            if (audioService.isStopped() ||
                (audioService.isPaused() && !playable)) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
	}

	// Hands a newly loaded playlist to the service, keeping the current track position
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Try to determine which item from the new list correlates
					// to the current media player item in the old list
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(newIndex),
							audioService.getCurrentItem())) {
						AudioItem lastCurrentItem = audioService.getCurrentItem();
						if (lastCurrentItem != null) {
							newIndex = newPlaylist.indexOf(lastCurrentItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(lastCurrentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The new list inherits the service's playback state so the play/pause display
				// stays correct.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

    /**
     * Clears the fetch state at once, then on the handler removes the progress dialog and fills
     * the details: a fetched song title goes on its own line after a blank line, for example
     * "Radio X", blank line, "Tune". Any info other than the empty marker also yields the stream
     * status, listener counts, peak, maximum and bitrate lines, while artist, album and year are
     * blanked.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
		pendingTask = null;
        pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast = "";
					if (info != null && info != TrackInfo.empty()) {
						String lineSep = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSep
							+ lineSep + info.getSongTitle() : item.title;
						shoutcast = (info.streamStatus != 0 ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)) + lineSep
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
							+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
                        trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
    }

	/**
	 * Forgets the track whose info is being fetched.
	 */
	void clearTrackInfoItem() {
		pendingItem = null;
	}

	/**
	 * Shows the next track info dialog from its top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Forgets the track info task, which has finished.
	 */
	void clearTrackInfoTask() {
		pendingTask = null;
	}

	/**
	 * Null addresses are never new; any other address differing from lastBadHtml is.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button id.
	 */
	private void showPermissionDialog(String prompt,
		DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, onClick)
			.setNegativeButton(android.R.string.cancel, onClick)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	/**
	 * Shuffle on keeps the current drawable in the active color; sequential and any other mode
	 * reset the drawable and use the inactive color.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;
				case SHUFFLE:
					color = activeIconColor;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;
			}
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the screen's list and reshuffles it when turning shuffle on. The service's
	 * list is reshuffled only if its order differs from the screen's list, so one shared instance
	 * is not shuffled twice. The choice is committed to preferences synchronously.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean reshuffle;
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						reshuffle = true;
					} else {
						reshuffle = false;
					}
				} else {
					reshuffle = true;
				}
				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Off uses the plain icon in the inactive color, one-track the repeat-one icon in the active
	 * color, and all-tracks the plain icon in the theme's colorPrimary.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeIconColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the screen's list, then updates the icon and commits the
	 * choice to preferences.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Records the text even when the view is missing, so it can be saved and restored later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Marks the row current, then, if the adapter has that item and the service is known, hands
	 * the list over and sends a play intent with TRACK_INDEX; the cached title view is dropped so
	 * the new title is fetched.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent activityService = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			activityService.putExtra("com.tordenor.akhilsong.extra.TRACK_INDEX", index);
			startService(activityService);
			trackTitleView = null;
			// An unbound service is bound with the same play intent; a bound one only needs the
			// seek bar refreshed.
			if (!playerBound) {
				bindingRequested = true;
				bindService(activityService, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				bindSeekBar();
			}
		}
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible; pause shows only while this screen's list is
	 * playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean isPlaying = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
				playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Routes control buttons: play, pause and stop go to the service as intents; next and previous
	 * go to the service when it plays this list, otherwise they only move the local selection and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent activityService = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					// Play resumes from the list's current index, or 0 when no list exists.
					int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					activityService.putExtra("com.tordenor.akhilsong.extra.TRACK_INDEX", startIndex);
					activityService.putExtra("com.tordenor.akhilsong.extra.PLAYER_TYPE", 0);
					startService(activityService);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(service);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(service);
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
                    Intent service = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(service);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
                    Intent service = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(service);
				} else {
					if (playlist != null) {
						playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode mode = getRepeatMode();
				// Each click advances the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a
				// toast naming the new mode.
				switch (mode) {
					case OFF: mode = RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK: mode = RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS: mode = RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
					default:
						return;
				}
				
			}
		}
	}

	/**
	 * Saves the first fully visible row, 0 when none is, and, when a list exists, the playback
	 * state name and current index, committing synchronously.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
			
		}
	}

	/**
	 * Reconciles cache entries with the playlist off the main thread by reading the activity's
	 * fields; returns whether any entry changed, and the loops stop early once onStop cancels the
	 * task.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio352163 activity;

		@Override
		protected final Boolean doInBackground(Void... noParams) {
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CachePolicy.isStorageReady();
				boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean arePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, a placeholder stands in for the current
					// item and isCurrent only matters together with arePlaying.
					AudioItem currentItem = arePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								// Only entries flagged as downloaded are checked on disk; with
								// storage not ready every such flag is cleared, since cached is
								// then false.
								boolean needToCheckFile = cacheItem.downloaded;
								if (needToCheckFile) {
									boolean cached = cachingEnabled && isCached(activity, itemUri);
									if (!cached) {
										activity.audioCacheService.setDownloaded(itemUri, false);
										updated = true;
									}
								}
								CacheState state = cacheItem.state;
								// With auto-download on, queued entries for downloadable, non-live
								// items start downloading.
								if (autoDownloadEnabled && state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadAudio(item.uri, false, false);
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									// An entry still marked playing or streaming that is no longer
									// the current item of this list is reset to STOPPED.
									if (!arePlaying || !isCurrent) {
										activity.audioCacheService.setStatus(itemUri,
											CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current item's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (arePlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemUri, CacheState.STREAMING);
										updated = true;
									} else {
										activity.audioCacheService.setStatus(itemUri, CacheState.PLAYING);
										updated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(itemUri, CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else { // Not playing
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.audioCacheService.containsItem(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								boolean needToCheckFile = cacheItem.downloaded;
								if (needToCheckFile) {
									boolean cached = cachingEnabled && isCached(activity, itemUri);
									if (!cached) {
										activity.audioCacheService.setDownloaded(itemUri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rows are redrawn only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				boolean updated = result.booleanValue();
				if (updated) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playback-service broadcasts, ignoring them all unless the service is playing this
	 * screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            boolean playingPlaylist = isPlayingPlaylist();
            if (!playingPlaylist) {
                return;
            }

			if ("com.tordenor.akhilsong.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.tordenor.akhilsong.extra.STATE");
				intent.getIntExtra("com.tordenor.akhilsong.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or names no known state.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
				switch (playbackState) {
				case Playing:
					// This is needed to update seek bar max property, etc.
					bindSeekBar();

					updatePlayPauseButtons(true);
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				case Preparing: 
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Stopping resets the seek bar and time and blanks the title, unless the title
				// already shows the no_track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Every state change redraws rows so their per-track status follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.tordenor.akhilsong.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.tordenor.akhilsong.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.tordenor.akhilsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.tordenor.akhilsong.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a non-empty text is blanked while the service is
				// stopped, unless the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();
						if (playbackState == AudioService.PlaybackState.Stopped) {
							boolean clear = false;
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									clear = true;
								}
							}
							if (clear) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.tordenor.akhilsong.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.tordenor.akhilsong.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.tordenor.akhilsong.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.tordenor.akhilsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.tordenor.akhilsong.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's broadcasts: a loaded or expanded list replaces the screen's
	 * list, a missing file triggers expansion, and expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.tordenor.akhilsong.Audio352163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the list is replaced: true when the service holds no list or
				// holds one matching the old list.
				boolean wasPlaying;
				if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        wasPlaying = true;
                    } else {
                        wasPlaying = servicePlaylist.isSamePlaylist(playlist);
                    }
                } else {
					wasPlaying = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio352163_PlaylistManager.getPendingPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;

					// Make sure playlist item modes match currently selected options
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded list is written back through the manager right away.
					savePlaylistFile();

					if (wasPlaying && playlist != null && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// After a load the seek bar is rebuilt and the paused blink restarted if the
					// service is paused on this list.
					bindSeekBar();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			} else if ("com.tordenor.akhilsong.Audio352163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.tordenor.akhilsong.Audio352163.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying;
				if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        wasPlaying = true;
                    } else {
                        wasPlaying = servicePlaylist.isSamePlaylist(playlist);
                    }
                } else {
					wasPlaying = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio352163_PlaylistManager.getPendingPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;

					// Make sure playlist item modes match currently selected options
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaying && playlist != null && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops after an expansion broadcast, whether or not a list was
				// pending.
				stopRefreshAnimation();
			} else if ("com.tordenor.akhilsong.Audio352163.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.tordenor.akhilsong.Audio352163.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.tordenor.akhilsong.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status names no known PlaylistStatus; only an
					// expansion error needs the spinner stopped.
					PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
					switch (statusCode) {
					case ERROR_LOADING:
					case ERROR_SAVING: break;
					case ERROR_EXPANDING: stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
