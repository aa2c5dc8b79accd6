/*
 * Foreground service that saves the map registered for a file name to disk and reports the result
 * through LocalBroadcastManager. It enters the foreground before queuing the work, then runs
 * requests one at a time, in order, on a single worker thread; each job stops the service with its
 * own startId. foregroundNotification is shared with AudioCacheUpdater, so both show the same
 * notice.
 */
package com.almedor.raydiamond_tetema;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that writes AudioCacheService.getCacheMap(FILENAME) to the file FILENAME in
 * the app's files folder on a worker thread, then broadcasts SAVED, or ERROR when there is no map
 * or the file cannot be written.
 */
public class AudioCacheSaver extends Service {

    private static final String BROADCAST_SAVED = "com.almedor.raydiamond_tetema.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.almedor.raydiamond_tetema.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.almedor.raydiamond_tetema.extra.FILENAME";
    /** Its own id: the download notification of AudioCacheService must survive this service's end. */
    private static final int NOTIFICATION_ID = 0x0ac4e5a1;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** The quiet notification the cache's short foreground services show while they work. */
    static Notification foregroundNotification(Context context) {
        // Low priority, alert-once and no timestamp keep the notice quiet when the services show
        // it again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Called at once on every start, before the work is queued, so the service stays in the
        // foreground for the whole write.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        final String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                String action = BROADCAST_ERROR;
                // When no map is registered, the job reports ERROR without touching any file.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                try {
                    if (map != null) {
                        // writeTo replaces the file through a temp file, so a failed write leaves
                        // the earlier save in place.
                        map.writeTo(getFileStreamPath(filename));
                        action = BROADCAST_SAVED;
                    }
                } catch (IOException | RuntimeException e) {
                    action = BROADCAST_ERROR;
                }
                Intent result = new Intent(action);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(result);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.executor.shutdown();
        // stopForeground(true) also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
