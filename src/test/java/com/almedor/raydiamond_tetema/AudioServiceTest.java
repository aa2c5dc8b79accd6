/*
 * Drives AudioService directly through a ServiceController with started intents, as the screen's
 * buttons would. Each test checks the service's state, now-playing text, foreground notification
 * and the local broadcasts it sends. setUp registers the two bundled WAV assets and the stream URL
 * with Robolectric's MediaPlayer by their durations, records every broadcast in order, and builds
 * the Audio488406 playlist from resources. The remote track at index 2 is not registered, so
 * opening it fails. Tests move the main looper's clock forward to play tracks to their end.
 */
package com.almedor.raydiamond_tetema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService started with the screens' intents; the decoder is Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The prefix of every action and extra name the service uses.
     */
    private static final String P = "com.almedor.raydiamond_tetema.";
    /**
     * The playlist's key, used both when building the playlist and as the PLAYLIST_ID extra.
     */
    private static final String ID = "Audio488406/playlist_921451_702461_488406";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the broadcasts in the order they were sent; trackEndFollowsTheRepeatMode clears it
     * between cases.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // What the device's decoder reports: an asset source is named by its offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The different durations, 2000 and 3000 ms, let a test tell which asset was opened.
        registerAsset("Audio488406/track1.wav", 2000);
        registerAsset("Audio488406/track2.wav", 3000);
        // Index 3 of the playlist, the stream, gets 2000 ms so that its end comes inside a 2 s
        // advance.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/stream"),
                new ShadowMediaPlayer.MediaInfo(2000, 0));

        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // With the default category in the filter, broadcasts that carry it still match, as well
        // as those that carry no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // key and ownerClassName must be set before building; the owner class comes back as the
        // target of the notification's content intent.
        Playlist.ExpandTask task = new Playlist.ExpandTask(app);
        task.key = ID;
        task.ownerClassName = Audio488406.class.getName();
        // Four parallel arrays give the tracks, by index: 0 Morning Tone, 1 Evening Tone
        // (track2.wav), 2 Remote Tone and 3 Live Radio, the stream.
        playlist = task.fromResources(app, R.array.Audio488406_track_files, R.array.Audio488406_track_titles,
                R.array.Audio488406_track_descriptions, R.array.Audio488406_track_types).build();
        // Only created, never bound: tests hand the playlist to the service directly.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    private void registerAsset(String path, int duration) throws IOException {
        long offset;
        // The descriptor is opened only to learn the asset's offset, and is closed at once.
        try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
            offset = fd.getStartOffset();
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + offset), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    private void start(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves the extra out, as the pause, next and previous intents do.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        // The start id is always 1; the tests do not depend on it.
        controller.withIntent(intent).startCommand(0, 1);
        // Running posted work lets each call return only after the intent's effects and broadcasts
        // have happened.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> sent(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + name).equals(intent.getAction())) {
                // With no extra, the action name is listed, so the broadcasts can be counted;
                // String.valueOf turns states and numbers into text, such as "Playing" or "500".
                values.add(extra != null ? String.valueOf(intent.getExtras().get(P + "extra." + extra)) : name);
            }
        }
        return values;
    }

    @Test
    public void playsPausesAndResumesAnAssetTrack() {
        service.setPlaylist(playlist);
        start(service.getActionPlay(), 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.isReady());
        // Track index 1 is registered as 3000 ms long.
        assertEquals(3000, service.getDuration()); // track2.wav was opened
        assertEquals("Evening Tone", service.getNowPlayingText());
        assertEquals(List.of("Evening Tone"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(List.of("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        assertEquals(List.of("TRACK_CHANGED"), sent("TRACK_CHANGED", null));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio488406.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Moves the looper's clock 1 s forward, and the shadow player's position follows that
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        start(service.getActionPause(), -1);
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        int position = service.getCurrentPosition();
        assertTrue(position >= 1000);

        // The play button sends the current index: the paused track goes on where it was.
        start(service.getActionPlay(), 1);
        assertTrue(service.isPlaying());
        // At least the paused position, since the clock has not moved since the pause.
        assertTrue(service.getCurrentPosition() >= position); // not started again from 0

        service.seekTo(500);
        idle();
        assertEquals(List.of("500"), sent("POSITION_CHANGED", "SEEK_POSITION"));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        // The cases run one after another on the same service; each starts the given track afresh.
        service.setPlaylist(playlist);
        // {repeat mode, track that ends, track after it (-1 = stopped)}
        Object[][] cases = {
                {Playlist.RepeatMode.ONE_TRACK, 0, 0},
                {Playlist.RepeatMode.OFF, 0, 1},
                {Playlist.RepeatMode.OFF, 3, -1},
                {Playlist.RepeatMode.ALL_TRACKS, 3, 0},
        };
        for (Object[] c : cases) {
            service.setRepeatMode((Playlist.RepeatMode) c[0]);
            start(service.getActionPlay(), (Integer) c[1]);
            // Cleared after the start, so only the broadcasts caused by the track's end are
            // compared.
            broadcasts.clear();
            // 2000 ms is the length of both tracks that end here, track 0 and the stream, so each
            // reaches its end inside this advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            int expected = (Integer) c[2];
            String label = c[0] + " after " + c[1];
            if (expected < 0) {
                assertTrue(label, service.isStopped());
                assertEquals(label, List.of("Stopped"), sent("STATE_CHANGED", "STATE"));
            } else {
                // The playlist's index is the one the service moves, so it shows which track
                // followed.
                assertEquals(label, expected, playlist.getCurrentIndex());
                assertEquals(label, List.of("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
                assertEquals(label, playlist.getItem(expected), service.getCurrentItem());
            }
        }
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        service.setPlaylist(playlist);
        start(service.getActionPlay(), 3);
        // With the repeat mode left at its default, next moves from the last track to the first,
        // and previous from the first back to the last.
        start(service.getActionNext(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Morning Tone", service.getNowPlayingText());
        start(service.getActionPrevious(), -1);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        // The stream reports -1 even though the decoder gives it 2000 ms.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void aTrackTheDecoderCannotOpenReportsAnError() {
        service.setPlaylist(playlist);
        start(service.getActionPlay(), 2); // the remote track: no decoder info registered for it

        assertTrue(service.isStopped());
        assertEquals("Unable to play Remote Tone", service.getNowPlayingText());
        assertEquals(List.of("Unable to play Remote Tone"), sent("ERROR", "ERROR_MESSAGE"));
        assertEquals(List.of("Stopped"), sent("STATE_CHANGED", "STATE"));
        // -1 when no track is loaded.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void aDecoderErrorWhilePlayingStopsWithAnError() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // The error comes 500 ms into playback; 1 and 0 are the what and extra codes passed to the
        // error listener.
        info.scheduleErrorAtOffset(500, 1, 0);
        // Replaces the stream's info from setUp, for this test only.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/stream"), info);
        service.setPlaylist(playlist);
        start(service.getActionPlay(), 3);
        assertTrue(service.isPlaying());

        // 600 ms passes the error point but stops short of the stream's 2000 ms end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(service.isStopped());
        assertEquals(List.of("Unable to play Live Radio"), sent("ERROR", "ERROR_MESSAGE"));
        assertFalse(service.isReady());
    }

    @Test
    public void playWithALoadIntentWaitsForItsPlaylist() {
        // Registered here so that the remote track can open once its playlist arrives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/tracks/remote488406.wav"),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // As Audio488406 builds it for "download and play".
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", ID);
        Intent load = Audio488406_PlaylistManager.createLoadIntent(app, "Audio488406_playlist.json");
        // The load intent reaches the service wrapped in a PendingIntent, which the service sends
        // instead of playing.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        idle();

        // The sent PendingIntent shows up as a started service, and nothing plays yet.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        assertTrue(service.isStopped());

        // A playlist under a different key: the waiting play ignores it.
        Playlist other = new Playlist("Audio488407/playlist_921451_702461_488407", List.of(playlist.getItem(0)));
        AudioService.onPlaylistLoaded(other);
        idle();
        assertTrue(service.isStopped());

        // The key matches PLAYLIST_ID, so the waiting play of index 2 goes ahead.
        AudioService.onPlaylistLoaded(playlist);
        idle();
        assertTrue(service.isPlaying());
        assertEquals(playlist, service.getPlaylist());
        assertEquals("Remote Tone", service.getCurrentItem().title);
    }
}
