/*
 * Drives AudioService with started action intents while it plays a playlist built from the
 * Audio352163 resource arrays. Every source is given a 100 ms duration and no preparation delay,
 * so each track prepares on idle and ends once the looper is advanced 150 ms. run clears the
 * recorded broadcasts, starts one action with an optional track index, waits until the service is
 * no longer preparing, and returns the STATE_CHANGED states in the order they were sent. The tests
 * cover the transport actions, what completion does under each repeat mode, and a source the
 * player refuses.
 */
package com.tordenor.akhilsong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * AudioService bound and driven by its action intents, playing the 352163 screen's asset tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Host host = new Host();

    private AudioService service;

    private Playlist playlist;

    @Before
    public void bindWithPlaylist() {
        // A duration of 100 ms is kept below the 150 ms that completeLastTrack idles for.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The bind is answered and the instance returned; the playlist is then set on it directly,
        // with no screen involved.
        service = host.answerBind(new Intent("com.tordenor.akhilsong.audio.action.START", null, Host.app(),
                AudioService.class), AudioService.class);
        playlist = PlaylistTest.build("Audio352163/playlist_823543_702461_352163", R.array.Audio352163_track_files,
                R.array.Audio352163_track_titles, R.array.Audio352163_track_descriptions, R.array.Audio352163_track_types);
        service.setPlaylist(playlist);
    }

    /**
     * Starts the action and runs the main looper until no track is preparing.
     *
     * @return The states broadcast meanwhile.
     */
    private List<String> run(String action, Integer index) {
        // Clearing first means states() sees only the broadcasts caused by this action.
        shadowOf(Host.app()).clearBroadcastIntents();
        Intent intent = new Intent(action, null, Host.app(), AudioService.class);
        if (index != null) {
            intent.putExtra("com.tordenor.akhilsong.extra.TRACK_INDEX", index);
        }
        Host.app().startService(intent);
        // until delivers the intent before its first check, so an action that never enters
        // Preparing, such as pause, returns right after delivery.
        host.until(() -> service.getPlaybackState() != AudioService.PlaybackState.Preparing);
        return states();
    }

    private static List<String> states() {
        return shadowOf(Host.app()).getBroadcastIntents().stream()
                .filter(i -> "com.tordenor.akhilsong.broadcast.STATE_CHANGED".equals(i.getAction()))
                .map(i -> i.getStringExtra("com.tordenor.akhilsong.extra.STATE")).collect(Collectors.toList());
    }

    private static String broadcast(String name, String extra) {
        // Returns the extra of the first matching broadcast, or null when none was sent since the
        // last clear.
        return shadowOf(Host.app()).getBroadcastIntents().stream()
                .filter(i -> ("com.tordenor.akhilsong.broadcast." + name).equals(i.getAction()))
                .map(i -> i.getStringExtra("com.tordenor.akhilsong.extra." + extra)).findFirst().orElse(null);
    }

    @Test
    public void playPauseResumeNextAndPrevious() {
        // -1 until a track has been prepared.
        assertEquals(-1, service.getDuration());
        // Index 1 is the second track, which matches the now-playing text checked next.
        assertEquals(Arrays.asList("Preparing", "Playing"), run(service.getPlayAction(), 1));
        assertEquals("Akhil Song 2", broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(100, service.getDuration());

        assertEquals(Arrays.asList("Paused"), run(service.getPauseAction(), null));
        // Only Playing follows a pause, so the paused track resumes without being prepared again.
        assertEquals(Arrays.asList("Playing"), run(service.getPlayAction(), 1));

        // Previous moves from index 1 to 0, and the new track is prepared again.
        assertEquals(Arrays.asList("Preparing", "Playing"), run(service.getPreviousAction(), null));
        assertEquals("Akhil Song 1", service.getNowPlayingText());
        // Next moves back from 0 to 1.
        run(service.getNextAction(), null);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Stopped"), run(service.getStopAction(), null));
    }

    /**
     * Plays the last track to its end with the repeat mode.
     */
    private List<String> completeLastTrack(Playlist.RepeatMode mode) {
        service.setRepeatMode(mode);
        run(service.getPlayAction(), 1);
        // Clearing after run leaves only the states caused by the completion.
        shadowOf(Host.app()).clearBroadcastIntents();
        // 150 ms passes the 100 ms duration, so the completion fires while idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        host.until(() -> service.getPlaybackState() != AudioService.PlaybackState.Preparing);
        return states();
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // ONE_TRACK replays index 1, ALL_TRACKS wraps from the last track to 0, and OFF stops with
        // the index left at 1.
        assertEquals(Arrays.asList("Preparing", "Playing"), completeLastTrack(Playlist.RepeatMode.ONE_TRACK));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), completeLastTrack(Playlist.RepeatMode.ALL_TRACKS));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Stopped"), completeLastTrack(Playlist.RepeatMode.OFF));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void refusedSourceBroadcastsTheErrorAndStops() {
        // No media info for any source, so the shadow player refuses whichever source is set.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        List<String> states = run(service.getPlayAction(), 0);
        assertEquals("Stopped", states.get(states.size() - 1));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        String error = broadcast("ERROR", "ERROR_MESSAGE");
        // The error message starts with the title of track 0.
        assertEquals(true, error != null && error.startsWith("Akhil Song 1"));
    }
}
