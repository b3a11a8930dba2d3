/*
 * Shows a screen of audio tracks in a RecyclerView with music controls, and drives playback by
 * sending intents to a bound AudioService while mirroring its broadcasts back into the UI. onStart
 * binds AudioService and AudioCacheService and registers three receivers; onStop saves, unbinds
 * and unregisters them, so service-dependent code null-checks audioService and cacheService. The
 * track list is either built at once from resource arrays or, when expandable, loaded or expanded
 * in the background by Audio352211_PlaylistManager, whose result broadcasts replace the playlist
 * field and merge it into the service's playlist. Shuffle and repeat modes live in a named
 * preferences file and are pushed into both the local and service playlists. A per-track context
 * menu opens a track info dialog, manages cached downloads, and sets a track as ringtone,
 * notification or alarm after a write-settings and storage permission chain.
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
 * Acts as the click listener for every control button and as the adapter's item-click and
 * context-menu listener, so all user input on this screen is routed back into this class.
 */
public class Audio352211 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Request codes that name which sound to set; the same value is kept in
     * pendingPermissionRequest, passed to requestPermissions and switched on in
     * onRequestPermissionsResult and setTrackWithPermission.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;

    /**
     * Matched in onActivityResult when the system write-settings screen opened by
     * requestWriteSettings returns.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the bundle and compared against the no_track string to decide whether a stop or empty
     * now-playing text blanks the title.
     */
    private String statusText;
    /**
     * Texts for the track info dialog: populateTrackInfo fills them, onPrepareDialog(2) shows each
     * section only when its text is non-empty, and all of them survive recreation through the
     * saved state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The playlist this screen shows; it can be swapped for the service's own instance when both
     * are the same playlist, after which changes to one are seen through the other.
     */
    private Playlist playlist;

    /**
     * Together with pendingTrackIndex, remembers which sound type and track to set while a
     * permission step is in flight; -1 in either means nothing is pending, and every end of the
     * flow resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after an unbind; callers null-check it before use.
     */
    private AudioService audioService = null;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast so a new message replaces the previous text instead of
     * queueing another toast.
     */
    private Toast toast = null;

    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * serviceBound is true once the connection callback runs; serviceBindPending is true from the
     * bindService call until onStop, and onStart binds only when both are false, so the service is
     * not bound twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Feature switches read by the context menu builder, the share handler and onCreateOptionsMenu
     * to decide which entries exist.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;


    /**
     * When true, the first track is played as soon as a service connection or refreshPlaylistView
     * finds everything ready; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the activity hands over a non-configuration instance and back to false in
     * onPause.
     */
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The item whose info is being fetched; non-null from the context menu choice until the fetch
     * ends, and parcelled into the saved state so onCreate treats recreation as restoring track
     * info.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task; the progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Layout inflated for dialog 2 and searched by onPrepareDialog and onSaveInstanceState;
     * trackInfoScrollY carries its scroll offset across recreation.
     */
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * A stream uri compared by isNewBadHtml: a live stream whose uri equals it gets empty info
     * without a fetch. It is volatile, so a write from any thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen; its OK and cancel handlers reset it, and it is
     * saved so recreation knows to fill the dialog again.
     */
    boolean showingTrackInfo;

    /**
     * Held only while the refresh action is in the menu; when null, startRefreshAnimation records
     * the request in startProgressWhenReady instead of expanding the item.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is true for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Flipped by the blink runnable on each run to alternate the current-time text between visible
     * and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Each receiver field is null while unregistered; onStart registers only when the field is
     * null and onStop unregisters and nulls it, keeping registration paired.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created while the activity is constructed, so posted runnables run on the thread that owns
     * the activity's views.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // connection to the audio service
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The cast assumes the bound service returns a ServiceBinder; the service instance is
            // taken from its serviceRef.
            ServiceBinder serviceBinder = (ServiceBinder)service;

            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;

            // Now that audioService is set, this refreshes the seek bar, times, buttons and title
            // from the service.
            updateSeekBar(); // checks cached track title too

            // A paused service means the current time should blink, the same as a Paused broadcast
            // would cause.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists: a service with none or an empty one receives ours; a
            // service already holding the same playlist keeps its instance and this screen adopts
            // it; any other playlist in the service is left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Resetting startIndex and autoplay means handing over a playlist never starts
                    // playback by itself.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter must show the adopted instance too, or rows would reflect the
                    // discarded copy.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Plays the deferred first track now that the service exists, then clears the
                // request so it fires once.
                if (autoPlayPending == true) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are redrawn from the saved preferences.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, so code that checks
            // audioService alone can still reach the service.
            serviceBound = false;
        }
    };

    // connection to the cache service
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection; cacheTask is only cleared on disconnect in this class.
     */
    private AudioCacheService cacheService;
    private AudioCacheStore cacheTask;
    private CacheSyncTask cacheSyncTask;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder serviceBinder = (ServiceBinder)service;
            // Once the cache service is bound, it is told which cache file to use and a
            // CacheSyncTask is started to reconcile cache records with the playlist.
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestCacheFile("Audio352211_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // As with the player connection, cacheService keeps its reference after a disconnect
            // and only the flag changes.
            cacheServiceBound = false;
            cacheTask = null;
        }

    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio352211_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared static parentChecker with
        // the key passed here.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Registered in onStart for the two result actions SetRingtoneService broadcasts after
     * setRingtoneFromTrack starts it.
     */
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
     * Turns the audio service's broadcasts into UI changes: state changes drive the play/pause
     * buttons, blinking and progress, position changes move the seek bar, and text and error
     * broadcasts replace the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // only handle broadcasts while the service is playing this playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            // The state extra is a PlaybackState constant name; Enum.valueOf throws if it is
            // missing or unknown, so the sender must always include it.
            if ("com.tordenor.akhilsong.broadcast.STATE_CHANGED".equals(action) == true) {

                String stateValue = intent.getStringExtra("com.tordenor.akhilsong.extra.STATE");
                int playerType = intent.getIntExtra("com.tordenor.akhilsong.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    case Paused:
                        // Paused shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        // Playing refreshes duration and position and restarts the once-a-second
                        // progress updater inside updateSeekBar.
                        updateSeekBar(); // checks cached track title too
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        break;
                    case Stopped:
                        // Stopped zeroes the seek bar and time, shows the play button and ends
                        // blinking.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlinking();

                        // The title is blanked only when it shows something other than the
                        // no_track text; if it already reads no_track it stays, so a stop after an
                        // empty playlist keeps that message.
                        if ((statusText != null) &&
                                (statusText.equals(getString(R.string.no_track)) == false))
                        {
                            Audio352211.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new track's text at once and resets progress to 0:00
                        // before any position broadcasts arrive.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Rows are rebound after any state change so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.tordenor.akhilsong.broadcast.POSITION_CHANGED".equals(action) == true) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, which shows 0:00.
                    int seekPosition = intent.getIntExtra("com.tordenor.akhilsong.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.tordenor.akhilsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
                String value = intent.getStringExtra("com.tordenor.akhilsong.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. When the service is stopped and the
                // title shows something other than no_track, the text is blanked instead, so a
                // stopped player shows an empty title rather than a stale one.
                if ((value == null) || (value.length() == 0)) {
                    value = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if ((state == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (statusText.equals(getString(R.string.no_track)) == false))
                    {
                        value = "";
                    }
                }

                Audio352211.this.setTrackTitle(value);
            }
            else if ("com.tordenor.akhilsong.broadcast.TRACK_CHANGED".equals(action) == true) {
            }
            else if ("com.tordenor.akhilsong.broadcast.ERROR".equals(action) == true) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.tordenor.akhilsong.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio352211.this.setTrackTitle(error);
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
     * Receives the results of the background load, expand and save requests sent to
     * Audio352211_PlaylistManager and installs the resulting playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.tordenor.akhilsong.Audio352211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, because it compares the service's playlist
                // with the old one; true also when the service has no playlist yet.
                boolean playingSavedPlaylist = false;

                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSamePlaylist(playlist) == true))
                    {
                        playingSavedPlaylist = true;
                    }
                }

                // Modes are read from preferences and forced onto the loaded playlist so the
                // user's current choice wins over whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands back its result through a static accessor; a null result
                // leaves the current playlist in place.
                Playlist loadedPlaylist = Audio352211_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergePlaylist moves the current track to match what the service is playing,
                    // then the list, indicators and saved file are updated from the merged
                    // playlist.
                    mergePlaylist(playlist);
                    refreshPlaylistView();

                    updateIndicators();
                    savePlaylist();

                    // If the service was playing the old version of this playlist, or none, it is
                    // pointed at the new instance.
                    if (playingSavedPlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar(); // checks cached track title too

                    // Blinking resumes when the service is paused on this playlist, as after a
                    // service connection.
                    if ((audioService != null) && (isPlayingPlaylist() == true)) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.tordenor.akhilsong.Audio352211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading gave nothing to show, so the playlist is rebuilt from the resource
                // arrays by expanding it.
                expandPlaylist();
            }
            else if ("com.tordenor.akhilsong.Audio352211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same installation as after a load, without saving here because the expand
                // request already asked the manager to save after expanding.
                boolean playingSavedPlaylist = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSamePlaylist(playlist) == true))
                    {
                        playingSavedPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio352211_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylistView();

                    updateIndicators();

                    if (playingSavedPlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no playlist came back, so the refresh animation never stays on
                // after an expansion ends.
                stopRefreshAnimation();
            }
            else if ("com.tordenor.akhilsong.Audio352211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.tordenor.akhilsong.Audio352211.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus name; only an expansion error needs action, which
                // is to stop the refresh animation.
                String status = intent.getStringExtra("com.tordenor.akhilsong.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base class sets the content view, so the views looked up below exist only after this
        // call.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio352211_activity_title);

        // The controls layout is inflated into the stub; with NO_ID the inflated root keeps its
        // own id, which onToolbarSwatchReady looks up later. A null result hides the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Every control button routes its clicks to onClick, which dispatches on the view id.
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

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }


        // Get a recycler_view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Improve performance
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The adapter is attached later by refreshPlaylistView, once a playlist exists.
        recyclerView.setLayoutManager(layoutManager);


        // -1 marks the app name resource as unresolved, so it is looked up once and reused by the
        // share text fallbacks.
        if (appNameResId == -1) {
            appNameResId = AppNameUtils.getAppNameResId(this);
        }

        // Restore activity state

        boolean configChange = false;

        // configChange becomes true when the track info dialog was open or a fetch was running,
        // which later makes the saved playlist load with a maximum age of 0 instead of a day.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            configChange = showingTrackInfo;
            // Bundle keys here must match those written in onSaveInstanceState, including this
            // one's spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                configChange = true;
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
                // Restores the title text before any service connection can overwrite it.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Recreation never auto-plays, whatever the bundle held.
        autoPlayPending = false;

        // Load the playlist
        if (Audio352211_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // With the manager idle, an expandable playlist is loaded from its saved file in the
            // background and gets a refresh action; a plain one is built from the resource arrays
            // right here and shown at once.
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio352211_track_types, R.array.Audio352211_track_files);

            if (playlistExpandable == true) {
                    // the saved playlist may be up to 24 hours old unless track info is being restored
                    loadPlaylist(((showingTrackInfo == false) && (configChange == false)) ? 86400000L : 0L);
                    needRefreshAction = true;
            } else {
                // The builder is given the asset folder, the four parallel resource arrays,
                // automatic expansion, the saved modes and this class's name as owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio352211/playlist_823543_702461_352211";

                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio352211_track_files,
                        R.array.Audio352211_track_titles,
                        R.array.Audio352211_track_descriptions,
                        R.array.Audio352211_track_types);

                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                tracksBuilder.shuffleMode = shuffleMode;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                tracksBuilder.repeatMode = repeatMode;

                tracksBuilder.ownerClassName = getClass().getName();

                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is still busy and will broadcast its result; on a fresh start the flags
            // are computed here, otherwise the bundle values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio352211_track_types, R.array.Audio352211_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh animation now, or as soon as the menu
            // item exists.
            if (Audio352211_PlaylistManager.isExpanding(this) == true) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ads
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The screen rotation is recorded at creation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the icon colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write-settings screen: if writing is now allowed, the remembered
        // request moves on to the storage permission step; otherwise the pending request is
        // dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings() == true) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    setTrackWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View view) {

        // Each control's behaviour depends on whether the service is playing this screen's
        // playlist, checked through isPlayingPlaylist.
        if (view == null) { return; }

        int viewId = view.getId();

        if (viewId == R.id.play) {

            // Play hands this playlist to the service and asks it to play the playlist's current
            // index (0 with no playlist), with player type 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playIntent != null) {
                    playIntent.putExtra("com.tordenor.akhilsong.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.tordenor.akhilsong.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    String eventName = getEventName();
                    String value = getActivityTitleForAnalytics();
                }
            }

        }
        else if (viewId == R.id.pause) {
            // Pause and stop only send the matching action to the service; nothing changes locally
            // until its broadcast arrives.
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                if (pauseIntent != null) {
                    startService(pauseIntent);
                }
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                if (stopIntent != null) {
                    startService(stopIntent);
                }
            }
        }
        else if (viewId == R.id.prev) {
            // When the service plays this playlist it moves the track; otherwise only the local
            // selection moves back and rows are redrawn, without starting playback.
            if (isPlayingPlaylist() == true) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                if (prevIntent != null) {
                    startService(prevIntent);
                }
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
        }
        else if (viewId == R.id.next) {
            // Same split as previous; the local advance is tagged MANUAL.
            if (isPlayingPlaylist() == true) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                if (nextIntent != null) {
                    startService(nextIntent);
                }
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
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
            // between the two.
            Playlist.ShuffleMode currentMode = getShuffleMode();

            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
            // step.
            Playlist.RepeatMode oldRepeatOption = getRepeatMode();

            switch (oldRepeatOption) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                }
                break;

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                }
                break;
            }
        }
    }

    /**
     * The group id of each entry names the action and its item id carries the track index, which
     * onContextItemSelected decodes; for example Download on track 5 is group 12 with item id 5.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {

        if (playlist != null && playlist.isValidIndex(itemIndex) == true) {
            AudioItem audioItem = playlist.getItem(itemIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                // Download entries appear only for downloadable items that are not live streams.
                if ((audioItem.isDownloadable() == true) && (audioItem.type.isLiveStream() == false)) {
                    menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                    menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; notification and alarm only need their
            // switches.
            if ((ringtoneEnabled == true) && (hasPhoneRadio() == true)) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled == true) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled == true) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled == true) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
            // Play, pause, stop and restart are always offered; pause, stop and restart act only
            // on the track the service is currently on.
            menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
            menu.add(18, itemIndex, 0, R.string.audio_context_menu_restart);
        }
    }



    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Menus this screen builds always put a valid track index in the item id, so -1 marks an
        // item that belongs to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Setting a sound first needs permission to write system settings, then
            // setTrackWithPermission checks the storage permission; each missing step asks the
            // user and remembers the request.
            case 1: {
                if (ringtoneEnabled == true) {
                    if (canWriteSettings() == true) {
                        setTrackWithPermission(PERMISSION_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_SET_RINGTONE, trackIndex);
                    }
                }
                return true;
            }

            case 2: {
                if (notificationEnabled == true) {
                    if (canWriteSettings() == true) {
                        setTrackWithPermission(PERMISSION_SET_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_SET_NOTIFICATION, trackIndex);
                    }
                }
                return true;
            }

            case 3: {
                if (alarmEnabled == true) {
                    if (canWriteSettings() == true) {
                        setTrackWithPermission(PERMISSION_SET_ALARM, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_SET_ALARM, trackIndex);
                    }
                }
                return true;
            }

            // The share text comes from getNowPlayingText for the chosen track and is sent as
            // plain text to any app that accepts it.
            case 4: {
                if (shareEnabled == true) {
                    Intent shareIntent = null;
                    AudioItem track;
                    if (playlist != null) {
                        track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String body = getNowPlayingText(track);
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to,
                                        AppNameUtils.getAppName(this, this.appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, body);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }

            // Remembers the track and shows progress dialog 3; onPrepareDialog(3) then starts the
            // fetch that matches the track's kind.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
                return true;
            }

            // Downloads and plays through the bound cache service, or starts AudioCacheService
            // with an intent carrying the uri and an AUTOPLAY flag of true when it is not bound.
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ((track != null) && (track.isDownloadable() == true)) {
                        if (track.type.isLiveStream() == true) {
                            // live stream
                        } else {
                            if (cacheService != null) {
                                cacheService.downloadAudio(track.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.tordenor.akhilsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.tordenor.akhilsong.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.tordenor.akhilsong.extra.AUTOPLAY", true);

                                startService(downloadIntent);
                            }

                            String eventName = getEventName();
                            String value = getActivityTitleForAnalytics();
                        }
                    }
                }

                return true;
            }

            // Plays the chosen track through the same path as a list tap.
            case 14: {
                String eventName = getEventName();
                String value = getActivityTitleForAnalytics();

                playTrack(trackIndex);
                return true;
            }

            case 15: {
                String eventName = getEventName();
                String value = getActivityTitleForAnalytics();

                playTrack(trackIndex);
                return true;
            }

            // Pause applies only when the service plays this playlist and the chosen row is its
            // current track; other rows are ignored.
            case 16: {
                if (audioService != null) {
                    if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            if (pauseIntent != null) {
                                startService(pauseIntent);
                            }
                        }
                    }
                }
                return true;
            }

            // Stop follows the same rule as pause.
            case 17: {
                if (audioService != null)
                {
                    if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            if (stopIntent != null) {
                                startService(stopIntent);
                            }
                        }
                    }
                }
                return true;
            }

            // On the current track the service seeks to 0 and any saved cache progress is cleared;
            // on any other track only the cache service's stored progress is reset, which needs
            // the cache service bound. Rows are redrawn only if something changed.
            case 18: {
                if ((audioService != null) && (playlist != null))
                {
                    boolean handled = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        handled = true;

                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        handled = true;
                    }

                    if (handled == true) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }

            // Same as download-and-play, with autoplay false on both paths.
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ((track != null) && (track.isDownloadable() == true)) {
                        if (track.type.isLiveStream() == true) {
                            // live stream
                        } else {
                            if (cacheService != null) {
                                cacheService.downloadAudio(track.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.tordenor.akhilsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.tordenor.akhilsong.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.tordenor.akhilsong.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                }

                return true;
            }

            // Cancelling needs the bound cache service; there is no intent path for it.
            case 13: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                }

               return true;
            }

            // Deletion uses the bound cache service or, failing that, a DELETE intent to
            // AudioCacheService.
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteAudio(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.tordenor.akhilsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.tordenor.akhilsong.extra.FROM_URI", track.uri);

                            startService(deleteIntent);
                        }
                    }
                }

                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Dialog 2 shows track info and dialog 3 shows progress while the info is fetched;
        // onPrepareDialog fills or starts them each time they appear.
        switch(id) {

            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
                if (getTrackInfoDialog != null) {

                    getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                    getTrackInfoDialog.setIndeterminate(true);
                    getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling aborts the fetch, forgets the item and removes the
                            // dialog, so the next showDialog(3) builds a fresh one and runs
                            // onPrepareDialog again.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }});

                    return getTrackInfoDialog;
                }
            }
            break;

            default:
                break;
        }

        // Any id not handled above is left to the superclass.
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);


        // With sharing on, the share item is forced into the toolbar with its icon; otherwise it
        // is removed.
        if (shareMenuEnabled == true) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needed; a refresh animation requested before the menu
        // was built starts now that the item can be found.
        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // Content ads are requested again into the same container used by onCreate.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running fetch is cancelled so its callbacks stop pointing at a finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:

                // This screen only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;

            case R.id.refresh:

                // Saves the list position before rebuilding so refreshPlaylistView can scroll back
                // to it afterwards.
                savePlaylistState();

                expandPlaylist();
                handled = true;

                String eventName = getEventName();
                String value = getActivityTitleForAnalytics();

                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices count as handled only when a playlist exists.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    if (stopIntent != null) {
                        startService(stopIntent);
                    }
                }
                handled = true;

                break;
            }

            case R.id.share: {

                    // Share text prefers what the service is playing: its now-playing text inside
                    // listening_to, plus the stream uri for stream items, for example "listening
                    // to T" followed by a space and the uri U. Without a service track it falls
                    // back to the local current item, then to the app name.
                    String body = "";
                    String recommendedEntry = null;
                    String trackTitle;

                    if ((audioService != null) && (audioService.hasTrack() == true)) {
                        trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null) {
                            if ((trackTitle.length() > 0) && (trackTitle.equals(getString(R.string.no_track)) == false)) {
                                body = getString(R.string.listening_to, trackTitle);
                            }
                        }

                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            if (currentAudioItem.isStream() == true) {
                                recommendedEntry = currentAudioItem.uri;
                                if (body.length() > 0) {
                                    body += " ";
                                }
                                body += recommendedEntry;
                            }
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        body = getNowPlayingText(playlist.getCurrentItem());
                    }

                    if (body.length() == 0) {
                        body = getString(R.string.listening_to, AppNameUtils.getAppName(this, this.appNameResId));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                    startActivity(shareIntent);
            }

            handled = true;
            break;

            default:
            break;
        }


        // Handled items return true; the rest go to the superclass.
        if (handled == false) {
            if (super.onOptionsItemSelected(item) == true) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving here keeps the list position and current track even if the activity is then
        // killed.
        savePlaylistState();

        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {

        super.onPrepareDialog(dialogId, dialog);

        // Dialog 2 fills each section from the trackInfo fields; a section's heading, divider and
        // text are shown only when its text is non-empty and hidden otherwise.
        if (dialogId == 2) {
            if ((showingTrackInfo == true) && (trackInfoView != null)) {

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;

                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }

                    titleText.setText(text);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View div = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                div = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                div = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                div = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                div = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out its new text;
                        // scrolling earlier would be clamped to the old content height.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (dialogId == 3) {
            // Dialog 3 starts a fetch matching the item: an HTML info task for a live stream, a
            // tag reader on an asset file descriptor for an asset, and a stream tag reader on the
            // uri for anything else.
            AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {

                if (audioItem.type.isLiveStream() == true) { // it's a stream

                    // A live stream whose uri equals lastBadHtml skips the network fetch and shows
                    // empty info straight away.
                    if (isNewBadHtml(audioItem.uri) == true) {

                        trackInfoItem = audioItem;

                        // The callback receives this activity and the item so it can report back
                        // through showTrackInfo and the clear methods.
                        Audio352211ShoutcastInfoCallback listener = new Audio352211ShoutcastInfoCallback(this, audioItem);
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(audioItem.uri);
                    } else {
                        TrackInfo trackInfo = TrackInfo.empty();
                        showTrackInfo(audioItem, trackInfo);
                    }
                } else {
                    trackInfoItem = audioItem;

                    Audio352211TagInfoCallback listener = new Audio352211TagInfoCallback(this, audioItem);

                    if (audioItem.isAsset() == true) { // it's an asset
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fromUri = audioItem.uri;

                            // after a rotation an expandable playlist may still be loading: its tracks are in the screen's folder
                            String path = (playlist != null) ? playlist.audioFolder : "Audio352211/playlist_823543_702461_352211";
                            if ((path == null) || ("".equals(path))) {
                                path = fromUri;
                            } else {
                                path += "/" + fromUri;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(path);
                            assetTask.execute(assetFd);
                        } catch(IOException ioException) {
                            // If the asset cannot be opened, the fetch state is cleared and info
                            // without tags is shown through the handler.
                            ioException.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                            	handler.post(new Audio352211TrackInfoWithoutTags(this, audioItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    }
                }
            } else {
                // Without a remembered item there is nothing to fetch, so an error runnable is
                // posted instead.
                if (handler != null) {
                    handler.post(new Audio352211TrackInfoError(this));
                }
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry that matches the saved shuffle mode so the radio group shows
        // the current choice.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {

            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int menuId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }

                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {

            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Starts at the OFF entry, so a mode missing from the switch still checks OFF.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // The request code picks the sound type; the sound is set only when the first grant result
        // is a grant.
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case PERMISSION_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case PERMISSION_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Whatever the outcome, including codes passed to the superclass, the pending request ends
        // here.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // For an expandable playlist the stored manager status decides what happens on return:
        // re-expand after a finished expansion, or reload the saved file if it is at most a day
        // old.
        if (playlistExpandable == true) {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Audio352211_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

        // Lets the activity know a configuration change is under way until the next onPause.
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Every key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(savedInstanceState);

        // Save info about current track

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ((showingTrackInfo == true) && (trackInfoView != null)) {
            // The scroll offset is read from the live dialog view, so it is saved only while the
            // dialog is showing.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound only when not already bound or pending; the flag stays true
        // until onStop unbinds.
        if ((serviceBound == false) && (serviceBindPending == false)) {

            serviceBindPending = true;

            // The bind intent carries the START action and player type 0.
            Intent startIntent = new Intent("com.tordenor.akhilsong.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.tordenor.akhilsong.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in every onStop, keeping the two
        // paired.
        bindService(new Intent("com.tordenor.akhilsong.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Audio service broadcasts for state, text, position, track and error all go to one
        // receiver.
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.tordenor.akhilsong.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.tordenor.akhilsong.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results for load, failed load, save, expand and error go to
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.tordenor.akhilsong.Audio352211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.tordenor.akhilsong.Audio352211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.tordenor.akhilsong.Audio352211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.tordenor.akhilsong.Audio352211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.tordenor.akhilsong.Audio352211.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes progress from whatever service is already bound; before the connection arrives
        // this only disables the seek bar.
        updateSeekBar(); // checks cached track title too
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if ((playlistExpandable == true) && (Audio352211_PlaylistManager.isSavingOrExpanding(this) == false)) {
            savePlaylist();
        }

        // The sync task is cancelled so it stops walking the playlist while the cache service is
        // being unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when a bind was made or is pending, then both flags reset so the next
        // onStart binds again.
        if ((serviceBound == true) || (serviceBindPending == true)) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next updateSeekBar look them up again and re-apply
        // the now-playing title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {

        // A toolbar color of -1 means none was found, so the controls keep their current
        // background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void applyToolbarColor(int iconColor)  {
        // With -1, the active color comes from the toolbar theme's primary text color; otherwise
        // the given color is used as is.
        if (iconColor == -1)  {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, themeId));
            }
        }
        else {
            this.activeIconColor = iconColor;
        }

        // The inactive color starts equal to the active one and is replaced by the theme's
        // secondary text color when the theme resolves.
        inactiveIconColor = this.activeIconColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeId), this.activeIconColor);
        }

        // Transport icons and time texts use the active color; shuffle and repeat start with the
        // inactive color until their indicators are drawn.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }
    }
    private static boolean isFirstLaunch = true;

    /**
     * Shared by every instance of this screen because it is static.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // background color of the music controls
    private int toolbarColor;
    /**
     * -1 until onCreate resolves the app name resource.
     */
    int appNameResId = -1;

    private void requestWriteSettings(int permissionRequest, int trackIndex) {

        // The request is remembered first because the answer arrives later, through the dialog
        // buttons or onActivityResult.
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // OK opens the system screen where the user lets this app write settings;
                        // the result comes back under REQUEST_CODE_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.tordenor.akhilsong"));

                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    } break;

                    case  DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel, or any button other than OK, drops the pending request.
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }};

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }};

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, listener, cancelListener);
    }

    private void setRingtoneFromTrack(int position, int ringtoneType) {

        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // and nothing else happens.
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state) == false) {
            String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem selectedItem = null;

        if (playlist != null) {
            if (playlist.isValidIndex(position) == true) {
                selectedItem = playlist.getItem(position);
            }

            if (selectedItem != null) {

                // Live streams cannot become a sound, so they are refused with a toast.
                if (selectedItem.type.isLiveStream() == true) { // it's a stream
                    String text = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();

                    return;
                }

                // Without a phone radio only the ringtone type is refused; notification and alarm
                // still go ahead.
                if (hasPhoneRadio() == false) {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }


                // The item, sound type and playlist folder go to SetRingtoneService, which reports
                // back through the broadcasts SetRingtoneReceiver listens for.
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.tordenor.akhilsong.SetRingtoneService.AUDIO_ITEM", selectedItem);
                ringtoneIntent.putExtra("com.tordenor.akhilsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                ringtoneIntent.putExtra("com.tordenor.akhilsong.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);

                startService(ringtoneIntent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackWithPermission(int permissionRequest, int trackIndex) {

        // With storage permission already granted the sound is set at once and the pending request
        // cleared; otherwise the request is remembered and the permission is asked for.
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {

            switch(permissionRequest) {
                case PERMISSION_SET_RINGTONE:  {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case PERMISSION_SET_NOTIFICATION:  {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case PERMISSION_SET_ALARM:  {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;

        } else {
            pendingPermissionRequest = permissionRequest;
            pendingTrackIndex = trackIndex;

            // When the platform says a rationale should be shown, a confirm dialog explains the
            // need first, and only OK triggers the request using the remembered code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio352211.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }};

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;

                    }};

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);

            } else {

                // Otherwise the permission is asked directly; the grant arrives in
                // onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The playlist's playback state name and current index are stored alongside
                    // the list position.
                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playbackState;
                        editor.putString("playerState", playerState.name());

                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }

    }

    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as its click and context-menu listener;
        // later calls only swap the playlist it shows.
        if (recyclerView.getAdapter() == null) {
            // Create an adapter and supply the data to be displayed
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio352211);

            // Connect it to the recycler view
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaylistState, or to the top when none was
            // saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending autoplay fires only when the service is stopped, or paused on a different
        // playlist; a service paused on this playlist keeps its position. The flag clears only
        // once a service was available to check.
        if (autoPlayPending == true) {
            if (playlist != null) {
                if (audioService != null) {

                    boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean autoplay = false;

                    if (audioService.isStopped() == true) {
                        autoplay = true;

                    } else if (audioService.isPaused() == true) {
                        if (playingSamePlaylist == false) {
                            autoplay = true;
                        }
                    }

                    if (autoplay == true) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    // playlist file

    private void loadPlaylist(long refreshMillis) {

        // The manager loads the named file only if it is younger than the given maximum age in
        // milliseconds and broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadPlaylistIntent = new Intent("com.tordenor.akhilsong.Audio352211.PlaylistManager.action.LOAD", null, this, Audio352211_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", "Audio352211_playlist.json");
        loadPlaylistIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshMillis);
        startService(loadPlaylistIntent);
    }

    private void savePlaylist() {
        // The playlist goes to the manager through a static setter before the intent is sent,
        // since the intent carries only the file name.
        Intent savePlaylistIntent = new Intent("com.tordenor.akhilsong.Audio352211.PlaylistManager.action.SAVE", null, this, Audio352211_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", "Audio352211_playlist.json");
        Audio352211_PlaylistManager.setPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private SharedPreferences getAppPreferences() {
        // A named file shared with anything else using the same name, unlike the activity-only
        // preferences used for list position.
        return getSharedPreferences("com.tordenor.akhilsong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The preference value wins, with SEQUENTIAL as its default; the playlist, the service and
     * finally SEQUENTIAL are used only when no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode    shuffleMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String shuffleModeValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeValue);
        }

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
     * Same lookup as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode  repeatMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String repeatModeValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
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
     * True when the service holds a playlist that isSamePlaylist considers equal to this screen's,
     * whatever the play state; most controls and updates are gated on it.
     */
    private boolean isPlayingPlaylist() {

        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) == true) {
                return true;
            }
        }

        return false;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {

        // The local playlist is reshuffled first; the service's playlist is reshuffled only when
        // its order then differs, so when both are the same instance or already match they are not
        // shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = false;
                if (playlist == null) {
                    reshuffle = true;
                } else if (servicePlaylist.hasSameOrder(playlist) == false) {
                    reshuffle = true;
                }
                if (reshuffle == true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The icon, the saved preference and an optional toast follow the new mode.
        updateShuffleIndicator(newShuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {

            // SHUFFLE only tints the current drawable with the active color; every other mode
            // resets the drawable and uses the inactive color.
            switch (shuffleMode) {

                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                } break;

                default: {
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    private void updateIndicators() {

        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message)
    {
        // Repeat goes to the service through its setter and to the local playlist's field, then to
        // the icon, the preferences and an optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {

            // OFF uses the plain icon with the inactive color, ONE_TRACK the single-track icon
            // with the active color, and ALL_TRACKS the plain icon in the theme's primary color.
            switch (repeatMode) {

                case OFF: {

                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

                }  break;

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

                }  break;

                case ALL_TRACKS: {

                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                }  break;

                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

                }  break;
            }
        }
    }

    private void mergePlaylist(Playlist builtinPlaylist) {

        // Needs both a service and a new playlist; a service with no playlist simply receives the
        // new one.
        if ((audioService == null) || (builtinPlaylist == null)) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {

            Playlist.init();

            // Callers assign the new playlist to the playlist field first, so this branch runs
            // when the service holds some other instance.
            if (servicePlaylist.isSameInstance(playlist) == false) {

                // A service playing a different playlist keeps it, and the new one is not handed
                // over.
                if (servicePlaylist.isSamePlaylist(builtinPlaylist) == false) {
                    return;
                }

                // Try to reconcile the current track if the same AudioItem is in a new position
                // in the new playlist.

                int resumeTrackIndex = servicePlaylist.getCurrentIndex();

                // The service's current index is kept when its item is still the one being played;
                // otherwise the service's current item is looked up in the new playlist by item
                // and then by uri. Example: the service plays X at index 2, and X sits at index 4
                // in the new list, so index 4 becomes current.
                if ((resumeTrackIndex == -1) ||
                        (AudioItem.areSame(servicePlaylist.getItem(resumeTrackIndex), audioService.getCurrentItem()) == false)) {
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {

                        resumeTrackIndex = builtinPlaylist.indexOf(currentAudioItem);
                        if (resumeTrackIndex == -1) {
                            resumeTrackIndex = builtinPlaylist.indexOfUri(currentAudioItem.uri);
                        }
                    } else {
                        resumeTrackIndex = -1;
                    }
                }

                // An index of -1, or one outside the new playlist, leaves its current index
                // unchanged.
                if (builtinPlaylist.isValidIndex(resumeTrackIndex) == true) {
                    builtinPlaylist.setCurrentIndex(resumeTrackIndex);
                }
            }

            // Copying the service's playback state lets the list show the same state as the
            // service.
            builtinPlaylist.playbackState = audioService.getPlaybackState();
        }

        // The service then works on the new instance; startIndex is reset as elsewhere when a
        // playlist is handed over.
        audioService.setPlaylist(builtinPlaylist);
        audioService.startIndex = 0;
    }

    private String getNowPlayingText(AudioItem audioItem) {

        String nowPlayingText = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            // With a title, details follow in brackets with absent parts skipped: title T with
            // artist A and year Y gives T (A, Y); only album B gives T (B); no details gives T
            // alone. Stream items then get their uri appended after a space.
            if ((trackTitle != null) && (trackTitle.length()) > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if ((hasArtist == true) || (hasAlbum == true) || (hasYear == true)) {

                    nowPlayingText = trackTitle + " (";
                    if (hasArtist == true) {
                        nowPlayingText += artist;
                        if (hasAlbum == true) {
                            nowPlayingText += ", " + album;
                            if (hasYear == true) {
                                nowPlayingText += ", " + year;
                            }
                        } else  if (hasYear == true) {
                            nowPlayingText += ", " + year;
                        }
                    } else  if (hasAlbum == true) {
                        nowPlayingText += album;
                        if (hasYear == true) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear == true) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = trackTitle;
                }

                if (audioItem.isStream() == true) {
                    String url = audioItem.uri;
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += url;
                }

            } else {
                // An untitled item falls back to its uri, or to an empty string.
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string, so even an empty text becomes a
        // formatted sentence.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    private String getSoundTypeLabel(int soundType) {

        int labelResId;
        // Only the three RingtoneManager types used in this class are accepted; any other value
        // throws.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(labelResId);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before API 23 no runtime grant is needed to write settings, so the answer is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasPhoneRadio() {

        // True unless the telephony service reports a phone type of NONE, including when no
        // telephony manager is returned.
        boolean hasPhoneRadio = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneRadio = false;
            }
        }

        return hasPhoneRadio;
    }

    private void startRefreshAnimation() {

        boolean needAction = true;

        // With no refresh item yet, the request is kept in startProgressWhenReady for
        // onCreateOptionsMenu to act on.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            needAction = false;
        }

        startProgressWhenReady = needAction;
    }

    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }

        // Clears any deferred request so a later menu build does not start the animation again.
        startProgressWhenReady = false;
    }

    private void expandPlaylist() {

        Intent expandPlaylistIntent = new Intent("com.tordenor.akhilsong.Audio352211.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio352211_PlaylistManager.class);

        // The manager gets a playlist shell carrying the folder, automatic expansion, current
        // modes and owner, plus the resource ids of the four track arrays to expand into it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio352211/playlist_823543_702461_352211";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        builder.shuffleMode = shuffleMode;

        Playlist.RepeatMode repeatMode = getRepeatMode();
        builder.repeatMode = repeatMode;

        builder.ownerClassName = getClass().getName();
        Playlist playlistToExpand = builder.build();

        Audio352211_PlaylistManager.setPlaylist(playlistToExpand);

        expandPlaylistIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio352211_track_files);
        expandPlaylistIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio352211_track_titles);
        expandPlaylistIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio352211_track_descriptions);
        expandPlaylistIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio352211_track_types);

        expandPlaylistIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME",
                "Audio352211_playlist.json");
        // Asks the manager to save the expanded playlist to the same file, which is why the
        // expanded handler does not save.
        expandPlaylistIntent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        // The animation runs until the manager broadcasts PLAYLIST_EXPANDED or an expansion error.
        startRefreshAnimation();
    }

    private String getEventName() {
        String eventName = "Audio";
        // Always returns audio_event.
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }
    private void resetBlinking() {
        // Stops blinking and leaves the time visible, so a stop never leaves it hidden mid-blink;
        // nothing happens before the time view has been looked up.
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible; BlinkController decides
     * when runs happen.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible == true) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }});

    /**
     * Updates the seek bar and time from the service, then schedules itself one second later only
     * while the service is still playing, so the loop ends by itself when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int currentSeekPosition = audioService.getCurrentPosition();
            // A position of -1 shows 0:00.
            if (currentSeekPosition != -1) {
                seekBar.setProgress(currentSeekPosition);
                setCurrentTimeText(TimeFormat.format(currentSeekPosition));
            } else {
                seekBar.setProgress(currentSeekPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying() == true) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    private void updateSeekBar() { // checks cached track title too

        // The seek bar is looked up again on each call because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The bar is enabled only while the service plays this playlist; otherwise it is disabled
        // and nothing else is refreshed.
        if ((audioService != null) && (isPlayingPlaylist() == true)) {

            seekBar.setEnabled(true);

            if (audioService.hasTrack() == true) {

                // The bar's maximum is the track duration, so progress values and seek targets
                // share the service's position units.
                seekBar.setMax(audioService.getDuration());

                // The title is filled from the service only when no title view is cached, which
                // happens after onStop or playTrack cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentSeekPosition = audioService.getCurrentPosition();
                if (currentSeekPosition != -1) {
                    seekBar.setProgress(currentSeekPosition);
                    setCurrentTimeText(TimeFormat.format(currentSeekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormat.format(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }

                // The progress loop starts only while playing; the Playing broadcast calls this
                // method again to restart it.
                if (audioService.isPlaying() == true) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only while this playlist is playing;
                    // programmatic setProgress calls do not seek.
                    if (fromUser == true) {
                        if (audioService != null) {

                            if (isPlayingPlaylist() == true) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }});

            boolean isPlaying = audioService.isPlaying();

            updatePlayPauseButtons(isPlaying);

        } else {
            seekBar.setEnabled(false);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // The pause button shows only when playing and the service holds this playlist; in any
        // other case the play button shows.
        if (isPlaying && isPlayingPlaylist()) {

            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }

        } else { // paused or stopped

            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String value) {
        TextView textView;

        // The view is looked up once and cached; later calls reuse it.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        textView = totalTimeView;
        if (textView != null) {
            textView.setText(value);
        }
    }

    private void setCurrentTimeText(String value) {
        TextView textView;

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        textView = currentTimeView;
        if (textView != null) {
            textView.setText(value);
        }
    }

    private void setTrackTitle(String value) {
        TextView textView;

        // statusText is set even when no title view exists, so the text is still saved and
        // restored.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        textView = trackTitleView;
        if (textView != null) {
            textView.setText(value);
        }
    }

    private void resetProgress() {
        SeekBar seekBar;

        // Uses the cached seek bar, looking it up when none is cached, then zeroes it and the time
        // text.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        seekBar = this.seekBar;
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isCachedFileOnDisk(String fromUri) {

        boolean fileOnDisk = false;

        // False without a bound cache service or with an empty uri; otherwise checks the path the
        // cache service gives for the uri.
        if ((cacheService != null) && (fromUri != null) && (fromUri.length() > 0)) {
            String fileOnDiskPath = cacheService.getFilePath(fromUri);

            File file = new File(fileOnDiskPath);
            if (file.exists() == true) {
                fileOnDisk = true;
            }
        }

        return fileOnDisk;
    }

    private boolean isNewBadHtml(String fromUri) {

        boolean newBadHtml = false;

        // True when the uri differs from lastBadHtml; a null uri gives false. Example: with
        // lastBadHtml equal to uri S, S gives false and any other uri gives true.
        if (fromUri != null) {
            String lastBadHtml = this.lastBadHtml;

            if (fromUri.equals(lastBadHtml) == false) {
                newBadHtml = true;
            }
        }

        return newBadHtml;
    }

    // called by the track info callbacks
    void clearTrackInfoItem() {
        // Called by the track info callbacks to end a fetch without showing anything.
        trackInfoItem = null;
    }

    /**
     * Called by the track info callbacks; the next dialog 2 opens at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * Clears the fetch state at once, then on the handler's thread removes progress dialog 3,
     * fills the fields, resets scroll and shows dialog 2, whatever thread delivered the result.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    populateTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }});
        }
    }

    void populateTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {

        // Uses the platform line separator between lines of the status block.
        String eol = System.getProperty("line.separator");

        // Real info, checked by reference against TrackInfo.empty(), adds the stream's song title
        // under the item title after a blank line and builds the status block from online state,
        // listener counts and bitrate.
        if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {

            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + eol + eol + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            trackInfoShoutcast = getString((trackInfo.streamStatus != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + eol;

            trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners) + eol;

            trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners) + eol;

            trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners) + eol;

            trackInfoShoutcast += getString(R.string.metadata_bitrate,
                    trackInfo.bitrate);

        } else {
            // With no info the title is the item's own and the status section stays empty, so
            // onPrepareDialog hides it.
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared here, so those sections are hidden in this
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = audioItem.description;
    }

    @Override
    public void onItemClick(final int trackIndex) {

        // Negative indices from the adapter are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        String eventName = getEventName();
        String value = getActivityTitleForAnalytics();
    }

    private void playTrack(int trackIndex) {

        if (playlist != null) {
            // The local current index moves even when there is no service, so the list shows the
            // choice.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter at the same index; with no adapter or item nothing is
        // sent.
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // The service gets this playlist with autoplay off; the explicit play intent with
                // the track index is what starts playback.
                audioService.setAutoPlay(false);
                Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playTrackIntent != null) {
                    playTrackIntent.putExtra("com.tordenor.akhilsong.extra.TRACK_INDEX", trackIndex);
                    startService(playTrackIntent);

                    // Dropping the cached title view makes the next updateSeekBar show the new
                    // track's text.
                    trackTitleView = null;

                    // If the service is not bound, the play intent is reused to bind it and
                    // onServiceConnected refreshes the UI; otherwise progress refreshes now.
                    if (serviceBound == false) {
                        serviceBindPending = true;
                        bindService(playTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        updateSeekBar(); // checks cached track title too
                    }
                }
            }
        }
    }

    /**
     * Runs one pass over the playlist in the background to bring cache records in line with disk
     * and with what the service is playing, and returns whether any record changed so the list
     * should be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        final protected void onCancelled() { }

        @Override
        final protected Object doInBackground(Object... params) {

            boolean updateAdapter = false;

            if ((playlist != null) && (cacheService != null)) {

                // deleteWhenFull comes from isStorageReady and restartStalledQueued from
                // isAutoDownloadEnabled; both are read once per pass.
                boolean deleteWhenFull = CachePolicy.isStorageReady();
                boolean restartStalledQueued = CachePolicy.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is not playing this playlist, AudioItem.empty() is compared
                    // in place of its current item.
                    AudioItem playingItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    AudioItem audioItem;

                    int numItems = playlist.size();

                    for (int i = 0; i < numItems; i++) {
                        // Cancellation is checked before each item, so onStop ends the pass within
                        // one item.
                        if (isCancelled() == true) {
                            break;
                        }

                        audioItem = playlist.getItem(i);
                        if (audioItem != null) {

                            String fromUri = audioItem.uri;
                            boolean sameAudioItem = audioItem.isSameAs(playingItem);

                            if (cacheService.containsItem(fromUri)) {

                                CacheItem cacheItem = cacheService.getItem(fromUri);

                                if (cacheItem.downloaded == true) {

                                    // A downloaded record is marked not downloaded whenever
                                    // deleteWhenFull is false, and otherwise only when its file is
                                    // missing from disk.
                                    if ((deleteWhenFull == false) || (isCachedFileOnDisk(fromUri) == false)) {
                                        cacheService.setDownloaded(fromUri, false);
                                        updateAdapter = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto download on, queued downloadable non-live items are
                                // asked to download again without autoplay.
                                if ((restartStalledQueued == true) &&
                                        (cacheState == CacheItem.CacheState.QUEUED)) {

                                    if (audioItem.isDownloadable() && (audioItem.type.isLiveStream() == false)) {
                                        cacheService.downloadAudio(audioItem.uri, false, false);
                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Any record still marked PLAYING or STREAMING is set to
                                    // STOPPED unless it is the item the service is playing from
                                    // this playlist.
                                    if ((isPlayingPlaylist == false) || (sameAudioItem == false)) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        updateAdapter = true;
                                    }
                                }
                            }

                            // The item the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its record alone.
                            if (isPlayingPlaylist == true) {
                                if (sameAudioItem == true) {
                                    if (audioService.isPlaying() == true) {
                                        if (audioService.isStreaming() == true) {
                                            cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        }

                                        updateAdapter = true;
                                    } else if (audioService.isPaused() == true) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                        updateAdapter = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled, using the same
                    // disk rule.
                    int numItems = playlist.size();

                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled() == true) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (cacheService.containsItem(fromUri)
                                    && cacheService.getItem(fromUri).downloaded
                                    && ((deleteWhenFull == false) || (isCachedFileOnDisk(fromUri) == false))) {
                                cacheService.setDownloaded(fromUri, false);
                                updateAdapter = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cache = cacheService;
            }

            // The Boolean result is read by onPostExecute.
            return new Boolean(updateAdapter);
        }

        @Override
        final protected void onPostExecute(Object result) {

            Boolean buildAdapterBoolean = (Boolean)result;
            // The adapter is redrawn on the UI thread only when something changed and the task was
            // not cancelled.
            if ((isCancelled() == false) && (buildAdapterBoolean.booleanValue() == true) && (recyclerView != null)) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
