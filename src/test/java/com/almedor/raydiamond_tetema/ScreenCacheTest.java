/*
 * Runs each download and cache job against both screens. A real radio.RadioServer serves tracks on
 * its default port, an AndroidHost settles the services, and a Robolectric controller opens the
 * screen. Each test chooses a context-menu item on a row, then polls with waitFor until the row's
 * status text or a service state matches. Failing or slow servers are made by stopping the radio
 * and binding a bare socket server on the same port through serveBare. A restart is played by
 * destroying the activity and calling startHost again; sources records every data source a player
 * is given, which tells a cached copy from the remote stream.
 */
package com.almedor.raydiamond_tetema;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The download and cache jobs of both screens, done from a row's context menu as a user does them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenCacheTest {

    /** The row of the remote track (a .wav on the radio server) in both screens. */
    private static final int REMOTE = 2;

    /**
     * Each test runs once per screen class, and the class name labels each run in reports.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio488406.class}, {Audio488407.class}});
    }

    private final Class<? extends Activity> screenClass;
    /**
     * Filled by the MediaPlayer info provider set in startHost; copy-on-write so additions never
     * clash with the reads in assertions.
     */
    private final List<Object> sources = new CopyOnWriteArrayList<>();
    /**
     * Every client the bare server accepted, kept so stopServers can close them and end the
     * serving thread's writes.
     */
    private final List<Socket> bareClients = new CopyOnWriteArrayList<>();
    private radio.RadioServer radioServer;
    private ServerSocket bareServer;
    /**
     * Read by the serving thread on each accept, so a test can change the reply between two
     * requests, as serverErrorOrWebPageEndsInError does.
     */
    private volatile String bareAnswer;
    /**
     * A zero count lets the serving thread pass straight through; a test that sets a count of 1
     * keeps each reply open after its first bytes until it counts down.
     */
    private CountDownLatch hold = new CountDownLatch(0);
    private AndroidHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenCacheTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void startRadio() throws Exception {
        // A fresh radio on the default port before every test, then a host and player provider.
        this.radioServer = radio.RadioServer.start(radio.RadioServer.DEFAULT_PORT);
        startHost();
    }

    @After
    public void stopServers() throws IOException {
        // Closing the bare server ends its accept loop through the caught IOException, and closing
        // the clients ends any trickle.
        this.radioServer.stop();
        if (this.bareServer != null) {
            this.bareServer.close();
        }
        for (Socket client : this.bareClients) {
            client.close();
        }
    }

    @Test
    public void downloadedTrackIsKeptAcrossStartsAndCanBeDeleted() throws Exception {
        openScreen();
        // Group 12 on the remote row; the test then waits for the row to read Downloaded.
        choose(REMOTE, 12);
        waitFor("row shows Downloaded", () -> "Downloaded".equals(status(REMOTE)));
        File file = new File(cache().getFilePath(uri(REMOTE)));
        // The path the cache reports for the URI must be the one it builds from the file's name,
        // so the index and the file naming agree.
        assertEquals(cache().getCachedFilePath(file.getName()), file.getPath());
        // The part of the URI after its last slash names the stub the radio serves, so the cached
        // bytes are compared with that stub byte for byte.
        String name = uri(REMOTE).substring(uri(REMOTE).lastIndexOf('/') + 1);
        assertArrayEquals(Files.readAllBytes(new File("stubs/radio/" + name).toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(file.getName().endsWith(".wav"));
        // No .part file may remain once the download has finished.
        assertFalse(new File(file.getPath() + ".part").exists());

        // Leave the screen; next start (a fresh process) reads the saved index back.
        this.controller.pause().stop().destroy();
        // Settling after destroy gives the service time to write its index before the file is
        // checked.
        this.host.settle(1000);
        // audio_cache.dat must exist here, or the next host could not read the entry back.
        assertTrue(this.screen.getFileStreamPath("audio_cache.dat").isFile());
        // A new host and player provider stand in for a fresh process, while the app's files are
        // kept.
        startHost();
        openScreen();
        waitFor("row shows Downloaded after a restart", () -> "Downloaded".equals(status(REMOTE)));
        // No download was chosen after the restart, so this path can only come from the saved
        // index.
        assertEquals(file.getPath(), cache().getFilePath(uri(REMOTE)));

        // Group 19 on the downloaded row; the wait below expects the file gone and the row no
        // longer Downloaded.
        choose(REMOTE, 19);
        waitFor("file deleted", () -> !file.exists() && !"Downloaded".equals(status(REMOTE)));
        assertFalse(cache().hasFile(uri(REMOTE)));
        // After deletion the entry is still there, with state READY.
        assertEquals(CacheItem.CacheState.READY, cache().getItem(uri(REMOTE)).state);
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() throws Exception {
        openScreen();
        // Group 11 on a row not yet cached: playback is expected to start only after a download.
        choose(REMOTE, 11);
        waitFor("plays after the download", () -> audio().isPlaying());
        assertTrue(cache().hasFile(uri(REMOTE)));
        assertEquals(uri(REMOTE), audio().getCurrentItem().uri);
        // The recorded sources hold the cached file's path, so the player read the local copy.
        assertTrue(this.sources.contains(DataSource.toDataSource(cache().getFilePath(uri(REMOTE)))));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        openScreen();
        // Content-Length promises far more than the four bytes sent and trickle keeps the body
        // open, so the download stays running long enough to be cancelled.
        serveBare("HTTP/1.1 200 OK\r\nContent-Type: audio/x-wav\r\nContent-Length: 24044\r\n\r\nRIFF", true);
        choose(REMOTE, 12);
        waitFor("row shows Downloading", () -> "Downloading".equals(status(REMOTE)));
        // Group 13 is chosen while the row reads Downloading; afterwards neither the final file
        // nor its .part may exist.
        choose(REMOTE, 13);
        waitFor("row shows Cancelled", () -> "Cancelled".equals(status(REMOTE)));
        assertFalse(new File(cache().getFilePath(uri(REMOTE))).exists());
        assertFalse(new File(cache().getFilePath(uri(REMOTE)) + ".part").exists());
    }

    @Test
    public void cancelArrivingAfterTheDownloadEndedLeavesItDownloaded() throws Exception {
        openScreen();
        // A count of 1 keeps the bare server from going past the first four bytes until the cancel
        // has been issued.
        this.hold = new CountDownLatch(1);
        // Content-Length 5 with four bytes sent: once hold is released, the first trickled byte
        // completes the body.
        serveBare("HTTP/1.1 200 OK\r\nContent-Type: audio/x-wav\r\nContent-Length: 5\r\n\r\nRIFF", true);
        choose(REMOTE, 12);
        waitFor("row shows Downloading", () -> "Downloading".equals(status(REMOTE)));
        // Cancel is chosen; the download ends before the downloader gets the request.
        this.screen.onContextItemSelected(AndroidHost.contextItem(this.screen, REMOTE, 13));
        File file = new File(cache().getFilePath(uri(REMOTE)));
        this.hold.countDown();
        // Polls up to 100 times every 50 ms, about five seconds, for the finished file to appear.
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(50);
        }
        // The extra sleep and settle let the pending cancel arrive after completion; the row must
        // still read Downloaded.
        Thread.sleep(100);
        this.host.settle(1000);
        assertEquals("Downloaded", status(REMOTE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(uri(REMOTE)).state);
    }

    @Test
    public void downloadedFileDeletedWhileAwayIsCheckedAtTheNextStart() throws Exception {
        openScreen();
        choose(REMOTE, 12);
        waitFor("row shows Downloaded", () -> "Downloaded".equals(status(REMOTE)));
        File file = new File(cache().getFilePath(uri(REMOTE)));
        // Destroying and settling first saves the index with the entry Downloaded before the file
        // is removed outside the app.
        this.controller.pause().stop().destroy();
        this.host.settle(1000);
        assertTrue(file.delete());

        startHost();
        openScreen();
        // On the next start the missing file must be noticed, which hides the status view, so
        // status returns null.
        waitFor("row no longer shows Downloaded", () -> status(REMOTE) == null);
        assertFalse(cache().hasFile(uri(REMOTE)));
        // Tapping the row must then play from the remote URI, as the recorded source shows.
        row(REMOTE).performClick();
        waitFor("plays from the radio", () -> audio().isPlaying());
        assertTrue(this.sources.contains(DataSource.toDataSource(uri(REMOTE))));
    }

    @Test
    public void downloadAndPlayOfACachedTrackPlaysItAndEndsTheNotification() throws Exception {
        openScreen();
        choose(REMOTE, 12);
        waitFor("row shows Downloaded", () -> "Downloaded".equals(status(REMOTE)));
        // Group 11 on a row that is already cached plays it without a new download.
        choose(REMOTE, 11);
        waitFor("plays the cached copy", () -> audio().isPlaying());
        assertEquals(uri(REMOTE), audio().getCurrentItem().uri);
        assertTrue(this.sources.contains(DataSource.toDataSource(cache().getFilePath(uri(REMOTE)))));
        // The cache service's foreground state is expected to have been stopped by the time the
        // cached copy plays.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayReachesAPlaylistThePlayerDoesNotHold() throws Exception {
        // The other screen class is opened first, so the player already holds a playlist from a
        // different screen.
        Class<? extends Activity> other = this.screenClass == Audio488406.class ? Audio488407.class : Audio488406.class;
        ActivityController<? extends Activity> first = Robolectric.buildActivity(other).setup();
        this.screen = first.get();
        this.host.settle(5000);
        row(1).performClick();
        waitFor("the other screen plays", () -> audio().isPlaying());
        // The other screen is paused and stopped but not destroyed before this screen opens.
        first.pause().stop();

        openScreen();
        choose(REMOTE, 11);
        waitFor("plays this screen's track", () -> audio().isPlaying() && uri(REMOTE).equals(audio().getCurrentItem().uri));
        // The player's playlist must now have an id beginning with this screen's class name and a
        // slash, and its current index must be the chosen row.
        assertTrue(audio().getPlaylist().id.startsWith(this.screenClass.getSimpleName() + "/"));
        assertEquals(REMOTE, audio().getPlaylist().getCurrentIndex());
    }

    @Test
    public void serverErrorOrWebPageEndsInError() throws Exception {
        openScreen();
        // A 500 with an empty body and no trickle; the first request must end in Error.
        serveBare("HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n", false);
        choose(REMOTE, 12);
        waitFor("row shows Error after a 500", () -> "Error".equals(status(REMOTE)));

        // The reply is swapped before the second request: a 200 with a text/html type must also
        // end in Error, with the entry's state ERROR and no file or .part left.
        this.bareAnswer = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: 13\r\n\r\n<html></html>";
        choose(REMOTE, 12);
        waitFor("row shows Error after a web page", () -> "Error".equals(status(REMOTE))
                && cache().getItem(uri(REMOTE)).state == CacheItem.CacheState.ERROR);
        assertFalse(new File(cache().getFilePath(uri(REMOTE))).exists());
        assertFalse(new File(cache().getFilePath(uri(REMOTE)) + ".part").exists());
    }

    @Test
    public void rowMenuPlaysPausesRewindsAndStops() throws Exception {
        openScreen();
        // On row 0, group 14 is followed by playing, 16 by paused, 14 again by resuming, 18 by the
        // position falling below 1000 ms and 17 by stopped, as the waits and asserts check.
        choose(0, 14);
        waitFor("plays", () -> audio().isPlaying());
        choose(0, 16);
        waitFor("pauses", () -> audio().isPaused());
        choose(0, 14);
        waitFor("resumes", () -> audio().isPlaying());
        // Idling the main looper one second moves the shadow player on by 1000 ms, so the position
        // reaches at least 1000 before group 18 is chosen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(audio().getCurrentPosition() >= 1000);
        choose(0, 18);
        assertTrue(audio().getCurrentPosition() < 1000);
        choose(0, 17);
        waitFor("stops", () -> audio().isStopped());

        // Another row: only its saved position is reset.
        cache().setProgress(uri(1), 1500);
        choose(1, 18);
        assertEquals(0, cache().getItem(uri(1)).progress);
    }

    @Test
    public void screensOldCacheFileIsMergedOnce() throws Exception {
        // The remote file name differs per screen, so each run seeds its own track URI.
        String remote = this.screenClass == Audio488406.class ? "remote488406.wav" : "remote488407.wav";
        String uri = "http://localhost:8765/tracks/" + remote;
        String oldFile = this.screenClass.getSimpleName() + "_cache.dat";
        // The audio file sits at the cache's path for an old_ name and holds three bytes; its
        // parent directory may not exist yet.
        File audio = new File(cache().getCachedFilePath("old_" + remote));
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), new byte[] {1, 2, 3});
        // An AudioCacheMap with one finished DOWNLOADED entry is written under the screen's own
        // cache file name, in the app's file directory.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(uri, audio.getPath());
        old.setFinished(uri, true);
        old.setState(uri, CacheItem.CacheState.DOWNLOADED);
        File oldPath = cache().getFileStreamPath(oldFile);
        old.writeTo(oldPath);

        openScreen();
        // Waits until the row shows the old entry and the old file has been removed.
        waitFor("old entry shows", () -> "Downloaded".equals(status(REMOTE)) && !oldPath.exists());
        assertEquals(audio.getPath(), cache().getFilePath(uri));
        // The merge also leaves a true notfound_ flag for that file name in the AudioCacheService
        // preferences.
        assertTrue(cache().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + oldFile, false));
    }

    private void startHost() throws Exception {
        this.host = new AndroidHost();
        // Records each data source the player is given and reports every track as 2000 ms long
        // with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            this.sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
    }

    private void openScreen() throws Exception {
        // setup takes the screen through create, start and resume; the settle then lets the
        // services bind and the list load.
        this.controller = Robolectric.buildActivity(this.screenClass).setup();
        this.screen = this.controller.get();
        this.host.settle(5000);
    }

    /**
     * Stands in for the radio on its port: answers every request with bareAnswer (the given bytes
     * at first), then, once hold is released, ends the answer or trickles one more byte every
     * 100 ms (a slow download).
     */
    private void serveBare(String answer, boolean trickle) throws IOException {
        this.bareAnswer = answer;
        // The radio is stopped first so its port is free; reuse-address lets the bare server bind
        // while the old socket may still linger.
        this.radioServer.stop();
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        // Bound on loopback at the radio's default port, so the screens' remote URIs now reach
        // this server.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), radio.RadioServer.DEFAULT_PORT));
        this.bareServer = server;
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    this.bareClients.add(client);
                    OutputStream out = client.getOutputStream();
                    // ISO-8859-1 maps each char to one byte, so the Content-Length values count
                    // exactly the characters of the string.
                    out.write(this.bareAnswer.getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    // Returns at once for a zero count; otherwise blocks until the test counts
                    // down.
                    this.hold.await();
                    // trickle never changes, so a trickling reply ends only when its socket is
                    // closed, through the caught exception; without trickle the output is shut and
                    // the next client accepted.
                    while (trickle) {
                        Thread.sleep(100);
                        out.write(0);
                        out.flush();
                    }
                    client.shutdownOutput();
                }
            } catch (IOException | InterruptedException e) {
                // closed by the test
            }
        });
        // A daemon thread, so a loop blocked in accept or sleep never keeps the test JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Checks the condition, settles 100 ms at a time, and fails after ten seconds with the remote
     * row's status in the message.
     */
    private void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what + " (row status " + status(REMOTE) + ")", System.currentTimeMillis() < end);
            this.host.settle(100);
        }
    }

    private AudioCacheService cache() {
        return this.host.service(AudioCacheService.class);
    }

    private AudioService audio() {
        return this.host.service(AudioService.class);
    }

    /**
     * Fails with the row and group when the context menu has no item there, then settles 500 ms
     * after choosing.
     */
    private void choose(int position, int group) throws Exception {
        MenuItem item = AndroidHost.contextItem(this.screen, position, group);
        assertNotNull("no item in group " + group + " for row " + position, item);
        this.screen.onContextItemSelected(item);
        this.host.settle(500);
    }

    private String uri(int position) {
        return ((AudioListAdapter) list().getAdapter()).getItem(position).uri;
    }

    private String status(int position) {
        TextView status = row(position).findViewById(R.id.row_status);
        // Returns null when the status view is hidden, which the tests read as no status shown.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
    }

    private RecyclerView list() {
        return this.screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return AndroidHost.row(this.screen, position);
    }
}
