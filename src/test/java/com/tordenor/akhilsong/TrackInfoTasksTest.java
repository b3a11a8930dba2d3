/*
 * Exercises the two track-info jobs: HtmlTrackInfoTask, which reads a stream server's status page,
 * and AssetInfoTask, which reads tags of a bundled track. A local HttpServer, started before and
 * stopped after each test, answers /7.html with whatever status and page the test has just set.
 * Both tasks report through callbacks that append to one list, in order. HtmlTrackInfoTask errors
 * go in as "code url" strings, and TrackInfo results go in as objects.
 */
package com.tordenor.akhilsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The track-info jobs: SHOUTcast status of a live stream, tags of an asset track.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private final Host host = new Host();

    /**
     * Callback results in arrival order: TrackInfo objects or "code url" strings.
     */
    private final List<Object> calls = new ArrayList<>();

    private HttpServer server;

    /**
     * HTTP status the handler answers with; each test sets it before fetching.
     */
    private int status;

    /**
     * Body the handler sends; it must be set before the first request, or getBytes fails on null.
     */
    private String page;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context matches request paths beginning with /7.html.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
    }

    /** Runs the task on the stream URL and waits for its final onTrackInfoFound. */
    private void fetch(String streamUrl) {
        // Cleared so that index 0 always refers to this fetch, even when one test fetches several
        // times.
        calls.clear();
        new HtmlTrackInfoTask(new HtmlTrackInfoTask.DownloadCallback() {
            @Override
            public void onTrackInfoFound(TrackInfo info) {
                calls.add(info);
            }

            @Override
            public void onTrackInfoError(String url, int code) {
                calls.add(code + " " + url);
            }
        }).execute(streamUrl);
        // Errors are reported before the final TrackInfo, so waiting for the last entry to be a
        // TrackInfo ensures the error string is already in the list.
        host.until(() -> !calls.isEmpty() && calls.get(calls.size() - 1) instanceof TrackInfo);
    }

    @Test
    public void statusLineOfTheStreamsServerLandsInTrackInfo() {
        status = 200;
        // The fields are read in order: 12 current, 1 status, 30 peak, 100 max, 9 unique
        // listeners, and bitrate 128. The rest, "Akhil - Live, again", is the title with its comma
        // kept.
        page = "<html><body>12,1,30,100,9,128,Akhil - Live, again</body></html>";
        fetch("http://media.example.com:" + server.getAddress().getPort() + "/stream;");
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("12 1 30 100 9 128 Akhil - Live, again", info.currentListeners + " " + info.streamStatus + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
                + " " + info.getSongTitle());
    }

    @Test
    public void failuresReportTheirCodeAndTheUrlThenTheEmptyInfo() throws Exception {
        String url = "http://media.example.com:" + server.getAddress().getPort() + "/";
        status = 200;
        page = "<html><body>Not a SHOUTcast server</body></html>";
        fetch(url);
        // Code -1 is reported for a page that is not a status line, -3 for an HTTP error status,
        // and -2 for a port with no listener; each is followed by the shared empty TrackInfo.
        assertEquals("-1 " + url, calls.get(0));
        assertSame(TrackInfo.empty(), calls.get(1));

        // Only the status changes; the page from the previous fetch is sent again.
        status = 404;
        fetch(url);
        assertEquals("-3 " + url, calls.get(0));
        assertSame(TrackInfo.empty(), calls.get(1));

        int closedPort;
        // Binds a free port and closes it at once, so the URL points at a port with nothing
        // listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        url = "http://media.example.com:" + closedPort + "/";
        fetch(url);
        assertEquals("-2 " + url, calls.get(0));
        assertSame(TrackInfo.empty(), calls.get(1));
    }

    @Test
    public void assetInfoReadsArtistAlbumAndYear() throws Exception {
        AssetFileDescriptor afd = Host.app().getAssets().openFd("Audio352163/playlist_823543_702461_352163/akhil_song_1.wav");
        // The shadow retriever returns metadata only for a data source equal to this key, so the
        // descriptor, offset and length must match what the task hands the retriever.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Akhil");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // The list's add serves as the callback, so the single TrackInfo lands at index 0.
        new AssetInfoTask(calls::add).execute(afd);
        host.until(() -> !calls.isEmpty());
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Akhil Songs 2020", info.artist + " " + info.album + " " + info.year);
    }
}
