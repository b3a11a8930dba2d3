/*
 * Tests AudioCacheService through its action intents, with downloads served by a local HttpServer.
 * Host.service returns the same instance that Host.runStartedServices hands the intents to, so the
 * tests can read its state directly after each broadcast. Each test starts an action and then
 * waits in Host.until for a broadcast under BROADCAST or for a status. The cases are a download
 * followed by a refused HTML overwrite, cancelling mid-download, deleting a cached file, and
 * saving the cache so that a fresh service instance loads it.
 */
package com.tordenor.akhilsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the intent actions; an action name such as "DOWNLOAD" is appended to it.
     */
    private static final String ACTION = "com.tordenor.akhilsong.AudioCache.action.";

    /**
     * Prefix of the broadcasts the service sends, counted with Host.sent.
     */
    private static final String BROADCAST = "com.tordenor.akhilsong.AudioCache.broadcast.";

    private final Host host = new Host();

    private HttpServer server;

    /**
     * Volatile because the server's handler thread reads it while the test thread changes it
     * between two downloads.
     */
    private volatile String contentType = "audio/mpeg";

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        // Tests that never call serve leave the server null.
        if (server != null) {
            server.stop(0);
        }
    }

    private static void start(String action, String extra, String value) {
        // Robolectric only queues the intent, and it runs when Host.until or runStartedServices
        // delivers it.
        Host.app().startService(new Intent(ACTION + action, null, Host.app(), AudioCacheService.class).putExtra(extra, value));
    }

    /**
     * Serves the song on 127.0.0.1, as the content type of the moment, in chunks of one byte.
     *
     * @return The song's URL.
     */
    private String serve(int bytes, long msPerByte) throws Exception {
        // Port 0 lets the system pick a free port, so tests never clash over one.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/songs/akhil.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The declared length equals the bytes written, so the response is complete only after
            // the whole loop.
            exchange.sendResponseHeaders(200, bytes);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < bytes; i++) {
                    out.write(i);
                    out.flush();
                    // Flushing and sleeping per byte stretches a download to bytes × msPerByte,
                    // which is how the cancel test keeps one running.
                    Thread.sleep(msPerByte);
                }
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
        });
        server.start();
        // Only the port comes from the running server; the path matches the context created above.
        return "http://media.example.com:" + server.getAddress().getPort() + "/songs/akhil.mp3";
    }

    @Test
    public void downloadsAudioAndRefusesHtml() throws Exception {
        String uri = serve(3, 0);
        AudioCacheService service = host.service(AudioCacheService.class);

        start("DOWNLOAD", "com.tordenor.akhilsong.extra.FROM_URI", uri);
        host.until(() -> Host.sent(BROADCAST + "DOWNLOADED") > 0);
        // The service, not the test, decides where the file goes, and the next assertion checks
        // that it is the cache directory.
        File file = new File(service.getFilePath(uri));
        assertTrue(service.getItem(uri).downloaded);
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        // All 3 served bytes reached the file.
        assertEquals(3, file.length());

        // Downloaded again over the existing file, now served as a web page: refused.
        contentType = "text/html; charset=utf-8";
        // Built by hand rather than through start, because it carries a second extra.
        Intent again = new Intent(ACTION + "DOWNLOAD", null, Host.app(), AudioCacheService.class);
        again.putExtra("com.tordenor.akhilsong.extra.FROM_URI", uri);
        again.putExtra("com.tordenor.akhilsong.extra.OVERWRITE", true);
        Host.app().startService(again);
        // The file from the first download is already there, so the ERROR state is what marks the
        // refusal.
        host.until(() -> Host.sent(BROADCAST + "ERROR") > 0);
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // 400 bytes at 50 ms each take about 20 seconds, longer than the 10 seconds that until
        // waits, so the download is still running when it is cancelled.
        String uri = serve(400, 50);
        AudioCacheService service = host.service(AudioCacheService.class);
        start("DOWNLOAD", "com.tordenor.akhilsong.extra.FROM_URI", uri);
        // The cancel must come after the download has begun, or there is nothing running to stop.
        host.until(() -> service.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

        // Called on the instance directly rather than through an intent.
        service.cancelDownload(uri);
        host.until(() -> service.getStatus(uri) == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isCached(uri));
        // A cancelled download leaves neither a cache entry nor a partial file behind.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownload() throws Exception {
        // Never fetched, because the file is made locally below.
        String uri = "http://media.example.com:8000/songs/akhil.mp3";
        AudioCacheService service = host.service(AudioCacheService.class);
        File file = new File(service.createFilePath(uri));
        // The cache directory may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Registering the path and the downloaded flag makes the file look like a finished
        // download, which DELETE then removes.
        service.setFilePath(uri, file.getPath());
        service.setDownloaded(uri, true);

        start("DELETE", "com.tordenor.akhilsong.extra.FROM_URI", uri);
        host.until(() -> Host.sent(BROADCAST + "DELETED") > 0);
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).downloaded);
    }

    @Test
    public void cacheSurvivesTheService() {
        String uri = "http://media.example.com:8000/songs/akhil.mp3";
        AudioCacheService service = host.service(AudioCacheService.class);
        // The same file name is used for the save below and for the fresh load.
        service.requestCacheFile("Audio352191_cache.dat");
        // No file yet: an empty cache is loaded.
        host.until(() -> Host.sent(BROADCAST + "LOADED") > 0);
        // The path is only recorded and does not have to exist.
        service.setFilePath(uri, "/sdcard/akhil.mp3");
        service.setDownloaded(uri, true);
        start("SAVE_CACHE", "com.tordenor.akhilsong.extra.FILENAME", "Audio352191_cache.dat");
        host.until(() -> Host.sent(BROADCAST + "SAVED") > 0);

        // A new Host has an empty map of running services, so the service created from it is a
        // second instance, and only the saved file can carry the entry across.
        Host device = new Host();
        AudioCacheService fresh = device.service(AudioCacheService.class);
        fresh.requestCacheFile("Audio352191_cache.dat");
        // Loading is asynchronous, so the test waits until the entry appears.
        device.until(() -> fresh.isCached(uri));
        assertEquals("/sdcard/akhil.mp3", fresh.getFilePath(uri));
    }
}
