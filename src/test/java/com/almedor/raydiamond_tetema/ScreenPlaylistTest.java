/*
 * Drives the expandable screen Audio488407 under Robolectric against a local radio server and
 * checks how its playlist passes between expansion, the saved JSON file, the on-screen list and
 * AudioService. Each test opens the screen with open and then polls with waitFor, which keeps
 * calling AndroidHost.settle until a condition holds, usually the status that
 * Audio488407_PlaylistManager stores. saveUnexpanded writes a saved file straight from the
 * screen's resource arrays with a chosen age. Its five entries still hold the .m3u entry, while
 * expansion gives six rows, so the row count tells which list is on screen. The radio is started
 * per test and stopped in stopRadio.
 */
package com.almedor.raydiamond_tetema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The playlists are expanded, loaded, saved and refreshed from the screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreenPlaylistTest {

    /**
     * Name of the saved playlist inside the app's files directory; file, saved and saveUnexpanded
     * all resolve this same name.
     */
    private static final String FILE = "Audio488407_playlist.json";
    /**
     * One hour in milliseconds, subtracted from the saved timestamp: 25 * HOUR = 90000000 ms gives
     * a file the screen treats as stale, while a single HOUR gives one it loads as it is.
     */
    private static final long HOUR = 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null whenever no radio runs: open(false) never sets it and laterOpeningLoadsTheSavedPlaylist
     * clears it, which is why stopRadio checks it first.
     */
    private radio.RadioServer radioServer;
    /**
     * Created lazily by open, so a second open in the same test keeps the first host.
     */
    private AndroidHost host;
    /**
     * Controller of the most recently opened screen; list, adapter and refreshItem read their
     * views through it.
     */
    private ActivityController<? extends AndromoActivity> controller;

    @After
    public void stopRadio() {
        if (this.radioServer != null) {
            this.radioServer.stop();
        }
    }

    @Test
    public void firstOpeningExpandsTheRadioPlaylistAndSavesIt() throws Exception {
        open(true);
        waitFor(() -> status() == PlaylistStatus.SAVED);
        // Six rows means the .m3u entry was replaced by its expanded tracks; row 4 is the first of
        // them, a REMOTE item served by the local radio.
        assertEquals(6, list().getAdapter().getItemCount());
        AudioItem fromM3u = adapter().getItem(4);
        assertEquals(AudioItem.TrackType.REMOTE, fromM3u.type);
        assertEquals("Stand-in Remote Tone A", fromM3u.title);
        assertEquals("http://localhost:8765/tracks/remote488406.wav", fromM3u.uri);
        assertEquals(6, saved().size());
        // The refresh item's action view is the spinner, and it must be collapsed once the
        // automatic expansion has ended.
        assertFalse(refreshItem().isActionViewExpanded());
    }

    @Test
    public void laterOpeningLoadsTheSavedPlaylist() throws Exception {
        open(true);
        waitFor(() -> status() == PlaylistStatus.SAVED);
        // The first screen is fully destroyed and the host settles for 500 ms, so its pending work
        // runs while the radio is still up.
        this.controller.pause().stop().destroy();
        this.host.settle(500);
        // With the radio gone, an expansion would fail: the tracks listed come from the saved file.
        this.radioServer.stop();
        this.radioServer = null;
        open(false);
        // A loaded list sets the adapter without waiting on any expansion, so the test waits for
        // the adapter rather than for a status.
        waitFor(() -> list().getAdapter() != null);
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void aStaleSavedPlaylistFallsBackToExpanding() throws Exception {
        saveUnexpanded(25 * HOUR);
        open(true);
        waitFor(() -> status() == PlaylistStatus.SAVED);
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void refreshExpandsAgainAndTheListFollows() throws Exception {
        // One hour old is still fresh, so the screen loads these five unexpanded rows instead of
        // expanding.
        saveUnexpanded(HOUR);
        open(true);
        waitFor(() -> status() == PlaylistStatus.SAVED);
        assertEquals(5, list().getAdapter().getItemCount());

        shadowOf(this.controller.get()).clickMenuItem(R.id.refresh);
        // Right after the click the spinner is showing; the row count is read only after it
        // collapses, when the new expansion has reached the list.
        assertTrue(refreshItem().isActionViewExpanded());
        waitFor(() -> !refreshItem().isActionViewExpanded());
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void anExpansionEndingAfterLeavingTheScreenReachesTheAudioService() throws Exception {
        saveUnexpanded(HOUR);
        open(true);
        waitFor(() -> status() == PlaylistStatus.SAVED);
        AudioService audio = this.host.service(AudioService.class);
        assertEquals(5, audio.getPlaylist().size());
        shadowOf(this.controller.get()).clickMenuItem(R.id.refresh);
        // The screen is paused and stopped while the refresh is still running, so the six-item
        // list has to reach AudioService without the screen in front.
        this.controller.pause().stop();
        waitFor(() -> audio.getPlaylist().size() == 6);
    }

    @Test
    public void refreshBringingTheSameListKeepsTheCurrentTrack() throws Exception {
        open(true);
        waitFor(() -> status() == PlaylistStatus.SAVED);
        AudioService audio = this.host.service(AudioService.class);
        // Row 4 is the first expanded track; playing it makes index 4 the service's current track
        // before the refresh.
        AndroidHost.row(this.controller.get(), 4).performClick();
        waitFor(audio::isPlaying);

        shadowOf(this.controller.get()).clickMenuItem(R.id.refresh);
        waitFor(() -> !refreshItem().isActionViewExpanded());
        // The refresh brings the same six tracks, so the current index stays 4 and row 4 stays
        // selected; pressing next then has to reach row 5's uri.
        assertEquals(4, audio.getPlaylist().getCurrentIndex());
        assertTrue(AndroidHost.row(this.controller.get(), 4).isSelected());
        this.controller.get().findViewById(R.id.next).performClick();
        waitFor(() -> adapter().getItem(5).uri.equals(audio.getCurrentItem().uri));
    }

    @Test
    public void leavingTheScreenSavesIt() throws Exception {
        open(true);
        waitFor(() -> status() == PlaylistStatus.SAVED);
        // The file is deleted first, so its reappearance proves that pausing and stopping the
        // screen wrote it.
        assertTrue(file().delete());
        this.controller.pause().stop();
        waitFor(() -> file().exists());
        Playlist saved = saved();
        // This id is the same key that saveUnexpanded sets, which is what lets that file pass as
        // this screen's playlist.
        assertEquals("Audio488407/playlist_921451_702461_488407", saved.id);
        assertEquals(6, saved.size());
    }

    @Test
    public void anUnreadableM3uEndsInErrorExpandingAndTheSpinnerStops() throws Exception {
        // Without a radio the .m3u cannot be read: the status ends in ERROR_EXPANDING, a refresh
        // fails the same way, no adapter is set and nothing is saved.
        open(false);
        waitFor(() -> status() == PlaylistStatus.ERROR_EXPANDING);
        assertFalse(refreshItem().isActionViewExpanded());
        shadowOf(this.controller.get()).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem().isActionViewExpanded());
        waitFor(() -> !refreshItem().isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertNull(list().getAdapter());
        assertFalse(file().exists());
    }

    @Test
    public void theFixedScreenIsBuiltStraightFromItsArrays() throws Exception {
        // Audio488406 is the fixed screen: its list comes from the resource arrays, no playlist
        // manager is ever started and the toolbar has no refresh item.
        this.host = new AndroidHost();
        this.controller = Robolectric.buildActivity(Audio488406.class).setup();
        assertFalse(managerStarted());
        RecyclerView list = this.controller.get().findViewById(R.id.recycler);
        String[] titles = this.app.getResources().getStringArray(R.array.Audio488406_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        assertEquals(titles[3], adapter.getItem(3).title);
        assertTrue(adapter.getItem(0).isAsset());
        assertTrue(adapter.getItem(2).isRemote());
        assertTrue(adapter.getItem(3).type.isLiveStream());
        assertNull(((Toolbar) this.controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        this.controller.pause().stop();
        assertFalse(managerStarted());
    }

    private boolean managerStarted() {
        // Matches any started service whose class name ends in "_PlaylistManager", so it covers
        // every screen's manager.
        return shadowOf(this.app).getAllStartedServices().stream().anyMatch(
                intent -> intent.getComponent().getClassName().endsWith("_PlaylistManager"));
    }

    /** Opens the expandable screen, with or without the radio stand-in running. */
    private void open(boolean withRadio) throws Exception {
        // The radio has to be listening before setup, because the screen may begin expanding as
        // soon as it is created.
        if (withRadio) {
            this.radioServer = radio.RadioServer.start(radio.RadioServer.DEFAULT_PORT);
        }
        if (this.host == null) {
            this.host = new AndroidHost();
        }
        this.controller = Robolectric.buildActivity(Audio488407.class).setup();
        // The 500 ms settle lets the screen's first load or expansion get going before any test
        // condition is checked.
        this.host.settle(500);
    }

    /** Runs the app until the condition holds; fails after twenty seconds. */
    private void waitFor(BooleanSupplier condition) throws Exception {
        // Twenty-second deadline; the condition is checked before each 200 ms settle, and a
        // timeout message carries the current status so it shows where the playlist stopped.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out in " + status(), System.currentTimeMillis() < end);
            this.host.settle(200);
        }
    }

    /** Saves the screen's playlist as its arrays stand, .m3u entry included, dated ageMillis ago. */
    private void saveUnexpanded(long ageMillis) throws Exception {
        // ExpandTask only reads the arrays here and is never run, so the .m3u entry stays in the
        // list; LoadTask.save writes the file, and its "timestamp" is then rewritten to now minus
        // ageMillis.
        Playlist.ExpandTask arrays = new Playlist.ExpandTask(this.app);
        // Must equal the id the screen uses, or the screen would not take the file as its own
        // playlist.
        arrays.key = "Audio488407/playlist_921451_702461_488407";
        arrays.fromResources(this.app, R.array.Audio488407_track_files, R.array.Audio488407_track_titles,
                R.array.Audio488407_track_descriptions, R.array.Audio488407_track_types);
        new Playlist.LoadTask(arrays.build()).save(this.app, FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(file().toPath(), json.toString().getBytes("UTF-8"));
    }

    private Playlist saved() throws Exception {
        // Reads the file again from disk on every call, so it reflects the latest save rather than
        // the playlist in memory.
        Playlist.LoadTask task = new Playlist.LoadTask();
        task.load(this.app, FILE);
        return task.createPlaylist(this.app);
    }

    private File file() {
        return new File(this.app.getFilesDir(), FILE);
    }

    private PlaylistStatus status() {
        // Status that Audio488407_PlaylistManager stores, read through the app context, so it
        // stays readable after the screen is gone.
        return Audio488407_PlaylistManager.readStatus(this.app);
    }

    private MenuItem refreshItem() {
        // Null on a screen without a refresh item, as theFixedScreenIsBuiltStraightFromItsArrays
        // asserts for Audio488406.
        return ((Toolbar) this.controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private RecyclerView list() {
        return this.controller.get().findViewById(R.id.recycler);
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) list().getAdapter();
    }
}
