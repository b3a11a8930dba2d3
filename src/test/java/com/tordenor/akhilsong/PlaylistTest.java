/*
 * Tests Playlist itself: building from the resource arrays, which screens have an expandable
 * entry, moving forward and back under each repeat mode, and shuffling with the three comparison
 * methods. build and build211 are package-level helpers that the other tests reuse. build sets the
 * builder's path before reading the four arrays, so the folder becomes both audioFolder and id.
 */
package com.tordenor.akhilsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The 352211 folder, which the built playlist uses as both its folder and its id.
     */
    static final String FOLDER_211 = "Audio352211/playlist_823543_702461_352211";

    static Playlist build(String folder, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
        // The path must be set before fromResources and build, since the checks below expect it as
        // the folder and id.
        builder.path = folder;
        return builder.fromResources(Host.app(), files, titles, descriptions, types).build();
    }

    static Playlist build211() {
        return build(FOLDER_211, R.array.Audio352211_track_files, R.array.Audio352211_track_titles,
                R.array.Audio352211_track_descriptions, R.array.Audio352211_track_types);
    }

    @Test
    public void screenArraysMakeThePlaylistAndOnlyThePodcastOneIsExpandable() {
        Playlist pl = build211();
        assertEquals(3, pl.size());
        assertEquals(FOLDER_211, pl.audioFolder);
        assertEquals(FOLDER_211, pl.id);
        assertEquals("akhil_song_2.wav", pl.getItemUri(1));
        assertEquals(PlayableSource.ASSET, pl.getItem(0).type);
        assertEquals(PlayableSource.PODCAST, pl.getItem(2).type);
        // The podcast entry points at port 8000, which the manager test's feed server listens on.
        assertEquals("http://media.example.com:8000/podcast.xml", pl.getItemUri(2));

        // Each row pairs one screen's types array with its files array; none of these five is
        // expandable.
        int[][] arrays = {{R.array.Audio352163_track_types, R.array.Audio352163_track_files},
                {R.array.Audio352171_track_types, R.array.Audio352171_track_files},
                {R.array.Audio352191_track_types, R.array.Audio352191_track_files},
                {R.array.Audio352235_track_types, R.array.Audio352235_track_files},
                {R.array.Audio352239_track_types, R.array.Audio352239_track_files}};
        for (int[] a : arrays) {
            assertFalse(Playlist.isExpandable(Host.app(), a[0], a[1]));
        }
        assertTrue(Playlist.isExpandable(Host.app(), R.array.Audio352211_track_types, R.array.Audio352211_track_files));
    }

    @Test
    public void advanceAndPreviousWrapOnlyWhenRepeatingAllTracks() {
        Playlist pl = build211();
        pl.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, previous at index 0 reports false and leaves the index where it was.
        assertFalse(pl.previous());
        assertEquals(0, pl.getCurrentIndex());
        pl.setCurrentIndex(2);
        // At the last index (2), a manual advance without ALL_TRACKS is refused.
        assertFalse(pl.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, pl.getCurrentIndex());

        pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2, then to 1.
        assertTrue(pl.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, pl.getCurrentIndex());
        assertTrue(pl.previous());
        assertEquals(2, pl.getCurrentIndex());
        assertTrue(pl.previous());
        assertEquals(1, pl.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndTheThreeComparisonsDiffer() {
        Playlist a = build211();
        Playlist b = build211();
        Playlist.init();
        // Two builds from the same arrays match in content and order but are different instances.
        assertTrue(a.isSamePlaylist(b) && a.hasSameOrder(b));
        assertFalse(a.isSameInstance(b));
        assertTrue(a.isSameInstance(a));
        assertFalse(a.isSamePlaylist(null));

        b.setCurrentIndex(1);
        AudioItem current = b.getCurrentItem();
        // Shuffles at most 50 times, stopping at the first order that differs, and each shuffle
        // must keep the same current item object.
        for (int i = 0; i < 50 && b.hasSameOrder(a); i++) {
            b.shuffle();
            assertSame(current, b.getCurrentItem());
        }
        assertFalse(b.hasSameOrder(a));
        // A shuffled copy is still the same playlist, since only the order differs.
        assertTrue(b.isSamePlaylist(a));

        // The same arrays under another folder give the same order, but isSamePlaylist tells the
        // two playlists apart.
        Playlist other = build("Audio352163/playlist_823543_702461_352163", R.array.Audio352211_track_files,
                R.array.Audio352211_track_titles, R.array.Audio352211_track_descriptions, R.array.Audio352211_track_types);
        assertTrue(other.hasSameOrder(a));
        assertFalse(other.isSamePlaylist(a));
    }
}
