/*
 * Shows an audio playlist in a RecyclerView and drives a bound playback service and a bound audio
 * cache service, mostly by sending them action intents. The playlist is either built straight from
 * resource arrays or, when expandable, loaded, expanded and saved as JSON by a playlist manager
 * service that reports back through broadcasts. Each playlist it receives is handed to the
 * playback service through syncServicePlaylist. Shuffle and repeat choices live in a preferences
 * file and are copied into both the local and the service playlist. Row context menus set
 * ringtones after permission steps, share, manage downloads and open a track info dialog filled by
 * background lookups.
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

public class Audio352171 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Static, so every instance shares it; isParentReachable asks it whether a parent screen can
     * be reached for the "material" key.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    /**
     * Scroll offset of the track info dialog's ScrollView. onSaveInstanceState stores it,
     * onPrepareDialog reapplies it so a rotation keeps the reading position, and showTrackInfo
     * resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * This and the next five strings hold the text shown in the track info dialog (id 2). They are
     * copied to and from the saved-state bundle so the dialog can be rebuilt after a configuration
     * change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is open; its OK and cancel handlers clear it. When it is restored
     * as true, onCreate loads the expandable playlist with a maximum age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched, non-null while the progress dialog (id 3) is up. It is
     * parcelled across rotation so that onPrepareDialog can start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup; cancelled in onDestroy and when the progress dialog is cancelled, and
     * cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * A live stream whose URI equals this value skips the HTML lookup and gets empty info; the
     * value survives rotation under the "LastBad7Html" bundle key.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Resource id of the app name, -1 until onCreate resolves it; used to build the fallback share
     * text.
     */
    int appNameResId = -1;

    /**
     * When true, the next service connection or refreshAdapter call starts track 0; onCreate sets
     * it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is found. It is saved in the instance
     * bundle.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    private View trackInfoView;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    private int toolbarColor;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private TextView titleText;
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast statusToast = null;
    private MenuItem refreshMenuItem;
    /**
     * This field and the next carry a pending ringtone request (menu type 1 to 3 and row index)
     * across permission dialogs and the system settings screen; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Both tints default to white with alpha 0xdf until applyThemeColors replaces them. Play,
     * pause, title and times use primaryTint; shuffle and repeat use accentTint for their inactive
     * state.
     */
    private int primaryTint = 0xdfffffff;
    private int accentTint = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested is true from bindService until
     * onStop. Together they stop onStart from binding twice and let onStop unbind even when the
     * connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Feature switches for the row context menu and the toolbar share action; all are true here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheStore infoLoader;
    private CacheStateTask cacheStateTask;
    /**
     * Current phase of the blink, flipped on each tick of blinker.
     */
    private boolean blinkOn = false;
    /**
     * Each run toggles the current-time text between visible and invisible, which makes the time
     * flash while playback is paused. The state handlers stop it and restore visibility for the
     * other states.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio352171.this.currentTimeText != null) {
                Audio352171.this.currentTimeText.setVisibility(Audio352171.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio352171.this.blinkOn = !Audio352171.this.blinkOn;
            }
        }
    });
    /**
     * Created when the activity is constructed, so posted runnables run on the thread that created
     * it. showTrackInfo uses it to move dialog work off lookup callbacks.
     */
    private final Handler handler = new Handler();
    private Runnable progressUpdater;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Runs when the playback service binds. It adopts the service instance, refreshes the
     * controls, and reconciles the service's playlist with this screen's.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service returns a binder carrying a reference to itself; the cast assumes the
            // binder is a ServiceBinder holding an AudioService.
            Audio352171.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio352171.this.serviceBound = true;

            // Refresh before reconciling playlists so the seek bar and buttons reflect what the
            // service is already doing.
            Audio352171.this.refreshPlaybackViews();
            if (Audio352171.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio352171.this.blinker != null) {
                    Audio352171.this.blinker.start();
                }
            }
            // Three cases. If the service has no playlist or an empty one, it receives ours
            // without autoplay. If it holds the same playlist, we adopt the service's instance so
            // both share one current index and state. Otherwise the service keeps playing its
            // other playlist untouched.
            if (Audio352171.this.playlist != null && Audio352171.this.audioService != null) {
                Playlist audioServicePlaylist = Audio352171.this.audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    Audio352171.this.audioService.setPlaylist(Audio352171.this.playlist);
                    Audio352171.this.audioService.startIndex = 0;
                    Audio352171.this.audioService.setAutoPlay(false);
                } else if (Audio352171.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                    Audio352171.this.playlist = audioServicePlaylist;
                    Audio352171.this.audioService.startIndex = 0;
                    Audio352171.this.audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = Audio352171.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter)adapter).setPlaylist(audioServicePlaylist);
                    }
                }
                // Auto-play happens only after a playlist is known, and the flag is cleared so a
                // later reconnect does not restart track 0.
                if (Audio352171.this.pendingAutoPlay) {
                    Audio352171.this.playTrackAt(0);
                    Audio352171.this.pendingAutoPlay = false;
                }
            }
            // The indicators are read from the stored preferences, not from the service, so they
            // show what the user last chose.
            Audio352171.this.updateShuffleIndicator(Audio352171.this.getShuffleModeSetting());
            Audio352171.this.updateRepeatIndicator(Audio352171.this.getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio352171.this.serviceBound = false;
        }
    };
    /**
     * When the cache service binds, its state file is loaded and a CacheStateTask checks every
     * row's cache record against the files and the current playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio352171.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio352171.this.cacheServiceBound = true;
            // The cache service is asked for this screen's own state file before the scan reads
            // its records.
            Audio352171.this.audioCacheService.requestCacheFile("Audio352171_cache.dat");
            // A new task is created for each connection, because an AsyncTask can run only once.
            // It reaches the playlist and services through its activity field.
            Audio352171.this.cacheStateTask = new CacheStateTask();
            Audio352171.this.cacheStateTask.activity = Audio352171.this;
            Audio352171.this.cacheStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio352171.this.cacheServiceBound = false;
            // Losing the cache connection also clears infoLoader.
            Audio352171.this.infoLoader = null;
        }
    };

    /**
     * The constructor builds progressUpdater. Each run copies the service position into the seek
     * bar and the time label, then schedules itself again one second later only while audio is
     * playing, so the loop ends on its own after a pause or stop.
     */
    public Audio352171() {
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio352171.this.audioService == null) {
                    return;
                }
                if (Audio352171.this.seekBar == null) {
                    return;
                }
                int position = Audio352171.this.audioService.getCurrentPosition();
                // -1 means the service has no position. The bar still receives -1, which SeekBar
                // clamps to its minimum, and the label shows "0:00".
                if (position != -1) {
                    Audio352171.this.seekBar.setProgress(position);
                    Audio352171.this.setCurrentTime(TimeFormat.format(position));
                }
                else {
                    Audio352171.this.seekBar.setProgress(position);
                    Audio352171.this.setCurrentTime("0:00");
                }
                if (Audio352171.this.audioService.isPlaying()) {
                    // Posting through the seek bar runs the next tick on the UI thread.
                    // refreshPlaybackViews starts the loop.
                    Audio352171.this.seekBar.postDelayed(Audio352171.this.progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent tint. SHUFFLE keeps whatever icon is set and
     * switches to the primary tint. Any other value resets to the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color;
        switch (newMode) {
            case SEQUENTIAL: {
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.accentTint;
                break;
            }
            case SHUFFLE: {
                color = this.primaryTint;
                break;
            }
            default: {
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * True only when the service is bound and holds a playlist matching this screen's. Seek bar,
     * buttons and broadcast handling depend on it, so a service playing another screen's list does
     * not drive these controls.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio352171_activity_title);
    }

    /**
     * Builds the share text for an item. A title gets its non-empty artist, album and year in
     * parentheses, comma separated; for example "Song" with artist "A", no album and year "1999"
     * gives "Song (A, 1999)". Streams append a space and their URI. With no title, the URI alone
     * is used. The result is inserted into the listening_to string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String text = "";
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
                    String withDetails = title + " (";
                    if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasYear) {
                        withDetails = withDetails + year;
                    }
                    title = withDetails + ")";
                }
                // In this branch the title is non-empty, so a stream always becomes "title uri".
                text = audioItem.isStream() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the up navigation target can be reached is decided by the shared checker, not by
        // this activity.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * OFF shows the plain repeat icon in the accent tint, ONE_TRACK shows the repeat-one icon in
     * the primary tint, and ALL_TRACKS shows the plain icon tinted with the theme's colorPrimary.
     * An unlisted mode resets to the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int color = 0;
        switch (repeatMode) {
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.accentTint;
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.primaryTint;
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // Without a break, ALL_TRACKS falls out of the switch to the shared setColorFilter
                // call below, like the other two cases.
                color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            }
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only when the caller says audio is
     * playing and the service holds this screen's playlist. The buttons are looked up lazily
     * because they live in the inflated controls stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles every control tap. Play, pause and stop are sent as intents to the service class
     * through startService. Prev and next either move the service or, when this playlist is not
     * playing, only the local selection. The shuffle and repeat indicators cycle modes.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (this.audioService == null) {
                return;
            }
            // Play first gives the service this playlist, then asks it to start at the playlist's
            // current index, or 0 when there is no playlist.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
            intent.putExtra("com.tordenor.akhilsong.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.tordenor.akhilsong.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            buildEventName();
            this.getActivityTitleForAnalytics();
            return;
        }
        if (viewId == R.id.pause) {
            if (this.audioService == null) {
                return;
            }
            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(intent);
            return;
        }
        if (viewId == R.id.stop) {
            if (this.audioService == null) {
                return;
            }
            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(intent);
            return;
        }
        if (viewId == R.id.prev) {
            // When our playlist is not the one playing, the selection moves locally and the list
            // redraws to highlight it; the service is not touched.
            if (this.isPlaylistPlaying()) {
                intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (viewId == R.id.next) {
            if (this.isPlaylistPlaying()) {
                intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (viewId == R.id.indicator_shuffle) {
            // The shuffle button flips between the two modes and shows a toast naming the new
            // state.
            if (this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatModeSetting();
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour, and the controls bar keeps its background. The text colour is
        // passed on either way so the tints are still applied.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    /**
     * A textColor of -1 means the primary tint is taken from the toolbar theme's primary text
     * colour; otherwise textColor is used. The accent starts equal to the primary tint and, when a
     * toolbar theme exists, becomes that theme's secondary text colour with the primary as
     * fallback. Play, pause, prev, next, title and times get the primary tint; shuffle and repeat
     * get the accent.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
                textColor = this.primaryTint;
            }
        } else {
            this.primaryTint = textColor;
        }
        this.accentTint = this.primaryTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme), this.primaryTint);
        }
        View view = (ImageView)this.findViewById(R.id.play);
        if (view != null) {
            ((ImageView)view).setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        if ((view = (ImageView)this.findViewById(R.id.pause)) != null) {
            ((ImageView)view).setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        if ((view = (TextView)this.findViewById(R.id.track_title)) != null) {
            ((TextView)view).setTextColor(this.primaryTint);
        }
        if ((view = (TextView)this.findViewById(R.id.time_current)) != null) {
            ((TextView)view).setTextColor(this.primaryTint);
        }
        if ((view = (ImageView)this.findViewById(R.id.prev)) != null) {
            ((ImageView)view).setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        if ((view = (ImageView)this.findViewById(R.id.next)) != null) {
            ((ImageView)view).setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        if ((view = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
            ((ImageView)view).setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        if ((view = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            ((ImageView)view).setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        if ((view = (TextView)this.findViewById(R.id.time_total)) != null) {
            ((TextView)view).setTextColor(this.primaryTint);
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. The stored string must be a RepeatMode
     * name, because valueOf throws on anything else. The playlist, service and OFF fallbacks are
     * reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences sharedPreferences = this.getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Applies the mode to the service and the local playlist, updates the indicator, then stores
     * it. commit writes synchronously, so the next getRepeatModeSetting already sees the new
     * value. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(time);
        }
    }

    /**
     * Same pattern as getRepeatModeSetting, using the "PLAYLIST_MODE" key and defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences sharedPreferences = this.getAppPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Turning shuffle on reshuffles the local playlist, then sets the mode on the service's
     * playlist. That playlist is reshuffled only when there is no local playlist or its order
     * differs from the local one, so a shared instance already reordered above is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null) {
                    playlist.shuffle();
                }
                else if (!playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(time);
        }
    }

    /**
     * Remembers the request, then asks for system write-settings access. OK opens the system
     * screen for this package with request code 50, and onActivityResult continues from there.
     * Cancel, back or dismissal clear the pending request.
     */
    private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The default case and BUTTON_NEGATIVE both clear the pending request; the
                // negative case falls through to the statements after the switch.
                switch (which) {
                    default: {
                        Audio352171.this.pendingRingtoneType = -1;
                        Audio352171.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.tordenor.akhilsong"));
                        Audio352171.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                }
                Audio352171.this.pendingRingtoneType = -1;
                Audio352171.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio352171.this.pendingRingtoneType = -1;
                Audio352171.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of setting a sound: external storage permission. Without it, the user sees a
     * rationale dialog or a direct request. The request code is the menu type (1 to 3), which
     * onRequestPermissionsResult maps back. When storage access is already granted, the sound is
     * set at once.
     */
    private void requestRingtoneAccess(final int ringtoneType, final int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default: {
                                Audio352171.this.pendingRingtoneType = -1;
                                Audio352171.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio352171.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio352171.this.pendingRingtoneType);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                        }
                        Audio352171.this.pendingRingtoneType = -1;
                        Audio352171.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio352171.this.pendingRingtoneType = -1;
                        Audio352171.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
        } else {
            // Menu types 1, 2 and 3 become sound types 1, 2 and 4, the values getRingtoneTypeName
            // accepts; for example the alarm entry (menu 3) sets type 4.
            switch (ringtoneType) {
                case 1: {
                    this.setRingtoneType(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setRingtoneType(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setRingtoneType(trackIndex, 4);
                    break;
                }
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the item is not a live stream. The item, the playlist's audio folder and the type then
     * go to SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneType(int trackIndex, int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            // Only the phone ringtone (type 1) needs telephony; notification and alarm sounds can
            // be set on any device.
            if (this.hasTelephony() || ringtoneType != 1) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.tordenor.akhilsong.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.tordenor.akhilsong.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                intent.putExtra("com.tordenor.akhilsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
                return;
            }
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action visible, the item is pinned to the toolbar with its share icon;
        // otherwise it is removed from the menu.
        if (this.shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists. A spinner requested before the
        // menu existed starts now that the item can be found.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the lookup and dropping the service reference keeps late callbacks from
        // reaching this destroyed screen's dialogs.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 is the return from the write-settings screen. If access is now granted and a
        // request is pending, it continues to the storage permission step; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.requestRingtoneAccess(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Rows put their position in the item id and the action in the group id. Groups 1 to 4 are
     * sound and share actions, 6 opens track info, and 11 to 19 control downloads and playback. A
     * labelled break jumps straight to the final return; a plain break inside the inner switch
     * first passes the analytics lines.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // group 6 is the track info entry; all other groups are item actions
        if (groupId != 6) {
            Intent intent = null;
            boolean cacheReset = false;
            actions: switch (groupId) {
                case 1:
                    // Ringtone, notification and alarm share one flow: with write-settings access,
                    // go straight to the storage step, otherwise request write-settings first.
                    // Either way the menu event counts as handled.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtoneAccess(1, itemId);
                            return true;
                        }
                        this.requestWriteSettings(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtoneAccess(2, itemId);
                            return true;
                        }
                        this.requestWriteSettings(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtoneAccess(3, itemId);
                            return true;
                        }
                        this.requestWriteSettings(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        // Share builds the same text as describeNowPlaying for the chosen row; if
                        // the playlist or item is missing, it shows a toast and starts nothing.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String description = this.describeNowPlaying(audioItem);
                                String text = description.length() == 0
                                        ? this.getString(R.string.listening_to, AppNameUtils.getAppName(this, this.appNameResId))
                                        : description;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default: {
                    switch (groupId) {
                        case 11:
                            // Download-and-play calls the bound cache service directly; if the
                            // cache service is not bound, it starts it with a DOWNLOAD intent
                            // carrying the URI and AUTOPLAY true. Live streams and
                            // non-downloadable items are ignored.
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.downloadAudio(audioItem.uri, false, true);
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.tordenor.akhilsong.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.tordenor.akhilsong.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.tordenor.akhilsong.extra.AUTOPLAY", true);
                                    this.startService(downloadIntent);
                                    break;
                                }
                            }
                            break actions;
                        case 12:
                            // Plain download works like group 11 but with autoplay off.
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.downloadAudio(audioItem.uri, false, false);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent("com.tordenor.akhilsong.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.tordenor.akhilsong.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.tordenor.akhilsong.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                    return true;
                                }
                            }
                            break actions;
                        case 13:
                            // Cancelling needs the bound cache service, because no intent fallback
                            // exists for it.
                            if (this.playlist != null && this.audioCacheService != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    this.audioCacheService.cancelDownload(audioItem.uri);
                                    return true;
                                }
                            }
                            break actions;
                        case 14:
                        // Groups 14 and 15 both start the chosen row through playTrackAt.
                        case 15:
                            this.playTrackAt(itemId);
                            break;
                        case 16:
                            // Pause and stop act only when the row is the current track of the
                            // playlist the service is playing; otherwise nothing happens.
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break actions;
                        case 17:
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break actions;
                        case 18:
                            // Restart has two cases. For the current track, it seeks the service
                            // to 0 and resets the stored progress. For any other row, it only
                            // resets stored progress, and only with the cache service bound. The
                            // list redraws when something was reset.
                            if (this.audioService != null && this.playlist != null) {
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.seekTo(0);
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                                    }
                                    cacheReset = true;
                                } else if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                                    cacheReset = true;
                                }
                                if (cacheReset) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break actions;
                        case 19:
                            // Delete calls the bound cache service or, if it is not bound, starts
                            // it with a DELETE intent for the URI.
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.deleteAudio(audioItem.uri);
                                        return true;
                                    }
                                    Intent deleteIntent = new Intent("com.tordenor.akhilsong.AudioCache.action.DELETE",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.tordenor.akhilsong.extra.FROM_URI", audioItem.uri);
                                    this.startService(deleteIntent);
                                    return true;
                                }
                            }
                            break actions;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
            }
        } else if (this.playlist != null) {
            // Group 6 remembers the item and shows the progress dialog; onPrepareDialog for id 3
            // then starts the matching lookup.
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
                audioItem.type.isLiveStream();
                this.pendingTrackItem = audioItem;
                this.showDialog(3);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio352171_activity_title);
        // The controls stub is replaced by the music_controls layout. With NO_ID, the inflated
        // root keeps the id it has in that layout, which onToolbarSwatchReady later finds.
        View view = (ViewStub)this.findViewById(R.id.music_controls);
        if (view != null) {
            ((ViewStub)view).setLayoutResource(R.layout.music_controls);
            ((ViewStub)view).setInflatedId(View.NO_ID);
            if (((ViewStub)view).inflate() == null) {
                view.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if ((view = (ImageButton)this.findViewById(R.id.prev)) != null) {
            view.setOnClickListener(this);
        }
        if ((view = (ImageButton)this.findViewById(R.id.next)) != null) {
            view.setOnClickListener(this);
        }
        if ((view = (ImageButton)this.findViewById(R.id.indicator_shuffle)) != null) {
            view.setOnClickListener(this);
        }
        if ((view = (ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
            view.setOnClickListener(this);
        }
        // The list rows keep a fixed size, and a vertical LinearLayoutManager is kept in a field
        // so savePlaybackState and refreshAdapter can read and restore the scroll position.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppNameUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores dialog, status and menu state saved by onSaveInstanceState; the keys must match
        // those written there.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");

            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            gettingTrackInfo = this.pendingTrackItem != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // If the manager is not already loading, the playlist source is chosen here. Expandable
        // playlists are loaded from the saved JSON, with the refresh action enabled. The max age
        // is 86,400,000 ms, which is 24 hours, or 0 when track info is showing or being fetched.
        // Other playlists are built at once from the resource arrays, using the stored shuffle and
        // repeat modes.
        this.pendingAutoPlay = false;
        if (!Audio352171_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio352171_track_types, R.array.Audio352171_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                this.loadPlaylist(this.showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio352171/playlist_823543_702461_352171";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio352171_track_files, R.array.Audio352171_track_titles, R.array.Audio352171_track_descriptions, R.array.Audio352171_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleModeSetting();
                trackBuilder.repeatMode = this.getRepeatModeSetting();
                trackBuilder.ownerClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // If the manager is already busy, a fresh start works out expandability again, while a
            // restored bundle already carries it. The spinner resumes if the manager is expanding.
            if (bundle == null) {
                this.playlistExpandable = this.needRefresh = Playlist.isExpandable(this, R.array.Audio352171_track_types, R.array.Audio352171_track_files);
            }
            if (Audio352171_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the tints from the toolbar theme until a swatch arrives.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog; its view is kept so onPrepareDialog and
        // onSaveInstanceState can reach its fields. Id 3 is an indeterminate progress dialog shown
        // while info loads.
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio352171.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio352171.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next showDialog(3) builds a new one and onPrepareDialog starts a
                        // new lookup.
                        if (Audio352171.this.infoTask != null) {
                            Audio352171.this.infoTask.cancel(true);
                            Audio352171.this.infoTask = null;
                            Audio352171.this.pendingTrackItem = null;
                            Audio352171.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the list position and then rebuilds the expandable playlist from
                // the resource arrays through the manager.
                this.savePlaybackState();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String description = "";
                // Share prefers the service's now-playing text, unless it equals the no_track
                // string, and appends the URI for streams. Otherwise it describes the playlist's
                // current item. When the text is still empty, it falls back to the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        description = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = this.describeNowPlaying(this.playlist.getCurrentItem());
                }
                String text = description.length() == 0
                        ? this.getString(R.string.listening_to, AppNameUtils.getAppName(this, this.appNameResId))
                        : description;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                // The shuffle entries report unhandled, so the base class also sees them; the
                // repeat entries count as handled only when a playlist exists.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing stores the first visible row and the playback state so refreshAdapter can
        // restore the scroll later.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Id 2 fills the info dialog. The title falls back to track_has_no_title. The artist,
        // album, year, stream and description sections each show only when their text is
        // non-empty; otherwise heading, divider and text are hidden together. If the dialog is not
        // showing, case 2 falls through to the default break.
        switch (id) {
            case 2: {
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    View heading;
                    View line;
                    if (textView != null) {
                        textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }
                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text; scrolling earlier could land short of the saved
                                // offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio352171.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
            }
            default: {
                break;
            }
            // Id 3 starts the lookup that suits the pending item. Live streams use the HTML task,
            // unless their URI matches lastBadHtml, in which case empty info is shown. Assets use
            // AssetInfoTask on an asset file descriptor. Anything else uses StreamInfoTask with
            // the URI. With no pending item, an error runnable is posted instead.
            case 3: {
                AudioItem audioItem = this.pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (this.hasChangedHtml(audioItem.uri)) {
                            this.pendingTrackItem = audioItem;
                            Audio352171ShoutcastInfoCallback listener = new Audio352171ShoutcastInfoCallback(this, audioItem);
                            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener);
                            this.infoTask = htmlTask;
                            htmlTask.execute(audioItem.uri);
                            return;
                        }
                        this.showTrackInfo(audioItem, TrackInfo.empty());
                        return;
                    }

                    this.pendingTrackItem = audioItem;
                    Audio352171TagInfoCallback callback = new Audio352171TagInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.infoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            // after a rotation an expandable playlist may still be loading: its tracks are in the screen's folder
                            String folder = this.playlist != null ? this.playlist.audioFolder : "Audio352171/playlist_823543_702461_352171";
                            // The asset path is folder plus "/" plus URI; for example, folder "F"
                            // and URI "a.mp3" give "F/a.mp3". A null or empty folder leaves the
                            // URI alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(this.getAssets().openFd(path));
                            return;
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the dialog is fed a without-tags
                            // runnable instead of a task result, and the pending state is cleared
                            // first.
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio352171TrackInfoWithoutTags(this, audioItem));
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    this.infoTask = streamTask;
                    streamTask.execute(audioItem.uri);
                    return;
                }
                if (this.handler == null) {
                    return;
                }
                this.handler.post(new Audio352171TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu opens; an unknown repeat mode ticks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode repeatMode = this.getRepeatModeSetting();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestRingtoneAccess with the menu type; type 3 sets
        // sound type 4. A denied or empty result sets nothing. The pending request is cleared for
        // every code, including those passed to the base class.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setRingtoneType(this.pendingTrackIndex, 1);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setRingtoneType(this.pendingTrackIndex, 2);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setRingtoneType(this.pendingTrackIndex, 4);
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expandable playlist is refreshed from the manager's status.
        // EXPANDED triggers a new expansion, and SAVED reloads the JSON with the 24-hour maximum
        // age.
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio352171_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The info dialog's scroll offset is read from the live view only while it is showing;
        // otherwise the last stored value is saved.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds the playback service once per start, using the START action and player type 0. It
        // also binds the cache service and registers receivers for playback, ringtone and
        // playlist-manager broadcasts. onStop sets the receivers to null, so each start registers
        // them again.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.tordenor.akhilsong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tordenor.akhilsong.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, unlike the playback service; onStop unbinds
        // it in the same unconditional way.
        this.bindService(new Intent("com.tordenor.akhilsong.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.tordenor.akhilsong.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.tordenor.akhilsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.tordenor.akhilsong.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.tordenor.akhilsong.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.tordenor.akhilsong.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.tordenor.akhilsong.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.tordenor.akhilsong.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.tordenor.akhilsong.Audio352171.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.tordenor.akhilsong.Audio352171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.tordenor.akhilsong.Audio352171.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.tordenor.akhilsong.Audio352171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.tordenor.akhilsong.Audio352171.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.refreshPlaybackViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop, unless the manager is busy loading, expanding
        // or saving.
        if (this.playlistExpandable && !Audio352171_PlaylistManager.isBusy(this)) {
            this.savePlaylist();
        }
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        // The playback service is unbound only when a bind was started. The flags reset so the
        // next onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        this.unbindService(this.cacheConnection);
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached title and seek bar references are dropped so the next refresh looks the views
        // up again.
        this.titleText = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean canWriteSettings() {
        // Before API 23, the write-settings permission is granted at install, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // True unless the device reports no telephony radio.
    private boolean hasTelephony() {
        // A missing TelephonyManager also counts as having telephony; only an explicit
        // PHONE_TYPE_NONE returns false.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * refreshSpinning so onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            startWhenReady = false;
        }
        this.refreshSpinning = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.refreshSpinning = false;
    }

    /**
     * The manager reports back with a PLAYLIST_LOADED broadcast, or with PLAYLIST_NOT_LOADED,
     * which makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.tordenor.akhilsong.Audio352171.PlaylistManager.action.LOAD", null, this, Audio352171_PlaylistManager.class);
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", "Audio352171_playlist.json");
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.tordenor.akhilsong.Audio352171.PlaylistManager.action.SAVE", null, this, Audio352171_PlaylistManager.class);
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", "Audio352171_playlist.json");
        // The playlist goes to the manager through its static setter before the service starts;
        // the intent carries only the file name.
        Audio352171_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.tordenor.akhilsong.Audio352171.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio352171_PlaylistManager.class);
        // The manager is seeded with a playlist built from path and modes alone; the resource
        // array ids tell it what to add. After expanding, it saves to the JSON file and broadcasts
        // PLAYLIST_EXPANDED, which stops the spinner.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio352171/playlist_823543_702461_352171";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleModeSetting();
        builder.repeatMode = this.getRepeatModeSetting();
        builder.ownerClassName = this.getClass().getName();
        Audio352171_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio352171_track_files);
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio352171_track_titles);
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio352171_track_descriptions);
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio352171_track_types);
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", "Audio352171_playlist.json");
        intent.putExtra("com.tordenor.akhilsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as -1 for a row no longer in the adapter, is ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        buildEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id and the action code as its group, which
        // onContextItemSelected decodes. The ringtone entry requires telephony, and the four
        // download entries appear only for downloadable items that are not live streams.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }

    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist. Then the scroll
        // position saved by savePlaybackState is restored from the activity's own preferences.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio352171));
        } else {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // This reads as stopped, or paused on a different playlist. For example, a service
            // paused on this same playlist is not restarted, but one paused on another list is.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrackAt(0);
            }
            this.pendingAutoPlay = false;
        }
    }

    private void playTrackAt(int index) {
        if (this.playlist != null) {
            // The local index is set first so the adapter highlights the row even when the service
            // cannot be reached.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // Playback starts only if the adapter has an item at the index and the service is bound.
        // The intent's index selects the track.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.tordenor.akhilsong.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleText makes refreshPlaybackViews load the now-playing text again.
            this.titleText = null;
            // If the service is not bound, it is bound with the same intent, and the views refresh
            // when onServiceConnected runs.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackViews();
        }
    }

    private void refreshPlaybackViews() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // Without a service playing this playlist, the seek bar is disabled and the buttons keep
        // their state.
        if (this.audioService == null || !this.isPlaylistPlaying()) {
            this.seekBar.setEnabled(false);
            return;
        }
        this.seekBar.setEnabled(true);
        // The bar's maximum is the track duration in milliseconds, so progress values are
        // positions. -1 from the service means unknown, which shows "0:00".
        if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            if (this.titleText == null) {
                this.setStatusText(this.audioService.getNowPlayingText());
            }
            int millis = this.audioService.getCurrentPosition();
            if (millis != -1) {
                this.seekBar.setProgress(millis);
                this.setCurrentTime(TimeFormat.format(millis));
            } else {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            millis = this.audioService.getDuration();
            if (millis != -1) {
                this.setTotalTime(TimeFormat.format(millis));
            } else {
                this.setTotalTime("0:00");
            }
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        // A new listener is installed on each refresh. Drags seek the service only while this
        // playlist is playing, but the time label follows the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && Audio352171.this.audioService != null) {
                    if (Audio352171.this.isPlaylistPlaying()) {
                        Audio352171.this.audioService.seekTo(progress);
                    }
                    Audio352171.this.setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }
        // The first fully visible row is stored, or 0 when none is fully visible. Playback state
        // and current track are stored only when a playlist exists.
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
            editor.putInt("listIndex", listIndex);
            if (this.playlist != null) {
                editor.putString("playerState", this.playlist.playbackState.name());
                editor.putInt("currentTrack", this.playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml, otherwise true. For example, a URI of "x"
     * with lastBadHtml "x" gives false, so onPrepareDialog shows empty info instead of fetching.
     */
    private boolean hasChangedHtml(String uri) {
        boolean changed = true;
        if (uri == null) {
            return false;
        }
        if (this.lastBadHtml != null && uri.equals(this.lastBadHtml)) {
            changed = false;
        }
        return changed;
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * cache service maps the URI to.
     */
    private boolean hasCachedFile(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service is already on a different instance of the same playlist, the new playlist
        // takes its current track. The track is found by the saved index, or, when that index no
        // longer matches the playing item, by looking the item up by equality and then by URI. A
        // service on an unrelated playlist is left alone.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service held a playlist, so the new
                // list reflects what is actually playing.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void showToast(String message) {
        if (message == null) {
            return;
        }
        if (message.length() <= 0) {
            return;
        }
        // A single Toast is reused, so a fast series of mode changes replaces the text instead of
        // queuing several toasts.
        if (this.statusToast == null) {
            this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.statusToast != null) {
            this.statusToast.setText(message);
            this.statusToast.show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Accepts only sound types 1, 2 and 4, so callers must map menu type 3 to 4 first; any
        // other value throws IllegalArgumentException.
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * These three package-private setters let code outside this class clear the pending lookup
     * state and the dialog scroll.
     */
    void clearTrackInfoItem() {
        this.pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    void clearTrackInfoTask() {
        this.infoTask = null;
    }

    /**
     * Can be called from lookup callbacks. It clears the task and pending item at once, then does
     * the dialog work on the handler's thread: it removes the progress dialog, fills the info
     * fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        this.infoTask = null;
        this.pendingTrackItem = null;
        if (this.handler == null) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                Audio352171.this.removeDialog(3);
                // No info, or the shared empty instance (compared by identity), shows only the
                // item's title and an empty stream section. Otherwise the song title follows after
                // two line breaks, and a five-line status block lists online state, listeners,
                // peak, maximum and bitrate.
                if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                    Audio352171.this.trackInfoTitle = audioItem.title;
                    Audio352171.this.trackInfoShoutcast = "";
                } else {
                    String nl = System.getProperty("line.separator");
                    Audio352171.this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + nl + nl + trackInfo.getSongTitle() : audioItem.title;
                    Audio352171.this.trackInfoShoutcast = Audio352171.this.getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + Audio352171.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl + Audio352171.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl + Audio352171.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl + Audio352171.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }
                // Artist, album and year are blanked, so onPrepareDialog hides those sections for
                // every lookup result.
                Audio352171.this.trackInfoArtist = "";
                Audio352171.this.trackInfoAlbum = "";
                Audio352171.this.trackInfoYear = "";
                Audio352171.this.trackInfoDescription = audioItem.description;
                Audio352171.this.trackInfoScrollY = 0;
                Audio352171.this.showingTrackInfo = true;
                Audio352171.this.showDialog(2);
                Audio352171.this.hasChangedHtml(audioItem.uri);
            }
        });
    }

    private void setStatusText(String text) {
        // The text is stored even when the title view is absent, so it can be saved in the bundle
        // and restored in onCreate.
        this.statusText = text;
        if (this.titleText == null) {
            this.titleText = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleText != null) {
            this.titleText.setText(text);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // cancelling goes to the separate cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private SharedPreferences getAppPreferences() {
        // Named preferences file for the shuffle and repeat modes, separate from getPreferences,
        // which holds the list position and track.
        return this.getSharedPreferences("com.tordenor.akhilsong.AudioActivity", MODE_PRIVATE);
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.tordenor.akhilsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.tordenor.akhilsong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the local one
     * with the stored modes, goes to the service and redraws the list. When nothing was saved, a
     * fresh expansion starts. An expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.tordenor.akhilsong.Audio352171.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The decision is made before the local playlist changes. There is no service
                // update when no service is bound or it plays a different playlist; for example,
                // audio from another screen keeps playing undisturbed.
                if (Audio352171.this.audioService == null
                        || Audio352171.this.audioService.getPlaylist() != null && !Audio352171.this.audioService.getPlaylist().isSamePlaylist(Audio352171.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio352171.this.getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = Audio352171.this.getShuffleModeSetting();
                Playlist loadedPlaylist = Audio352171_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio352171.this.playlist = loadedPlaylist;
                    Audio352171.this.playlist.repeatMode = repeatMode;
                    Audio352171.this.playlist.shuffleMode = shuffleMode;
                    Audio352171.this.syncServicePlaylist(Audio352171.this.playlist);
                    Audio352171.this.refreshAdapter();
                    Audio352171.this.updateShuffleIndicator(Audio352171.this.getShuffleModeSetting());
                    Audio352171.this.updateRepeatIndicator(Audio352171.this.getRepeatModeSetting());
                    // A loaded playlist is saved again at once; an expanded one is not, because
                    // the expand request already asked the manager to save.
                    Audio352171.this.savePlaylist();
                    // updateService can be true only with a bound service, so audioService is
                    // non-null here.
                    if (updateService) {
                        Audio352171.this.audioService.setPlaylist(Audio352171.this.playlist);
                        Audio352171.this.audioService.startIndex = 0;
                    }
                    Audio352171.this.refreshPlaybackViews();
                    // The blink resumes when the service is paused on this playlist, matching what
                    // onServiceConnected does.
                    if (Audio352171.this.audioService != null && Audio352171.this.isPlaylistPlaying()
                            && Audio352171.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio352171.this.blinker != null) {
                            Audio352171.this.blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.tordenor.akhilsong.Audio352171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio352171.this.expandPlaylist();
                return;
            }
            if ("com.tordenor.akhilsong.Audio352171.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio352171.this.audioService == null
                        || Audio352171.this.audioService.getPlaylist() != null && !Audio352171.this.audioService.getPlaylist().isSamePlaylist(Audio352171.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio352171.this.getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = Audio352171.this.getShuffleModeSetting();
                Playlist expandedPlaylist = Audio352171_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio352171.this.playlist = expandedPlaylist;
                    Audio352171.this.playlist.repeatMode = repeatMode;
                    Audio352171.this.playlist.shuffleMode = shuffleMode;
                    Audio352171.this.syncServicePlaylist(Audio352171.this.playlist);
                    Audio352171.this.refreshAdapter();
                    Audio352171.this.updateShuffleIndicator(Audio352171.this.getShuffleModeSetting());
                    Audio352171.this.updateRepeatIndicator(Audio352171.this.getRepeatModeSetting());
                    if (updateService) {
                        Audio352171.this.audioService.setPlaylist(Audio352171.this.playlist);
                        Audio352171.this.audioService.startIndex = 0;
                    }
                }
                Audio352171.this.stopRefreshAnimation();
                return;
            }
            if ("com.tordenor.akhilsong.Audio352171.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.tordenor.akhilsong.Audio352171.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.tordenor.akhilsong.PlaylistManager.extra.STATUS");
                if (status == null) return;
                // The STATUS extra must name a PlaylistStatus, because valueOf throws otherwise.
                // Only an expansion error changes anything: the spinner stops.
                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Audio352171.this.stopRefreshAnimation();
                        return;
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Ignores every playback broadcast unless the service is playing this screen's playlist. State
     * changes update the controls, position changes move the bar, text changes update the title,
     * and errors replace the title with the message.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio352171.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.tordenor.akhilsong.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.tordenor.akhilsong.extra.STATE");
                intent.getIntExtra("com.tordenor.akhilsong.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState, since valueOf rejects
                // null and unknown names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // zero, with the blink stopped and the time visible.
                    case Preparing: {
                        if (Audio352171.this.audioService != null) {
                            Audio352171.this.setStatusText(Audio352171.this.audioService.getNowPlayingText());
                        }
                        Audio352171.this.updatePlayPauseButtons(true);
                        if (Audio352171.this.blinker != null && Audio352171.this.currentTimeText != null) {
                            Audio352171.this.blinker.stop();
                            Audio352171.this.currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (Audio352171.this.seekBar != null) {
                            Audio352171.this.seekBar.setProgress(0);
                        }
                        Audio352171.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio352171.this.seekBar == null) {
                            Audio352171.this.seekBar = (SeekBar)Audio352171.this.findViewById(R.id.seekbar);
                        }
                        if (Audio352171.this.seekBar != null) {
                            Audio352171.this.seekBar.setProgress(0);
                        }
                        Audio352171.this.setCurrentTime("0:00");
                        Audio352171.this.updatePlayPauseButtons(false);
                        if (Audio352171.this.blinker != null && Audio352171.this.currentTimeText != null) {
                            Audio352171.this.blinker.stop();
                            Audio352171.this.currentTimeText.setVisibility(View.VISIBLE);
                        }
                        // On stop, the title is cleared unless it already shows the no_track text.
                        if (Audio352171.this.statusText != null
                                && !Audio352171.this.statusText.equals(Audio352171.this.getString(R.string.no_track))) {
                            Audio352171.this.setStatusText("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing refreshes all views, which also restarts the one-second progress
                        // loop.
                        Audio352171.this.refreshPlaybackViews();
                        Audio352171.this.updatePlayPauseButtons(true);
                        if (Audio352171.this.blinker != null && Audio352171.this.currentTimeText != null) {
                            Audio352171.this.blinker.stop();
                            Audio352171.this.currentTimeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        Audio352171.this.updatePlayPauseButtons(false);
                        if (Audio352171.this.blinker != null) {
                            Audio352171.this.blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so the row's playing marker follows the
                // service.
                RecyclerView.Adapter adapter = Audio352171.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.tordenor.akhilsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio352171.this.seekBar != null) {
                    int position = intent.getIntExtra("com.tordenor.akhilsong.extra.SEEK_POSITION", 0);
                    Audio352171.this.seekBar.setProgress(position);
                    Audio352171.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.tordenor.akhilsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.tordenor.akhilsong.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Non-empty text that arrives while the service is stopped and the title is
                    // not no_track becomes empty, so a stopped screen stays blank. Empty or
                    // missing text shows no_track.
                    if (Audio352171.this.audioService != null
                            && Audio352171.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio352171.this.statusText != null
                            && !Audio352171.this.statusText.equals(Audio352171.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio352171.this.getString(R.string.no_track);
                }
                Audio352171.this.setStatusText(text);
                return;
            }
            if ("com.tordenor.akhilsong.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.tordenor.akhilsong.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.tordenor.akhilsong.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio352171.this.setStatusText(message);
                }
            }
        }
    }

    /**
     * Runs off the UI thread after the cache service binds. It updates each row's cache record to
     * match the files on disk and the current playback, and returns whether anything changed.
     * onPostExecute redraws the list in that case.
     */
    final class CacheStateTask
            extends AsyncTask {
        Audio352171 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean keepsCache = CachePolicy.isStorageReady();
                boolean requiresWifi = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playlistPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When this playlist is not the one playing, the empty item stands in for the
                    // current track, and the playlistPlaying checks below keep every row from
                    // being marked as current.
                    AudioItem currentItem = playlistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    // The loop checks isCancelled on each row, so onStop can end a long scan
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record marked downloaded is reset unless storage is ready and
                                // its file exists. For example, a deleted file, or storage that is
                                // not ready, turns downloaded back to false.
                                if (cacheItem.downloaded && !(keepsCache && this.activity.hasCachedFile(uri))) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // When auto download is enabled, queued downloadable items that
                                // are not live streams are handed to the cache service again.
                                // Otherwise, a PLAYING or STREAMING mark on a row that is not
                                // current is reset to STOPPED.
                                if (requiresWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadAudio(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while audio plays, or
                            // PAUSED when paused. In any other service state its record is left as
                            // it is.
                            if (playlistPlaying && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the downloaded flags are checked
                    // against the files.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.containsItem(uri)
                                    && this.activity.audioCacheService.getItem(uri).downloaded
                                    && !(keepsCache && this.activity.hasCachedFile(uri))) {
                                this.activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list redraws only when the task was not cancelled and at least one record
            // changed.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
