/*
 * Checks that SetRingtoneService, when a download fails, broadcasts an error and leaves the sound
 * set by an earlier run as it was. Each test gets a cleared MediaStoreStandIn registered under the
 * media authority, a RadioServer on a free port that serves the track, and a local broadcast
 * receiver that records in order which actions arrive. setSound pushes one intent through the
 * service synchronously and then drains the main looper, so every broadcast of that run is in
 * broadcasts before the next step.
 */
package com.almedor.raydiamond_tetema;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService run with the screens' intent, against a stand-in media store. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the intent extras and the broadcast actions; the receiver strips it, so
     * broadcasts holds bare names such as RINGTONE_SET.
     */
    private static final String P = "com.almedor.raydiamond_tetema.SetRingtoneService.";

    /** The device's media store: keeps the rows it is given and reports their MIME type. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself while the test reads
         * rows through the class; setUp clears it so rows from an earlier test don't remain.
         */
        static final Map<Uri, ContentValues> rows = new HashMap<>();
        private static long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Pre-increment makes the first id 1: inserting into a uri u gives u/1, then u/2, and
            // that full row uri is the key that getType and the test look up.
            Uri row = ContentUris.withAppendedId(uri, ++lastId);
            rows.put(row, values);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues values = rows.get(uri);
            return values != null ? values.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Ignores the uri and selection and matches the file path given as args[0] against
            // each row's DATA column, removing every row with that path.
            boolean removed = rows.values().removeIf(v -> args[0].equals(v.getAsString(MediaStore.MediaColumns.DATA)));
            if (removed) {
                new File(args[0]).delete(); // as on a device, the row's file goes with it
            }
            return removed ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private radio.RadioServer radioServer;

    @Before
    public void setUp() throws IOException {
        MediaStoreStandIn.rows.clear();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        radioServer = radio.RadioServer.start(0);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter with the default category still matches intents that carry no category, and
        // also admits those carrying CATEGORY_DEFAULT, which a filter without it would reject.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        radioServer.stop();
    }

    /** Runs the service as Audio488406.startSetRingtoneService starts it. */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Audio488406");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager hands broadcasts over through a message on the main looper;
        // without idling it, broadcasts would still be empty when the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFailedDownloadReportsAnErrorAndKeepsTheSoundSetBefore() throws IOException {
        String url = "http://localhost:" + radioServer.port() + "/tracks/remote488406.wav";
        AudioItem item = new AudioItem(url, "Remote Tone", "", AudioItem.TrackType.REMOTE);
        setSound(item, RingtoneManager.TYPE_NOTIFICATION);
        // Read only after the first run, so before is the row that run set, not whatever
        // Robolectric starts with.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "remote488406.wav");
        byte[] sound = Files.readAllBytes(file.toPath());

        // With the server stopped the same URL can no longer be fetched, so the second run has to
        // fail.
        radioServer.stop();
        setSound(item, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(List.of("RINGTONE_SET", "ERROR"), broadcasts);
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The row behind the default still exists and still names the same file, so the failed run
        // deleted nothing through the provider.
        assertEquals(file.getAbsolutePath(), MediaStoreStandIn.rows.get(before).getAsString(MediaStore.MediaColumns.DATA));
        assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
        // The folder holds only the first file: the failed run left nothing partial or temporary
        // beside it.
        assertArrayEquals(new String[] {"remote488406.wav"}, file.getParentFile().list());
    }
}
