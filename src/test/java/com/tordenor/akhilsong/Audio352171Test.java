/*
 * Drives the Audio352171 screen with the AudioService it binds, covering its three rows, playback
 * of a tapped track, and the track info of the live stream. The screen builds that track info from
 * a status page served here on loopback port 8000. text() and trackInfo() are static so other
 * screen tests can reuse them to read dialog lines and to open and close the info dialog.
 */
package com.tordenor.akhilsong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The 352171 screen (two asset songs and a live stream) as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio352171Test {

    private final Host host = new Host();

    private AudioService service;

    private Audio352171 activity;

    private HttpServer server;

    @Before
    public void open() {
        // Each source reports a 100 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        service = host.answerScreenBinds();
        activity = Robolectric.buildActivity(Audio352171.class).setup().get();
        host.runStartedServices();
    }

    @After
    public void stopServer() {
        // Only the live test starts a server, and stopping it here frees port 8000 for the next
        // test.
        if (server != null) {
            server.stop(0);
        }
    }

    static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // Hidden lines read as empty, so a test can compare a line the dialog leaves out with an
        // empty string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * Shows the track's info and closes the dialog with OK.
     *
     * @return The dialog's view.
     */
    static View trackInfo(Activity activity, Host host, int index) {
        host.pick(activity, index, R.string.audio_context_menu_track_info);
        // A progress dialog shows while the info is read, so the wait is for a showing dialog of
        // another kind.
        host.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(R.id.scrollview);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing with OK before returning leaves no dialog open for the next call, which waits on
        // the latest dialog again.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric prepares a managed dialog only when it creates it (a device prepares it on every show).
        activity.removeDialog(2);
        return view;
    }

    @Test
    public void opensWithItsTracksAndPlaysATappedTrack() {
        assertEquals("Akhil Radio", activity.getTitle().toString());
        assertEquals("Akhil Song 1", text(Host.row(activity, 0), R.id.row_title));
        assertEquals("The live stream", text(Host.row(activity, 2), R.id.row_description));

        Host.row(activity, 1).performClick();
        host.until(() -> service.isPlaying());
        assertEquals("Akhil Song 2", service.getCurrentItem().title);
        assertEquals("Akhil Song 2", text(activity.findViewById(R.id.music_controls), R.id.track_title));
    }

    @Test
    public void liveTrackInfoShowsTheListenersOrOnceBadTheTracksOwnText() throws Exception {
        // The handler runs on the server's thread, so the count is atomic, and the page sits in a
        // one-element array that the handler reads and the test can swap.
        AtomicInteger asked = new AtomicInteger();
        String[] page = {"<html><body>12,1,30,100,9,128,Akhil - Live Song</body></html>"};
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        View info = trackInfo(activity, host, 2);
        // From the page's comma-separated status, 12, 30, 100, 9 and 128 fill listeners, peak,
        // max, unique and bitrate, and the last field is appended to the title.
        assertEquals("Akhil Radio Live\n\nAkhil - Live Song", text(info, R.id.title_text));
        assertEquals("Server online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));

        page[0] = "<html><body>Welcome</body></html>";
        // With a page that is not a status line, the stream title and the status are left out and
        // the track's own description shows. This runs twice, so the second pass covers the
        // remembered URL.
        for (int i = 0; i < 2; i++) {
            info = trackInfo(activity, host, 2);
            assertEquals("Akhil Radio Live", text(info, R.id.title_text));
            assertEquals("", text(info, R.id.shoutcast_text));
            assertEquals("The live stream", text(info, R.id.description_text));
        }
        // The page that is not the status line is asked once, then the screen remembers the stream's URL.
        assertEquals(2, asked.get());
    }
}
