/*
 * Keeps a map of audio cache entries keyed by download URI, starts and cancels downloads, and
 * saves, loads and merges these maps through separate helper services. Work goes out as intents to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Results come back as
 * local broadcasts, which four inner receivers turn into changes on the current map, on a set of
 * pending URIs and on a download counter. The service then re-announces these changes as
 * AudioCache broadcasts. A static registry hands maps to the helper services by cache file name.
 * Changes are tracked by comparing lastChangeTime with lastSaveTime, and the map is saved when the
 * last active download ends.
 */
package com.almedor.raydiamond_tetema;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
   AudioCacheService - management service for storing and retrieving audio file information
                       and downloading cached audio files.
 */
public class AudioCacheService extends Service
    implements CacheOperations {

    // Maps cache file names to AudioCacheMap objects, shared across service instances.
    private static Map<String,AudioCacheMap> cacheMaps = null;

    /*
      register() - associates a unique identifying key with a given AudioCacheMap
        @key - unique identifying key
        @newMap - New AudioCacheMap object to be associated with a given key, or null to remove the entry
     */
    public static void register(String key, AudioCacheMap newMap) {
        // Null or empty keys are ignored. The registry is created on first use as a
        // ConcurrentHashMap, so other threads can reach it without extra locking.
        // ConcurrentHashMap rejects null values, which is why a null map is turned into a removal
        // instead of a put.
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (newMap != null) {
                    cacheMaps.put(key,newMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /*
      getCacheMap() - returns the cached AudioCacheMap object, if any is associated with the given identifying key
        @key - key for the AudioCacheMap to be returned
     */
    public static AudioCacheMap getCacheMap(String key) {
        // Returns null for a null or empty key, before the first register() call, or when no map
        // is registered under the key.
        AudioCacheMap result = null;
        if ( key != null && key.length() > 0 && cacheMaps != null ) {
            result = cacheMaps.get(key);
        }
        return result;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate. Every receiver is registered through it, and every notify method sends
     * through it, so these broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file whose map is cacheMap, or "" until switchTo sets it. SAVE_CACHE and
     * LOAD_CACHE fall back to it when no file name is given. Downloads are tagged with it, so
     * their broadcasts can be told apart from those of other files.
     */
    private String currentFile = "";
    /**
     * File whose save is in progress. startSaver skips a request for the same name while it is
     * set. The saver receiver acts only on results whose name matches it, so only the most
     * recently started save is followed up.
     */
    private String savingFile;
    /**
     * File whose plain load is in progress; merge loads from startMergeLoad do not set it. Loader
     * results without the merge flag are matched against it, and it is cleared to "" once a result
     * is handled.
     */
    private String loadingFile;
    /**
     * When non-empty, a load for this file is started as soon as the current save finishes,
     * whatever the outcome. startLoader clears it when it starts that same file.
     */
    private String queuedFile = "";
    /**
     * URIs whose download this service is still waiting on. It is null rather than empty when
     * nothing is pending, so every reader must go through isPending(), which checks for null.
     */
    private Set<String> pendingKeys;
    /**
     * Count of startDownload calls not yet balanced by finishOneDownload. The service stays in the
     * foreground while the count is above zero.
     */
    private int activeDownloads;

    /**
     * Wall-clock milliseconds of the last status change or merged load. hasChanges() compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Stamped when a save starts, and copied into lastSaveTime only when the save is confirmed.
     * Example: a save starts at 1000 and an item changes at 1500. SAVED then sets lastSaveTime to
     * 1000, which is less than 1500, so the change still counts as unsaved.
     */
    private long saveStartTime;

    /*
      onLowMemory() - called by OS when system is running low on memory
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // don't care
    }

    /**
     * Writes the flag notfound_<filename> = true into the "AudioCacheService" preferences.
     * startMergeLoad reads the same key and skips files that carry it. apply() writes in the
     * background, so the flag shows up in memory at once but reaches disk later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    String key = "notfound_"+filename;
                    editor.putBoolean(key,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles a merge load that finished. The map the loader registered for the file becomes the
     * current map, with the entries of the old current map merged into it. The file itself is then
     * deleted, flagged as not found, and dropped from the registry. Returns true only when the
     * file is not the current one and a map was registered for it.
     */
    private boolean mergeAndDelete(String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap newCacheMap = getCacheMap(filename);
            if (newCacheMap != null) {
                if (newCacheMap != null) {
                    newCacheMap.deleteListener = mapListener;
                    newCacheMap.statusListener = statusListener;
                    // Entries flow from the old current map into the loaded one, and the loaded
                    // map then becomes current. The same map object is never merged into itself.
                    if (newCacheMap != cacheMap && cacheMap != null) {
                        newCacheMap.mergeFrom(cacheMap);
                    }
                    cacheMap = newCacheMap;
                    // The merged map replaces whatever was registered for currentFile, so the next
                    // save of that file writes the merged contents. If currentFile is "", register
                    // ignores the call.
                    register(currentFile,cacheMap);
                }
                final File cacheFile = getFileStreamPath(filename);
                final String path = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    // The delete result is not used. The not-found flag and the registry removal
                    // below happen whether or not the delete succeeds.
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                        }
                    };
                    new FileDeleteTask(callback).execute(path);
                }
                // Flagging the file means startMergeLoad will not request it again after its
                // contents have been absorbed.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in a cache file that is not the current
     * one. File name, URI and path must all be non-empty, otherwise nothing is sent.
     */
    private void startUpdater(String filename, String uri, String path, Intent intent) {
        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
            Intent updaterIntent = new Intent("com.almedor.raydiamond_tetema.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                // The downloader's extras are copied first and the three keys are written after
                // them, so the explicit values override any copies. AUTOPLAY and AUTOPLAY_INTENT
                // travel on to the updater this way and come back in its SAVED broadcast.
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.almedor.raydiamond_tetema.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("com.almedor.raydiamond_tetema.extra.KEY", uri);
            updaterIntent.putExtra("com.almedor.raydiamond_tetema.extra.PATH", path);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Receives AudioCacheUpdater results. The KEY extra holds the download URI that startUpdater
     * sent. SAVED runs autoplay and announces the download. SAVED, CANCELLED and ERROR all release
     * the URI if it is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almedor.raydiamond_tetema.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.KEY");
                if (key != null && key.length() > 0) {

                    String filePath = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.PATH");
                    if (intent.getBooleanExtra("com.almedor.raydiamond_tetema.extra.AUTOPLAY",false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.almedor.raydiamond_tetema.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    // Only a pending key lowers the download counter, so a key that was never
                    // tracked, or was already released, cannot lower the count twice. The download
                    // is announced in both branches.
                    if (isPending(key)) {
                        removePending(key);
                        notifyDownloaded(key,filePath);
                        finishOneDownload();
                    } else {
                        notifyDownloaded(key, filePath);
                    }
                }
            } else if ("com.almedor.raydiamond_tetema.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishOneDownload();
                    }
                }
            } else if ("com.almedor.raydiamond_tetema.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishOneDownload();
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. Merge loads are recognised by the MERGE_AND_DELETE flag
     * and are not checked against loadingFile. Plain loads are acted on only when they match
     * currentFile or loadingFile, so results for a file the user has since left are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almedor.raydiamond_tetema.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.almedor.raydiamond_tetema.extra.MERGE_AND_DELETE",false);
                    if (mergeAndDelete) {
                        // A successful merge stamps lastChangeTime, so hasChanges() turns true and
                        // the merged map gets saved later.
                        if (AudioCacheService.this.mergeAndDelete(filename)) {
                            long time = System.currentTimeMillis();
                            lastChangeTime = time;
                            notifyLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // loadingFile still holds this name during the call. If no map is
                        // registered for the file, the startLoader call inside switchTo therefore
                        // sees the same name and does not start a second load. loadingFile is
                        // cleared only afterwards.
                        switchTo(filename,true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        long time = System.currentTimeMillis();
                        lastChangeTime = time;
                        notifyLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.almedor.raydiamond_tetema.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    notifyCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.almedor.raydiamond_tetema.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.almedor.raydiamond_tetema.extra.MERGE_AND_DELETE",false);
                if (mergeAndDelete) {
                    // A merge source that is missing is flagged, so startMergeLoad stops asking
                    // for it. A missing file on a plain load is reported as an error instead.
                    markNotFound(AudioCacheService.this,filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    notifyError();
                    loadingFile = "";
                }
            } else if ("com.almedor.raydiamond_tetema.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.almedor.raydiamond_tetema.extra.MERGE_AND_DELETE",false);
                // Errors on merge loads are dropped without notice. Only the tracked plain load
                // reports an error and clears loadingFile.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        notifyError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results, matched by file name against savingFile. Each outcome
     * clears savingFile and then starts any queued load. Only SAVED moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almedor.raydiamond_tetema.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime is set only on a confirmed save, so hasChanges stays true after
                    // a failed or cancelled save, and after a change made while the save ran.
                    lastSaveTime = saveStartTime;
                    // The listeners are told before savingFile is cleared, because the broadcast
                    // carries the name from that field.
                    notifySaved(savingFile);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.almedor.raydiamond_tetema.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    notifyCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.almedor.raydiamond_tetema.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    notifyError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader events. The AUDIO_CACHE_FILENAME extra is the cache file that was
     * current when the download started. Events for another file are still applied when the
     * current map tracks the URI. cacheMap is dereferenced without a null check; this holds
     * because onDestroy unregisters this receiver before it sets cacheMap to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (filename != null && filename.equals(currentFile));

            if ("com.almedor.raydiamond_tetema.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(uri)) {
                        String filePath = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.TO_PATH");
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        // The URI is normally already pending from startDownload. A set ignores
                        // the duplicate, and this call also covers downloads this service did not
                        // start itself.
                        trackDownload(uri);
                        notifyDownloading(uri, filePath);
                    }
                }
            }
            if ("com.almedor.raydiamond_tetema.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(uri)) {
                        String filePath = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.TO_PATH");
                        cacheMap.setFinished(uri, true);
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.almedor.raydiamond_tetema.extra.AUTOPLAY",false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.almedor.raydiamond_tetema.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // don't care
                                }
                            }
                        }

                        // The counter is lowered only when the download belongs to the current
                        // file or was still pending. Example: a download starts under file "a",
                        // then "b" becomes current. If the URI is still pending, finished is true;
                        // if not, the counter is left alone.
                        boolean finished = (!isCurrentFile && !isPending(uri)) ? false : true;
                        removePending(uri);
                        notifyDownloaded(uri, filePath);

                        if (finished) {
                            finishOneDownload();
                        }
                    }

                    // A download tagged with another cache file is handed to the updater whether
                    // or not the current map tracks it, so that file's own record learns of it.
                    // startUpdater ignores the call when the file name is null or empty.
                    if (!isCurrentFile) {
                        String filePath = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.TO_PATH");
                        startUpdater(filename,uri,filePath,intent);
                    }
                }
            } else if ("com.almedor.raydiamond_tetema.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(uri)) {
                        long intro = intent.getLongExtra("com.almedor.raydiamond_tetema.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.almedor.raydiamond_tetema.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.TO_PATH");
                        String displayName = "";
                        if (filePath != null) {
                            displayName = fileNameOf(filePath);
                        }

                        // The one cached builder is changed and rebuilt for each update. The id
                        // matches the one given to startForeground, so the foreground notification
                        // is updated in place rather than a second one being posted.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) intro, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.almedor.raydiamond_tetema.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(uri)) {
                        cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                        // A cancel frees the counter slot only for the current file's downloads or
                        // pending URIs. The other cases only record the CANCELLED state.
                        if (isCurrentFile || isPending(uri)) {
                            removePending(uri);
                            finishOneDownload();
                        }
                    }
                }

            } else if ("com.almedor.raydiamond_tetema.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(uri)) {
                        cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            // The downloader's message is passed on when present; otherwise an
                            // error with an empty FILE extra is sent.
                            notifyError(error);
                        } else {
                            notifyError();
                        }
                        if (isCurrentFile || isPending(uri)) {
                            removePending(uri);
                            finishOneDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns delete results reported by a map into DELETED or ERROR broadcasts. Maps that become
     * current are given this listener in mergeAndDelete and switchTo.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String uri,String filePath, boolean success) {

            if (success) {
                notifyDeleted(uri,filePath);
            } else {
                notifyFailed(uri,getString(R.string.unable_to_delete_file,filePath));
            }
        }
    };

    /**
     * Field initialisers run in source order, so mapListener above is already set when this map is
     * built. If the two were swapped, the map would receive null. statusListener is declared
     * below, so it is attached later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every state change on the current map stamps lastChangeTime, which makes hasChanges() true.
     * The change is then broadcast and forwarded to the optional listener.
     */
    private CacheOperations.StatusListener statusListener = new CacheOperations.StatusListener() {
        @Override
        public void onStatusChanged(String uri,CacheItem.CacheState status) {
            long time = System.currentTimeMillis();
            lastChangeTime = time;
            notifyStatusChanged(uri,status);
            if (listener != null) {
                listener.onStatusChanged(uri,status);
            }
        }
    };

    private CacheOperations.StatusListener listener;

    @Override
    public void onCreate() {
        super.onCreate();

        // The cache root is set before any map is created or asked for its directory.
        AudioCacheMap.setCacheRoot(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY shared instance is replaced, so per-service listeners are never attached to a
        // shared placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;


        // The null checks mean each receiver is built and registered only once per service
        // instance. onDestroy unregisters each one and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almedor.raydiamond_tetema.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.almedor.raydiamond_tetema.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.almedor.raydiamond_tetema.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.almedor.raydiamond_tetema.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.almedor.raydiamond_tetema.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almedor.raydiamond_tetema.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.almedor.raydiamond_tetema.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.almedor.raydiamond_tetema.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver resets the save-in-progress marker, so a fresh
                // service never waits on a save it did not start.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almedor.raydiamond_tetema.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.almedor.raydiamond_tetema.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.almedor.raydiamond_tetema.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.almedor.raydiamond_tetema.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almedor.raydiamond_tetema.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.almedor.raydiamond_tetema.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.almedor.raydiamond_tetema.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late broadcast can touch cacheMap after it is set to
        // null below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run while cacheMap is still set, because startSaver does nothing with a null
        // map. savingFile was cleared just above, so a save of the current file is not skipped as
        // already running.
        saveIfChanged();
        if (cacheMap != null) {
            // Listeners are detached because the map may stay in the static registry and would
            // otherwise call back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent is used without a null check. With START_NOT_STICKY the system does not restart
        // the service with a null intent after killing it. START and SET_ITEM only make sure the
        // service is running.
        String action = intent.getAction();

        if (action.equals("com.almedor.raydiamond_tetema.AudioCache.action.START")) {
        } else if (action.equals("com.almedor.raydiamond_tetema.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean changesOnly = intent.getBooleanExtra("com.almedor.raydiamond_tetema.extra.ONLY_IF_CHANGED",false);
            // When ONLY_IF_CHANGED is set, the save happens only if something changed since the
            // last confirmed save; without it the save is unconditional.
            if (!changesOnly || (changesOnly && hasChanges())) {
                saveFile(filename);
            }
        } else if (action.equals("com.almedor.raydiamond_tetema.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals("com.almedor.raydiamond_tetema.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.almedor.raydiamond_tetema.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.almedor.raydiamond_tetema.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.almedor.raydiamond_tetema.extra.AUTOPLAY",false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.almedor.raydiamond_tetema.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.almedor.raydiamond_tetema.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service, so clients can call its public
        // methods directly.
        ServiceBinder<AudioCacheService> binder = new ServiceBinder<>(this);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    private boolean hasChanges() {
        // Both times start at 0, so a fresh service reports no changes. The test is strict: equal
        // times count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns the part after the last '/', or after the last '\\' when the path has no '/'.
     * Example: "/cache/a/song.mp3" gives "song.mp3". A path with no separator comes back whole,
     * and null gives "".
     */
    private static String fileNameOf(String path) {
        String result = "";
        if (path == null) {
            return result;
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos < 0) {
            result = path;
        } else {
            result = path.substring(pos+1);
        }
        return result;
    }

    /**
     * The builder is made once and reused, so later calls change the shared instance. It posts to
     * the "audio_cache" channel created in onCreate. setOnlyAlertOnce keeps progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String status = getString(R.string.status_downloading);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                            .setContentTitle(status)
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);

            notificationBuilder = builder;
        }
        return notificationBuilder;
    }

    private void trackDownload(String uri) {
        if (pendingKeys == null) {
            pendingKeys = new ArraySet<>();
        }
        pendingKeys.add(uri);
    }

    /**
     * The set is dropped when it empties, keeping the rule that an empty pending set is stored as
     * null.
     */
    private void removePending(String uri) {
        if (pendingKeys != null) {
            pendingKeys.remove(uri);
            if (pendingKeys.isEmpty()) {
                pendingKeys = null;
            }
        }
    }

    /**
     * Example: two downloads raise the count to 2. The first to finish leaves 1, so the service
     * stays in the foreground. The second leaves 0, which saves changes and removes the
     * notification. The count is clamped at 0, so extra calls never push it negative.
     */
    private void finishOneDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private void saveIfChanged() {
        if (hasChanges()) {
            long changeTime = System.currentTimeMillis();
            // Always saves under currentFile. startSaver does nothing when currentFile is "" or
            // the map is null.
            startSaver(currentFile, cacheMap);
        }
    }

    private void saveFile(String filename) {
        startSaver(filename,cacheMap);
    }

    /**
     * The saver receives only the file name, so the map is first registered under that name for
     * the saver to fetch. A save of a file already being saved is skipped. Starting a save for a
     * different file moves savingFile to it.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                register(filename,map);
                intent.putExtra("com.almedor.raydiamond_tetema.extra.FILENAME",filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts a plain load with startService, not as a foreground service. Repeat requests for the
     * file already loading are ignored, and a matching queued load is cleared because it is now
     * running.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.almedor.raydiamond_tetema.extra.FILENAME",filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * filename must be non-null. Files flagged as not found, and the current file, are never
     * requested. loadingFile is left as it is, so a merge load can run beside a plain load.
     */
    public final void startMergeLoad(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    String key = "notfound_" + filename;
                    notFound = sp.getBoolean(key, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.almedor.raydiamond_tetema.extra.FILENAME", filename);
                    intent.putExtra("com.almedor.raydiamond_tetema.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Makes newFilename current. A registered map is adopted, and old entries are merged into it
     * when copyAll is true. Otherwise a fresh empty map is registered and a load is started to
     * fill it. currentFile changes last, after startLoader has run.
     */
    private void switchTo(String newFilename,boolean copyAll) {
        AudioCacheMap newCacheMap = getCacheMap(newFilename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            register(newFilename,cacheMap);
            startLoader(newFilename);
        } else {
            newCacheMap.deleteListener = mapListener;
            newCacheMap.statusListener = statusListener;
            if (copyAll && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        currentFile = newFilename;
    }

    /**
     * newFilename must be non-null. Selecting the current file does nothing. When no file was
     * current yet, the entries gathered so far are carried into the new file. Otherwise the
     * current map is registered and saved under its old name, and the switch happens without
     * copying.
     */
    public final void selectFile(String newFilename) {
        if (newFilename.length() > 0) {
            if (cacheMap != null) {
                if (newFilename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchTo(newFilename, true);
                    return;
                }
                register(currentFile, cacheMap);
                saveFile(currentFile);
            }
            boolean copyAll = false;
            switchTo(newFilename,copyAll);
        }
    }

    public final void setStatus(String uri,CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(uri,status);
        }
    }

    public final void setFinished(String uri,boolean finished) {
        if (cacheMap != null) {
            cacheMap.setFinished(uri,finished);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri,progress);
        }
    }

    /**
     * With no map, an empty item is returned instead of null, so callers can read it without a
     * null check.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isTracked(String uri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(uri);
        }
        return false;
    }

    public final boolean hasFile(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    /**
     * Returns "" when there is no map, so callers always get a non-null string from this method
     * itself.
     */
    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    /*
      getCachedFilePath() - returns the path of a cache file, given its name in the cache folder
     */
    public final String getCachedFilePath(String fileName) {
        // Only joins the map's directory with the name. Whether the file exists is not checked.
        if (cacheMap != null) {
            return new File(cacheMap.getDirectory(), fileName).getPath();
        }
        return "";
    }

    /**
     * Plain download: cached files are reused, there is no autoplay, and no callback intent is
     * sent.
     */
    public final boolean download(String uri) {
        boolean overwrite = false;
        boolean autoplay = false;
        PendingIntent pendingIntent = null;
        return startDownload(uri, overwrite, autoplay, pendingIntent);
    }

    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending URI returns true at once, without raising the counter a second time.
        if (isPending(uri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The counter and foreground state are raised before the checks below, and lowered again
        // where no download starts. The notification id is the same one the progress updates reuse.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Without overwrite, a cached entry whose file still exists is marked READY and no
            // download starts: the cached file plays at once if asked, and the count ends.
            if (!overwrite && cacheMap.isCached(uri)) {
                String filePath = cacheMap.getFilePath(uri);
                if (new File(filePath).exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    notifyAlreadyInCache(uri, filePath);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                            // don't care
                        }
                    }
                    finishOneDownload();
                    return true;
                }
            }
            // When caching is turned off in CachePrefs, the raised counter is undone and false is
            // returned, without queuing anything.
            if (!CachePrefs.isEnabled()) {
                finishOneDownload();
                return false;
            }
            cacheMap.setState(uri,CacheItem.CacheState.QUEUED);
            File dir = new File(cacheMap.getDirectory());
            dir.mkdirs();
            // The temporary path is stored on the entry before the intent is built, so the TO_PATH
            // extra reads it back from the map.
            String filePath = cacheMap.createTempPath(uri);
            cacheMap.setPath(uri,filePath);
            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("com.almedor.raydiamond_tetema.extra.FROM_URI",uri);
            downloaderIntent.putExtra("com.almedor.raydiamond_tetema.extra.TO_PATH",cacheMap.getFilePath(uri));
            downloaderIntent.putExtra("com.almedor.raydiamond_tetema.extra.ACCEPT_HEADER","audio/*");
            downloaderIntent.putExtra("com.almedor.raydiamond_tetema.extra.AUTOPLAY",autoplay);
            // The current file name is sent along, and the downloader echoes it back.
            // FileDownloaderReceiver uses it to decide whether an event belongs to the current
            // map.
            downloaderIntent.putExtra("com.almedor.raydiamond_tetema.extra.AUDIO_CACHE_FILENAME",currentFile);
            downloaderIntent.putExtra("com.almedor.raydiamond_tetema.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloaderIntent.putExtra("com.almedor.raydiamond_tetema.extra.AUTOPLAY_INTENT",autoplayIntent);
            }
            downloaderIntent.putExtra("com.almedor.raydiamond_tetema.extra.OVERWRITE",false);
            ArrayList<String> badTypes = new ArrayList<>();
            badTypes.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.almedor.raydiamond_tetema.extra.UNACCEPTABLE_MIME_TYPES",badTypes);
            startService(downloaderIntent);
            // The URI is tracked right after the service is asked to start. Its DOWNLOADED,
            // CANCELLED or ERROR broadcast later releases both the URI and the counter slot.
            trackDownload(uri);

            // if we get here a download was started, otherwise (uri, cacheMap) was invalid
            return true;
        }
        // With no map or an empty URI, nothing starts, so the counter slot taken above is given
        // back.
        finishOneDownload();
        return false;
    }

    final boolean isPending(String uri) {
        // Null-safe: false when nothing is pending or the URI is null.
        return (pendingKeys != null && uri != null && pendingKeys.contains(uri));
    }

    /**
     * Sends a cancel only when the entry is QUEUED or DOWNLOADING. The result comes back as a
     * FileDownloader CANCELLED broadcast, which FileDownloaderReceiver handles.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.almedor.raydiamond_tetema.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.almedor.raydiamond_tetema.extra.FROM_URI",uri);
                intent.putExtra("com.almedor.raydiamond_tetema.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.almedor.raydiamond_tetema.extra.AUDIO_CACHE_FILENAME",currentFile);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true when caching is on and the entry is cached, even though the delete itself runs
     * later in the background. When the file is already gone, the entry is reset at once and no
     * DELETED broadcast is sent.
     */
    public final boolean deleteCachedFile(final String uri) {
        boolean result = false;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (CachePrefs.isEnabled()) {
                if (cacheMap.isCached(uri)) {
                    final String filePath = cacheMap.getFilePath(uri);
                    if (filePath != null && filePath.length() > 0) {
                        if (new File(filePath).exists()) {
                            FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        // A successful delete marks the entry unfinished and
                                        // READY, so a later startDownload fetches it again rather
                                        // than reusing it.
                                        cacheMap.setFinished(uri, false);
                                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                                        notifyDeleted(uri, filePath);
                                    } else {
                                        notifyFailed(uri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            };
                            new FileDeleteTask(callback).execute(filePath);
                        } else {
                            cacheMap.setFinished(uri, false);
                            cacheMap.setState(uri, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    void notifySaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.raydiamond_tetema.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.raydiamond_tetema.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message goes in the FILE extra here. notifyFailed puts its message in ERROR_MESSAGE and
     * the URI in FILE instead.
     */
    void notifyError(String error) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.raydiamond_tetema.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.raydiamond_tetema.extra.FILE",error);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.almedor.raydiamond_tetema.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.raydiamond_tetema.extra.FILE","");
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyFailed(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.raydiamond_tetema.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.raydiamond_tetema.extra.ERROR_MESSAGE",error);
        intent.putExtra("com.almedor.raydiamond_tetema.extra.FILE",filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.raydiamond_tetema.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.raydiamond_tetema.extra.FROM_URI", uri);
        intent.putExtra("com.almedor.raydiamond_tetema.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.raydiamond_tetema.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.raydiamond_tetema.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.raydiamond_tetema.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.raydiamond_tetema.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * status must be non-null, because its enum name is what gets sent. Receivers can turn it back
     * into the enum with CacheItem.CacheState.valueOf.
     */
    void notifyStatusChanged(String uri,CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.raydiamond_tetema.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.raydiamond_tetema.extra.STATUS",status.name());
        intent.putExtra("com.almedor.raydiamond_tetema.extra.FILE",uri);
        broadcastManager.sendBroadcast(intent);
    }

    void notifyDownloading(String uri,String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.raydiamond_tetema.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.raydiamond_tetema.extra.FROM_URI",uri);
        intent.putExtra("com.almedor.raydiamond_tetema.extra.TO_PATH",filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloaded(String uri,String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.raydiamond_tetema.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.raydiamond_tetema.extra.FROM_URI",uri);
        intent.putExtra("com.almedor.raydiamond_tetema.extra.TO_PATH",filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when startDownload finds the entry's file already on disk and does not download it
     * again.
     */
    void notifyAlreadyInCache(String uri,String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.almedor.raydiamond_tetema.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.raydiamond_tetema.extra.FROM_URI",uri);
        intent.putExtra("com.almedor.raydiamond_tetema.extra.TO_PATH",filePath);
        broadcastManager.sendBroadcast(intent);
    }
}
