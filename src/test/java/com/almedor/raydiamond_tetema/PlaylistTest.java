/*
 * Checks Playlist under Robolectric: the shuffle order and its wraparound, saving to and loading
 * back from an app-private JSON file, and the two ways loading can fail. Every playlist comes from
 * screenPlaylist, which expands the Audio488406 resource arrays under the fixed KEY. The saved
 * file is then read by a separate no-argument LoadTask.
 */
package com.almedor.raydiamond_tetema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Id under which the screen's tracks are expanded; the save/load test expects the loaded
     * folder to read Audio488406, the part of this key before the slash.
     */
    private static final String KEY = "Audio488406/playlist_921451_702461_488406";

    private static Context context() {
        // Robolectric builds a fresh application for each test, so the absent-file test never sees
        // the file the save test wrote.
        return RuntimeEnvironment.getApplication();
    }

    /** The Audio488406 screen's playlist, built as its onCreate builds it: 4 tracks. */
    private static Playlist screenPlaylist() {
        // The key is set on the task before fromResources and build, so the built playlist is made
        // under KEY; the four arrays are read in parallel, one entry per track.
        Playlist.ExpandTask task = new Playlist.ExpandTask(context());
        task.key = KEY;
        return task.fromResources(context(), R.array.Audio488406_track_files, R.array.Audio488406_track_titles,
                R.array.Audio488406_track_descriptions, R.array.Audio488406_track_types).build();
    }

    @Test
    public void shuffleKeepsCurrentTrackFirstAndPlaysEachTrackOnce() {
        Playlist playlist = screenPlaylist();
        // Index 2 is used because the sequential order never starts there, so keeping it first
        // shows the shuffle took effect.
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // AUTOMATIC advances return false at the end of the shuffle order; every index seen must
        // be new, so a final count of four proves each track came exactly once.
        while (playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(4, played.size());

        // wrapping back from the last in shuffle order reaches the track the order began with
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // Unlike the AUTOMATIC steps, the MANUAL one above still moves past the end of the order.
        assertEquals(2, playlist.getCurrentIndex());
        // the order starts with track 2, so it differs from the sequential one
        assertFalse(playlist.hasSameOrder(screenPlaylist()));
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTrackModesAndTime() throws IOException {
        Playlist playlist = screenPlaylist();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Taken just before saving, so the loaded timestamp can be bounded between this value and
        // the time after loading.
        long before = System.currentTimeMillis();
        // A LoadTask built around a playlist writes it out; the no-argument LoadTask below reads
        // the same file name back.
        new Playlist.LoadTask(playlist).save(context(), "Audio488406_playlist.json");

        Playlist.LoadTask load = new Playlist.LoadTask();
        load.load(context(), "Audio488406_playlist.json");
        assertFalse(load.hasError());
        assertTrue(load.timestamp >= before && load.timestamp <= System.currentTimeMillis());
        Playlist loaded = load.createPlaylist(context());

        // Besides isSameAs, each item, the current index, the repeat mode and the shuffle order
        // are compared one by one.
        assertTrue(loaded.isSameAs(playlist));
        assertEquals(playlist.size(), loaded.size());
        for (int i = 0; i < playlist.size(); i++) {
            assertTrue(AudioItem.areEqual(playlist.getItem(i), loaded.getItem(i)));
        }
        assertEquals("Audio488406", loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.hasSameOrder(playlist));
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAbsentFileThrowsFileNotFound() throws IOException {
        // Nothing was saved in this test, so load must throw the FileNotFoundException subtype
        // rather than a general IOException.
        new Playlist.LoadTask().load(context(), "Audio488406_playlist.json");
    }

    @Test
    public void loadingDamagedFileFailsWithIOException() throws IOException {
        try (FileOutputStream out = context().openFileOutput("Audio488406_playlist.json", Context.MODE_PRIVATE)) {
            // A truncated JSON object: the file exists, so loading must fail with a plain
            // IOException.
            out.write("{\"id\": ".getBytes("UTF-8"));
        }
        Playlist.LoadTask load = new Playlist.LoadTask();
        try {
            load.load(context(), "Audio488406_playlist.json");
            // Reaching this line means load accepted the damaged file.
            fail();
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught first because it subclasses IOException; otherwise
            // the next catch would also accept it.
            fail("a present file is not NOT_FOUND");
        } catch (IOException e) {
            assertTrue(load.hasError());
        }
        // After a failed load, createPlaylist gives no playlist.
        assertNull(load.createPlaylist(context()));
    }
}
