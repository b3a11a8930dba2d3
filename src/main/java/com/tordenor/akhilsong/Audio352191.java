/*
 * Shows a list of audio tracks with a transport bar (play, pause, previous, next, shuffle, repeat
 * and a seek bar), drives playback through a bound AudioService and tracks download state through
 * a bound AudioCacheService. The playlist is built straight from resource arrays, or, when those
 * arrays describe an expandable list, it is loaded or expanded by a separate PlaylistManager
 * service that reports back through broadcasts. Each delivered playlist is adopted here, aligned
 * with the player service, pushed into the adapter and saved. Service bindings and three broadcast
 * receivers are set up in onStart and torn down in onStop. Player connection callbacks and state
 * broadcasts keep the seek bar, title, play/pause buttons and the blinking time label current. Row
 * context menus set ringtones after a permission chain, share, download, and show track info
 * through a progress dialog followed by an info dialog whose contents survive rotation in the
 * saved bundle.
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
 * Acts as the click listener for every transport button and as the adapter's row-click and
 * row-context-menu listener, so both rows and buttons route back into this class.
 */
public class Audio352191 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean firstLoad;
    /**
     * A single checker shared by all instances; isParentReachable asks it whether the parent
     * screen under the "material" key can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only from onToolbarSwatchReady when that callback passes a color other than -1; it
     * becomes the background of the music controls.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * in the bundle, and the Stopped and now-playing-text broadcasts compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set when the player connection is made and cleared only in onDestroy. Binding is
     * asynchronous, so nearly every control checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound in each onStart and unbound in each onStop; a null value makes download actions fall
     * back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new task starts every time the cache service connects, and onStop cancels it so its loop
     * stops early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is created, then read by onPrepareDialog to fill the fields and by
     * onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, saved while the dialog is showing and reapplied
     * when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * Title, album, artist, year, stream-status and description text for the track-info dialog.
     * fillTrackInfo sets them and the bundle restores them, so the dialog can be rebuilt with the
     * same text after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while progress dialog 3 is up.
     * onSaveInstanceState stores it as a parcelable so onCreate can tell that a fetch was in
     * progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; it is cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URI compared against by isNewHtml; when the item's URI equals it, no
     * stream-info fetch is started and empty info is shown at once. Declared volatile so a write
     * from any thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable list. The playlist then arrives through
     * PlaylistManager broadcasts, is saved on stop and reloaded or re-expanded on restart.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; whichever of the player connection callback or refreshAdapter next runs
     * with both a playlist and a service plays row 0 when it is set, then clears it.
     */
    private boolean autoPlayPending;
    private boolean isRetaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view is expanded as a progress indicator; null before the
     * menu exists or when refresh is removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it, and it is also saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from when the info dialog is shown until its OK button or cancel; saved in the bundle
     * so the dialog state is known after rotation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheStore loadTask;
    /**
     * View references filled lazily with findViewById. onStop drops seekBar and trackTitleView so
     * they are looked up again, and playTrackAt drops trackTitleView so updateSeekBar reloads the
     * title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate resolves it once through AppNameUtils for the share
     * fallback text.
     */
    int appNameResId = -1;
    /**
     * The pending ringtone action across the permission round trip: code 1, 2 or 3 means ringtone,
     * notification or alarm, and the arg is the playlist row. -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Both are overwritten by applyThemeColors, which onCreate calls and onToolbarSwatchReady
     * calls again. defaultIconColor tints the main controls and time and title text;
     * activeIconColor tints the shuffle and repeat indicators.
     */
    private int defaultIconColor = -536870913;
    private int activeIconColor = -536870913;
    /**
     * serviceBound turns true only once the connection arrives; bindRequested stops a second bind
     * while the first is still pending. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches: each decides whether its context-menu entry is added and whether the
     * chosen action runs. shareMenuEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the next blink tick applies: true makes the label visible, false hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo and the info fetch paths use it to run dialog work on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    static {
        Audio352191.firstLoad = true;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries the service through its serviceRef reference; it is dereferenced
            // here and cast to AudioService.
            Audio352191.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio352191.this.serviceBound = true;
            // Called before the playlists are reconciled, so the seek bar first reflects whatever
            // the service is already playing.
            Audio352191.this.updateSeekBar();
            // A service that is already paused when the screen binds makes the time label blink at
            // once, instead of waiting for the next state broadcast.
            if (Audio352191.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio352191.this.startBlinking();
            }
            // Reconciles the two playlists. When the service holds a non-empty playlist that is
            // the same as this screen's, its instance is adopted so the current index and state
            // match the running playback. When the service has none, this screen's list is handed
            // over with auto-play off. A different playlist in the service is left playing
            // untouched.
            if (Audio352191.this.playlist != null && Audio352191.this.audioService != null) {
                Playlist servicePlaylist = Audio352191.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio352191.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio352191.this.playlist = servicePlaylist;
                        Audio352191.this.audioService.startIndex = 0;
                        Audio352191.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio352191.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio352191.this.audioService.setPlaylist(Audio352191.this.playlist);
                    Audio352191.this.audioService.startIndex = 0;
                    Audio352191.this.audioService.setAutoPlay(false);
                }
                // Consumes a pending auto-play only after the service has a playlist, so
                // playTrackAt finds a bound service.
                if (Audio352191.this.autoPlayPending) {
                    Audio352191.this.playTrackAt(0);
                    Audio352191.this.autoPlayPending = false;
                }
            }
            // Icons are refreshed from the stored preferences once the service exists.
            Audio352191.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Audio352191.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Audio352191.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio352191.this.cacheBound = true;
            // Asks the cache service for this screen's cache file before the sync task reads item
            // states from it.
            Audio352191.this.audioCacheService.requestCacheFile("Audio352191_cache.dat");
            // A fresh task per connection, because an AsyncTask instance can run only once.
            Audio352191.this.cacheSyncTask = new CacheSyncTask();
            Audio352191.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio352191.this.cacheBound = false;
            // Cache state derived from the service is dropped together with the connection.
            Audio352191.this.loadTask = null;
        }
    };
    // Toggles the current time label on and off while playback is paused
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is looked up lazily and may still be null while the controls are
            // missing, so a tick then does nothing.
            if (Audio352191.this.currentTimeView != null) {
                TextView textView;
                int visibility;
                // 0 and 4 are View's VISIBLE and INVISIBLE codes. INVISIBLE keeps the label's
                // space, so the bar does not shift while blinking. The flag flips after every
                // tick, so ticks alternate show and hide.
                if (Audio352191.this.blinkVisible) {
                    textView = Audio352191.this.currentTimeView;
                    visibility = 0;
                } else {
                    textView = Audio352191.this.currentTimeView;
                    visibility = 4;
                }
                textView.setVisibility(visibility);
                Audio352191.this.blinkVisible = !Audio352191.this.blinkVisible;
            }
        }
    });
    /**
     * Reposts itself every 1000 ms only while the service reports isPlaying, so the chain ends by
     * itself on pause or stop. updateSeekBar starts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio352191.this.audioService != null) {
                if (Audio352191.this.seekBar != null) {
                    int position = Audio352191.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then shows "0:00"
                    // instead of a formatted time.
                    if (position != -1) {
                        Audio352191.this.seekBar.setProgress(position);
                        Audio352191.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio352191.this.seekBar.setProgress(position);
                        Audio352191.this.setCurrentTimeText("0:00");
                    }
                    if (Audio352191.this.audioService.isPlaying()) {
                        Audio352191.this.seekBar.postDelayed(Audio352191.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With title "Intro", no artist, album "Live" and year
     * "2001" it yields "Intro (Live, 2001)". With artist "A" and year "1999" only it yields "Intro
     * (A, 1999)". Streams get a space and their URI appended. An untitled item falls back to its
     * URI alone, or to nothing. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                // For a stream the title is kept and the URI follows it, so the shared text
                // carries a link to the stream itself.
                nowPlaying = audioItem.isStream() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The last step of the ringtone chain. The pending code and arg are stored first, so the
     * rationale dialog and onRequestPermissionsResult know which row and type to act on. When
     * storage write is already granted, it acts at once and clears the pending state. Example:
     * choosing alarm for row 4 gives code 3 and arg 4, which ends in setRingtone(4, TYPE_ALARM).
     */
    private void requestStoragePermission(int requestCode, int requestArg) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = requestArg;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the explanation is shown first. The positive
            // button (-1, BUTTON_POSITIVE) issues the real request; the negative button (-2) or a
            // cancel drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio352191.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio352191.this.pendingRequestCode);
                                return;
                            case -2:
                            default:
                                Audio352191.this.pendingRequestCode = -1;
                                Audio352191.this.pendingRequestArg = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio352191.this.pendingRequestCode = -1;
                        Audio352191.this.pendingRequestArg = -1;
                    }
                });
                return;
            }
            // The request code doubles as the permission request code, so
            // onRequestPermissionsResult can use the same 1/2/3 mapping.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(requestArg, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Asks PlaylistManager to load the saved JSON list if it is no older than maxAge milliseconds.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.tordenor.akhilsong.Audio352191.PlaylistManager.action.LOAD", null, this,
                Audio352191_PlaylistManager.class);
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", "Audio352191_playlist.json");
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info-dialog fields for one item. With stream metadata, the title becomes the item
     * title, a blank line, then the current song, e.g. "Station", blank line, "Now Playing". The
     * stream block lists online or offline status, current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are blanked here, so onPrepareDialog hides
     * those sections for info filled by this method.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
        String shoutcast;
        // The comparison with TrackInfo.empty() is by reference; anything else counts as real
        // metadata.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;
            // A non-zero streamStatus selects the online text; zero selects offline.
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the task and pending item first, so a later onSaveInstanceState no longer records a
     * fetch in progress. The dialog work is posted to the handler, so callers on other threads
     * still touch dialogs on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss discards the managed progress dialog, so a
                    // later showDialog(3) creates it afresh and onPrepareDialog starts a new
                    // fetch.
                    Audio352191.this.removeDialog(3);
                    Audio352191.this.fillTrackInfo(audioItem, trackInfo);
                    // A new info view starts at the top; only a rotation of an open dialog keeps
                    // the saved offset.
                    Audio352191.this.trackInfoScrollY = 0;
                    Audio352191.this.showingTrackInfo = true;
                    Audio352191.this.showDialog(2);
                    Audio352191.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator by mode: SEQUENTIAL sets the shuffle drawable with the active
     * color, SHUFFLE keeps the current drawable and uses the default color, and any other value
     * falls back to the drawable with the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.activeIconColor;
                    break;
                case SHUFFLE:
                    color = this.defaultIconColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, persists it under
     * PLAYLIST_MODE, and shows message only when it is non-empty. The menu passes null; the
     * indicator button passes a confirmation text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service playlist gets the mode too. It is reshuffled only when hasSameOrder says it
        // does not already match the local list, which keeps a shared or just-synced playlist from
        // being shuffled twice. With no local playlist the service playlist is always reshuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor edit = appPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is on disk before getShuffleMode reads
                // it back.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the active color, ONE_TRACK the repeat-one icon in the
     * default color, and ALL_TRACKS the plain icon in the theme's colorPrimary; any other value
     * falls back to the plain icon in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.activeIconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.defaultIconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, then persists it under
     * REPEAT_MODE. A toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor edit = appPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back-press and outside taps, so pending state is cleared on every exit path.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing and while the service plays this screen's
     * playlist; otherwise play shows. 8 and 0 are View's GONE and VISIBLE. Example: when the
     * service is playing another screen's list, this screen shows play.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? 8 : 0);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? 0 : 8);
        }
    }

    /**
     * False when the cache service is not bound or the URI is empty; otherwise it checks the path
     * the cache service maps the URI to on disk.
     */
    private boolean isCachedFileExisting(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Any non-null URI counts as new until one is recorded in lastBadHtml, and a null URI never
     * does.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * The first step when the app may not modify system settings. The positive button opens the
     * system's manage-write-settings screen for this package with request code 50, and
     * onActivityResult picks up the answer. The negative button or a cancel drops the pending
     * action.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestArg) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = requestArg;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.tordenor.akhilsong"));
                        Audio352191.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2:
                    default:
                        Audio352191.this.pendingRequestCode = -1;
                        Audio352191.this.pendingRequestArg = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio352191.this.pendingRequestCode = -1;
                Audio352191.this.pendingRequestArg = -1;
            }
        });
    }

    void clearTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    // Aligns the service playlist's current track with the given playlist before handing it over
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist yet, the new one is handed over directly with no index
        // alignment.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.init();
                // An identical instance needs no alignment. A different playlist in the service
                // ends the method without a handover, so playback of another screen's list is not
                // replaced.
                if (!current.isSameInstance(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index if its entry is still the item being
                    // played. Otherwise the playing item is looked up in the new list, first as an
                    // object and then by URI. Example: a list re-expanded so the playing track
                    // moved from row 3 to row 5 makes the index 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state, so the new list shows the same playing or
                // paused status as the old one.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text is ignored, so callers can pass an optional message straight through.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Derives the two icon colors and tints the controls. -1 means derive from the toolbar theme:
     * defaultIconColor becomes its primary text color, and if the theme attribute is missing the
     * previous default stays. activeIconColor is the theme's secondary text color, falling back to
     * the default. Play, pause, previous, next and both time labels and the title take the default
     * color; shuffle and repeat take the active one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, themeId));
                this.defaultIconColor = color;
            }
        } else {
            this.defaultIconColor = color;
        }
        this.activeIconColor = this.defaultIconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeId), this.defaultIconColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.defaultIconColor);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.defaultIconColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.defaultIconColor);
        }
    }

    /**
     * Checks run in order, each ending with a long toast on failure: external storage mounted, a
     * playlist present, a valid row with an item, not a live stream, and telephony present when
     * the type is ringtone. Only then does SetRingtoneService receive the item, its audio folder
     * and the type. Example: a device with no phone radio is refused a ringtone but may still set
     * a notification or alarm sound.
     */
    private void setRingtone(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.tordenor.akhilsong.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.tordenor.akhilsong.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                    intent.putExtra("com.tordenor.akhilsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Looked up once and reused until onStop drops the cached views.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor first, so the list shows the chosen row even without a service.
     * Playback starts only when the adapter has a row at that index and the service is bound: the
     * playlist is handed over and a play intent carries the index. Starting the service before
     * binding keeps it running after the screen unbinds.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.tordenor.akhilsong.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar reload the now-playing text from
            // the service.
            this.trackTitleView = null;
            // When the connection has not arrived yet, the method binds with the same intent and
            // returns; the connection callback then updates the seek bar.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for messages; any other type throws
     * IllegalArgumentException. Both callers only pass the ringtone types from setRingtone.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is stored before the view lookup, so it survives rotation and feeds the Stopped
     * logic even when the view is missing.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Rebuilds the playlist descriptor (asset path, modes, owner class) and stores it as the
     * manager's current playlist before starting EXPAND with the four resource arrays, so the
     * manager expands into this descriptor. The result is saved to the JSON file after expansion.
     * The refresh progress started here is stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.tordenor.akhilsong.Audio352191.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio352191_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio352191/playlist_823543_702461_352191";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio352191_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio352191_track_files);
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio352191_track_titles);
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio352191_track_descriptions);
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio352191_track_types);
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", "Audio352191_playlist.json");
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, so scroll state and
     * listeners are kept. It then scrolls to the row saved under listIndex by savePlaybackState.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio352191));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Because || binds looser than &&, auto-play fires when the service is stopped, or when it
        // is paused on a different playlist. A paused track of this same list is therefore not
        // restarted from row 0.
        if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
            boolean active = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !active) {
                playTrackAt(0);
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named file shared by any screen that uses the same name; shuffle and repeat live here,
     * while list position goes to the activity-private getPreferences file.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.tordenor.akhilsong.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. The stored text must be a RepeatMode constant name,
     * as setRepeatMode writes it, or valueOf throws. The playlist, service and OFF fallbacks are
     * reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences appPrefs = getAppPrefs();
        Playlist.RepeatMode repeatMode;
        if (appPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as default and the same
     * valueOf precondition.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences appPrefs = getAppPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (appPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playback state and current index. It runs on pause and before a refresh, so refreshAdapter
     * can scroll back to the same place.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The main gate: true only when the service is bound and plays this screen's playlist. The
     * state receiver ignores all broadcasts otherwise, and seeking, prev and next act on the
     * service only when it holds.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Forces the label visible after stopping, so it is not left hidden by a half-finished blink.
     */
    private void stopBlinking() {
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 the app needs the user's grant to modify system settings; earlier versions grant
     * it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as capable; only PHONE_TYPE_NONE, a device without a
     * phone radio, reports false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu already exists; otherwise it records the
     * request for onCreateOptionsMenu to replay.
     */
    protected void startRefreshAnimation() {
        boolean pending;
        if (this.refreshItem != null) {
            this.refreshItem.expandActionView();
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Also used for the Stopped state, so the bar and label return to zero together.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the pending flag as well, so a later menu creation does not restart the progress.
     */
    protected void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            this.refreshItem.collapseActionView();
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar each time, since the view may be new after a restart. With this
     * playlist active the bar is enabled and set from the service: maximum from the duration,
     * progress and label from the position (-1 shows "0:00"), total time, and the 1000 ms updater
     * while playing. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed only when its view was dropped, by playTrackAt or
                    // onStop, so a title set by broadcasts is not overwritten on every call.
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String text;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each call. User drags seek the service only while
                // this playlist is active, but the time label follows the thumb in every case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio352191.this.audioService != null) {
                            if (Audio352191.this.isPlaylistActive()) {
                                Audio352191.this.audioService.seekTo(progress);
                            }
                            Audio352191.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseVisibility(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Hands the current playlist to the manager's static slot before the SAVE intent, since the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.tordenor.akhilsong.Audio352191.PlaylistManager.action.SAVE", null, this,
                Audio352191_PlaylistManager.class);
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", "Audio352191_playlist.json");
        Audio352191_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinkHandler != null) {
            this.blinkHandler.start();
        }
    }

    /**
     * Icons are driven by the stored preferences, not by the playlist object, so they agree with
     * the menu checks.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Encodes the action in the group id and the row in the item id; onContextItemSelected decodes
     * both. Groups: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 download and play, 12
     * download, 13 cancel download, 19 delete download, 14 play, 16 pause, 17 stop, 18 restart. An
     * invalid row gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry needs a phone radio as well as the feature switch.
            if (this.ringtoneEnabled && isPhoneCapable()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Download entries appear only for downloadable items that are not live streams.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
            contextMenu.add(14, index, 0, R.string.audio_context_menu_play);
            contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
            contextMenu.add(18, index, 0, R.string.audio_context_menu_restart);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio352191_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the system write-settings screen. If the grant is now present and an
     * action is pending, the chain continues to the storage-permission step with the same code and
     * row; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport bar by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and starts it at the local current
            // index, or 0 without a playlist. The player type extra is 0.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.tordenor.akhilsong.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.tordenor.akhilsong.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev and next go to it; otherwise only the
                // local cursor moves and the rows are redrawn, so the selection changes without
                // starting playback.
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode and confirms with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // confirming each step with a toast.
                switch (getRepeatMode()) {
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
    }

    /**
     * Decodes the group (action) and item id (row) written by onCreateItemContextMenu. An item id
     * of -1 goes to the base class. Every branch inside ends in true, whether it exits through an
     * inner break or through break groups, so the selection counts as handled even when a check
     * fails and only a toast or nothing results.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Group 6, track info, is handled at the end: it stores the pending item and shows
            // progress dialog 3, whose onPrepareDialog starts the fetch.
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                groups:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            // Ringtone, notification and alarm share one chain: settings write
                            // access first (via requestWriteSettingsPermission and
                            // onActivityResult), then storage permission, then setRingtone.
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = buildNowPlayingText(selected);
                                    // Falls back to a listening-to text naming the app when the
                                    // built text is empty.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppNameUtils.getAppName(this, this.appNameResId)) : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        // Download and play: the bound cache service is called
                                        // directly with autoplay on; without a binding, the same
                                        // request goes as a DOWNLOAD intent with the AUTOPLAY
                                        // extra.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadAudio(selected.uri, false, true);
                                            break;
                                        }
                                        Intent intent = new Intent("com.tordenor.akhilsong.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.tordenor.akhilsong.extra.FROM_URI", selected.uri);
                                        intent.putExtra("com.tordenor.akhilsong.extra.AUTOPLAY", true);
                                        startService(intent);
                                        break;
                                    }
                                }
                                break groups;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        // Download only: same two paths as download and play, with
                                        // autoplay off.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadAudio(selected.uri, false, false);
                                            return true;
                                        }
                                        Intent intent = new Intent("com.tordenor.akhilsong.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.tordenor.akhilsong.extra.FROM_URI", selected.uri);
                                        intent.putExtra("com.tordenor.akhilsong.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // Cancelling needs the bound cache service; there is no intent
                                // fallback.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        this.audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                playTrackAt(itemId);
                                break;
                            case 16:
                                // Pause and stop apply only when the chosen row is the current
                                // track of the list the service plays, so another screen's track
                                // is never paused or stopped from here.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Restart: for the current track of the active list it seeks to 0
                                // and resets the cached progress. For any other row only the
                                // cached progress is reset, which needs the cache service. Rows
                                // are redrawn only when something changed.
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                // Deleting a download calls the bound cache service, or sends a
                                // DELETE intent when it is not bound.
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteAudio(selected.uri);
                                            return true;
                                        }
                                        Intent intent = new Intent("com.tordenor.akhilsong.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.tordenor.akhilsong.extra.FROM_URI", selected.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    this.pendingTrackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Setup order: inflate the controls, wire the buttons, set up the list, restore the bundle,
     * then pick the playlist source.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio352191_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated layout keep its own root id.
            viewStub.setInflatedId(-1);
            // A null inflation result hides the stub, so no empty control area remains.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter content changes do not resize the RecyclerView, so it can skip
        // relayout of its own bounds.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppNameUtils.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // A track-info dialog that was showing, or a fetch that was in progress (a saved item),
        // marks track info as pending.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        this.autoPlayPending = false;
        // When PlaylistManager is already loading or expanding, for example after a rotation
        // mid-load, no new request is sent. The outcome arrives through the receiver registered in
        // onStart.
        if (!Audio352191_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio352191_track_types, R.array.Audio352191_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // An expandable list is loaded from the saved JSON with a one-day maximum age
                // (86,400,000 ms), or with 0 when track info is showing or pending.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable list is built directly from the four resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio352191/playlist_823543_702461_352191";
                Playlist.PlaylistBuilder filled = builder.fromResources(this, R.array.Audio352191_track_files,
                        R.array.Audio352191_track_titles,
                        R.array.Audio352191_track_descriptions,
                        R.array.Audio352191_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                this.playlist = filled.build();
                refreshAdapter();
            }
        } else {
            // Without a bundle the flags are derived from the resource arrays; with one they were
            // restored above.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio352191_track_types,
                        R.array.Audio352191_track_files);
            }
            // The progress indicator resumes only for an expansion; a plain load shows none.
            if (Audio352191_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors derive colors from the toolbar theme; onToolbarSwatchReady may
        // override them later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is not marked as
                // showing in the next saved bundle.
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio352191.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio352191.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio352191.this.trackInfoTask != null) {
                            Audio352191.this.trackInfoTask.cancel(true);
                            Audio352191.this.trackInfoTask = null;
                            Audio352191.this.pendingTrackInfoItem = null;
                            Audio352191.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon when sharing is on, otherwise
        // removed.
        if (this.shareMenuEnabled) {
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
        // The refresh item is kept only for expandable lists, and any progress requested before
        // the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished info fetch and drops the service reference so no later callback uses
     * it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, so refreshAdapter can scroll back after the
            // expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat choices act only when a playlist exists; otherwise the base class gets
            // the item.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text unless it is empty or equals the no_track
            // string, adding the stream URI for streams. Without a track in the service it uses
            // the local current item, and with nothing at all it shares a listening-to text naming
            // the app.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppNameUtils.getAppName(this, this.appNameResId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices are reported as unhandled, so the base class's handler also runs
            // after the mode is applied.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and current track each time the screen leaves the foreground.
        savePlaybackState();
        this.isRetaining = false;
    }

    /**
     * Called each time a managed dialog is shown: dialog 2 is filled from the track-info fields,
     * and dialog 3 starts the fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its text is non-empty; otherwise all three
                // are hidden.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog's views are laid out,
                            // restoring the saved offset after rotation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio352191.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // With no pending item, for example when the progress dialog is restored without one,
            // the error runnable is posted instead of a fetch.
            AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URI is not recorded in lastBadHtml gets a stream
                    // metadata fetch; a recorded one shows empty info at once.
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        Audio352191ShoutcastInfoCallback listener = new Audio352191ShoutcastInfoCallback(this, item);
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener);
                        this.trackInfoTask = htmlTask;
                        htmlTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                Audio352191TagInfoCallback callback = new Audio352191TagInfoCallback(this, item);
                // Asset tracks are read through a file descriptor under the playlist's audio
                // folder: folder "F" and uri "a.mp3" give "F/a.mp3", and an empty or null folder
                // uses the URI alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // after a rotation an expandable playlist may still be loading: its tracks are in the screen's folder
                        String folder = this.playlist != null ? this.playlist.audioFolder : "Audio352191/playlist_823543_702461_352191";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio352191TrackInfoWithoutTags(this, item));
                        }
                        return;
                    }
                }
                // Any other non-stream item has its tags read from its URI.
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                this.trackInfoTask = streamTask;
                streamTask.execute(item.uri);
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio352191TrackInfoError(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes, with repeat off as the default
     * choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleChoice = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatChoice = repeatSubMenu.findItem(checkedId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as after an interrupted request, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 1:
                if (granted) {
                    setRingtone(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (granted) {
                    setRingtone(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (granted) {
                    setRingtone(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared on every outcome, granted or not.
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Only expandable lists are refreshed on return: a stored EXPANDED status re-runs the
     * expansion, and SAVED reloads the file with a one-day maximum age. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus storedStatus = Audio352191_PlaylistManager.getStoredStatus(this);
            if (storedStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (storedStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate needs to rebuild the info dialog, the refresh state and the
     * title.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its view exists.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type preference, binds the player once, binds the cache service on every
     * start, registers the three receivers and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first connection is still pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.tordenor.akhilsong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tordenor.akhilsong.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start because onStop always unbinds it.
        bindService(new Intent("com.tordenor.akhilsong.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is registered only when absent, and onStop unregisters and clears it, so
        // registrations pair up across start and stop.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.tordenor.akhilsong.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.tordenor.akhilsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.tordenor.akhilsong.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.tordenor.akhilsong.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.tordenor.akhilsong.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.tordenor.akhilsong.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.tordenor.akhilsong.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.tordenor.akhilsong.Audio352191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.tordenor.akhilsong.Audio352191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.tordenor.akhilsong.Audio352191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.tordenor.akhilsong.Audio352191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.tordenor.akhilsong.Audio352191.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Shows the current position right away, since the receivers only report changes.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The expandable list is saved unless the manager is already saving or expanding, so two
        // writes do not overlap.
        if (this.playlistExpandable && !Audio352191_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels the cache sync, whose loop checks isCancelled and stops early.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        unbindService(this.cacheConnection);
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Drops cached views so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
        // A toolbar color of -1 is ignored; the icon color is applied in every case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.tordenor.akhilsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.tordenor.akhilsong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // useServicePlaylist is decided before the playlist field is replaced. It is false
            // when there is no service, or when the service holds a playlist different from the
            // old local one. It stays true when the service has none.
            String action = intent.getAction();
            boolean useServicePlaylist = true;
            if ("com.tordenor.akhilsong.Audio352191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio352191.this.audioService == null
                        || Audio352191.this.audioService.getPlaylist() != null
                        && !Audio352191.this.audioService.getPlaylist().isSamePlaylist(Audio352191.this.playlist)) {
                    useServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio352191.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio352191.this.getShuffleMode();
                // Takes the manager's list, applies the stored modes, aligns it with the service,
                // shows it, saves it and refreshes the controls.
                Playlist currentPlaylist = Audio352191_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio352191.this.playlist = currentPlaylist;
                    Audio352191.this.playlist.repeatMode = repeatMode;
                    Audio352191.this.playlist.shuffleMode = shuffleMode;
                    Audio352191.this.syncServicePlaylist(Audio352191.this.playlist);
                    Audio352191.this.refreshAdapter();
                    Audio352191.this.updateModeIcons();
                    Audio352191.this.savePlaylist();
                    // A true flag implies a bound service, since a null service set it to false
                    // above.
                    if (useServicePlaylist) {
                        Audio352191.this.audioService.setPlaylist(Audio352191.this.playlist);
                        Audio352191.this.audioService.startIndex = 0;
                    }
                    Audio352191.this.updateSeekBar();
                    // The time label blinks at once when the loaded list is already paused in the
                    // service.
                    if (Audio352191.this.audioService != null && Audio352191.this.isPlaylistActive()
                            && Audio352191.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio352191.this.startBlinking();
                    }
                }
                return;
            }
            // A missing or too-old saved list falls back to a full expansion.
            if ("com.tordenor.akhilsong.Audio352191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio352191.this.expandPlaylist();
                return;
            }
            // Handled like a load but not saved here, since the expand request already asked the
            // manager to save; the refresh progress stops afterwards.
            if ("com.tordenor.akhilsong.Audio352191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio352191.this.audioService == null
                        || Audio352191.this.audioService.getPlaylist() != null
                        && !Audio352191.this.audioService.getPlaylist().isSamePlaylist(Audio352191.this.playlist)) {
                    useServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio352191.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio352191.this.getShuffleMode();
                Playlist currentPlaylist = Audio352191_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio352191.this.playlist = currentPlaylist;
                    Audio352191.this.playlist.repeatMode = repeatMode;
                    Audio352191.this.playlist.shuffleMode = shuffleMode;
                    Audio352191.this.syncServicePlaylist(Audio352191.this.playlist);
                    Audio352191.this.refreshAdapter();
                    Audio352191.this.updateModeIcons();
                    if (useServicePlaylist) {
                        Audio352191.this.audioService.setPlaylist(Audio352191.this.playlist);
                        Audio352191.this.audioService.startIndex = 0;
                    }
                }
                Audio352191.this.stopRefreshAnimation();
                return;
            }
            // For manager errors, only an ERROR_EXPANDING status needs action: it stops the
            // refresh progress.
            if (!"com.tordenor.akhilsong.Audio352191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.tordenor.akhilsong.Audio352191.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.tordenor.akhilsong.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio352191.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service plays this screen's playlist, so
            // events from other screens leave these controls alone.
            String action = intent.getAction();
            if (!Audio352191.this.isPlaylistActive()) {
                return;
            }
            if ("com.tordenor.akhilsong.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.tordenor.akhilsong.extra.STATE");
                intent.getIntExtra("com.tordenor.akhilsong.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant for valueOf.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // blinking and zeroes the bar.
                    case Preparing:
                        if (Audio352191.this.audioService != null) {
                            Audio352191.this.setTrackTitle(Audio352191.this.audioService.getNowPlayingText());
                        }
                        Audio352191.this.updatePlayPauseVisibility(true);
                        Audio352191.this.stopBlinking();
                        if (Audio352191.this.seekBar != null) {
                            Audio352191.this.seekBar.setProgress(0);
                        }
                        Audio352191.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar, shows play, stops blinking and blanks the title
                    // unless it already shows the no_track text.
                    case Stopped:
                        Audio352191.this.resetSeekBar();
                        Audio352191.this.updatePlayPauseVisibility(false);
                        Audio352191.this.stopBlinking();
                        if (Audio352191.this.statusText != null
                                && !Audio352191.this.statusText.equals(Audio352191.this.getString(R.string.no_track))) {
                            Audio352191.this.setTrackTitle("");
                        }
                        break;
                    // Playing re-reads the bar from the service, which also restarts the
                    // once-a-second updater.
                    case Playing:
                        Audio352191.this.updateSeekBar();
                        Audio352191.this.updatePlayPauseVisibility(true);
                        Audio352191.this.stopBlinking();
                        break;
                    case Paused:
                        Audio352191.this.updatePlayPauseVisibility(false);
                        Audio352191.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they show the new state.
                RecyclerView.Adapter adapter = Audio352191.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.tordenor.akhilsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio352191.this.seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.tordenor.akhilsong.extra.SEEK_POSITION", 0);
                    Audio352191.this.seekBar.setProgress(position);
                    Audio352191.this.setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.tordenor.akhilsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.tordenor.akhilsong.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, a real
                // text is blanked unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (Audio352191.this.audioService != null
                            && Audio352191.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio352191.this.statusText != null
                            && !Audio352191.this.statusText.equals(Audio352191.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio352191.this.getString(R.string.no_track);
                }
                Audio352191.this.setTrackTitle(text);
                return;
            }
            if (!"com.tordenor.akhilsong.broadcast.TRACK_CHANGED".equals(action)
                    && "com.tordenor.akhilsong.broadcast.ERROR".equals(action)) {
                // A player error message replaces the title when the broadcast carries one.
                String errorMessage = intent.getStringExtra("com.tordenor.akhilsong.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio352191.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the activity's fields from the background thread.
            Playlist current = Audio352191.this.playlist;
            boolean changed = false;
            if (current != null && Audio352191.this.audioCacheService != null) {
                // When storage is not ready, every item marked downloaded is flagged as not
                // downloaded, because the file check is skipped.
                boolean storageReady = CachePolicy.isStorageReady();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (Audio352191.this.audioService != null) {
                    boolean active = Audio352191.this.playlist.isSamePlaylist(Audio352191.this.audioService.getPlaylist());
                    // Off the active list no item is playing, so every stale PLAYING or STREAMING
                    // row below is set to STOPPED.
                    AudioItem playingItem = active ? Audio352191.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Audio352191.this.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = Audio352191.this.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (Audio352191.this.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = Audio352191.this.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && !(storageReady && Audio352191.this.isCachedFileExisting(uri))) {
                                    Audio352191.this.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED item starts downloading if it is
                                // downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        Audio352191.this.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!active || !isPlayingItem)) {
                                    Audio352191.this.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is playing gets STREAMING, PLAYING or PAUSED
                            // from the service. When the service is neither playing nor paused,
                            // the item is skipped and keeps its state.
                            if (active && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (Audio352191.this.audioService.isPlaying()) {
                                    if (Audio352191.this.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!Audio352191.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                Audio352191.this.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the on-disk check runs, since no play states
                    // can be derived.
                    int count = Audio352191.this.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = Audio352191.this.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (Audio352191.this.audioCacheService.containsItem(uri)
                                    && Audio352191.this.audioCacheService.getItem(uri).downloaded
                                    && !(storageReady && Audio352191.this.isCachedFileExisting(uri))) {
                                Audio352191.this.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Audio352191.this.playlist != null) {
                AudioCacheService service = Audio352191.this.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && Audio352191.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Audio352191.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
