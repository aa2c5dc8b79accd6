/*
 * Marks one track as downloaded in a cache file and writes that file, on a single worker thread,
 * while in the foreground. A map registered with AudioCacheService is changed in place. Otherwise
 * the file is read, or an empty map is started, and only the file is updated. The result goes out
 * through LocalBroadcastManager, carrying the autoplay data the request brought. Each job stops
 * the service with its own startId.
 */
package com.almedor.raydiamond_tetema;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that records a finished download in a cache file other than the current one.
 * SET_DOWNLOADED: takes the map registered for AUDIO_CACHE_FILENAME, or else reads that file (an
 * empty map when there is none), records KEY's file PATH as downloaded, writes the file and
 * broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT; ERROR with KEY on failure.
 */
public class AudioCacheUpdater extends Service {

    private static final String ACTION_SET_DOWNLOADED = "com.almedor.raydiamond_tetema.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.almedor.raydiamond_tetema.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.almedor.raydiamond_tetema.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.almedor.raydiamond_tetema.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.almedor.raydiamond_tetema.extra.KEY";
    private static final String EXTRA_PATH = "com.almedor.raydiamond_tetema.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.almedor.raydiamond_tetema.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.almedor.raydiamond_tetema.extra.AUTOPLAY_INTENT";
    private static final int NOTIFICATION_ID = 0x0ac4e5a2;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        // Other actions and null intents are dropped, but only after startForeground has run, so
        // every start still enters the foreground.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                String key = intent.getStringExtra(EXTRA_KEY);
                String path = intent.getStringExtra(EXTRA_PATH);
                // The result starts as ERROR with KEY attached, so missing or empty extras report
                // ERROR without touching any file.
                Intent result = new Intent(BROADCAST_ERROR);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_KEY, key);
                if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                        && path != null && path.length() > 0) {
                    try {
                        File file = getFileStreamPath(filename);
                        // A registered map is updated in place, so its status listener sees each
                        // change. A map read from the file is only written back.
                        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                        if (map == null) {
                            map = file.isFile() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
                        }
                        // setPath keeps only the file's name, so PATH must lie in the cache folder
                        // for getFilePath to find the file again.
                        map.setPath(key, path);
                        // Three separate changes, each of which may notify the status listener;
                        // the record ends finished, with state DOWNLOADED.
                        map.setFinished(key, true);
                        map.setState(key, CacheItem.CacheState.DOWNLOADED);
                        // The file is written even when the map is the registered one, so the
                        // record is on disk before SAVED goes out.
                        map.writeTo(file);
                        result.setAction(BROADCAST_SAVED);
                        result.putExtra(EXTRA_PATH, path);
                        result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                        // The autoplay PendingIntent is passed on only when the request carried
                        // one.
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }
                    } catch (IOException | RuntimeException e) {
                        // Any failure, including a malformed existing file from readFrom, reports
                        // ERROR.
                        result.setAction(BROADCAST_ERROR);
                    }
                }
                LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(result);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.executor.shutdown();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
