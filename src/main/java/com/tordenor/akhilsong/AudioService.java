package com.tordenor.akhilsong;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current track of a playlist with MediaPlayer; bound by the screens and driven by the action intents
 * they start. Every change is broadcast (category DEFAULT) for the screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * States travel by name() in EXTRA_STATE, so renaming a constant changes what the screens
     * receive.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.tordenor.akhilsong.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.tordenor.akhilsong.audio.action.PAUSE";
    static final String ACTION_STOP = "com.tordenor.akhilsong.audio.action.STOP";
    static final String ACTION_NEXT = "com.tordenor.akhilsong.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.tordenor.akhilsong.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "com.tordenor.akhilsong.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.tordenor.akhilsong.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.tordenor.akhilsong.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.tordenor.akhilsong.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.tordenor.akhilsong.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.tordenor.akhilsong.extra.ERROR_MESSAGE";

    /**
     * broadcast() adds CATEGORY_DEFAULT to each of these, so a receiver's filter must list that
     * category to match.
     */
    static final String BROADCAST_STATE_CHANGED = "com.tordenor.akhilsong.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.tordenor.akhilsong.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.tordenor.akhilsong.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.tordenor.akhilsong.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.tordenor.akhilsong.broadcast.ERROR";

    /**
     * The track the next setPlaylist starts at when auto-play is on.
     */
    public int startIndex;

    private boolean autoPlay;

    /**
     * Kept from the last start intent that carried EXTRA_PLAYER_TYPE, and sent with every state
     * broadcast.
     */
    private int playerType;

    private Playlist playlist;

    private MediaPlayer player;

    private PlaybackState state = PlaybackState.Stopped;

    /**
     * The downloaded file the player plays for the current track ("Download and play"), null when it plays the uri.
     */
    private String filePath;

    /**
     * Plays the playlist's track whose download was asked with auto-play ("Download and play") when the cache
     * service reports it downloaded or already in the cache.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra("com.tordenor.akhilsong.extra.FROM_URI");
            int index = playlist == null ? -1 : playlist.indexOfUri(uri);
            // Only tracks of the current playlist are considered. A download without AUTOPLAY only
            // fills the cache and leaves playback as it is.
            if (index != -1 && intent.getBooleanExtra("com.tordenor.akhilsong.extra.AUTOPLAY", false)) {
                playlist.setCurrentIndex(index);
                // Plays the downloaded file at TO_PATH instead of the track's uri.
                play(intent.getStringExtra("com.tordenor.akhilsong.extra.TO_PATH"));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and unregistered in onDestroy, so downloads finished while the service
        // lives can start playback.
        IntentFilter filter = new IntentFilter("com.tordenor.akhilsong.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.tordenor.akhilsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // With no action there is nothing to do.
        if (action == null) {
            return START_NOT_STICKY;
        }
        // A start without the extra keeps the previous player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Resumes at the paused position only when no index is given or it names the paused
            // track. Any other index starts that track from the beginning.
            if (state == PlaybackState.Paused && (!intent.hasExtra(EXTRA_TRACK_INDEX)
                    || index == playlist.getCurrentIndex())) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // A missing index (-1) or one out of range keeps the current track.
                if (playlist != null && playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
                play();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A track still preparing cannot be paused. Only a playing one is.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // advance and previous answer false at the ends unless repeat is ALL_TRACKS; playback
            // then stays as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(downloadReceiver);
        releasePlayer();
        super.onDestroy();
    }

    private void play() {
        play(null);
    }

    /**
     * Starts the playlist's current track: asset tracks from the playlist's assets folder, others from the
     * downloaded file at filePath when given, else from their uri.
     */
    private void play(String filePath) {
        // Only one MediaPlayer exists at a time; the old one is released before the next is made.
        releasePlayer();
        AudioItem item = getCurrentItem();
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        // Set after releasePlayer, which clears it. In the other order the path would be lost.
        this.filePath = filePath;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The state and the track broadcasts go out before the source is set, so the screens show
        // the new track even when it then fails.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            if (item.isAsset()) {
                // The asset path is folder/uri. For example, folder "songs" and uri "a.mp3" give
                // "songs/a.mp3".
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(filePath != null ? filePath : item.uri);
            }
            // Playback starts in onPrepared once preparation is done.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // fail() releases the player, broadcasts Stopped, then the error with the track's
            // title.
            fail(item.title + ": " + e.getMessage());
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // Cleared with the player, so isStreaming does not report a file of the previous
            // track.
            filePath = null;
        }
    }

    private void fail(String message) {
        // Stops first, so the Stopped state is broadcast before the error.
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps the state as well, so whoever holds the playlist can read it.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * ONE_TRACK plays the track again; otherwise the next track plays (after the last one only with ALL_TRACKS).
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK replays the same index without moving. With ALL_TRACKS, advance wraps from the
        // last track to the first.
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK || playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Sets whether the next setPlaylist starts playing at startIndex.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist; with auto-play on it starts playing it at startIndex.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With auto-play off or startIndex out of range, the playlist is only taken and the player
        // is left as it is.
        if (autoPlay && playlist != null && playlist.isValidIndex(startIndex)) {
            playlist.setCurrentIndex(startIndex);
            play();
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * @return Whether a track is in the player (preparing, playing or paused).
     */
    public boolean hasTrack() {
        return player != null;
    }

    /**
     * @return The playlist's current track, null when there is none.
     */
    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * @return Whether the current track is remote and not played from its downloaded file.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && !item.isAsset() && filePath == null;
    }

    /**
     * @return The current track's title, or the no-track text.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : getString(R.string.no_track);
    }

    /**
     * @return The position in the track (ms), -1 when nothing is prepared.
     */
    public int getCurrentPosition() {
        // Position and duration are read only from a prepared player (playing or paused); while
        // preparing, -1 is returned.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return The track's length (ms), -1 when nothing is prepared.
     */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /**
     * Moves the prepared track to the position (ms) and broadcasts it.
     */
    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            // Seeks only a prepared track; otherwise nothing is broadcast.
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, the defaults are reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist, the mode is not kept.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
