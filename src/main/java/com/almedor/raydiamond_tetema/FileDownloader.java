/*
 * Downloads a uri into a file on a worker thread per request and reports every step as a local
 * broadcast carrying the request's FROM_URI and AUDIO_CACHE_FILENAME. onStartCommand registers
 * each Download in the map by uri, or flags a running one as cancelled; the worker checks that
 * flag while copying. A download leaves the map after its final broadcast and then posts
 * stopWhenIdle, which stops the service once the map is empty.
 */
package com.almedor.raydiamond_tetema;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a uri over HTTP into a file, one worker thread per download, and reports each step as
 * a local broadcast. A request has no action; action CANCEL stops the download of FROM_URI.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "com.almedor.raydiamond_tetema.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.almedor.raydiamond_tetema.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.almedor.raydiamond_tetema.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.almedor.raydiamond_tetema.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.almedor.raydiamond_tetema.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.almedor.raydiamond_tetema.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.almedor.raydiamond_tetema.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.almedor.raydiamond_tetema.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.almedor.raydiamond_tetema.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.almedor.raydiamond_tetema.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.almedor.raydiamond_tetema.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.almedor.raydiamond_tetema.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.almedor.raydiamond_tetema.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.almedor.raydiamond_tetema.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.almedor.raydiamond_tetema.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.almedor.raydiamond_tetema.extra.ERROR_MESSAGE";

    /**
     * Progress goes out at most this often while copying, plus once at the end.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** Downloads queued or running, by uri. A download stays here until its last broadcast is sent. */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * A cached pool runs each download on its own thread, reusing idle ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;
    /**
     * stopSelf with the latest start id does nothing if a newer command has arrived meanwhile.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.lastStartId = startId;
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            Download download = uri != null ? this.downloads.get(uri) : null;
            // Only a queued or running download is cancelled (and says so); an ended one stays as it ended.
            if (download != null) {
                // The worker reads the flag between reads, so the download ends within one buffer,
                // or before it starts if still queued.
                download.cancelled = true;
            }
        } else if (intent != null && intent.getAction() == null) {
            // Start requests carry no action; other actions are ignored.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A second request for a uri already in the map is dropped; a request without a uri
            // runs unregistered, as the map takes no null key, and ends in ERROR.
            if (uri == null || !this.downloads.containsKey(uri)) {
                Download download = new Download(intent);
                if (uri != null) {
                    this.downloads.put(uri, download);
                }
                this.executor.execute(download);
            }
        }
        // Runs after every command, so a cancel for an unknown uri with nothing running stops the
        // service.
        stopWhenIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Download download : this.downloads.values()) {
            // Running workers see the flag and end with CANCELLED; shutdown lets them finish but
            // takes no new ones.
            download.cancelled = true;
        }
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void stopWhenIdle() {
        if (this.downloads.isEmpty()) {
            stopSelf(this.lastStartId);
        }
    }

    /** Sends a broadcast with FROM_URI and AUDIO_CACHE_FILENAME of the request plus the given extras. */
    private void report(String action, Intent request, Intent extras) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        if (extras != null) {
            // Copies the extras of the given intent onto the broadcast, after the two request
            // extras.
            intent.putExtras(extras);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private final class Download implements Runnable {
        private final Intent request;
        /**
         * Set on the main thread and read by the worker, so it must be volatile.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
        }

        @Override
        public void run() {
            String uri = this.request.getStringExtra(EXTRA_FROM_URI);
            String toPath = this.request.getStringExtra(EXTRA_TO_PATH);
            try {
                // A missing uri or target path is reported as ERROR through the catch below.
                if (uri == null || toPath == null || toPath.length() == 0) {
                    throw new IOException("Nothing to download");
                }
                // Cancelled while queued: CANCELLED goes out without DOWNLOADING.
                if (this.cancelled) {
                    report(BROADCAST_CANCELLED, this.request, null);
                    return;
                }
                report(BROADCAST_DOWNLOADING, this.request, new Intent().putExtra(EXTRA_TO_PATH, toPath));
                if (download(uri, new File(toPath))) {
                    Intent extras = new Intent()
                            .putExtra(EXTRA_TO_PATH, toPath)
                            .putExtra(EXTRA_AUTOPLAY, this.request.getBooleanExtra(EXTRA_AUTOPLAY, false));
                    // The request's autoplay intent is passed on in DOWNLOADED for the receiver to
                    // use.
                    PendingIntent autoplayIntent = this.request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        extras.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    report(BROADCAST_DOWNLOADED, this.request, extras);
                } else {
                    report(BROADCAST_CANCELLED, this.request, null);
                }
            } catch (IOException | RuntimeException e) {
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                report(BROADCAST_ERROR, this.request, new Intent().putExtra(EXTRA_ERROR_MESSAGE, message));
            } finally {
                if (uri != null) {
                    // Removes the entry only while it is still this download, so another request
                    // for the uri is not dropped.
                    downloads.remove(uri, this);
                }
                // stopWhenIdle runs on the main thread, like onStartCommand, which sets
                // lastStartId.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopWhenIdle();
                    }
                });
            }
        }

        /** Copies the uri into target through a temp file; false when cancelled. */
        private boolean download(String uri, File target) throws IOException {
            // A malformed uri throws here and ends as ERROR.
            URLConnection connection = new URL(uri).openConnection();
            // Only http and https addresses are downloaded; other schemes are refused.
            if (!(connection instanceof HttpURLConnection)) {
                throw new IOException("Not a web address: " + uri);
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            // Bytes go to a ".part" file renamed only when complete, so the target path never
            // holds a partial download.
            File part = new File(target.getPath() + ".part");
            try {
                // 15 s to connect and 30 s between reads; a stalled server ends as ERROR.
                http.setConnectTimeout(15000);
                http.setReadTimeout(30000);
                String accept = this.request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null && accept.length() > 0) {
                    http.setRequestProperty("Accept", accept);
                }
                // Any status outside 200 to 299 ends as ERROR with code and message.
                int code = http.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + uri);
                }
                String type = http.getContentType();
                // Parameters are dropped and case is folded: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg"; a missing type becomes "".
                String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
                ArrayList<String> refused = this.request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (refused != null && refused.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
                // An unknown length, -1, becomes 0, meaning no total while copying.
                long total = Math.max(http.getContentLength(), 0);
                File dir = target.getAbsoluteFile().getParentFile();
                // A failed mkdirs shows up when the part file is opened, as an IOException.
                dir.mkdirs();
                long done = 0;
                long lastProgress = 0;
                try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read and before writing, so a cancel wastes at most
                        // one buffer.
                        if (this.cancelled) {
                            break;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        long now = SystemClock.uptimeMillis();
                        // lastProgress starts at 0, so the first chunk is reported at once; later
                        // ones at most every 250 ms.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            sendProgress(target, done, total);
                        }
                    }
                }
                if (this.cancelled) {
                    part.delete();
                    return false;
                }
                // With an unknown total the final report uses the byte count, so 5000 bytes show
                // as 5000 of 5000.
                sendProgress(target, done, total > 0 ? total : done);
                if (!part.renameTo(target)) {
                    // A failed rename ends as ERROR and the catch deletes the part file.
                    throw new IOException("Cannot write " + target);
                }
                return true;
            } catch (IOException | RuntimeException e) {
                // The part file never outlives a failure; a failure caused by a cancel reports
                // CANCELLED rather than ERROR.
                part.delete();
                if (this.cancelled) {
                    return false;
                }
                throw e;
            } finally {
                // The connection is closed on every path, including cancel and error.
                http.disconnect();
            }
        }

        private void sendProgress(File target, long done, long total) {
            // Byte counts travel as long extras with the target path.
            report(BROADCAST_PROGRESS, this.request, new Intent()
                    .putExtra(EXTRA_TO_PATH, target.getPath())
                    .putExtra(EXTRA_PROGRESS_BYTES, done)
                    .putExtra(EXTRA_TOTAL_BYTES, total));
        }
    }
}
