/*
 * Drives playback through both screens' UI under Robolectric. Each test starts a radio.RadioServer
 * on its default port, builds the screen and lets an AndroidHost settle before acting. Taps, menu
 * choices and seek bar changes go to the screen, the host settles, and the test reads back the
 * controls, toast text, shared preferences or the AudioService it gets from the host. Time moves
 * only when the main looper is idled, which advances the shadow player's position and the blink of
 * the paused time. The radio is stopped after each test so the next can bind the same port.
 */
package com.almedor.raydiamond_tetema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The playback jobs of both screens, as a user does them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {

    /**
     * Each test runs once per screen class, named after it in reports.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio488406.class}, {Audio488407.class}});
    }

    private final Class<? extends Activity> screenClass;
    private radio.RadioServer radioServer;
    private AndroidHost host;
    private Activity screen;

    public ScreenPlaybackTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void openScreen() throws Exception {
        this.radioServer = radio.RadioServer.start(radio.RadioServer.DEFAULT_PORT);
        this.host = new AndroidHost();
        // setup takes the screen through create, start and resume before the host settles.
        this.screen = Robolectric.buildActivity(this.screenClass).setup().get();
        this.host.settle(5000);
    }

    @After
    public void stopRadio() {
        this.radioServer.stop();
    }

    @Test
    public void opensWithTitleControlsAndTracks() {
        Toolbar toolbar = this.screen.findViewById(R.id.toolbar);
        assertEquals(this.screenClass == Audio488406.class ? "Audio 488406" : "Audio 488407", toolbar.getTitle().toString());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        // Nothing has played yet, so the title shows the no_track string.
        assertEquals(this.screen.getString(R.string.no_track), text(R.id.track_title));
        // The expandable screen lists the two tracks of the radio's .m3u in place of its playlist entry.
        assertEquals(this.screenClass == Audio488406.class ? 4 : 6, list().getAdapter().getItemCount());
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollow() throws Exception {
        row(0).performClick();
        this.host.settle(2000);
        assertEquals(titleOf(0), text(R.id.track_title));
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, this.screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:02", text(R.id.time_total));
        // One second of main-looper time advances playback, so the current time reads 0:01 and the
        // seek bar's progress, in milliseconds, reaches 1000.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) this.screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
        assertTrue(row(0).isSelected());
    }

    @Test
    public void theLiveStreamPlaysWithANotificationThatOpensTheScreen() throws Exception {
        // Row 3 is expected to be a stream in both screens' lists.
        row(3).performClick();
        this.host.settle(2000);
        assertEquals(titleOf(3), text(R.id.track_title));
        assertTrue(audioService().isStreaming());
        // The last foreground notification's content intent is unwrapped to the Intent it would
        // start: it must open this screen's class with fromNotification true.
        Intent opened = shadowOf(shadowOf(audioService()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(this.screenClass.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
        row(0).performClick();
        this.host.settle(2000);
        // One second is played before pausing, so the resume can later be checked by a position of
        // at least 1000 ms.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        this.screen.findViewById(R.id.pause).performClick();
        this.host.settle(2000);
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        View time = this.screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Half a second of looper time must flip the current-time view's visibility while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());

        this.screen.findViewById(R.id.play).performClick();
        this.host.settle(2000);
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.pause).getVisibility());
        // After play the blinking stops with the time view visible.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(audioService().isPlaying());
        assertTrue(audioService().getCurrentPosition() >= 1000);
    }

    @Test
    public void stopFromTheButtonAndTheOptionsMenu() throws Exception {
        row(1).performClick();
        this.host.settle(2000);
        this.screen.findViewById(R.id.stop).performClick();
        this.host.settle(2000);
        assertTrue(audioService().isStopped());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        // Stopping resets the shown time to 0:00.
        assertEquals("0:00", text(R.id.time_current));

        row(1).performClick();
        this.host.settle(2000);
        // The options menu item with the same id as the button also stops playback.
        shadowOf(this.screen).clickMenuItem(R.id.stop);
        this.host.settle(2000);
        assertTrue(audioService().isStopped());
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceOrMoveTheCurrentRow() throws Exception {
        // The service holds another screen's playlist: only the list's current row moves.
        Playlist.ExpandTask other = new Playlist.ExpandTask(this.screen);
        // A playlist built from the task alone under an unrelated key makes the service's playlist
        // differ from this screen's.
        other.key = "Other/playlist";
        audioService().setPlaylist(other.build());
        this.screen.findViewById(R.id.next).performClick();
        this.screen.findViewById(R.id.next).performClick();
        this.host.settle(1000);
        // Two next presses end on row 1 and one prev on row 0, while nothing starts playing.
        assertTrue(row(1).isSelected());
        this.screen.findViewById(R.id.prev).performClick();
        this.host.settle(1000);
        assertTrue(row(0).isSelected());

        // Once a row of this screen plays, next and prev change the playing track and keep it
        // playing.
        row(0).performClick();
        this.host.settle(2000);
        this.screen.findViewById(R.id.next).performClick();
        this.host.settle(2000);
        assertEquals(titleOf(1), text(R.id.track_title));
        this.screen.findViewById(R.id.prev).performClick();
        this.host.settle(2000);
        assertEquals(titleOf(0), text(R.id.track_title));
        assertTrue(audioService().isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        row(0).performClick();
        this.host.settle(2000);
        SeekBar seekBar = this.screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 1500 ms shows as
        // 0:01 because the time is shown in whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        this.host.settle(1000);
        assertTrue(audioService().getCurrentPosition() >= 1500);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusAreKept() throws Exception {
        // The first repeat tap turns to repeating the current song and the first shuffle tap turns
        // shuffle on; both are saved at once under REPEAT_MODE and PLAYLIST_MODE.
        this.screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(this.screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        this.screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(this.screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) this.screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        Toolbar toolbar = this.screen.findViewById(R.id.toolbar);
        // The options menu is rebuilt and the looper idled so its check marks follow the saved
        // modes.
        this.screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());

        // Choosing the menu items directly writes the same preferences as the buttons.
        this.screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.repeat_mode_all));
        this.screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.shuffle_mode_off));
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void sharesFromTheOptionsMenuAndFromARow() throws Exception {
        row(0).performClick();
        this.host.settle(2000);
        shadowOf(this.screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(this.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to " + titleOf(0), shared.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing row 2 from its context menu, group 4, adds the row's URI after its title, unlike
        // the options-menu share of the playing track.
        this.screen.onContextItemSelected(contextItem(2, 4));
        shared = shadowOf(this.screen).getNextStartedActivity();
        AudioItem remote = adapter().getItem(2);
        assertEquals("Listening to " + remote.title + " " + remote.uri, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        // Nothing has been played in this test, so there is no current track to go to.
        shadowOf(this.screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(this.screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorAsTitle() throws Exception {
        AudioItem remote = adapter().getItem(2);
        // The shadow player throws an IOException for row 2's URI, so tapping it must show Unable
        // to play with the title and leave the play button visible.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote.uri), new IOException("unsupported format"));
        row(2).performClick();
        this.host.settle(2000);
        assertEquals("Unable to play " + remote.title, text(R.id.track_title));
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
    }

    private AudioService audioService() {
        return this.host.service(AudioService.class);
    }

    private android.content.SharedPreferences prefs() {
        // The screens' modes are read from this preferences file, in private mode.
        return this.screen.getSharedPreferences("com.almedor.raydiamond_tetema.AudioActivity", Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return ((TextView) this.screen.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return this.screen.findViewById(R.id.recycler);
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) list().getAdapter();
    }

    private String titleOf(int position) {
        return adapter().getItem(position).title;
    }

    private View row(int position) {
        return AndroidHost.row(this.screen, position);
    }

    private MenuItem contextItem(int position, int group) {
        MenuItem item = AndroidHost.contextItem(this.screen, position, group);
        assertNotNull("no item in group " + group, item);
        return item;
    }
}
