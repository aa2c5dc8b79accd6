/*
 * Keeps the download records of one cache file in insertion order and saves or loads them as JSON.
 * Every change goes through change or mergeFrom: under the map's lock, they replace the uri's
 * record with a new CacheItem, then tell statusListener about real changes outside the lock.
 * writeTo and readFrom share one static lock for file access. Records store only file names, which
 * are joined with the shared cache folder when used.
 */
package com.almedor.raydiamond_tetema;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by track uri. Thread-safe.
 * <p>
 * Cached audio files live in one folder, {@link #getDirectory()}: "audio" inside the app's external
 * cache folder, or inside its internal cache folder when there is no external one. The folder is
 * taken from a Context by {@link #setCacheRoot(Context)}, which AudioCacheService calls in onCreate,
 * before any map is asked for it. A record keeps only the file's name inside that folder.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String uri, String filePath, boolean success);
    }

    /** A map that stands for "none". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * volatile because setCacheRoot and getDirectory can run on different threads; getDirectory
     * copies it to a local before the null check.
     */
    private static volatile File cacheRoot;
    /**
     * Static, so reads and writes of cache files by different maps never interleave; it guards
     * file access only, not the records.
     */
    private static final Object FILE_LOCK = new Object();

    volatile DeleteListener deleteListener;
    /**
     * notifyChanged reads this once into a local, so it can be swapped from another thread while a
     * notice is being sent.
     */
    volatile CacheOperations.StatusListener statusListener;

    /**
     * Guarded by this. LinkedHashMap keeps insertion order, and putting to an existing key keeps
     * that key's place, so saved files list tracks in the order they were first recorded.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Points the cache folder at the given context's cache folder. Safe to call repeatedly. */
    public static void setCacheRoot(Context context) {
        // getExternalCacheDir returns null when shared storage is not available, hence the
        // fallback to internal storage.
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        cacheRoot = new File(base, "audio");
    }

    /** The cache folder's path; {@link #setCacheRoot(Context)} must have been called. */
    public String getDirectory() {
        File root = cacheRoot;
        if (root == null) {
            throw new IllegalStateException("AudioCacheMap.setCacheRoot(Context) was not called");
        }
        return root.getPath();
    }

    public synchronized boolean isTracked(String uri) {
        return uri != null && this.items.containsKey(uri);
    }

    /** True when the uri's file has been downloaded completely. */
    public synchronized boolean isCached(String uri) {
        CacheItem item = uri != null ? this.items.get(uri) : null;
        // A record marked finished but with an empty file name still counts as not cached.
        return item != null && item.finished && item.fileName.length() > 0;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? this.items.get(uri) : null;
        // Callers never get null: an unknown or null uri gives CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /** The full path of the uri's file in the cache folder, "" when it has none. */
    public String getFilePath(String uri) {
        String fileName = getItem(uri).fileName;
        // Throws IllegalStateException through getDirectory only when a name is stored and
        // setCacheRoot has not run.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /** The path a download of the uri is stored at: a name made from the uri, keeping its extension. */
    public String createTempPath(String uri) {
        return new File(getDirectory(), fileNameFor(uri)).getPath();
    }

    /** Records the uri's file; only the name is kept, the file must lie in the cache folder. */
    public void setPath(String uri, String path) {
        // getName drops the folder, so "/x/audio/song_00ab12cd.mp3" is stored as
        // "song_00ab12cd.mp3". A null or empty path stores an empty name.
        String name = path != null && path.length() > 0 ? new File(path).getName() : "";
        change(uri, name, null, null, null);
    }

    public void setState(String uri, CacheItem.CacheState state) {
        change(uri, null, null, state, null);
    }

    public void setFinished(String uri, boolean finished) {
        change(uri, null, finished, null, null);
    }

    public void setProgress(String uri, int progress) {
        change(uri, null, null, null, progress);
    }

    /**
     * Takes over the records of another map. Its records win, except that a finished record here is
     * not replaced by an unfinished one.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The other map's snapshot is taken under its own lock, which is released before this
        // map's lock is taken, so the two locks are never held together.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            CacheItem item = entry.getValue();
            boolean changed = false;
            synchronized (this) {
                CacheItem mine = this.items.get(entry.getKey());
                // If this record is finished and the other's is not, this one is kept. If this
                // record is unfinished, it is replaced by the other's. If both are finished, the
                // other's wins.
                if (mine == null || !mine.finished || item.finished) {
                    this.items.put(entry.getKey(), item);
                    // same(item, null) is false, so a uri that is new here always counts as a
                    // change.
                    changed = !same(item, mine);
                }
            }
            if (changed) {
                // The listener is called outside the lock, so it can call back into the map.
                notifyChanged(entry.getKey(), item.state);
            }
        }
    }

    /**
     * Writes the records to a file (JSON), replacing it in one step. A running download is written
     * as QUEUED: the file never claims work that is going on.
     */
    public void writeTo(File file) throws IOException {
        // The records are taken under the file lock, so the last write always holds the latest ones.
        synchronized (FILE_LOCK) {
            JSONArray array = new JSONArray();
            try {
                for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
                    CacheItem item = entry.getValue();
                    CacheItem.CacheState state = item.state == CacheItem.CacheState.DOWNLOADING
                            ? CacheItem.CacheState.QUEUED : item.state;
                    JSONObject json = new JSONObject();
                    json.put("uri", entry.getKey());
                    json.put("file", item.fileName);
                    json.put("finished", item.finished);
                    json.put("state", state.name());
                    json.put("progress", item.progress);
                    array.put(json);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // getAbsoluteFile gives a bare file name a parent folder for the temp file.
            File dir = file.getAbsoluteFile().getParentFile();
            dir.mkdirs();
            // The temp file sits beside the target, so the rename stays within one folder.
            File temp = new File(dir, file.getName() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(("{\"items\":" + array.toString() + "}").getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(file)) {
                // When the rename fails, the temp file is removed and the target is left as it
                // was.
                temp.delete();
                throw new IOException("Cannot write " + file);
            }
        }
    }

    /** Reads a file written by {@link #writeTo(File)}; an unreadable or malformed file throws. */
    public static AudioCacheMap readFrom(File file) throws IOException {
        String text;
        synchronized (FILE_LOCK) {
            // The buffer is sized from the file's length; readFully throws EOFException if the
            // file turns out shorter.
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            text = new String(data, StandardCharsets.UTF_8);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // Parsing runs outside FILE_LOCK, since only the byte read needs it.
            JSONArray array = new JSONObject(text).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // getName strips any folder from the stored name, so every record points inside
                // the cache folder.
                map.items.put(json.getString("uri"), new CacheItem(new File(json.getString("file")).getName(),
                        json.getBoolean("finished"), CacheItem.CacheState.valueOf(json.getString("state")),
                        json.getInt("progress")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + file, e);
        }
        return map;
    }

    private synchronized Map<String, CacheItem> snapshot() {
        return new LinkedHashMap<>(this.items);
    }

    /** Changes the given parts of the uri's record (null: keep), creating the record if needed. */
    private void change(String uri, String fileName, Boolean finished, CacheItem.CacheState state, Integer progress) {
        if (uri == null) {
            return;
        }
        CacheItem item;
        boolean changed;
        synchronized (this) {
            CacheItem old = this.items.get(uri);
            // With no record yet, the parts not given come from CacheItem.empty(), so even
            // setProgress creates the record.
            CacheItem base = old != null ? old : CacheItem.empty();
            item = new CacheItem(fileName != null ? fileName : base.fileName,
                    finished != null ? finished : base.finished,
                    state != null ? state : base.state,
                    progress != null ? progress : base.progress);
            this.items.put(uri, item);
            changed = !same(item, old);
        }
        if (changed) {
            notifyChanged(uri, item.state);
        }
    }

    private static boolean same(CacheItem a, CacheItem b) {
        return b != null && a.finished == b.finished && a.state == b.state && a.progress == b.progress
                && a.fileName.equals(b.fileName);
    }

    private void notifyChanged(String uri, CacheItem.CacheState state) {
        CacheOperations.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /** "name_1a2b3c4d.ext": the uri's last path segment, made safe, plus the uri's hash. */
    private static String fileNameFor(String uri) {
        String path = uri != null ? uri : "";
        int end = path.length();
        // Whichever of '?' and '#' comes first ends the path.
        for (char c : new char[] {'?', '#'}) {
            int pos = path.indexOf(c);
            if (pos >= 0 && pos < end) {
                end = pos;
            }
        }
        path = path.substring(0, end);
        String segment = path.substring(path.lastIndexOf('/') + 1);
        String extension = "";
        int dot = segment.lastIndexOf('.');
        // An extension counts only when the dot is not the first character and is followed by one
        // to five letters or digits; "x.tar.gz" keeps ".gz", and ".hidden" gets no extension.
        if (dot > 0 && segment.length() - dot <= 6 && segment.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            extension = segment.substring(dot).toLowerCase(Locale.ROOT);
            segment = segment.substring(0, dot);
        }
        String base = segment.replaceAll("[^A-Za-z0-9_-]", "_");
        // The name part is capped at 40 characters; the hash suffix still tells capped names of
        // different uris apart.
        if (base.length() > 40) {
            base = base.substring(0, 40);
        }
        if (base.length() == 0) {
            base = "audio";
        }
        // %08x prints the hash as eight hex digits, and a negative hash as its two's-complement
        // form.
        return base + "_" + String.format(Locale.ROOT, "%08x", uri != null ? uri.hashCode() : 0) + extension;
    }
}
