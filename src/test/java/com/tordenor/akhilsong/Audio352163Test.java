/*
 * Drives the Audio352163 screen through Robolectric with the AudioService it binds and the
 * AudioCacheService, covering its rows, transport buttons, options and context menus, track info,
 * ringtone and alarm settings, sharing, and cache status after the screen comes back. Before each
 * test, open() answers the screen's binds with the player before the activity is built, so the
 * screen and the test share that one service. Actions go through view clicks, menu items or
 * host.pick on a row. The test then lets the started work run until the player or the screen
 * reaches the expected state.
 */
package com.tordenor.akhilsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/**
 * The Audio352163 screen (two asset tracks) with its player and cache services, as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio352163Test {

    private final Host host = new Host();

    private AudioService player;

    private AudioCacheService cache;

    /**
     * Kept so the cache test can take the screen through pause and stop and then back to resume.
     */
    private ActivityController<Audio352163> controller;

    private Audio352163 screen;

    @Before
    public void open() {
        // Every data source the player opens reports a 100000 ms (100 s) duration with no
        // preparation delay, far beyond the few seconds any test lets it play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // Answered before the screen is built, so the binds it makes during setup() reach this
        // player.
        player = host.answerScreenBinds();
        cache = host.service(AudioCacheService.class);
        controller = Robolectric.buildActivity(Audio352163.class).setup();
        screen = controller.get();
        host.runStartedServices();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Clicks the view and runs what it starts until the player is in that state.
     */
    private void click(View view, AudioService.PlaybackState state) {
        view.performClick();
        host.until(() -> player.getPlaybackState() == state);
    }

    /**
     * Robolectric hands out each started activity intent only once, so successive calls check
     * successive shares in order.
     */
    private Intent sent() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    @Test
    public void opensWithTitleTracksAndControls() {
        assertEquals("Akhil Songs", screen.getTitle().toString());
        assertEquals("Akhil Song 1", text(Host.row(screen, 0), R.id.row_title));
        assertEquals("Song 2 of the album", text(Host.row(screen, 1), R.id.row_description));
        assertTrue(shown(R.id.play) && shown(R.id.next) && shown(R.id.seekbar));
    }

    @Test
    public void tappedRowPlaysAndPauseBlinksTheTime() {
        click(Host.row(screen, 1), AudioService.PlaybackState.Playing);
        assertEquals("Akhil Song 2", player.getCurrentItem().title);
        assertEquals("Akhil Song 2", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        click(screen.findViewById(R.id.pause), AudioService.PlaybackState.Paused);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // 600 ms after the pause the current time is hidden, and by 1100 ms it is shown again, so
        // the blink toggles between the two checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(R.id.time_current));

        click(screen.findViewById(R.id.play), AudioService.PlaybackState.Playing);
        assertEquals("Akhil Song 2", player.getCurrentItem().title);
    }

    @Test
    public void nextAndPreviousMoveThePlayer() {
        click(Host.row(screen, 0), AudioService.PlaybackState.Playing);
        // Starting from track 1, next goes to track 2 and previous goes back to track 1; the first
        // check reads the screen and the second reads the player.
        click(screen.findViewById(R.id.next), AudioService.PlaybackState.Playing);
        assertEquals("Akhil Song 2", text(R.id.track_title));
        click(screen.findViewById(R.id.prev), AudioService.PlaybackState.Playing);
        assertEquals("Akhil Song 1", player.getCurrentItem().title);
    }

    /**
     * @return Whether the options menu of a newly opened screen checks that item.
     */
    private boolean checkedOnReopen(int id) {
        // A freshly built screen has seen none of the clicks, so a checked item here shows the
        // mode was kept outside the first screen.
        Audio352163 reopened = Robolectric.buildActivity(Audio352163.class).setup().get();
        Menu menu = new PopupMenu(reopened, reopened.findViewById(R.id.recycler)).getMenu();
        reopened.onCreateOptionsMenu(menu);
        reopened.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuAreKept() {
        // The shuffle indicator turns shuffle on and shows a toast; the repeat indicator, pressed
        // once from the starting mode, gives repeat of one track.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertTrue(checkedOnReopen(R.id.shuffle_mode_on) && checkedOnReopen(R.id.repeat_mode_single));

        // These menu items set the modes directly to off and to all tracks.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertTrue(checkedOnReopen(R.id.shuffle_mode_off) && checkedOnReopen(R.id.repeat_mode_all));
    }

    @Test
    public void trackInfoShowsTheAssetTags() throws Exception {
        // the screen opens the asset anew: its data source is known by its offset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try {
            // Opens the same asset that the first row plays to learn its start offset. The
            // transform above maps the screen's own descriptor for the asset to the same key, so
            // the screen reads the tags added here.
            AssetFileDescriptor fd = screen.getAssets().openFd("Audio352163/playlist_823543_702461_352163/akhil_song_1.wav");
            DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Akhil");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
            host.pick(screen, 0, R.string.audio_context_menu_track_info);
            host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        } finally {
            // Reset in finally so the transform does not leak into later tests, even when the wait
            // fails.
            DataSource.reset();
        }
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals(Arrays.asList("Akhil Song 1", "Akhil", "2020", "Song 1 of the album"), Arrays.asList(
                text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.year_text),
                text(info, R.id.description_text)));
        // No album tag was added, so the album line is hidden rather than shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void setAsRingtoneChangesTheDefaultUnlessStorageIsMissing() {
        // With the write permission granted and storage mounted, setting row 1 as the ringtone
        // ends with a default ringtone URI in place.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.pick(screen, 1, R.string.audio_context_menu_ringtone);
        host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

        // With storage removed, the alarm choice fails at once with a toast, so no waiting is
        // needed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.pick(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheNowPlayingOrTheRowsTrack() {
        click(Host.row(screen, 0), AudioService.PlaybackState.Playing);
        // The options menu shares the playing track (row 0), while the context menu on row 1
        // shares that row's track even though row 0 is playing.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Akhil Song 1", sent().getStringExtra(Intent.EXTRA_TEXT));
        host.pick(screen, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Akhil Song 2", sent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopAndGoToCurrentTrackMenuItems() {
        click(Host.row(screen, 0), AudioService.PlaybackState.Playing);
        // After stop the play button returns and there is no current track, so going to it only
        // shows a toast.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.until(() -> player.isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuPlaysPausesRestartsAndStops() {
        // host.pick returns the titles of the row's context menu, which are checked here in order
        // before it picks Play.
        assertEquals(Arrays.asList("Track info", "Play", "Pause", "Stop", "Restart", "Set as ringtone",
                "Set as notification sound", "Set as alarm", "Share"),
                host.pick(screen, 1, R.string.audio_context_menu_play));
        host.until(() -> player.isPlaying());
        assertEquals("Akhil Song 2", player.getCurrentItem().title);
        // Three seconds of main looper time let the player advance, so the paused position is at
        // least 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.pick(screen, 1, R.string.audio_context_menu_pause);
        assertTrue(player.isPaused() && player.getCurrentPosition() >= 3000);
        host.pick(screen, 1, R.string.audio_context_menu_restart);
        assertEquals(0, player.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        host.pick(screen, 1, R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void cacheSyncMarksThePlayingTrack() {
        click(Host.row(screen, 0), AudioService.PlaybackState.Playing);
        // Taking the screen through stop and back to resume makes it sync the cache with the
        // player: the playing first track becomes PLAYING and the other stays NONE.
        controller.pause().stop();
        controller.restart().resume();
        host.until(() -> cache.getStatus("akhil_song_1.wav") == CacheItem.CacheState.PLAYING);
        assertEquals(CacheItem.CacheState.NONE, cache.getStatus("akhil_song_2.wav"));
    }
}
