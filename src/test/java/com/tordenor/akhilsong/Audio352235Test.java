/*
 * Drives the Audio352235 screen with the AudioService it binds, checking its two rows, play and
 * pause through the shared playThenPause helper, and the track info dialog of its first asset
 * track. trackInfo() picks the item on row 0 and waits for the dialog to carry a title line. It
 * collects only the visible lines in a fixed order, so absent tags drop out of the list.
 */
package com.tordenor.akhilsong;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The 352235 screen as the app joins it: its tracks, playback and the track info of its asset tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio352235Test {

    private final Host host = new Host();

    private AudioService service;

    private Audio352235 activity;

    @Before
    public void open() {
        // Each source reports 60000 ms (60 s) with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = host.answerScreenBinds();
        activity = Robolectric.buildActivity(Audio352235.class).setup().get();
        // Tests begin only after the screen's cache has been loaded exactly once.
        host.until(() -> Host.sent(Audio352211Test.CACHE_LOADED) == 1);
    }

    /**
     * Picks Track info on the first row and waits for the info dialog.
     *
     * @return The dialog's shown texts (title, artist, album, year, SHOUTcast status, description).
     */
    private List<String> trackInfo() {
        host.pick(activity, 0, R.string.audio_context_menu_track_info);
        host.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text }) {
            TextView text = dialog.findViewById(id);
            if (text.getVisibility() == View.VISIBLE) {
                shown.add(text.getText().toString());
            }
        }
        return shown;
    }

    @Test
    public void opensWithItsTracksAndPlaysATappedTrack() {
        assertEquals(Arrays.asList("Akhil Song 1", "Akhil Song 2"), Host.rows(activity));
        Audio352211Test.playThenPause(host, service, activity, false);
    }

    @Test
    public void trackInfoShowsTheAssetsTags() {
        // the screen opens its own descriptor of the asset: give every descriptor one key
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Akhil");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // All three tags show between the title and the description, and the SHOUTcast line stays
        // hidden for an asset.
        assertEquals(Arrays.asList("Akhil Song 1", "Akhil", "Songs", "2020", "Song 1 of the album"), trackInfo());
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTheTracksOwnInfo() {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ((AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(0)).uri = "missing.wav";
        // With the first item's uri pointed at missing.wav, no tag is read, and only the title and
        // the description remain.
        assertEquals(Arrays.asList("Akhil Song 1", "Song 1 of the album"), trackInfo());
    }
}
