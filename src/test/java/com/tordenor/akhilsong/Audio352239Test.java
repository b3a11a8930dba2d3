/*
 * Robolectric tests of the Audio352239 screen wired to a live AudioService and cache service
 * through Host. Setup gives every media source a 60-second duration, answers both binds, builds
 * the activity and waits for the first cache-loaded broadcast. The tests then check the two rows
 * and playback through the helper in Audio352211Test, the share item of the context menu, and the
 * notification-sound item, which runs a started service and is checked by querying the default
 * notification URI.
 */
package com.tordenor.akhilsong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

/**
 * The 352239 screen as the app joins it: playback, share of a track and set as notification sound.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio352239Test {

    private final Host host = new Host();

    private AudioService service;

    private Audio352239 activity;

    @Before
    public void open() {
        // The zero preparation delay lets prepare finish as soon as the main looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The binds must be registered before setup, because the activity calls bindService while
        // it is created and an unanswered bind never connects.
        service = host.answerScreenBinds();
        activity = Robolectric.buildActivity(Audio352239.class).setup().get();
        // The activity's cache request is delivered inside until, which also runs started
        // services, so the loaded broadcast appears there.
        host.until(() -> Host.sent(Audio352211Test.CACHE_LOADED) == 1);
    }

    @Test
    public void tappedTrackPlaysAndTheTimeBlinksWhilePausedFromTheContextMenu() {
        assertEquals(Arrays.asList("Akhil Song 1", "Akhil Song 2"), Host.rows(activity));
        Audio352211Test.playThenPause(host, service, activity, true);
    }

    @Test
    public void contextMenuSharesTheTrack() {
        // Row 0 is "Akhil Song 1", which the share text below must name.
        host.pick(activity, 0, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Akhil Song 1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackBecomesTheNotificationSound() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.pick(activity, 1, R.string.audio_context_menu_notification_sound);
        // The ringtone work runs in a started service, so the default URI can be queried only
        // after its broadcast is seen.
        host.until(() -> Host.sent("com.tordenor.akhilsong.SetRingtoneService.RINGTONE_SET") == 1);
        try (Cursor row = activity.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(activity,
                RingtoneManager.TYPE_NOTIFICATION), new String[] { MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION }, null, null, null)) {
            row.moveToFirst();
            // Row 1 is the second track, and the 1 is the IS_NOTIFICATION flag read as an int.
            assertEquals("Akhil Song 2 1", row.getString(0) + " " + row.getInt(1));
        }
    }
}
