/*
 * Drives the Audio352191 screen with the AudioService and AudioCacheService it binds, covering its
 * rows and a tapped asset track, the track info of the remote song read by URL, and the remote
 * song's download, playback, cache status and deletion. Before each test, open() mounts external
 * storage, answers the screen's binds and waits until the cache has been loaded. The download test
 * serves the song's bytes from a local HttpServer on port 8000.
 */
package com.tordenor.akhilsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The 352191 screen (two asset songs and a remote song) as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio352191Test {

    /**
     * The remote track's URL, which is the key for its metadata, cache item, cache status and file
     * path.
     */
    private static final String SONG = "http://media.example.com:8000/songs/akhil.mp3";

    private final Host host = new Host();

    private AudioService service;

    private AudioCacheService cache;

    private ActivityController<Audio352191> screen;

    private Audio352191 activity;

    private HttpServer server;

    @Before
    public void open() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        service = host.answerScreenBinds();
        cache = host.service(AudioCacheService.class);
        screen = Robolectric.buildActivity(Audio352191.class).setup();
        activity = screen.get();
        // The screen's cache file is loaded (empty) when the screen binds the cache service.
        host.until(() -> Host.sent(Audio352211Test.CACHE_LOADED) > 0);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A test that stops the server early sets it to null, so it is not stopped twice.
            server.stop(0);
        }
    }

    @Test
    public void opensWithItsTracksAndPlaysATappedTrack() {
        assertEquals("Akhil Downloads", activity.getTitle().toString());
        assertEquals("Akhil Song Download", Audio352171Test.text(Host.row(activity, 2), R.id.row_title));

        // Row 0 is an asset track, so playing it needs no server.
        Host.row(activity, 0).performClick();
        host.until(() -> service.isPlaying());
        assertEquals("Akhil Song 1", service.getCurrentItem().title);
        assertEquals("Akhil Song 1", Audio352171Test.text(activity.findViewById(R.id.music_controls), R.id.track_title));
    }

    @Test
    public void remoteTrackInfoShowsTheFilesTags() {
        // The tags are keyed by the URL string, and no album is added, so the album line reads as
        // empty.
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Akhil");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        View info = Audio352171Test.trackInfo(activity, host, 2);
        assertEquals("Akhil Song Download", Audio352171Test.text(info, R.id.title_text));
        assertEquals("Akhil", Audio352171Test.text(info, R.id.artist_text));
        assertEquals("", Audio352171Test.text(info, R.id.album_text));
        assertEquals("2019", Audio352171Test.text(info, R.id.year_text));
    }

    @Test
    public void downloadDeleteAndDownloadAndPlay() throws Exception {
        // The song's three bytes, served as audio/mpeg and later compared byte for byte with the
        // downloaded file.
        byte[] song = {1, 2, 3};
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        server.createContext("/songs/akhil.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song);
            }
        });
        server.start();

        host.pick(activity, 2, R.string.audio_context_menu_download);
        // The download on row 2 runs until the cache marks the item downloaded, after which the
        // file at its cache path holds the served bytes.
        host.until(() -> cache.getItem(SONG).downloaded);
        File file = new File(cache.getFilePath(SONG));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));

        // Played from its URL, the screen's cache sync marks the track streaming once the screen is back.
        Host.row(activity, 2).performClick();
        host.until(() -> service.isPlaying());
        screen.stop().start();
        host.until(() -> cache.getStatus(SONG) == CacheItem.CacheState.STREAMING);

        // With the server gone, only the downloaded file can play: "Download and play" finds it in the cache.
        server.stop(0);
        server = null;
        // Only the downloaded file's path gets media info; any other source, the URL included,
        // gets none.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource(file.getPath()))
                ? new ShadowMediaPlayer.MediaInfo(100, 0) : null);
        host.pick(activity, 2, R.string.audio_context_menu_download_and_play);
        host.until(() -> service.isPlaying());
        assertEquals("Akhil Song Download", service.getCurrentItem().title);

        // Back on the screen, its cache sync marks the track that is playing from its file as playing.
        screen.stop().start();
        host.until(() -> cache.getStatus(SONG) == CacheItem.CacheState.PLAYING);

        // Deleting the download removes the file and clears the item's downloaded flag.
        host.pick(activity, 2, R.string.audio_context_menu_delete_download);
        host.until(() -> !file.exists());
        assertFalse(cache.getItem(SONG).downloaded);
    }
}
