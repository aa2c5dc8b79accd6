/*
 * Runs AudioCacheService together with the loader, downloader and updater services it starts,
 * against a local RadioServer that serves the tracks. runStartedServices takes every intent
 * Robolectric recorded and runs it in a service, keeping one FileDownloader for all downloads and
 * skipping AudioCacheService itself. await repeats that, with the main looper, until a condition
 * holds. Every cache broadcast is recorded; tearDown destroys the services, removes the recorder
 * and stops the server.
 */
package com.almedor.raydiamond_tetema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import radio.RadioServer;

/**
 * The cache's download, save, load and update services, joined as AudioCacheService joins them:
 * the services it starts are run from the intents it started them with.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {

    private static final String P = "com.almedor.raydiamond_tetema.";
    /**
     * The shared cache file the screens select; OLD_CACHE_FILE is the second file a screen can
     * switch to.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String OLD_CACHE_FILE = "Audio488406_cache.dat";

    private RadioServer radio;
    private String base;
    private Application app;
    /**
     * Copy-on-write, so a loop in hasReceived never fails because of a broadcast added meanwhile.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Every service built in a test, destroyed in list order by tearDown; the cache is put first.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private ServiceController<FileDownloader> downloader;
    /**
     * Increases across every service started, giving each startCommand a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps the support library's LocalBroadcastManager from test to test, with the
        // receivers of services other tests left running: each test starts with a fresh one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        this.radio = RadioServer.start(0);
        // Track URLs are built on this base, so they point at the port the server reports.
        this.base = "http://localhost:" + this.radio.port();
        this.app = RuntimeEnvironment.getApplication();
        // Both file names are registered with null before each test.
        AudioCacheService.register(CACHE_FILE, null);
        AudioCacheService.register(OLD_CACHE_FILE, null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.DELETED", "AudioCacheUpdater.broadcast.SAVED", "AudioCacheLoader.broadcast.ERROR"}) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.recorder, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : this.services) {
            // Destroyed in list order, so the cache goes first.
            service.destroy();
        }
        // Runs the work that destroying posted before the recorder is removed.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.recorder);
        this.radio.stop();
    }

    @Test
    public void unreadableCacheFileIsReported() throws Exception {
        // Bytes that are not a cache, so the loader cannot read the file.
        Files.write(this.app.getFileStreamPath(CACHE_FILE).toPath(), "not a cache".getBytes(StandardCharsets.UTF_8));

        AudioCacheService cache = startCache();

        assertEquals(CACHE_FILE, received("AudioCacheLoader.broadcast.ERROR").getStringExtra(P + "extra.FILENAME"));
        assertTrue(hasReceived("AudioCache.broadcast.ERROR"));
        // After the failed load the cache does not track the track's uri.
        assertFalse(cache.isTracked(this.base + "/tracks/remote488406.wav"));
    }

    @Test
    public void downloadForEarlierCacheFileIsRecordedThere() throws Exception {
        AudioCacheService cache = startCache();
        String uri = this.base + "/tracks/remote488407.wav";
        cache.download(uri);
        // The screen switches to another cache file while the download is still to run.
        cache.selectFile(OLD_CACHE_FILE);

        await(() -> hasReceived("AudioCacheUpdater.broadcast.SAVED"));

        Intent saved = received("AudioCacheUpdater.broadcast.SAVED");
        assertEquals(uri, saved.getStringExtra(P + "extra.KEY"));
        String path = saved.getStringExtra(P + "extra.PATH");
        assertTrue(new File(path).exists());
        // The record is in the file selected when the download was asked for, not in
        // OLD_CACHE_FILE, which was selected later.
        AudioCacheMap written = AudioCacheMap.readFrom(this.app.getFileStreamPath(CACHE_FILE));
        assertTrue(written.isCached(uri));
        assertEquals(path, written.getFilePath(uri));
        assertTrue(AudioCacheService.getCacheMap(CACHE_FILE).isCached(uri));
        // Once the download is saved, the cache no longer reports the uri as tracked.
        assertFalse(cache.isTracked(uri));
        // Awaited on its own, since it can arrive after SAVED.
        await(() -> hasReceived("AudioCache.broadcast.DOWNLOADED"));
        // A request with no uri starts nothing, and leaves no download notification behind.
        assertFalse(cache.download(""));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** Creates the cache service and selects the shared cache file, as a screen does on connecting. */
    private AudioCacheService startCache() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // Put at index 0 so that the loader, started by the selectFile call below, ends up last in
        // the list.
        this.services.add(0, controller);
        controller.get().selectFile(CACHE_FILE);
        runStartedServices();
        ServiceController<?> loader = this.services.get(this.services.size() - 1);
        assertTrue(loader.get() instanceof AudioCacheLoader);
        // Waits until the loader has stopped itself, which means its loading is over.
        await(() -> shadowOf(loader.get()).isStoppedBySelf());
        // Delivers what the loader posted before the cache is handed to the test.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Runs the services started so far with their intents; one FileDownloader serves all downloads. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                if (this.downloader == null) {
                    // Built with the first download intent; every later download intent goes to
                    // this same instance.
                    this.downloader = Robolectric.buildService(FileDownloader.class, intent).create();
                    this.services.add(this.downloader);
                }
                this.downloader.withIntent(intent).startCommand(0, ++this.startId);
            } else if (!name.equals(AudioCacheService.class.getName())) {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    // Every other service gets a new instance for each intent it is started with.
                    this.services.add(Robolectric.buildService(type, intent).create().startCommand(0, ++this.startId));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Runs started services and the main looper until the condition holds (10 s at most). */
    private void await(BooleanSupplier condition) {
        // A wall-clock limit, because downloads run on real threads over HTTP.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    private boolean hasReceived(String action) {
        for (Intent intent : this.broadcasts) {
            if ((P + action).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The last broadcast received with this action. */
    private Intent received(String action) {
        // Searches from the end, so the latest matching broadcast wins.
        for (int i = this.broadcasts.size() - 1; i >= 0; i--) {
            Intent intent = this.broadcasts.get(i);
            if ((P + action).equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no broadcast " + action);
    }
}
