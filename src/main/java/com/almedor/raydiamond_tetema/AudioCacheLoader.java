/*
 * Loads a saved audio cache file in the background and announces the outcome through
 * LocalBroadcastManager. Each start queues one job on a single worker thread, so jobs run one at a
 * time in arrival order. Each job stops the service with its own startId, so the service ends only
 * after the job of the latest request. Every broadcast echoes FILENAME and MERGE_AND_DELETE,
 * whatever the result.
 */
package com.almedor.raydiamond_tetema;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the cache file FILENAME (in the app's files folder) into a new AudioCacheMap on a worker
 * thread, registers it with AudioCacheService under FILENAME, then broadcasts LOADED. A missing
 * file gives FILE_NOT_FOUND, an unreadable one ERROR. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends Service {

    private static final String BROADCAST_LOADED = "com.almedor.raydiamond_tetema.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.almedor.raydiamond_tetema.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.almedor.raydiamond_tetema.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.almedor.raydiamond_tetema.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.almedor.raydiamond_tetema.extra.MERGE_AND_DELETE";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent gives a null filename, which the job reports as ERROR.
        final String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        final boolean mergeAndDelete = intent != null && intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                String action = BROADCAST_ERROR;
                try {
                    // Null and empty names count as errors, not as a missing file.
                    if (filename == null || filename.length() == 0) {
                        throw new IOException("No cache file named");
                    }
                    File file = getFileStreamPath(filename);
                    if (!file.isFile()) {
                        action = BROADCAST_FILE_NOT_FOUND;
                    } else {
                        // readFrom throws IOException for a malformed file, which becomes ERROR.
                        // register is reached only after a complete read, so a half-read file is
                        // never registered.
                        AudioCacheService.register(filename, AudioCacheMap.readFrom(file));
                        action = BROADCAST_LOADED;
                    }
                } catch (IOException | RuntimeException e) {
                    action = BROADCAST_ERROR;
                }
                Intent result = new Intent(action);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                result.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
                LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(result);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown lets a job already queued finish but takes no new ones.
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
