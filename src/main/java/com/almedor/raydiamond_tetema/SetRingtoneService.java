/*
 * Handles each request on the IntentService worker thread. The audio comes from the app's assets
 * or over HTTP and is first copied to a ".part" file in the matching public folder. Any
 * media-store row for the final path is dropped, the copy is renamed into place, and a new row
 * flagged for the chosen kind is inserted and made the default. Any caught exception or a failed
 * insert is reported as ERROR.
 */
package com.almedor.raydiamond_tetema;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that kind. Answers with a RINGTONE_SET or ERROR local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String P = "com.almedor.raydiamond_tetema.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false for a null intent, a missing item or any caught failure, so ERROR is the
        // default answer.
        boolean done = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
            String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
            // A missing type extra falls back to the ringtone kind.
            int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            try {
                done = item != null && setSound(item, folder, type);
            } catch (IOException | RuntimeException e) {
                done = false;
            }
        }
        // The action is the shared prefix plus the outcome, so receivers must register for the
        // full string.
        Intent result = new Intent(P + (done ? "RINGTONE_SET" : "ERROR"));
        // A receiver's filter must list CATEGORY_DEFAULT too, since every category of an intent
        // has to appear in the filter for it to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** type is RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types pick their own folders; every other value, TYPE_RINGTONE
        // included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The file keeps the last segment of the item's uri, e.g. "tunes/song.mp3" becomes
        // "song.mp3".
        File file = new File(dir, new File(item.uri).getName());
        // Copying to a side file first keeps an existing sound of the same name intact if the copy
        // fails.
        File part = new File(dir, file.getName() + ".part");
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Asset items are read from the folder the caller passed; other items are downloaded. copy
        // closes the stream either way.
        copy(item.isAsset() ? getAssets().open(folder + "/" + item.uri) : download(item.uri), part);
        // Only a finished copy replaces a file set before: its row goes (and so its file), then
        // the copy takes its name.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // A failed rename deletes the copy and ends as ERROR through the catch in onHandleIntent.
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("Cannot write " + file);
        }

        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(table, values);
        // A null uri means no row was added; the file stays, but no default is changed.
        if (uri == null) {
            return false;
        }
        // Any RuntimeException thrown here is caught in onHandleIntent and reported as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private static InputStream download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // Disconnects only on a bad status; on success the connection stays open for the
            // returned stream, which copy closes.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }

    /** Writes in to file and closes in; a partial file is deleted. */
    private static void copy(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // Deletes only the partial ".part" file; an earlier sound stays, since no rename has
            // happened yet.
            file.delete();
            throw e;
        }
    }
}
