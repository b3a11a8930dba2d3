/*
 * Runs Audio352211_PlaylistManager through started intents, each carrying the playlist file name
 * and the four resource array ids of the 352211 screen. sendAndWait clears the recorded
 * broadcasts, waits for the first broadcast and checks its action, while the playlist itself
 * passes through the manager's static getPlaylist and setPlaylist. The first test covers saving
 * and loading, plus the missing, two-day-old and unknown-repeat-mode cases, each with its STATUS
 * extra. The second test expands the podcast item from an RSS feed served on port 8000, and then
 * expands again with the server stopped.
 */
package com.tordenor.akhilsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The 352211 screen's PlaylistManager, run by its intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's actions and broadcasts, followed by "action." or "broadcast." and a
     * name.
     */
    private static final String PM = "com.tordenor.akhilsong.Audio352211.PlaylistManager.";

    /**
     * Prefix of the extra keys, such as FILENAME and STATUS.
     */
    private static final String EXTRA = "com.tordenor.akhilsong.PlaylistManager.extra.";

    private static final String FILE = "Audio352211_playlist.json";

    private final Host host = new Host();

    private Intent sendAndWait(String action, String broadcast) {
        shadowOf(Host.app()).clearBroadcastIntents();
        Host.app().startService(new Intent(PM + "action." + action, null, Host.app(), Audio352211_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio352211_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio352211_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio352211_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio352211_track_types));
        // Only the first broadcast is checked, so each action must send its result broadcast
        // first.
        host.until(() -> !shadowOf(Host.app()).getBroadcastIntents().isEmpty());
        Intent sent = shadowOf(Host.app()).getBroadcastIntents().get(0);
        assertEquals(PM + "broadcast." + broadcast, sent.getAction());
        return sent;
    }

    @Test
    public void savedPlaylistLoadsAgainUnlessMissingStaleOrUnreadable() throws Exception {
        // No file has been saved yet in this test's app storage, hence NOT_FOUND.
        Intent notLoaded = sendAndWait("LOAD", "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        Playlist saved = PlaylistTest.build211();
        saved.title = "Akhil Podcast";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio352211_PlaylistManager.setPlaylist(saved);
        sendAndWait("SAVE", "PLAYLIST_SAVED");
        // Clearing the static holder makes the later getPlaylist return only what LOAD read from
        // the file.
        Audio352211_PlaylistManager.setPlaylist(null);
        sendAndWait("LOAD", "PLAYLIST_LOADED");
        Playlist loaded = Audio352211_PlaylistManager.getPlaylist();
        // A new instance shows the playlist came from the file and not from the holder.
        assertNotSame(saved, loaded);
        assertTrue(loaded.isSamePlaylist(saved) && loaded.hasSameOrder(saved));
        assertEquals("Akhil Podcast", loaded.title);
        assertEquals(saved.audioFolder, loaded.audioFolder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        // The file is dated 2 × 86400000 ms, that is 48 hours, back, and that age is reported as
        // STALE.
        Host.app().getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        Intent stale = sendAndWait("LOAD", "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        Path file = Host.app().getFileStreamPath(FILE).toPath();
        // Writing the file also resets its modification time to now, so this load gets past the
        // age check and fails on a repeat mode that does not exist.
        Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace("\"ALL_TRACKS\"", "\"ALL_ALBUMS\"").getBytes(StandardCharsets.UTF_8));
        Intent unknownMode = sendAndWait("LOAD", "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", unknownMode.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAddsTheFeedsEpisodesOrNothingWhenItCannotBeReached() throws Exception {
        // The port is fixed because the podcast entry in the 352211 arrays points at port 8000.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        // Three items, and the middle one has no enclosure.
        byte[] feed = ("<rss><channel><title>Akhil</title>"
                + "<item><title>Episode 1</title><enclosure url=\"http://media.example.com:8000/e1.mp3\"/></item>"
                + "<item><title>News only</title></item>"
                + "<item><title>Episode 2</title><description>Second</description>"
                + "<enclosure url=\"http://media.example.com:8000/e2.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/podcast.xml", exchange -> {
            exchange.sendResponseHeaders(200, feed.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(feed);
            }
        });
        server.start();
        Playlist expanded;
        try {
            Audio352211_PlaylistManager.setPlaylist(new Playlist.PlaylistBuilder(PlaylistTest.FOLDER_211, "Podcast").build());
            sendAndWait("EXPAND", "PLAYLIST_EXPANDED");
            expanded = Audio352211_PlaylistManager.getPlaylist();
        } finally {
            // Stopped in finally so that port 8000 is freed even if the expand fails.
            server.stop(0);
        }
        // 4 = the 2 non-podcast tracks from the arrays plus the 2 episodes that have an enclosure;
        // the podcast entry and the item without an enclosure are left out.
        assertEquals(4, expanded.size());
        assertEquals("akhil_song_2.wav", expanded.getItemUri(1));
        assertEquals("http://media.example.com:8000/e1.mp3", expanded.getItemUri(2));
        assertEquals("Episode 2", expanded.getItem(3).title);
        assertEquals("Second", expanded.getItem(3).description);
        // The feed's episodes come in as URL sources.
        assertEquals(PlayableSource.URL, expanded.getItem(3).type);

        // With the server stopped the feed cannot be reached, so only the 2 array tracks remain.
        sendAndWait("EXPAND", "PLAYLIST_EXPANDED");
        expanded = Audio352211_PlaylistManager.getPlaylist();
        assertEquals(2, expanded.size());
        assertTrue(expanded.getItem(1).isAsset());
    }
}
