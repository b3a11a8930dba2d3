/*
 * Checks that SetRingtoneService copies a bundled asset track into the shared Ringtones folder and
 * makes it the default ringtone, or broadcasts an error when the asset is missing. Each test
 * starts the service with an intent carrying the track, its asset folder and the ringtone type. It
 * then reads back the first broadcast action the app sent. The success test also compares the
 * stored copy byte for byte with the asset and checks its MediaStore row.
 */
package com.tordenor.akhilsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.List;

/**
 * Set as ringtone: the asset track is copied to Ringtones and becomes the default ringtone.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The asset folder the track is read from; the service gets it as AUDIO_FOLDER, and the test
     * opens the same path to compare bytes.
     */
    private static final String FOLDER = "Audio352239/playlist_823543_702461_352239";

    private final Host host = new Host();

    /** Starts the service for the asset track and returns the action it broadcasts. */
    private String setRingtone(String file) {
        Intent intent = new Intent(Host.app(), SetRingtoneService.class)
                .putExtra("com.tordenor.akhilsong.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem(file, "Akhil Song 1", "", PlayableSource.ASSET))
                .putExtra("com.tordenor.akhilsong.SetRingtoneService.AUDIO_FOLDER", FOLDER)
                .putExtra("com.tordenor.akhilsong.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Host.app().startService(intent);
        // The broadcast list is read once, before waiting, and the condition below is checked
        // against this same reference.
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        host.until(() -> !sent.isEmpty());
        // Only the first broadcast counts, so any later ones the service sends are ignored.
        return sent.get(0).getAction();
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        assertEquals("com.tordenor.akhilsong.SetRingtoneService.RINGTONE_SET", setRingtone("akhil_song_1.wav"));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_RINGTONE);
        assertEquals("content://media/external/audio/media", ringtone.toString().replaceFirst("/[0-9]+$", ""));
        try (InputStream asset = Host.app().getAssets().open(FOLDER + "/akhil_song_1.wav");
                InputStream copy = Host.app().getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        try (Cursor row = Host.app().getContentResolver().query(ringtone, new String[] {
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
            row.moveToFirst();
            // Column 0 is IS_RINGTONE and column 1 is RELATIVE_PATH, so "1 Ringtones/" means the
            // row is flagged as a ringtone and stored under Ringtones/.
            assertEquals("1 Ringtones/", row.getInt(0) + " " + row.getString(1));
        }
    }

    @Test
    public void missingAssetIsAnError() {
        assertEquals("com.tordenor.akhilsong.SetRingtoneService.ERROR", setRingtone("missing.wav"));
    }
}
