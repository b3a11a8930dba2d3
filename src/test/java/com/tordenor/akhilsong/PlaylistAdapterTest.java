/*
 * Checks the PlaylistAdapter on its own inside a RecyclerView fed by a playlist built from the
 * Audio352163 resource arrays. The tap callback records the indices it receives, and the
 * context-menu callback does nothing. The title views are found by text, and tapping the parent of
 * the second title must report index 1.
 */
package com.tordenor.akhilsong;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The track list: one row per track, a tap reaches the screen with the track's index.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheTitlesAndATapGivesTheIndex() {
        Playlist playlist = new Playlist.PlaylistBuilder("Audio352163/playlist_823543_702461_352163", "Songs")
                .fromResources(Host.app(), R.array.Audio352163_track_files, R.array.Audio352163_track_titles,
                        R.array.Audio352163_track_descriptions, R.array.Audio352163_track_types)
                .build();
        List<Integer> clicks = new ArrayList<>();
        RecyclerView recycler = new RecyclerView(Host.app());
        recycler.setLayoutManager(new LinearLayoutManager(Host.app()));
        // The second argument collects the tapped indices, and the third is an empty context-menu
        // callback.
        recycler.setAdapter(new PlaylistAdapter(Host.app(), clicks::add, (menu, index) -> { },
                playlist, R.layout.audio_list_row_audio352163));

        ArrayList<View> titles = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the string, so both titles are found.
        recycler.findViewsWithText(titles, "Akhil Song", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, titles.size());
        assertEquals("Akhil Song 1", ((TextView) titles.get(0)).getText().toString());
        assertEquals("Akhil Song 2", ((TextView) titles.get(1)).getText().toString());

        ((View) titles.get(1).getParent()).performClick();
        // The parent of the title is the row holding the tap listener, and row 1 reports index 1.
        assertEquals(List.of(1), clicks);
    }
}
