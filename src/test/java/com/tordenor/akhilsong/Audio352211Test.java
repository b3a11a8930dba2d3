package com.tordenor.akhilsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The 352211 screen as the app joins it: its expandable playlist (the feed served on 127.0.0.1) and playback.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio352211Test {

    /**
     * These are read as exact counts through Host.sent; tests wait for precise values, not merely
     * for any broadcast.
     */
    static final String CACHE_LOADED = "com.tordenor.akhilsong.AudioCache.broadcast.LOADED";

    /**
     * Each save of the screen's playlist sends this; tests count the saves to know when loading
     * and saving have ended.
     */
    private static final String SAVED = "com.tordenor.akhilsong.Audio352211.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private final Host host = new Host();

    private AudioService service;

    private HttpServer server;

    @Before
    public void answerBinds() {
        // Every source reports 60000 ms (60 s), so the pause and blink checks fall well inside one
        // track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = host.answerScreenBinds();
    }

    @After
    public void stopFeed() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Serves the podcast feed (one episode) at the app's own URL.
     */
    private void serveFeed() throws IOException {
        // A single item whose enclosure URL is the episode; once expanded, its title becomes a row
        // after the two asset songs.
        byte[] feed = ("<rss><channel><item><title>Episode 1</title>"
                + "<enclosure url=\"http://media.example.com:8000/e1.mp3\"/></item></channel></rss>")
                .getBytes(StandardCharsets.UTF_8);
        // A fixed loopback port; @After stops the server so the next test can bind it again.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        server.createContext("/podcast.xml", exchange -> {
            exchange.sendResponseHeaders(200, feed.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(feed);
            }
        });
        server.start();
    }

    /**
     * Taps the row, then pauses with the pause button or the row's context menu, and sees the time blink.
     */
    static void playThenPause(Host host, AudioService service, Activity activity, boolean fromMenu) {
        // Row 1 is the second asset song.
        Host.row(activity, 1).performClick();
        host.until(service::isPlaying);
        assertEquals("Akhil Song 2", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        if (fromMenu) {
            host.pick(activity, 1, R.string.audio_context_menu_pause);
        } else {
            activity.findViewById(R.id.pause).performClick();
        }
        host.until(service::isPaused);
        View time = activity.findViewById(R.id.time_current);
        // The blink hides the time at 500 ms after the pause and shows it again at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /**
     * Opens the screen and waits until its cache is loaded and the playlist saved.
     */
    private Audio352211 open() {
        Audio352211 activity = Robolectric.buildActivity(Audio352211.class).setup().get();
        // Exactly one of each, because the first open loads the cache once and saves once after
        // loading.
        host.until(() -> Host.sent(CACHE_LOADED) == 1 && Host.sent(SAVED) == 1);
        return activity;
    }

    @Test
    public void firstOpenExpandsAndSavesTheFeedTheNextOpenLoadsTheSavedFile() throws IOException {
        serveFeed();
        ActivityController<Audio352211> first = Robolectric.buildActivity(Audio352211.class).setup();
        host.until(() -> Host.sent(CACHE_LOADED) == 1 && Host.sent(SAVED) == 1);
        List<String> expanded = Arrays.asList("Akhil Song 1", "Akhil Song 2", "Episode 1");
        assertEquals(expanded, Host.rows(first.get()));
        // The stop of this screen is the second save, and the server goes away only after it.
        first.pause().stop().destroy();
        server.stop(0);
        server = null;

        // the feed is gone: only the saved file can give the episode (saved on stop, then after loading)
        Audio352211 next = Robolectric.buildActivity(Audio352211.class).setup().get();
        // Three saves in all: the first screen's load, its stop, and the next screen's save after
        // loading.
        host.until(() -> Host.sent(SAVED) == 3);
        assertEquals(expanded, Host.rows(next));
    }

    @Test
    public void assetTrackInfoShownWhenTheScreenTurnsWhileItsPlaylistLoads() {
        ActivityController<Audio352211> screen = Robolectric.buildActivity(Audio352211.class).setup();
        host.until(() -> Host.sent(CACHE_LOADED) == 1 && Host.sent(SAVED) == 1);
        // the tags are still being read when the screen turns: the turned screen reads them again
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        host.pick(screen.get(), 0, R.string.audio_context_menu_track_info);
        // Reset before the recreate so the turned screen's tasks do run.
        ShadowPausedAsyncTask.reset();
        // Every descriptor maps to "asset", so the tags below match whatever offset the asset is
        // opened at.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Akhil");
        try {
            screen.recreate();
            // as the device restores the shown dialog (Robolectric's activity keeps none to restore)
            screen.get().showDialog(3);
            host.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        } finally {
            DataSource.reset();
        }
        assertEquals("Akhil", Audio352171Test.text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview),
                R.id.artist_text));
        // the turned screen's load, and the saves on stop and after loading, end before the next test
        host.until(() -> Host.sent(SAVED) == 3);
    }

    @Test
    public void tappedTrackPlaysAndTheTimeBlinksWhilePaused() {
        playThenPause(host, service, open(), false);
    }

    /**
     * Clicks Refresh and waits until its spinner has stopped and the playlist is saved again.
     */
    private void refresh(Audio352211 activity, long saves) {
        // The item is taken before the click so its action-view state can be read afterwards.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The spinner is the expanded action view, and it is on right after the click.
        assertTrue(item.isActionViewExpanded());
        host.until(() -> !item.isActionViewExpanded() && Host.sent(SAVED) == saves);
    }

    @Test
    public void refreshExpandsAgainAndItsSpinnerStopsAlsoWhenTheFeedCannotBeReached() throws IOException {
        Audio352211 activity = open();
        List<String> assets = Arrays.asList("Akhil Song 1", "Akhil Song 2");
        assertEquals(assets, Host.rows(activity));

        serveFeed();
        // One save came from open(), and each refresh adds one more.
        refresh(activity, 2);
        assertEquals(Arrays.asList("Akhil Song 1", "Akhil Song 2", "Episode 1"), Host.rows(activity));
        server.stop(0);
        server = null;
        // With the feed unreachable, the spinner still has to stop and the save still happens, and
        // the rows fall back to the assets alone.
        refresh(activity, 3);
        assertEquals(assets, Host.rows(activity));
    }
}
