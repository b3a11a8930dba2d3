/*
 * Drives one audio playlist screen: it builds or loads the playlist, binds to the playback service
 * and the cache service, and mirrors the service's state in a list, a seek bar and the play,
 * pause, shuffle and repeat controls. Expandable playlists go through a separate manager service
 * by intent; its broadcasts hand the loaded or expanded playlist back through a static holder on
 * the manager class, after which the screen swaps in that copy and passes it to the playback
 * service. Receivers and both service bindings are set up in onStart and removed in onStop, so the
 * service fields can be null between those calls and callers check them first. Context menu
 * actions set sounds after a write-settings step and a storage permission step, start or delete
 * downloads, or fetch track info through background tasks whose callbacks open a dialog. Shuffle
 * and repeat modes live in shared preferences and are read back on every call.
 */
package com.tordenor.akhilsong;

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
import android.content.res.Resources;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item click and
 * context menu listener, which is why refreshPlaylistView passes this three times when it creates
 * the PlaylistAdapter.
 */
public class Audio352235 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Given to ParentChecker.isReachable as its theme argument; that method does not read the
     * argument, so reachability depends only on whether one of the parent class names can be
     * loaded.
     */
    private static final String ANDROID_ICON = "material";

    // Context menu groups.
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Each group id marks one menu action while the item id carries the playlist index, so
     * onContextItemSelected switches on getGroupId and reads the row from getItemId; the values
     * only need to stay distinct from each other.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_OFFLINE_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_OFFLINE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE_OFFLINE = 19;

    // Permission request codes, also used for the write settings requests.
    private static final int REQUEST_CODE_RINGTONE_PERMISSION = 1;
    /**
     * The three permission codes double as the pending action stored in permissionRequestCode and
     * as the request codes passed to requestPermissions, so onRequestPermissionsResult can map
     * each one back to a RingtoneManager type.
     */
    private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_ALARM_PERMISSION = 3;
    /**
     * Kept apart from codes 1 to 3 so onActivityResult can recognise the return from the system
     * write-settings screen and resume the pending sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; preparing
     * id 3 is what starts a track info lookup, and id 2 shows the result.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    private static boolean sEnabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it each time
     * whether the Up arrow should appear.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    private AudioCacheStore cacheLoader;
    /**
     * Vertical scroll of the track info dialog's scroll view. It is saved and restored with the
     * instance state, applied after the description is filled, and reset to 0 whenever new info is
     * shown so a fresh result starts at the top.
     */
    int trackInfoScrollY;
    /**
     * URI compared by isNewHtml: when a live stream's URI equals it, no HTML info task is started
     * and empty info is shown instead. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastErrorHtml;
    /**
     * Holds -1 until onCreate fetches the app name resource; both share paths format that name
     * into the listening_to string when no track text can be built.
     */
    int appNameResId = -1;
    /**
     * Created lazily and reused by showToast, so a new message replaces the text of the toast
     * already showing instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * -1 when no sound request is pending; otherwise one of the REQUEST_CODE_*_PERMISSION values,
     * set together with pendingItemIndex and reset to -1 together when the request finishes, is
     * refused or is cancelled.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track that should become a sound once the permission or settings step
     * returns; read by onRequestPermissionsResult and onActivityResult.
     */
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy, so it is null before the
     * first connection and code that uses it checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    /**
     * When this is null, download and delete requests fall back to starting the cache service with
     * an intent that carries the track URI.
     */
    private AudioCacheService cacheService;
    /**
     * A new sync task is started on each cache service connection; onStop cancels it so it does
     * not outlive the binding.
     */
    private CacheSyncTask cacheTask;

    // views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Default tint for the playback buttons and time labels; applyColorTheme replaces it with the
     * swatch color or the toolbar theme's primary text color.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their plain state; it starts equal to
     * textColor and applyColorTheme derives it from the toolbar theme's secondary text color.
     */
    private int accentColor = textColor;
    private int toolbarColor;
    /**
     * The screen's copy of the playlist. It is replaced when the manager broadcasts a loaded or
     * expanded playlist, or by the service's own instance when onServiceConnected finds both
     * describe the same playlist.
     */
    private Playlist playlist;
    /**
     * serviceStarting marks a bind that has been requested but has not connected yet, so onStart
     * does not bind twice and onStop still unbinds a connection that is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate which context menu and share actions are offered and handled; they start
     * true and this class only reads them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onServiceConnected starts track 0, and refreshPlaylistView starts it if the
     * service is stopped or paused on another playlist; both clear it afterwards, and onCreate
     * clears it at startup.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * The visibility the blink runnable applies on its next run; it flips after each run.
     */
    private boolean blinkVisible = false;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists and
     * saved across recreation so the menu looks the same after a rotation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the progress indicator is requested before the refresh menu item exists;
     * onCreateOptionsMenu shows the indicator once it finds the item, and updateProgressMenuItem
     * clears the flag.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Whether the playlist must be expanded by the manager service. It decides the load path in
     * onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistIsExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Toggles the visibility of the current time while paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The null check skips runs before setCurrentTime has looked up the time view. With
            // blinkVisible starting false, the first run hides the time, the second shows it, and
            // so on; callers that stop the blinker set the view back to visible themselves.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Track info
    boolean showingTrackInfo;
    /**
     * Text for the track info dialog, filled by showTrackInfo and read by onPrepareDialog; a null
     * or empty field hides its heading, divider line and text. All of them are saved and restored
     * with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is in progress. It is saved with
     * the instance state, and a recreated progress dialog reads it in onPrepareDialog to start the
     * lookup again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task. It is cancelled and cleared when the progress dialog is cancelled
     * or the screen is destroyed, and cleared when showTrackInfo delivers a result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text put in the title view, written even when the view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether a stop should clear the
     * title.
     */
    private String statusText;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Binding callbacks for the playback service. On connect the screen either gives its playlist
     * to a service that has none, or adopts the service's instance when both describe the same
     * playlist, then refreshes the controls.
     */
    private ServiceConnection playbackConnection = new
            ServiceConnection() {
                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }

                @Override
                public final void onServiceConnected(ComponentName name,
                                                     IBinder service) {
                    // The binder exposes the service object through serviceRef, so the screen
                    // calls its methods directly in this process instead of sending intents for
                    // every query.
                    audioService =
                            (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;
                    // With audioService now set, refreshSeekBar can enable the bar and show
                    // position, time and play/pause state if the service is on this playlist.
                    refreshSeekBar();
                    // If the service was already paused when the bind completed, the time starts
                    // blinking right away.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // A service playlist with size 0 is treated the same as none.
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            // The service doesn't have a playlist.
                            audioService.setPlaylist(playlist);
                            // Initialize the track position to 0.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        } else {
                            // The service already has this playlist: use its copy.
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                // From here on the screen and the service share one playlist
                                // object, so index and order changes made through either are seen
                                // by both.
                                playlist = servicePlaylist;
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                // update the UI
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        }
                        // A playback request that waited for a service is carried out now that one
                        // is bound.
                        if (pendingPlaylistRefresh) {
                            playTrack(0);
                            pendingPlaylistRefresh = false;
                        }
                    }
                    // The indicators are drawn from the stored preferences, which getShuffleMode
                    // and getRepeatMode read first.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }
            };
    /**
     * On connect the cache service is asked for this screen's cache data file and a CacheSyncTask
     * reconciles cache records with the playlist; on disconnect the bound flag and loader are
     * cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService
                    .requestCacheFile("Audio352235_cache.dat");
            // The task reads this activity's fields directly from its background thread, so its
            // activity field must be assigned before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio352235.this;
            cacheTask.execute();
        }
    };
    /**
     * Polls the service about once a second while it plays and reposts itself only while isPlaying
     * is true; after a pause the loop ends until refreshSeekBar posts it again, for example on a
     * Playing broadcast.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            // A position of -1 means the service has none: the bar is set to -1, which SeekBar
            // clamps to 0, and the time shows 0:00.
            int seekPos = audioService.getCurrentPosition();
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormat.format(seekPos));
            } else {
                seekBar.setProgress(seekPos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Package-private so other classes in the package can clear the pending lookup item without
     * reaching into the dialog logic.
     */
    void clearTrackInfoItem() {
        gettingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * Builds the controls, restores saved state, then chooses a playlist path: wait for a manager
     * load already running, ask the manager to load an expandable playlist, or build a fixed
     * playlist straight from the resource arrays. Ads, display rotation and colors are set up
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio352235_activity_title);
        // The base class onCreate has already called setContentView, so the stub and buttons below
        // can be found at this point.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // NO_ID leaves the inflated root with the id declared in its own layout instead of
            // giving it a new one.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not already cached; every listener below routes to
        // onClick, which switches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize tells the list that adapter changes never change its own size, so it can
        // skip some layout passes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource as not yet fetched.
        if (appNameResId == -1) {
            appNameResId = AppNameUtils.getAppNameResId(this);
        }

        // Records whether a track info lookup was running before recreation; together with
        // showingTrackInfo it makes loadPlaylist use a max age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // The keys read below are the ones onSaveInstanceState writes; a missing key yields
            // false, null or the given default.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the last title at once instead of waiting for the next now-playing broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the menu flags so onCreateOptionsMenu rebuilds the refresh item and any
            // pending progress as before.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so a playback request can only come from events after this
        // point.
        pendingPlaylistRefresh = false;
        // When the manager is already loading, no new request is sent; its broadcast later reaches
        // the receiver registered in onStart, which installs the playlist.
        if (Audio352235_PlaylistManager.isLoading(this)) {
            // Only a fresh start works out expandability here; after recreation the restored flags
            // already hold it.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio352235_track_types, R.array.Audio352235_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio352235_PlaylistManager.isExpanding(this)) {
                // Show the progress indicator while the playlist is being expanded.
                updateProgressMenuItem();
            }
        } else {
            // Determine whether the playlist is expandable.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio352235_track_types, R.array.Audio352235_track_files);
            if (playlistIsExpandable) {
                // Load the playlist and update the action bar when done.
                needRefreshAction = true;
                // The max age passed to the manager is 0 while track info was shown or being
                // fetched, otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 24 * 60 * 60 * 1000L);
            } else {
                // Create the playlist from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Asset folder of this playlist; onPrepareDialog falls back to the same literal
                // when no playlist exists yet.
                builder.path = "Audio352235/playlist_823543_702461_352235";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio352235_track_files, R.array.Audio352235_track_titles, R.array.Audio352235_track_descriptions, R.array.Audio352235_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from preferences so the new playlist matches the
                // indicators drawn later.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // On this first call refreshPlaylistView creates the adapter and scrolls to the
                // saved row.
                refreshPlaylistView();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        // A content ad is requested now; onDelayedAdLoad requests one again later into the same
        // layout.
        AdHelper.loadContentAd(this, contentAdLayout);


        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        if (display != null) {
            // getRotation gives one of the Surface rotation constants.
            displayRotation = display.getRotation();
        }

        // Passing -1 means no swatch color yet, so applyColorTheme takes the colors from the
        // toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Binds both services and registers the three receivers; onStop undoes each of these, so the
     * pairs must stay matched.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped while a bind is already connected or still connecting; BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent playbackIntent =
                    new Intent("com.tordenor.akhilsong.audio.action.START", null, this,
                            AudioService.class);
            playbackIntent.putExtra("com.tordenor.akhilsong.extra.PLAYER_TYPE", 0);
            bindService(playbackIntent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // This bind has no guard, so each onStart adds one cache binding and the matching onStop
        // removes it.
        bindService(new Intent("com.tordenor.akhilsong.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are set to null in onStop, so each one is created and registered once per
        // start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.akhilsong.broadcast.STATE_CHANGED");
            filter.addAction("com.tordenor.akhilsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tordenor.akhilsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.tordenor.akhilsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.tordenor.akhilsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.akhilsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tordenor.akhilsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.tordenor.akhilsong.Audio352235.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.tordenor.akhilsong.Audio352235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.tordenor.akhilsong.Audio352235.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.tordenor.akhilsong.Audio352235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.tordenor.akhilsong.Audio352235.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }


        // Looks the seek bar up again, since onStop dropped the reference.
        refreshSeekBar();
    }

    /**
     * Re-finds the seek bar and syncs it with the service. It disables the bar unless the service
     * plays this playlist; otherwise it sets the maximum, position and both time labels, starts
     * the once-a-second updater while playing, installs the drag listener and sets play or pause
     * visibility.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            // Set the length first to avoid issues with the progress being greater than the length.
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            // The title is set only while the view is not cached, which happens after onStop or
            // playTrack clear titleView.
            if (titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int seekPos = audioService.getCurrentPosition();
            String current;
            // -1 from the service means no position, shown as 0 and 0:00.
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                current = TimeFormat.format(seekPos);
            } else {
                seekBar.setProgress(0);
                current = "0:00";
            }
            setCurrentTime(current);
            duration = audioService.getDuration();
            String total;
            if (duration != -1) {
                total = TimeFormat.format(duration);
            } else {
                total = "0:00";
            }
            setTotalTime(total);
            // Only posted while playing; seekUpdater keeps reposting itself from then on.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener on each call. Only drags by the user act: the service seeks only when it
        // is on this playlist, but the time label follows the drag whenever a service exists.
        seekBar.setOnSeekBarChangeListener
                (new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void
                    onProgressChanged(SeekBar seekBar,
                                      int progress,
                                      boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        // audioService is non-null here because the early return above covers null.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * When the screen returns from stopped, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED re-expands the resources, SAVED reloads with a one-day max
     * age, and any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.reset();
            // The status is read from the manager class for this screen, not from a field, so it
            // reflects work done while the screen was stopped.
            PlaylistStatus status = Audio352235_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Writes the track info, status text and menu flags under the keys onCreate reads back.
     */
    @Override
    public void
    onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a lookup runs, so on restore its presence means a lookup was in
        // progress.
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog view so the recreated dialog can scroll back to
        // the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void
    onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A color of -1 means no swatch color: the background is left alone. colorAccent goes to
     * applyColorTheme as its toolbarColor argument, where -1 again selects the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int colorAccent) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(colorAccent);
    }

    /**
     * The parent class names come from the activity_000_classes array; ParentChecker tries to load
     * each one.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return
                res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Saves the list scroll and playback state every time the screen leaves the foreground, so
     * refreshPlaylistView can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The flag is raised before deferring to the base class, which returns null.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Negative indexes are ignored; any other index is played through playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu with the row index as each item's id and the action as its group. Download
     * items appear only for downloadable tracks that are not live streams; when getItem returns
     * null for a valid index, only a generic title and the sound, share and playback items are
     * added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                // Live streams cannot be downloaded, so the four download items are left out for
                // them.
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                    menu.add(CONTEXT_MENU_DOWNLOAD_OFFLINE_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_DOWNLOAD_OFFLINE, index, 0, R.string.audio_context_menu_download);
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(CONTEXT_MENU_DELETE_OFFLINE, index, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only where isPhoneCapable holds, that is, when no telephony
            // service is reported or the phone type is not NONE.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            // Play uses the CONTEXT_MENU_TRACK group; onContextItemSelected handles it together
            // with CONTEXT_MENU_PLAY.
            menu.add(CONTEXT_MENU_TRACK, index, 0, R.string.audio_context_menu_play);
            menu.add(CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
            menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
            menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_restart);
        }
    }

    /**
     * Inflates the options, keeps share when enabled, and keeps refresh only when a playlist fetch
     * is needed; the refresh item is remembered so progress can be shown on it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar with its icon; otherwise it is removed from the
        // menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only enable the refresh progress action if a new playlist fetch is required upon opening the activity.
        if (needRefreshAction) {
            // If progress was requested before the menu existed, it is shown now that the item is
            // known.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Show the progress indicator if loading started before the menu was created.
            if (progressPending) {
                updateProgressMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends in the base class helper, which adds nothing and passes the menu on to Activity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes. Example:
     * REPEAT_MODE stored as ONE_TRACK checks repeat_mode_single, while OFF falls to the default
     * and leaves repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL maps to the off entry; any other shuffle mode checks the on entry.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                // checkedId starts at the off entry, so any mode not listed keeps it.
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void
    onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Handles stop, share, go-to-current, shuffle, repeat and refresh. Anything not marked handled
     * goes to the base class, which finishes the screen for Up and otherwise returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share: {
                // The text comes from the service's now-playing text plus a stream's URI; when the
                // service has no track, from the playlist's current item; when both give nothing,
                // from the app name. Example: a non-stream track titled T shares listening_to
                // formatted with T.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    // Add the current URL.
                    AudioItem playbackItem = audioService.getCurrentItem();
                    if (playbackItem != null && playbackItem.isStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playbackItem.uri;
                    }
                } else if (playlist != null) {
                    // -1 means the playlist has no current track, leaving the text empty.
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }
                // An empty text falls back to the app name, so the share intent always carries
                // something.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // This item only shows a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle cases leave handled false, so after the mode is set the item also
            // reaches the base class, whose result is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat changes count as handled only when a playlist exists; without one the
                // mode is not set and the item goes to the base class.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.refresh: {
                // Saves scroll and playback state before the manager rebuilds the playlist by
                // expanding it.
                savePlaybackState();
                loadExpandedPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers the back key or a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * On return from the system write-settings screen: if writing is now allowed and a request is
     * pending, the storage permission step follows; otherwise the pending request is dropped.
     * Other request codes pass through untouched to the base class.
     */
    @Override
    protected void
    onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both values must be set, as requestWriteSettingsPermission does before
                    // opening the settings screen.
                    if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id is the row index set in onCreateItemContextMenu and the group is the action.
     * Items with id -1 go to the base class. A case that breaks reaches the final return true, so
     * disabled or unmet actions still report the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // -1 means the item was not added by this screen's context menu.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO:
                // show the current track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item must be set before showDialog, because onPrepareDialog reads it
                        // to start the lookup.
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case CONTEXT_MENU_RINGTONE:
                if (!ringtoneEnabled) {
                    break;
                }
                // Setting a system sound first needs permission to write settings, checked only
                // from API 23, and then storage permission in setSoundWithPermission.
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, index);
                    return true;
                } else {
                    setSoundWithPermission(REQUEST_CODE_RINGTONE_PERMISSION, index);
                }
                return true;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (!notificationEnabled) {
                    break;
                }
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, index);
                    return true;
                } else {
                    setSoundWithPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, index);
                }
                return true;
            case CONTEXT_MENU_ALARM_SOUND:
                if (!alarmEnabled) {
                    break;
                }
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(REQUEST_CODE_ALARM_PERMISSION, index);
                    return true;
                } else {
                    setSoundWithPermission(REQUEST_CODE_ALARM_PERMISSION, index);
                }
                return true;
            case CONTEXT_MENU_SHARE:
                if (!shareEnabled) {
                    break;
                }
                // Stays null on any failure, so the intent is sent only when a share text was
                // built.
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
                        }
                        sendIntent = new Intent("android.intent.action.SEND");
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                    return true;
                }
                break;
            case CONTEXT_MENU_TRACK:
            case CONTEXT_MENU_PLAY:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_DOWNLOAD_OFFLINE_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // With the cache service bound, the download is requested directly;
                        // otherwise an intent starts the service with the URI and the autoplay
                        // flag, which is true here so the track plays when downloaded.
                        if (cacheService != null) {
                            cacheService.downloadAudio(audioItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.tordenor.akhilsong.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.tordenor.akhilsong.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.tordenor.akhilsong.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_OFFLINE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Same checks as download-and-play, but with autoplay false; invalid or live
                    // items are ignored yet still report handled.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadAudio(audioItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.tordenor.akhilsong.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.tordenor.akhilsong.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.tordenor.akhilsong.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; there is no intent fallback here.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case CONTEXT_MENU_DELETE_OFFLINE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteAudio(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.tordenor.akhilsong.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.tordenor.akhilsong.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; otherwise the case breaks and the item still counts as
                // handled.
                if (audioService == null || playlist == null ||
                        (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(index))
                        ) {
                    break;
                }
                // startIndex 0 and autoplay off are set before the pause intent is sent to the
                // service.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
                return true;
            case CONTEXT_MENU_STOP:
                if (audioService == null || playlist == null ||
                        (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(index))
                        ) {
                    break;
                }
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
                return true;
            case CONTEXT_MENU_REWIND:
                // For the current track of the service's playlist, the player seeks to 0 and the
                // cached progress is reset; for any other track only the cached progress is reset,
                // which needs the cache service. The list is redrawn only if something was reset.
                boolean positionReset = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Reset the position of the track that is playing.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(index), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The Up arrow shows only when one of the parent class names can be loaded.
     */
    @Override
    protected boolean
    isParentReachable() {
        return sParentChecker.isReachable(this, ANDROID_ICON);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String
    getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio352235_activity_title);
    }

    /**
     * Builds the name from literals: "Audio" lowercased plus "_event" gives audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * statusText is updated even when the view is missing, so the text still survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Caches the view it finds; the blink runnable and the stop handling use this cached
     * reference.
     */
    private void setCurrentTime(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cache sync, unbinds
     * both services, unregisters the receivers and drops view references so the next onStart looks
     * them up fresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist.
        if (playlistIsExpandable && !Audio352235_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarting is included so a bind requested but not yet connected is also undone.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Unbound without a check, matching the unconditional bind in onStart.
        unbindService(cacheConnection);

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so refreshSeekBar and setTrackTitle look the views up again after restart.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels any running lookup and drops the service reference so late callbacks see no service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the service by intent. Prev and next
     * go to the service only when it is on this playlist; otherwise they move the playlist's own
     * current index and redraw. Shuffle toggles; repeat cycles OFF to ONE_TRACK to ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this screen's playlist to the service and starts at the playlist's
                // current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.tordenor.akhilsong.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.tordenor.akhilsong.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist also guarantees audioService is non-null before it is used
            // below.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
        } else if (id == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL, each with a
            // toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to
            // OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True only when a service and a playlist exist and the playlist reports itself the same as
     * the service's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws, so callers
     * pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and for ringtones a phone radio. Only then is SetRingtoneService started with
     * the item, the playlist's audio folder and the type; each failed check shows its own toast.
     */
    private void setAsSound(int index, int type) {
        String message;
        String externalStorageState = Environment.getExternalStorageState();
        // Storage state is checked first; when it is not mounted the message names the sound type
        // being set.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams have no file to use, so they are refused for every sound type.
                    if (item.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type ==
                            RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The result comes back later as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.tordenor.akhilsong.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.tordenor.akhilsong.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.tordenor.akhilsong.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending action, then either asks for storage permission, showing an explanation
     * dialog first when the system suggests one, or, when permission is already held, sets the
     * sound at once and clears the pending action. When permission is asked,
     * onRequestPermissionsResult finishes the job with the saved index.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingItemIndex = index;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without the permission the pending fields stay set until the result or the dialog clears
        // them.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode is read when the button is
                                        // pressed, so it carries the code recorded on entry.
                                        ActivityCompat.requestPermissions(Audio352235.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);
            }
        } else {
            // Permission is already granted.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared only after the sound was handled, since nothing else is waiting on it.
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Before API 23 there is no runtime check, so writing settings is taken as allowed.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Asks the user to allow this app to modify system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        // The pending action is stored first so onActivityResult can resume it once the settings
        // screen returns.
        permissionRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI points the settings screen at this app's own
                                // package entry.
                                intent.setData(Uri.parse("package:com.tordenor.akhilsong"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * True when the system returns no telephony service or its phone type is anything but NONE.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null or empty text shows nothing; the single cached toast gets the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with the accent color; SHUFFLE keeps the
     * current icon and tints it with the text color; any other mode behaves like SEQUENTIAL and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.
                            setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = textColor;
                    break;
                default:
                    shuffleButton.
                            setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.
                            setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * OFF shows the repeat icon in the accent color, ONE_TRACK the repeat-one icon in the text
     * color, ALL_TRACKS the repeat icon in the theme's colorPrimary, and any other mode the repeat
     * icon in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.
                            setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatButton.
                            setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = textColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.
                            setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    // ALL_TRACKS takes its tint from the current theme rather than from the
                    // toolbar colors.
                    int colorPrimary =
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    color = colorPrimary;
                    break;
                default:
                    repeatButton.
                            setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.
                            setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, shuffling each only
     * once, then updates the icon, stores the mode name under PLAYLIST_MODE and shows the toast
     * when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String
            toastMessage) {
        // Only SHUFFLE reorders; switching to SEQUENTIAL just changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Stays null when no service is bound, and then only the screen's playlist is changed.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Don't shuffle the service's playlist again if it is the one shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update the UI.
        updateShuffleIcon(shuffleMode);

        // Save the setting.
        SharedPreferences mediaState = getSharedPrefs();
        if (mediaState != null) {
            SharedPreferences.Editor ed = mediaState.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode already reads the new
                // value.
                ed.commit();
            }
        }

        // Notify the user.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and on the screen's playlist, updates the icon, stores the mode
     * name under REPEAT_MODE and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service gets the mode through its setter, while the playlist's field is assigned
        // directly below.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI.
        updateRepeatIcon(repeatMode);

        // Save the setting.
        SharedPreferences mediaState = getSharedPrefs();
        if (mediaState != null) {
            SharedPreferences.Editor ed = mediaState.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        // Notify the user.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows pause only when playing is true and the service plays this playlist, otherwise play;
     * exactly one of the two ends up visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Managed dialogs. The info dialog inflates a new view each time it is created and keeps it in
     * trackInfoView; closing it by OK or cancel clears showingTrackInfo. Cancelling the progress
     * dialog stops the lookup and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_ID_GETTING_TRACK_INFO: {
                // Indeterminate because the lookup reports no progress, only a result.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // Removing rather than dismissing makes the next showDialog build a
                            // fresh dialog through onCreateDialog.
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Preparing the progress dialog starts the lookup: live streams use an HTML task unless their
     * URI matches lastErrorHtml, assets are read from the playlist's folder, and other tracks are
     * read from their URI. Preparing the info dialog copies the track fields into the view, hiding
     * each section whose text is empty.
     */
    @Override
    protected void
    onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_GETTING_TRACK_INFO:
                AudioItem item = gettingTrackInfoItem;
                // With no item there is nothing to look up; an error runnable is posted to run
                // after this prepare call returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio352235TrackInfoError(this));
                    }
                    break;
                }
                // 1. Start getting info
                if (item.type.isLiveStream()) {
                    // 1a. Skip the stream info request for the last URL that returned no info.
                    if (isNewHtml(item.uri)) {
                        // The task and its callback both carry the item, so the result is matched
                        // to the row that asked for it.
                        gettingTrackInfoItem = item;
                        HtmlTrackInfoTask htmlTask =
                                new HtmlTrackInfoTask(new Audio352235ShoutcastInfoCallback(this, item));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    // Non-stream tracks read tags; the callback gets the item so it can show the
                    // result for it.
                    gettingTrackInfoItem = item;
                    Audio352235TagInfoCallback callback = new Audio352235TagInfoCallback(this, item);
                    if (item.isAsset()) {
                        // Read the info from the asset folder.
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // after a rotation an expandable playlist may still be loading: its tracks are in the screen's folder
                            String audioPath = playlist != null ? playlist.audioFolder : "Audio352235/playlist_823543_702461_352235";
                            // Example: folder F and URI b.mp3 open F/b.mp3, while a null or empty
                            // folder leaves the URI as the asset name.
                            if (audioPath != null && !"".equals(audioPath)) {
                                fileName = audioPath + "/" + fileName;
                            }
                            // openFd throws IOException for a missing asset, handled below by
                            // showing info without tags; AssetInfoTask closes the descriptor once
                            // read.
                            assetTask.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The asset doesn't exist so set the task to null.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio352235TrackInfoWithoutTags(this, item));
                            }
                        }
                    } else {
                        // Tracks that are neither live nor assets have their tags read from the
                        // URI by a StreamInfoTask.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
                break;
            case DIALOG_ID_TRACK_INFO:
                // showTrackInfo sets showingTrackInfo before calling showDialog, so fields are
                // filled only when a result is being shown.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title falls back to the track_has_no_title string.
                        String t =
                                (trackTitle != null && trackTitle.length() > 0)
                                        ? trackTitle :
                                        getString(R.string.track_has_no_title);
                        titleText.setText(t);
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView) trackInfoView.
                                    findViewById(R.id.artist_text);
                    // Artist, album, year, status and description all follow the same pattern:
                    // heading, line and text are shown together or hidden together.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                            (TextView) trackInfoView.
                                    findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            (TextView) trackInfoView.
                                    findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.
                                    findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) trackInfoView.
                                    findViewById(R.id.description_text);
                    if (trackDescription != null
                            && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is restored only when a description is shown, since it is
                            // the part long enough to need scrolling.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.
                                            findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the content height
                                // is known; scrolling earlier would be clamped to the top.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo
                                                (0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * False for a null URL or one equal to lastErrorHtml; true otherwise, including whenever
     * lastErrorHtml is null.
     */
    private boolean isNewHtml(String url) {
        boolean newHtml;
        if (url == null || (lastErrorHtml != null && url.equals
                (lastErrorHtml))) {
            newHtml = false;
        } else {
            newHtml = true;
        }
        return newHtml;
    }

    /*
     * Fills in the track info fields and shows the track info dialog.
     */
    void showTrackInfo(AudioItem item, TrackInfo info) {
        // The lookup state is cleared at once, before the dialog work posted below runs.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        final AudioItem jingle = item;
        final TrackInfo trackInfo = info;
        if (handler != null) {
            // The dialog work is posted to the main thread, so it can be called from task
            // callbacks.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    String t;
                    String newline = System.getProperty("line.separator");
                    // Comparing with != checks for the object TrackInfo.empty() returns; null and
                    // that object both take the plain branch.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        t = trackInfo.getSongTitle();
                        if (t.length() > 0) {
                            trackTitle = jingle.title + newline + newline +
                                    t;
                        } else {
                            trackTitle = jingle.title;
                        }
                        // A non-zero streamStatus selects the online string, zero the offline one.
                        int stringId = trackInfo.streamStatus !=
                                0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        t = getString(stringId);
                        // The status block is built line by line: online state, current and unique
                        // listeners, peak, maximum and bitrate, separated by the system line
                        // separator, and stored in trackShoutcast.
                        String scStatus = t + newline;
                        t = getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        scStatus += t + newline;
                        t = getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        scStatus += t + newline;
                        t = getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        scStatus += t + newline;
                        t = getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                        scStatus += t;
                        trackShoutcast = scStatus;
                    } else {
                        trackTitle = jingle.title;
                        trackShoutcast = "";
                    }
                    // This path has no tag data, so artist, album and year are blanked and their
                    // sections hide.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = jingle.description;
                    // A new result always opens at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    // The return value is not used here.
                    isNewHtml(jingle.uri);
                }
            });
        }
    }

    /*
     * Builds the "listening to" text for the given item.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title T with album A, no artist and year Y gives T (A, Y); with only artist R
        // it gives T (R). Streams then get a space and the URI. Without a title only the URI is
        // used. The result is always wrapped in listening_to, so a null item gives that string
        // with an empty argument.
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                // If there is at least one piece of metadata, add it to the text.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                title = itemTitle;
                // Parentheses are added only when at least one of album, artist or year is
                // present.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Streams add their URI after the title, separated by a space.
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // An item without a title falls back to its URI, or to an empty title when that is
                // empty too.
                String itemId = item.uri;
                if (itemId != null && itemId.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // The text is always wrapped in the listening_to format.
        return getString(R.string.listening_to, title);
    }

    /**
     * Shows the progress indicator on the refresh item, or remembers to do so once the menu exists.
     */
    private void updateProgressMenuItem() {
        // progressPending is cleared once the indicator is shown, so onCreateOptionsMenu does not
        // show it again.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Hides the progress icon used while loading remote data.
     */
    private void hideRefreshProgress() {
        // The flag is cleared even when no menu item exists, so a later menu does not show stale
        // progress.
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressPending = false;
    }

    /**
     * The playlist goes to the manager through its static setter rather than as an intent extra;
     * the intent only names the file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.tordenor.akhilsong.Audio352235.PlaylistManager.action.SAVE", null, this, Audio352235_PlaylistManager.class);
        saveIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", "Audio352235_playlist.json");
        // Set before the service is started, so the holder already has the playlist when the save
        // request is sent.
        Audio352235_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and its current index in
     * this activity's private preferences; refreshPlaylistView later scrolls back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, stored as 0 so the list later scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences mediaState = getPreferences(Context.MODE_PRIVATE);
            if (mediaState != null) {
                SharedPreferences.Editor ed = mediaState.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The enum's name is stored, so reading it back needs valueOf with the
                        // same constant names.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file; the broadcast that follows is handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.tordenor.akhilsong.Audio352235.PlaylistManager.action.LOAD", null, this, Audio352235_PlaylistManager.class);
        loadIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", "Audio352235_playlist.json");
        // maxAge is sent in milliseconds; onCreate passes 0 or one day, onRestart one day.
        loadIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Sets the playlist's current index, then asks the adapter for the item. Only with an item and
     * a service does it hand the playlist over and send a play intent with the index. If the
     * service is not bound, the same intent also binds it; otherwise the seek bar is refreshed
     * now.
     */
    private void
    playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so an index outside its list gives no playback.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            trackIntent.putExtra("com.tordenor.akhilsong.extra.TRACK_INDEX", index);
            startService(trackIntent);

            // Cleared so refreshSeekBar sets the title from the new now-playing text.
            titleView = null;
            // serviceStarting is raised so onStart skips a second bind and onStop still unbinds.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(trackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    private void loadExpandedPlaylist() {
        // The intent carries the resource array ids, the file name and a save flag, while a
        // builder-made playlist with the current modes goes through the manager's static holder;
        // progress then shows on the refresh item.
        Intent expandIntent = new
                Intent("com.tordenor.akhilsong.Audio352235.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio352235_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio352235/playlist_823543_702461_352235";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The holder must hold this playlist before the expand request is started below.
        Audio352235_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio352235_track_files);
        expandIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio352235_track_titles);
        expandIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio352235_track_descriptions);
        expandIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio352235_track_types);
        expandIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", "Audio352235_playlist.json");
        // Asks the manager to save the expanded playlist under the same file name that
        // loadPlaylist reads.
        expandIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // If the menu is not built yet, the progress request waits in progressPending.
        updateProgressMenuItem();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use, scrolls to the
     * saved row and, when a playback request is pending, may start track 0.
     */
    private void refreshPlaylistView() {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return;
        }
        // Create an adapter if this is the first time the activity has loaded the playlist.
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this screen as its click and context menu listeners and the row
            // layout for this screen.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio352235));
        } else {
            // Replace the items of the existing adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The existing adapter is reused with the new playlist so the list keeps its place.
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved position in the RecyclerView.
        SharedPreferences mediaState = getPreferences(Context.MODE_PRIVATE);
        if (mediaState != null) {
            // The row saved by savePlaybackState, or 0 when none was saved.
            final int listIndex = mediaState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Start playback if a playlist refresh is pending.
        if (pendingPlaylistRefresh && playlist != null && audioService != null) {
            // Whether the service already holds this playlist decides if a paused service may be
            // taken over.
            boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Track 0 is started only when the service is stopped, or paused on another playlist.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !currentPlaylist)
                    ) {
                int trackIndex = 0;
                playTrack(trackIndex);
            }
            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Gives the service the loaded playlist, keeping the service's current track and state.
     */
    private void restoreServicePlaylist(Playlist loadedPlaylist) {
        // When the service holds a different object for the same playlist, the current index is
        // carried over: kept if it still points at the service's current item, else found in the
        // loaded playlist by object and then by URI. A different playlist returns without any
        // hand-over. When the service holds this screen's own instance, only the playback state is
        // copied.
        if (audioService != null && loadedPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.init();
                // isSameInstance checks for the very same object rather than equal content.
                if (!oldPlaylist.isSameInstance(playlist)) {
                    // The service keeps its playlist when it is a different playlist.
                    if (!oldPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Restore the current track position.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    // An index of -1 or one whose item differs from what the service plays no
                    // longer points at the current track.
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Item not found by object, so find it by URI.
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found stays -1 and is not applied.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Restore the player state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service always ends up with the loaded playlist and startIndex 0 when it gets
            // here.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; valueOf throws on a stored name that is not
     * a constant. The fallbacks to the playlist, the service and SEQUENTIAL apply only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences mediaState = getSharedPrefs();
        if (mediaState != null) {
            // The default applies when the key has never been written, such as before the first
            // toggle.
            String mode = mediaState.
                    getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.
                    valueOf(mode);
        }
        // Reached only when getSharedPrefs returned null, since valueOf never returns null.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode: REPEAT_MODE with OFF as default, and fallbacks only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences mediaState = getSharedPrefs();
        if (mediaState != null) {
            String mode = mediaState.
                    getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.
                    valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * One private preferences file holds both modes, separate from the per-activity file used for
     * scroll and playback state.
     */
    private SharedPreferences getSharedPrefs() {
        return getSharedPreferences("com.tordenor.akhilsong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the text color from the argument or, for -1, from the toolbar theme's primary text
     * color, keeping the current color when no theme is set. It then derives the accent from the
     * theme's secondary text color and tints every control.
     */
    protected void applyColorTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            // If no toolbar color at this point, check if there is a toolbar theme.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, themeId));
            }
        } else {
            // Any argument other than -1 is used as the text color as it is.
            textColor = toolbarColor;
        }

        // Without a toolbar theme the accent equals the text color.
        accentColor = textColor;

        // Derive the indicator color from the toolbar theme.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // A theme id of 0 means the attribute is not set in the theme.
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeId), textColor);
        }

        // Update the playback button and indicator colors.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView itemTimeView = (TextView) findViewById(R.id.time_current);
        if (itemTimeView != null) {
            itemTimeView.setTextColor(textColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
    }

    /**
     * Finishes a pending sound request when storage permission was granted; only the first result
     * is checked, since one permission is asked. The pending state is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_PERMISSION:
                // An empty result array means the request was interrupted and counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for all codes, including those passed to the base class.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Reconciles cache records with the playlist in the background: downloaded flags are cleared
     * when storage is not ready or the file is gone, queued items are downloaded when
     * auto-download is on, playing states of other rows become stopped, and the service's current
     * track gets playing, streaming or paused. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned before execute; the background thread reads the activity's fields through it.
         */
        Audio352235 activity;

        @Override
        protected final void
        onCancelled() {
        }

        @Override
        protected final Object doInBackground
                (Object[] params) {
            boolean changed = false;
            // Needs both a playlist and the cache service; otherwise nothing is checked and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both policy values are read once per run and used for every row.
                boolean cacheEnabled = CachePolicy.isStorageReady();
                boolean cacheQueued = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isPlaying here means the service holds this playlist, not that audio is
                    // playing.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on every step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Rows with no cache record are only checked for the current-track
                            // status below.
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Remove cached items whose files can no longer be kept.
                                if (cacheItem.downloaded) {
                                    // A downloaded record stays only when storage is ready and a
                                    // file exists at the service's path for the URL.
                                    boolean exists = cacheEnabled && activity.cacheService != null &&
                                            url != null && url.length
                                            () > 0 &&
                                            new File(activity.cacheService.
                                                    getFilePath(url)).exists();
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Download tracks that were queued.
                                if (cacheQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming record for a row that is not the
                                    // service's current track is reset to stopped.
                                    if (!isPlaying || !isCurrent) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record is set from the service: streaming or
                            // playing while it plays, paused while paused, and left as is
                            // otherwise.
                            if (isPlaying && isCurrent) {
                                // Set the current track's cache state.
                                if (activity.audioService.isPlaying()) {
                                    // isStreaming tells apart a track played from the network from
                                    // one played from a stored file.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a playback service only the downloaded flags are checked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url) && activity.cacheService.getItem(url).downloaded) {
                                boolean exists = cacheEnabled && activity.cacheService != null &&
                                        url != null && url.length()
                                        > 0 &&
                                        new File(activity.cacheService.
                                                getFilePath(url)).exists();
                                if (!exists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void
        onPostExecute(Object result) {
            // The result of doInBackground is a Boolean wrapped as an Object.
            Boolean changed = (Boolean) result;
            if (!(isCancelled()) && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Reacts to manager broadcasts. A loaded or expanded playlist replaces the screen's copy with
     * the stored modes applied, goes to the service and refreshes the list; a failed load falls
     * back to expanding; an expand error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tordenor.akhilsong.Audio352235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service has no playlist or already has this one.
                boolean isServicePlaying = false;
                // Decided before playlist is replaced, so it compares against the screen's old
                // copy.
                if (audioService != null) {
                    isServicePlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio352235_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes are applied to the new object so it matches the indicators.
                    playlist = loadedPlaylist;
                    // Restore the saved repeat / shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // restoreServicePlaylist runs before the list refresh, so a pending playback
                    // request sees the service's updated playlist.
                    restoreServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved again with the modes applied.
                    savePlaylist();

                    // When the service had no playlist or this one, it is given the new object so
                    // both share it.
                    if (isServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.tordenor.akhilsong.Audio352235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load the saved playlist, it is rebuilt by expanding
                // the resources.
                loadExpandedPlaylist();
            } else if ("com.tordenor.akhilsong.Audio352235.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service has no playlist or already has this one.
                boolean isServicePlaying = false;
                if (audioService != null) {
                    isServicePlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio352235_PlaylistManager.getCurrentPlaylist();
                // Null when the manager has nothing in its holder; the screen then keeps its
                // current playlist.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Restore the saved repeat / shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restoreServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden whether or not a playlist came back.
                hideRefreshProgress();
            } else if ("com.tordenor.akhilsong.Audio352235.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.tordenor.akhilsong.Audio352235.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.tordenor.akhilsong.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws when the status string is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Expanding the playlist failed: hide the refresh progress icon.
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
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
     * Mirrors service broadcasts in the controls only while the service plays this playlist. State
     * changes reset or refresh the bar, swap play and pause, start or stop blinking and redraw the
     * list; position and text broadcasts update the bar, time and title; errors show their message
     * as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only process broadcasts if the service is playing the current playlist.
            if (isPlayingThisPlaylist()) {

                if ("com.tordenor.akhilsong.broadcast.STATE_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.tordenor.akhilsong.extra.STATE");
                    intent.getIntExtra("com.tordenor.akhilsong.extra.PLAYER_TYPE", 0);

                    // valueOf throws when the STATE extra is missing or is not a state name.
                    switch (AudioService.PlaybackState.valueOf(status)) {
                        case Stopped:
                            // The seek bar may have been dropped by onStop, so it is looked up
                            // again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.
                                        setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes the whole bar, which also restarts the
                            // once-a-second updater.
                            refreshSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.
                                        setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts the blinking time.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Preparing:
                            // Preparing shows the new now-playing text and the pause button while
                            // the bar and time restart at zero.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.
                                        setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so row indicators follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.tordenor.akhilsong.broadcast.POSITION_CHANGED".equals(action)) {
                    // update the seek bar
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent.
                        int position = intent.getIntExtra("com.tordenor.akhilsong.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }

                } else if ("com.tordenor.akhilsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.tordenor.akhilsong.extra.NOW_PLAYING_TEXT");
                    // A null or empty text becomes the no_track string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Keep the text cleared while the service is stopped.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.tordenor.akhilsong.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.tordenor.akhilsong.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title only when the broadcast carries one.
                    String message = intent.getStringExtra("com.tordenor.akhilsong.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
}
