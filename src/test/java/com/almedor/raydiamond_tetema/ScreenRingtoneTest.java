/*
 * Runs once per screen class and sets a row's track as ringtone, notification or alarm sound
 * through the row's context menu. Groups 1 to 3 index TYPES, folders and FLAGS together.
 * openScreen mounts external storage, grants the storage permission, registers MediaStoreStandIn
 * as the "media" provider with its rows emptied, starts the radio and opens the screen. After each
 * menu choice, assertSoundSet waits for RingtoneManager's default sound for that type to change.
 * It then checks that the file copied into the shared folder has the track's bytes and that its
 * media row carries the right path, title and flags. The permission tests answer the
 * write-settings and storage dialogs through Robolectric's activity results.
 */
package com.almedor.raydiamond_tetema;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound from a row of both screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenRingtoneTest {

    /**
     * One parameter array per screen; the name pattern puts the screen class in each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio488406.class}, {Audio488407.class}});
    }

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /** Context-menu group → RingtoneManager type and shared folder. */
    private static final int[] TYPES = {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * Index 0 is unused, so a context-menu group number indexes this array, TYPES and FLAGS
     * directly; group 2, for example, gives DIRECTORY_NOTIFICATIONS.
     */
    private final String[] folders = {null, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    /**
     * For each group, the media-store column that must be true on the new row while the other two
     * stay false.
     */
    private static final String[] FLAGS = {null, MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

    private final Class<? extends Activity> screenClass;
    private final Application app = RuntimeEnvironment.getApplication();
    private radio.RadioServer radioServer;
    private AndroidHost host;
    /**
     * The screen's activity instance; tests call its menu and permission callbacks directly.
     */
    private Activity screen;

    public ScreenRingtoneTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void openScreen() throws Exception {
        // Storage is mounted and writable by default, because each sound is copied into a public
        // external folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(this.app).grantPermissions(STORAGE);
        // The device's media store (Robolectric's own refuses a delete that matches no row).
        SetRingtoneServiceTest.MediaStoreStandIn.rows.clear();
        // Registered under the "media" authority so MediaStore URIs reach this provider, whose
        // rows map is read back in assertSoundSet.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, "media");
        this.radioServer = radio.RadioServer.start(radio.RadioServer.DEFAULT_PORT);
        this.host = new AndroidHost();
        this.screen = Robolectric.buildActivity(this.screenClass).setup().get();
        // Five seconds lets either screen fill its list, including the expanded one, which depends
        // on the radio.
        this.host.settle(5000);
    }

    @After
    public void stopRadio() {
        this.radioServer.stop();
    }

    @Test
    public void setsEachKindOfSoundForAnAssetAndARemoteTrack() throws Exception {
        // Row 0 is read from assets and row 2 from a URL, so both copy paths are exercised for all
        // three kinds.
        for (int row : new int[] {0, 2}) {
            for (int group = 1; group <= 3; group++) {
                // Read before the selection, so assertSoundSet can wait until the default actually
                // differs from it.
                Uri before = defaultSound(group);
                this.screen.onContextItemSelected(contextItem(row, group));
                assertSoundSet(row, group, before);
            }
        }
        // The same file again replaces its row.
        Uri before = defaultSound(3);
        this.screen.onContextItemSelected(contextItem(0, 3));
        assertSoundSet(0, 3, before);
        // Two rows times three kinds give six rows; setting row 0 as alarm again replaces its row
        // instead of adding a seventh.
        assertEquals(6, SetRingtoneServiceTest.MediaStoreStandIn.rows.size());
    }

    @Test
    public void refusesAStreamNoStorageAndARingtoneWithoutPhone() throws Exception {
        // Row 3 is the live stream; choosing notification (group 2) is refused with a toast that
        // names the sound kind.
        this.screen.onContextItemSelected(contextItem(3, 2));
        assertEquals(this.screen.getString(R.string.unable_to_set_live_stream, this.screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // With storage removed, even an asset track is refused, again with a toast naming the
        // kind.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        this.screen.onContextItemSelected(contextItem(0, 3));
        assertEquals(this.screen.getString(R.string.unable_to_set_no_external_storage, this.screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The ringtone entry is offered while the device has a phone; the phone is gone when it is chosen.
        MenuItem ringtone = contextItem(0, 1);
        // The item is fetched while a phone exists and the phone type is cleared only afterwards,
        // so the check made at selection time is the one tested.
        shadowOf(this.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        this.screen.onContextItemSelected(ringtone);
        assertEquals(this.screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Once the device has no phone, the context menu no longer offers the ringtone group for
        // the row.
        assertNull(findItem(0, 1));

        // None of the three refusals may start a service.
        assertNull(shadowOf(this.app).peekNextStartedService());
    }

    @Test
    public void permissionsGrantedThroughTheDialogsThenSetTheSound() throws Exception {
        // Both permissions are missing, so the flow goes write-settings dialog, settings screen,
        // storage dialog, permission request and then the sound.
        setCanWriteSettings(false);
        shadowOf(this.app).denyPermissions(STORAGE);
        // With the rationale flag set, the storage request is preceded by an explanatory dialog,
        // which confirm answers.
        shadowOf(this.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        this.screen.onContextItemSelected(contextItem(2, 3));

        assertEquals(this.screen.getString(R.string.write_settings_permission_request), confirm());
        ShadowActivity.IntentForResult settings = shadowOf(this.screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The settings intent is scoped to this app's package through a "package:" URI.
        assertEquals(Uri.parse("package:" + this.app.getPackageName()), settings.intent.getData());
        setCanWriteSettings(true);
        // The app-op is allowed before the result arrives, so the screen sees write access when it
        // checks again.
        shadowOf(this.screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        assertEquals(this.screen.getString(R.string.file_save_permission_request), confirm());
        ShadowActivity.PermissionsRequest request = shadowOf(this.screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        shadowOf(this.app).grantPermissions(STORAGE);
        Uri before = defaultSound(3);
        // Delivering the grant with the same request code resumes the pending alarm request for
        // row 2.
        this.screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertSoundSet(2, 3, before);
    }

    @Test
    public void refusedPermissionsLeaveNothingPending() throws Exception {
        setCanWriteSettings(false);
        this.screen.onContextItemSelected(contextItem(0, 2));
        confirm();
        // Back from the settings screen without allowing it; a later result finds nothing pending.
        android.content.Intent settings = shadowOf(this.screen).getNextStartedActivityForResult().intent;
        // A cancelled result drops the pending request, so the later OK, with the setting now
        // allowed, has nothing to resume.
        shadowOf(this.screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        setCanWriteSettings(true);
        shadowOf(this.screen).receiveResult(settings, Activity.RESULT_OK, null);

        // The storage permission refused; a later grant result finds nothing pending.
        shadowOf(this.app).denyPermissions(STORAGE);
        this.screen.onContextItemSelected(contextItem(0, 2));
        ShadowActivity.PermissionsRequest request = shadowOf(this.screen).getLastRequestedPermission();
        // A denied result likewise drops the request; the grant delivered after it must not set
        // anything.
        this.screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(this.app).grantPermissions(STORAGE);
        this.screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        assertNull(shadowOf(this.app).peekNextStartedService());
        this.host.settle(1000);
        // After a further second, still no service has started and the notification default is
        // unset.
        assertNull(defaultSound(2));
    }

    /** Waits (at most ten seconds) for the type's default sound to change, then checks it is the row's track. */
    private void assertSoundSet(int row, int group, Uri before) throws Exception {
        // Up to 50 settles of 200 ms each, about ten seconds, ending early once the default
        // differs from before.
        for (int i = 0; i < 50 && Objects.equals(before, defaultSound(group)); i++) {
            this.host.settle(200);
        }
        assertNotEquals(before, defaultSound(group));
        AudioItem item = ((AudioListAdapter) list().getAdapter()).getItem(row);
        // The expected copy is the group's public folder plus the last path segment of the track's
        // uri.
        File file = new File(Environment.getExternalStoragePublicDirectory(this.folders[group]), new File(item.uri).getName());
        try (InputStream in = item.isAsset()
                ? this.app.getAssets().open(this.screenClass.getSimpleName() + "/" + item.uri) : new URL(item.uri).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        // The media row is looked up by the new default uri, which ties the default sound to the
        // inserted row.
        ContentValues values = SetRingtoneServiceTest.MediaStoreStandIn.rows.get(defaultSound(group));
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(item.title, values.getAsString(MediaStore.MediaColumns.TITLE));
        for (int kind = 1; kind <= 3; kind++) {
            // Exactly one flag is true: the one of the chosen group.
            assertEquals(kind == group, values.getAsBoolean(FLAGS[kind]));
        }
    }

    private Uri defaultSound(int group) {
        // TYPES[group] turns the menu group into the RingtoneManager type; group 0 is never
        // passed.
        return RingtoneManager.getActualDefaultRingtoneUri(this.app, TYPES[group]);
    }

    /** Settings.System.canWrite reads the WRITE_SETTINGS app-op (Robolectric 4.18 has no ShadowSettings setter for it). */
    private void setCanWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for a refused write-settings permission and MODE_ALLOWED for a
        // granted one, keyed by this process's uid and package.
        shadowOf(this.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                this.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Clicks OK in the confirm dialog and returns its message. */
    private String confirm() {
        // Reads the newest dialog, which must be the confirmation raised by the last step.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the OK click posted, such as starting the settings
        // screen or the permission request, before the caller checks for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return message;
    }

    private RecyclerView list() {
        return this.screen.findViewById(R.id.recycler);
    }

    private MenuItem findItem(int position, int group) {
        // May return null when the row's menu lacks that group, as
        // refusesAStreamNoStorageAndARingtoneWithoutPhone relies on.
        return AndroidHost.contextItem(this.screen, position, group);
    }

    private MenuItem contextItem(int position, int group) {
        MenuItem item = findItem(position, group);
        assertNotNull("no item in group " + group, item);
        return item;
    }
}
