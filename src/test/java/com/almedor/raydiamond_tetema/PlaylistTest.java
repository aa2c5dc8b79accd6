package com.almedor.raydiamond_tetema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String KEY = "Audio488406/playlist_921451_702461_488406";

    private RadioServer radio;

    @After
    public void stopRadio() {
        if (this.radio != null) {
            this.radio.stop();
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The Audio488406 screen's playlist, built as its onCreate builds it: 4 tracks. */
    private static Playlist screenPlaylist() {
        Playlist.ExpandTask task = new Playlist.ExpandTask(context());
        task.key = KEY;
        return task.fromResources(context(), R.array.Audio488406_track_files, R.array.Audio488406_track_titles,
                R.array.Audio488406_track_descriptions, R.array.Audio488406_track_types).build();
    }

    private String radioUrl(String path) throws IOException {
        this.radio = RadioServer.start(0);
        return "http://localhost:" + this.radio.port() + path;
    }

    private static Playlist.ExpandTask expandTask() {
        return new Playlist.ExpandTask("Audio488407/playlist_921451_702461_488407", "Radio");
    }

    @Test
    public void screenPlaylistIsBuiltFromTheTrackArrays() {
        Playlist playlist = screenPlaylist();

        assertEquals(KEY, playlist.id);
        assertEquals("Audio488406", playlist.folder);
        assertEquals(4, playlist.size());
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).isRemote());
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertFalse(Playlist.isExpandable(context(), R.array.Audio488406_track_types, R.array.Audio488406_track_files));
        assertTrue(Playlist.isExpandable(context(), R.array.Audio488407_track_types, R.array.Audio488407_track_files));
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        Playlist playlist = screenPlaylist();
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.setCurrentIndex(3);
        assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousButtonsWrap() {
        Playlist playlist = screenPlaylist();
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());

        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsCurrentTrackFirstAndPlaysEachTrackOnce() {
        Playlist playlist = screenPlaylist();
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(4, played.size());

        // wrapping back from the last in shuffle order reaches the track the order began with
        playlist.next(Playlist.AdvanceReason.MANUAL);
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
        long before = System.currentTimeMillis();
        new Playlist.LoadTask(playlist).save(context(), "Audio488406_playlist.json");

        Playlist.LoadTask load = new Playlist.LoadTask();
        load.load(context(), "Audio488406_playlist.json");
        assertFalse(load.hasError());
        assertTrue(load.timestamp >= before && load.timestamp <= System.currentTimeMillis());
        Playlist loaded = load.createPlaylist(context());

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
        new Playlist.LoadTask().load(context(), "Audio488406_playlist.json");
    }

    @Test
    public void loadingDamagedFileFailsWithIOException() throws IOException {
        try (FileOutputStream out = context().openFileOutput("Audio488406_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\": ".getBytes("UTF-8"));
        }
        Playlist.LoadTask load = new Playlist.LoadTask();
        try {
            load.load(context(), "Audio488406_playlist.json");
            fail();
        } catch (FileNotFoundException e) {
            fail("a present file is not NOT_FOUND");
        } catch (IOException e) {
            assertTrue(load.hasError());
        }
        assertNull(load.createPlaylist(context()));
    }

    @Test
    public void expandReplacesM3uEntryWithItsTracks() throws IOException {
        String m3u = radioUrl("/playlist.m3u");
        Playlist.ExpandTask task = expandTask();

        Playlist expanded = task.expand(new String[] {"song1.wav", m3u},
                new String[] {"First Song", "Radio Playlist"},
                new String[] {"A tone", "The tracks the radio server lists"},
                new String[] {"asset", "playlist"}).getPlaylist();

        assertFalse(task.isRunning());
        assertEquals("Audio488407/playlist_921451_702461_488407", expanded.id);
        assertEquals("Audio488407", expanded.folder);
        assertEquals(3, expanded.size());
        assertEquals("song1.wav", expanded.getUri(0));
        assertEquals("Stand-in Remote Tone A", expanded.getItem(1).title);
        assertEquals("http://localhost:" + this.radio.port() + "/tracks/remote488406.wav", expanded.getUri(1));
        assertTrue(expanded.getItem(1).isRemote());
        assertEquals("Stand-in Remote Tone B", expanded.getItem(2).title);
    }

    @Test
    public void failingM3uGivesNoPlaylist() throws IOException {
        Playlist.ExpandTask task = expandTask();

        Playlist expanded = task.expand(new String[] {radioUrl("/error")}, new String[] {"Radio Playlist"},
                new String[] {""}, new String[] {"playlist"}).getPlaylist();

        assertNull(expanded);
        assertFalse(task.isCancelled());
        assertFalse(task.isRunning());
    }

    @Test
    public void cancelledExpandGivesNoPlaylist() throws IOException {
        Playlist.ExpandTask task = expandTask();
        task.cancel();

        Playlist expanded = task.expand(new String[] {"song1.wav", radioUrl("/playlist.m3u")},
                new String[] {"First Song", "Radio Playlist"}, new String[] {"", ""},
                new String[] {"asset", "playlist"}).getPlaylist();

        assertTrue(task.isCancelled());
        assertNull(expanded);
    }

    @Test
    public void trackSurvivesParcel() {
        AudioItem item = screenPlaylist().getItem(2);
        item.artist = "Radio";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);

        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());

        assertTrue(AudioItem.areEqual(item, copy));
        assertEquals("Radio", copy.artist);
        parcel.recycle();
    }
}
