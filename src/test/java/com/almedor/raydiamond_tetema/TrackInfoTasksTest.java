/*
 * Checks what StreamInfoTask, AssetInfoTask and UrlInfoTask hand their listener. Every task goes
 * through lookUp, which builds it around a listener, executes it and waits for the single result.
 * Stream tests give the task a /stream URL and expect the figures read from /7.html on that host,
 * served by RadioServer or by servePage's one-page HttpServer; the asked and hold latches let a
 * test pause that page mid-request. Asset and URL tests register tags or an exception with
 * ShadowMediaMetadataRetriever for the data source the task opens.
 */
package com.almedor.raydiamond_tetema;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private static final String ASSET = "Audio488406/track1.wav";
    private RadioServer radio;
    private HttpServer page;
    /**
     * Counted down once the page handler receives a request, which tells the cancel test that the
     * task is already inside its background work.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    /**
     * A count of 0 lets the handler answer at once; the cancel test swaps in a count of 1 so the
     * response waits. The handler reads the field per request, so the swap only has to come before
     * the request.
     */
    private CountDownLatch hold = new CountDownLatch(0);

    @After
    public void tearDown() {
        if (this.radio != null) this.radio.stop();
        if (this.page != null) this.page.stop(0);
    }

    /** Runs the task and returns what it handed its listener (fails if it never called it). */
    private static <P> ItemResult lookUp(Function<MetadataListener, TrackInfoTask<P>> make, P param)
            throws InterruptedException {
        // called separates a listener handed null, which the null-result tests expect, from a
        // listener never called, which fails the assert after 15 s.
        CountDownLatch called = new CountDownLatch(1);
        AtomicReference<ItemResult> result = new AtomicReference<>();
        TrackInfoTask<P> task = make.apply(r -> { result.set(r); called.countDown(); });
        task.execute(param);
        assertTrue("listener not called", called.await(15, TimeUnit.SECONDS));
        return result.get();
    }

    /** A figures page at http://localhost:port/7.html with the given body line; returns the stream URL. */
    private String servePage(String body) throws Exception {
        this.page = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only /7.html is answered and a request for the returned /stream URL would get 404, so a
        // passing test shows the task reads the figures page of the stream's host.
        this.page.createContext("/7.html", ex -> {
            this.asked.countDown();
            try {
                this.hold.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] data = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        });
        this.page.start();
        return "http://localhost:" + this.page.getAddress().getPort() + "/stream";
    }

    @Test
    public void streamInfoReadsTheRadioFiguresPage() throws Exception {
        this.radio = RadioServer.start(0);
        ItemResult result = lookUp(StreamInfoTask::new, "http://localhost:" + this.radio.port() + "/stream");
        // 100 and 64 are RadioServer's MAX_LISTENERS and BITRATE, the title is its SONG_TITLE, and
        // the second field, read as online, is always 1 there.
        assertEquals(1, result.online);
        assertEquals(0, result.currentListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(64, result.bitrate);
        assertEquals("Stand-in Radio - Test Tone", result.getSongTitle());
    }

    @Test
    public void songTitleIsTheRestOfTheLineCommasIncluded() throws Exception {
        // Fields in order: current 3, online 1, peak 7, max 50, unique 5, bitrate 64; the title is
        // everything after the sixth comma, so its own commas stay and &amp; comes back as &.
        String url = servePage("3,1,7,50,5,64,Crosby, Stills &amp; Nash - Suite, Part 1");
        ItemResult result = lookUp(StreamInfoTask::new, url);
        assertEquals(3, result.currentListeners);
        assertEquals(7, result.peakListeners);
        assertEquals(5, result.uniqueListeners);
        assertEquals("Crosby, Stills & Nash - Suite, Part 1", result.getSongTitle());
    }

    @Test
    public void garbledFiguresPageGivesNull() throws Exception {
        // One comma and no numeric fields, so the line can't be split into figures and the task
        // hands over null rather than a partial result.
        assertNull(lookUp(StreamInfoTask::new, servePage("Stream is up, 3 listeners")));
    }

    @Test
    public void unreachableStreamGivesNull() throws Exception {
        this.radio = RadioServer.start(0);
        // Starting then stopping leaves a port with nothing listening, so the connection is
        // refused; radio is set to null so tearDown doesn't stop it again.
        int port = this.radio.port();
        this.radio.stop();
        this.radio = null;
        assertNull(lookUp(StreamInfoTask::new, "http://localhost:" + port + "/stream"));
    }

    @Test
    public void cancelledTaskDoesNotCallItsListener() throws Exception {
        this.hold = new CountDownLatch(1);
        String url = servePage("1,1,1,10,1,128,Song");
        AtomicBoolean called = new AtomicBoolean();
        CountDownLatch finished = new CountDownLatch(1);
        // AsyncTask calls onCancelled(result) instead of onPostExecute once a task is cancelled,
        // so this override marks that the task has finished.
        StreamInfoTask task = new StreamInfoTask(r -> called.set(true)) {
            @Override
            protected void onCancelled(ItemResult result) {
                finished.countDown();
            }
        };
        task.execute(url);
        assertTrue(this.asked.await(15, TimeUnit.SECONDS));
        task.cancel(false);
        this.hold.countDown();
        long deadline = System.currentTimeMillis() + 15000;
        // onCancelled arrives through the main looper, so the loop idles it and polls every 20 ms
        // for up to 15 s; releasing hold just before lets the blocked request complete.
        while (finished.getCount() > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            finished.await(20, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, finished.getCount());
        assertFalse(called.get());
    }

    /**
     * Tags for an asset as the screens open it (getAssets().openFd): the retriever's key for a
     * file descriptor is the descriptor's identity plus the offset, so the test keys descriptors
     * by offset alone, which tells the assets in the resource APK apart.
     */
    @Test
    public void assetInfoReadsTheTagsOfTheAssetFile() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        // Built the same way the retriever builds its key for setDataSource(fd, offset, length),
        // so the tags below are stored under the key the task's lookup will use.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tone One");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
        // A second openFd gives a new descriptor with the same start offset, and the transform set
        // above maps both to the same key.
        ItemResult result = lookUp(AssetInfoTask::new,
                RuntimeEnvironment.getApplication().getAssets().openFd(ASSET));
        assertEquals("Tone One", result.title);
        assertEquals("Sox", result.artist);
        assertEquals("Tones", result.album);
        assertEquals("2024", result.year);
    }

    @Test
    public void assetWithoutTagsGivesAResultWithoutTags() throws Exception {
        ItemResult result = lookUp(AssetInfoTask::new, RuntimeEnvironment.getApplication().getAssets().openFd(ASSET));
        assertNotNull(result);
        assertNull(result.title);
        assertNull(result.artist);
        assertNull(result.album);
        assertNull(result.year);
    }

    @Test
    public void urlInfoReadsTheTagsOfTheWebFile() throws Exception {
        String url = "http://localhost:8765/tracks/remote488406.wav";
        // The shadow answers from what is registered for this URL string, so nothing has to be
        // listening on 8765.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Stand-in");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "2023");
        ItemResult result = lookUp(UrlInfoTask::new, url);
        assertEquals("Stand-in", result.artist);
        assertEquals("2023", result.year);
        assertNull(result.title);
    }

    @Test
    public void retrieverFailureGivesNull() throws Exception {
        String url = "http://localhost:8765/tracks/remote488407.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Stand-in");
        // The registered exception makes the retriever throw when given this source, so the artist
        // added above is never read and the task hands over null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("bad file"));
        assertNull(lookUp(UrlInfoTask::new, url));
    }
}
