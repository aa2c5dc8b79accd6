/*
 * Runs once per screen class and opens a row's track info through context-menu group 6. It checks
 * the progress dialog and then the info dialog, or the error shown instead, for an asset with
 * tags, a remote file, the live stream and a failing lookup. ManagedDialogs makes every Activity
 * use Android's own showDialog and removeDialog, so the tests see dismissal, re-preparation and
 * recreation as the platform does them. A local radio answers the stream lookups; one test swaps
 * it for heldPage, an HTTP server on the same port that holds its answer until released. awaitTrue
 * keeps the app settling until a dialog condition holds.
 */
package com.almedor.raydiamond_tetema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import radio.RadioServer;

/** Track info from a row's context menu (group 6), on both screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
// The (empty) extra package gives this class a sandbox of its own, where every Activity gets the shadow below.
@Config(shadows = ScreenTrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.almedor.raydiamond_tetema.sandbox")
public class ScreenTrackInfoTest {

    /**
     * Android's own managed dialogs: Robolectric's stand-in does not dismiss on removeDialog,
     * prepares a dialog only once and does not keep dialogs across recreation.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Calls Activity's own showDialog through the Direct reflector, skipping ShadowActivity's
         * version of it.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Direct.class, this.realActivity).showDialog(id, args);
        }

        /**
         * Likewise reaches Activity's own removeDialog, so a removed dialog is dismissed.
         */
        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, this.realActivity).removeDialog(id);
        }

        /**
         * Reflector interface over Activity whose Direct methods call the real methods rather than
         * the shadow.
         */
        @ForType(Activity.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            boolean showDialog(int id, Bundle args);

            @org.robolectric.util.reflector.Direct
            void removeDialog(int id);
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio488406.class}, {Audio488407.class}});
    }

    /**
     * Row of the live stream on both screens.
     */
    private static final int STREAM = 3;
    private final Class<? extends Activity> screenClass;
    private RadioServer radioServer;
    /**
     * Set only by cancellingTheProgressDialogCancelsTheLookup, which binds it to the radio's port
     * once the radio is stopped.
     */
    private HttpServer heldPage;
    private AndroidHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenTrackInfoTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void openScreen() throws Exception {
        startRadio();
        this.host = new AndroidHost();
        this.controller = Robolectric.buildActivity(this.screenClass).setup();
        this.screen = this.controller.get();
        // Five seconds lets the screen build its list before any row's menu is used.
        this.host.settle(5000);
    }

    @After
    public void stopServers() {
        if (this.radioServer != null) {
            this.radioServer.stop();
        }
        if (this.heldPage != null) {
            this.heldPage.stop(0);
        }
    }

    @Test
    public void assetTrackShowsWhatTheScreenShowsOfItsTags() throws Exception {
        AudioItem item = adapter().getItem(0);
        // The metadata is keyed by the asset's file descriptor, offset and length, so the
        // retriever returns it only when given that same source.
        AssetFileDescriptor afd = this.screen.getAssets().openFd(this.screenClass.getSimpleName() + "/" + item.uri);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        String[] tags = {"Tag Title", "Tag Artist", "Tag Album", "1999"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < tags.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
        }
        askTrackInfo(0);
        Dialog info = awaitInfoDialog();
        assertEquals(item.description, text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        // The two screens differ here: Audio488406 ignores the file's tags, while Audio488407
        // shows all four of them.
        if (this.screenClass == Audio488406.class) {
            // Audio488406 shows the track's own title and none of the file's tags.
            assertEquals(item.title, text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
            assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
        } else {
            int[] views = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text};
            for (int i = 0; i < tags.length; i++) {
                assertEquals(tags[i], text(info, views[i]));
            }
        }
    }

    @Test
    public void liveStreamShowsItsFigures() throws Exception {
        askTrackInfo(STREAM);
        Dialog info = awaitInfoDialog();
        // The title joins the row's title and the stream's reported title after a blank line; the
        // second view lists the radio's figures one per line.
        assertEquals(adapter().getItem(STREAM).title + "\n\nStand-in Radio - Test Tone", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 100\nBitrate: 64 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void fileWithoutTagsShowsItsTitleAndDescription() throws Exception {
        // Row 2 has no registered metadata, so the dialog falls back to the row's own title and
        // description and hides the artist section.
        askTrackInfo(2);
        Dialog info = awaitInfoDialog();
        assertEquals(adapter().getItem(2).title, text(info, R.id.title_text));
        assertEquals(adapter().getItem(2).description, text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void failingLookupShowsItsError() throws Exception {
        AssetFileDescriptor afd = this.screen.getAssets().openFd(this.screenClass.getSimpleName() + "/" + adapter().getItem(0).uri);
        // The retriever throws for this source; Audio488406 replaces the progress with a message
        // dialog, Audio488407 shows a toast, and the progress is dismissed in both cases.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), new IllegalArgumentException("unreadable file"));
        Dialog progress = askTrackInfo(0);
        if (this.screenClass == Audio488406.class) {
            awaitTrue(() -> ShadowDialog.getLatestDialog() != progress);
            assertEquals(this.screen.getString(R.string.metadata_cannot_retrieve_data),
                    text(ShadowDialog.getLatestDialog(), android.R.id.message));
        } else {
            awaitTrue(() -> ShadowToast.getLatestToast() != null);
            assertEquals(this.screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(progress.isShowing());
    }

    @Test
    public void streamWhoseLookupFailedIsNotAskedAgain() throws Exception {
        // With the radio down the stream lookup fails; after the restart the second request shows
        // its progress, but one idle replaces it with an info dialog that has no stream figures.
        this.radioServer.stop();
        Dialog progress = askTrackInfo(STREAM);
        awaitTrue(() -> !progress.isShowing());
        startRadio();
        askTrackInfo(STREAM);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(isInfoDialog(info));
        // The extra second gives a late answer time to arrive; the title staying the bare row
        // title shows that none came.
        this.host.settle(1000);
        // A new request would have brought the running radio's figures.
        assertEquals(adapter().getItem(STREAM).title, text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        this.radioServer.stop();
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        // Bound to the loopback address on the radio's port, so the stream lookup reaches it;
        // asked signals the request's arrival and release lets the answer go.
        this.heldPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), RadioServer.DEFAULT_PORT), 0);
        this.heldPage.createContext("/7.html", ex -> {
            asked.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Returned only after release, so the answer can arrive after the progress dialog has
            // been cancelled.
            byte[] page = "<html><body>5,1,5,100,5,128,Held</body></html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(page);
            }
            answered.countDown();
        });
        this.heldPage.start();
        Dialog progress = askTrackInfo(STREAM);
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // Cancelled while the request is held open; after the release, the answer arrives and the
        // host settles.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        this.host.settle(1000);
        assertFalse(progress.isShowing());
        // The progress dialog stays the latest dialog, so the answer to the cancelled lookup
        // opened no info dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void openInfoDialogSurvivesRecreation() throws Exception {
        askTrackInfo(STREAM);
        Dialog info = awaitInfoDialog();
        String title = text(info, R.id.title_text);
        String figures = text(info, R.id.shoutcast_text);
        // Recreation builds a new activity; the dialog kept across it is a new instance that must
        // show the same title, figures and description.
        this.controller.recreate();
        this.screen = this.controller.get();
        this.host.settle(2000);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(info, again);
        assertTrue(isInfoDialog(again));
        assertEquals(title, text(again, R.id.title_text));
        assertEquals(figures, text(again, R.id.shoutcast_text));
        assertEquals(adapter().getItem(STREAM).description, text(again, R.id.description_text));
    }

    @Test
    public void assetLookupRunningThroughRecreationEndsInTheTracksInfo() throws Exception {
        List<Runnable> lookups = new ArrayList<>();
        // Lookups are collected instead of run, so the asset lookup starts only after recreation
        // and its result must still reach the new screen.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        String title = adapter().getItem(0).title;
        askTrackInfo(0);
        this.controller.recreate();
        this.screen = this.controller.get();
        lookups.forEach(Runnable::run);
        Dialog info = awaitInfoDialog();
        assertEquals(title, text(info, R.id.title_text));
    }

    /** Starts the radio on its port, waiting a while when another test run holds it. */
    private void startRadio() throws Exception {
        // Retries the bind up to 100 times, 300 ms apart, about thirty seconds, then rethrows the
        // BindException.
        for (int tries = 0; ; tries++) {
            try {
                this.radioServer = RadioServer.start(RadioServer.DEFAULT_PORT);
                return;
            } catch (java.net.BindException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(300);
            }
        }
    }

    /** Picks "Track info" in the row's context menu; returns the progress dialog it shows. */
    private Dialog askTrackInfo(int position) {
        // Group 6 is the track-info entry of the row's context menu.
        MenuItem item = AndroidHost.contextItem(this.screen, position, 6);
        assertNotNull("no track info item", item);
        this.screen.onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Every request must first show a ProgressDialog; tests keep it to check later whether it
        // was dismissed or replaced.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    private Dialog awaitInfoDialog() throws Exception {
        awaitTrue(() -> isInfoDialog(ShadowDialog.getLatestDialog()));
        return ShadowDialog.getLatestDialog();
    }

    private static boolean isInfoDialog(Dialog dialog) {
        // Only the info layout has a title_text view, which tells it apart from the progress and
        // message dialogs.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    private void awaitTrue(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Settles in 100 ms steps for up to fifteen seconds; the condition is checked once more
        // after the loop, so a late success still passes.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            this.host.settle(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) ((RecyclerView) this.screen.findViewById(R.id.recycler)).getAdapter();
    }
}
