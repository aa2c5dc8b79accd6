/*
 * Holds a fixed list of audio items with a current index and repeat and shuffle modes, and moves
 * through it on next or previous requests. Play order is worked out on demand: in SHUFFLE mode,
 * indexAt and positionOf map between positions and item indexes through a shuffled array made on
 * first use; otherwise a position is the item index. ExpandTask builds playlists, either straight
 * from resource arrays or by replacing .m3u entries with the tracks downloaded from them. LoadTask
 * writes a playlist's fields plus a timestamp to a private JSON file and reads them back. Both
 * tasks keep volatile status fields so another thread can watch or cancel them.
 */
package com.almedor.raydiamond_tetema;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, play order and modes. The items never change
 * after the playlist is built; the current index and the shuffle order are changed from the main,
 * service and worker threads, so those are guarded by the playlist's lock.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /**
     * On automatic advance, OFF stops after the last track, ONE_TRACK replays the current one and
     * ALL_TRACKS wraps; manual next and previous ignore this mode.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SEQUENTIAL plays in item order; SHUFFLE plays through the order array.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Carried through build and JSON unchanged; nothing in this class branches on it.
     */
    public enum PlaylistLoadMode { AUTOMATIC, MANUAL }

    /** Why the player moves on: MANUAL = the user asked, AUTOMATIC = the track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * Random is thread-safe, so shuffles of different playlists, each under its own lock, can
     * share this one generator.
     */
    private static final Random RANDOM = new Random();

    /** The key, e.g. "Audio488406/playlist_921451_702461_488406". */
    public String id;
    /** The key's first part, the asset folder of the ASSET items. */
    public String folder;
    public String name;
    public String author;
    public String category;
    public String comment;
    public String artwork;
    public String ownerClassName;
    public PlaylistLoadMode loadMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Only stored here; toJson leaves it out, so a reloaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor copies the caller's list and wraps it unmodifiable, so later changes to that
     * list don't show here and size() stays fixed.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 or a valid index, because setCurrentIndex, next and previous store only those
     * values.
     */
    private int currentIndex = -1;
    /** The shuffled play order (item indexes), made on the first need in SHUFFLE mode. */
    private int[] order;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        // Derived from the key, e.g. "Audio488406/playlist_921451_702461_488406" gives
        // "Audio488406"; fromJson then overwrites it with the saved value.
        this.folder = folderOf(id);
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /** The part of the key before the first "/", "" when it has none. */
    private static String folderOf(String key) {
        // A null key gives a null folder, whereas a key without "/" gives "".
        if (key == null) {
            return null;
        }
        int slash = key.indexOf('/');
        return slash >= 0 ? key.substring(0, slash) : "";
    }

    /** True when a track-types entry is "playlist" (an .m3u to expand), with a file to go with it. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Stops at the shorter array, so a type with no file entry at the same position is never
        // counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST
                    && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return this.items.size();
    }

    /** The item at index, null when out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        // Null both for an index out of range and for an item whose uri is null.
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    /** -1 when no track is current. */
    public synchronized int getCurrentIndex() {
        return this.currentIndex;
    }

    /** Sets the current track; -1 clears it, other out-of-range values are ignored. */
    public synchronized void setCurrentIndex(int index) {
        // Values such as -2 or size() leave the current track as it was rather than clearing it.
        if (index == -1 || isValidIndex(index)) {
            this.currentIndex = index;
        }
    }

    public synchronized boolean isCurrentIndex(int index) {
        // The -1 guard makes isCurrentIndex(-1) false even when no track is current.
        return index != -1 && index == this.currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        // getItem returns null for -1, so with no current track this returns null.
        return getItem(this.currentIndex);
    }

    /** The index of the first item with the same uri and title, -1 if none. */
    public int indexOf(AudioItem item) {
        // Linear scan; when items repeat, the first match wins.
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            // A null uri matches nothing and returns -1, even when some items have a null uri.
            if (uri != null && uri.equals(this.items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist key; false for null. */
    public boolean isSameAs(Playlist other) {
        // Compares keys, so two separately built playlists with one key count as the same; two
        // null keys do not.
        return other != null && (other == this || this.id != null && this.id.equals(other.id));
    }

    /** This very playlist object; false for null. */
    public boolean isEquivalent(Playlist other) {
        return other == this;
    }

    /** Called before isEquivalent. The comparison keeps no state, so there is nothing to reset. */
    public static void beginCompare() {
    }

    /** Both play the items in the same order (their shuffle orders, or both sequential). */
    public boolean hasSameOrder(Playlist other) {
        if (other == null) {
            return false;
        }
        // Each playOrder call takes only its own playlist's lock, one after the other, never both
        // at once. In SHUFFLE mode a call can create the missing order first, so comparing may
        // change either playlist.
        return other == this || Arrays.equals(playOrder(), other.playOrder());
    }

    /** A new random play order with the current track (if any) first. */
    public synchronized void shuffle() {
        int n = this.items.size();
        int[] newOrder = new int[n];
        for (int i = 0; i < n; i++) {
            newOrder[i] = i;
        }
        // Fisher–Yates: each step swaps slot i with a random slot 0..i, which gives every
        // permutation the same chance.
        for (int i = n - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int t = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = t;
        }
        // Swaps the current track to the front, e.g. order {2,0,1} with current 0 becomes {0,2,1},
        // so next() moves on to a new shuffled track.
        if (isValidIndex(this.currentIndex)) {
            for (int i = 0; i < n; i++) {
                if (newOrder[i] == this.currentIndex) {
                    newOrder[i] = newOrder[0];
                    newOrder[0] = this.currentIndex;
                    break;
                }
            }
        }
        // Replaced in one assignment under the lock; an empty playlist gets an empty order.
        this.order = newOrder;
    }

    /**
     * Moves to the next track in play order. MANUAL wraps from the last to the first. AUTOMATIC
     * keeps the track for ONE_TRACK, wraps for ALL_TRACKS, and for OFF stops after the last (false,
     * index unchanged). With no current track it moves to the first. Returns true when there is a
     * track to play.
     */
    public synchronized boolean next(AdvanceReason reason) {
        int n = this.items.size();
        // An empty playlist has nothing to play, and the current index stays -1.
        if (n == 0) {
            return false;
        }
        if (this.currentIndex == -1) {
            // Starts at position 0, which in SHUFFLE mode is order[0] rather than item 0.
            this.currentIndex = indexAt(0);
            return true;
        }
        boolean automatic = reason == AdvanceReason.AUTOMATIC;
        // Replays the same track, leaving the index as it is.
        if (automatic && this.repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Works in positions, not indexes: e.g. order {3,1,0,2} with current 1 gives position
        // 1+1=2, which is item 0.
        int position = positionOf(this.currentIndex) + 1;
        // Past the end, AUTOMATIC with OFF returns false and keeps the last track current; every
        // other case wraps to position 0.
        if (position >= n) {
            if (automatic && this.repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        this.currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping from the first to the last. */
    public synchronized boolean previous() {
        int n = this.items.size();
        if (n == 0) {
            return false;
        }
        // With no current track, position 0 is used, so previous lands on the last track in play
        // order.
        int position = this.currentIndex == -1 ? 0 : positionOf(this.currentIndex);
        // Wraps from position 0 to n-1, e.g. with 4 items it goes to position 3.
        position = position > 0 ? position - 1 : n - 1;
        this.currentIndex = indexAt(position);
        return true;
    }

    /** The item indexes in the order they play. */
    private synchronized int[] playOrder() {
        // Position i maps through indexAt, so in SEQUENTIAL mode the result is simply 0..n-1.
        int[] result = new int[this.items.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = indexAt(i);
        }
        return result;
    }

    private boolean shuffled() {
        if (this.shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Called only from synchronized methods, so the lock is already held. The order is rebuilt
        // only when it is missing or its length doesn't match the items. Leaving SHUFFLE keeps the
        // old array, so turning SHUFFLE on again resumes that same order.
        if (this.order == null || this.order.length != this.items.size()) {
            shuffle();
        }
        return true;
    }

    private int indexAt(int position) {
        return shuffled() ? this.order[position] : position;
    }

    private int positionOf(int index) {
        if (!shuffled()) {
            return index;
        }
        for (int i = 0; i < this.order.length; i++) {
            if (this.order[i] == index) {
                return i;
            }
        }
        // An index not found in the order maps to position 0.
        return 0;
    }

    /**
     * A null name, author and so on is left out of the JSON, because put with a null value removes
     * the key.
     */
    private synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.id);
        json.put("folder", this.folder);
        json.put("name", this.name);
        json.put("author", this.author);
        json.put("category", this.category);
        json.put("comment", this.comment);
        json.put("artwork", this.artwork);
        json.put("ownerClassName", this.ownerClassName);
        json.put("loadMode", this.loadMode != null ? this.loadMode.name() : null);
        json.put("repeatMode", this.repeatMode.name());
        json.put("shuffleMode", this.shuffleMode.name());
        // Stored as it is, -1 included.
        json.put("currentIndex", this.currentIndex);
        // The shuffle order is saved once it exists, so a reloaded playlist keeps the same
        // shuffle.
        if (this.order != null) {
            JSONArray orderJson = new JSONArray();
            for (int index : this.order) {
                orderJson.put(index);
            }
            json.put("order", orderJson);
        }
        JSONArray itemsJson = new JSONArray();
        for (AudioItem item : this.items) {
            itemsJson.put(item.toJson());
        }
        json.put("items", itemsJson);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray itemsJson = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < itemsJson.length(); i++) {
            items.add(AudioItem.fromJson(itemsJson.getJSONObject(i)));
        }
        // The constructor derives folder from the id; the next line replaces it with the saved
        // folder.
        Playlist playlist = new Playlist(AudioItem.string(json, "id"), items);
        playlist.folder = AudioItem.string(json, "folder");
        playlist.name = AudioItem.string(json, "name");
        playlist.author = AudioItem.string(json, "author");
        playlist.category = AudioItem.string(json, "category");
        playlist.comment = AudioItem.string(json, "comment");
        playlist.artwork = AudioItem.string(json, "artwork");
        playlist.ownerClassName = AudioItem.string(json, "ownerClassName");
        String loadMode = AudioItem.string(json, "loadMode");
        // valueOf throws IllegalArgumentException on an unknown name; LoadTask.load turns that
        // into an IOException.
        playlist.loadMode = loadMode != null ? PlaylistLoadMode.valueOf(loadMode) : null;
        // Both mode keys are required; a missing one throws JSONException.
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        // Goes through setCurrentIndex, so a saved index beyond the items is dropped and the
        // playlist keeps -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        JSONArray orderJson = json.optJSONArray("order");
        // A saved order is used only when its length matches the items; otherwise shuffled() makes
        // a new one when needed.
        if (orderJson != null && orderJson.length() == items.size()) {
            int[] order = new int[orderJson.length()];
            for (int i = 0; i < order.length; i++) {
                order[i] = orderJson.getInt(i);
            }
            playlist.order = order;
        }
        return playlist;
    }

    /**
     * Builds playlists. On a screen: set key, modes and owner, optionally fromResources, then
     * build(). In a PlaylistManager: ExpandTask(id, name), set the other fields, then
     * expand(...).getPlaylist() on the worker thread; cancel() may come from another thread.
     */
    public static class ExpandTask {

        /**
         * Moves PENDING to RUNNING to DONE only through expand; build and fromResources leave it
         * PENDING.
         */
        private enum State { PENDING, RUNNING, DONE }

        /**
         * Used both for connecting and for each read of an .m3u, in milliseconds.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String key;
        public String name;
        public String author;
        public String category;
        public String comment;
        public String artwork;
        public String ownerClassName;
        public PlaylistLoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by readItems, which clears it first, so each fromResources or expand call starts
         * over.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that another thread polling isRunning, calling cancel or reading getPlaylist
         * sees the latest value without a lock.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private volatile Playlist expanded;

        /**
         * Makes an empty task; the context is not kept.
         */
        public ExpandTask(Context context) {
        }

        public ExpandTask(String id, String name) {
            this.key = id;
            this.name = name;
        }

        /** Reads the track arrays into items. */
        public ExpandTask fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            // The titles, descriptions and types arrays may be shorter than files; their missing
            // entries become null.
            readItems(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
            return this;
        }

        /** A playlist of the items read so far, with this key, names and modes. */
        public Playlist build() {
            // Each call makes a new Playlist from a copy of the items, so later reads into this
            // task don't change a playlist already built.
            Playlist playlist = new Playlist(this.key, this.items);
            playlist.name = this.name;
            playlist.author = this.author;
            playlist.category = this.category;
            playlist.comment = this.comment;
            playlist.artwork = this.artwork;
            playlist.ownerClassName = this.ownerClassName;
            playlist.loadMode = this.loadMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            return playlist;
        }

        /**
         * Reads the track arrays and replaces each "playlist" entry by the tracks its .m3u lists.
         * Runs on the caller's thread. Only web (http/https) playlists can be read: there is no
         * Context here for assets. On a failure or cancel, getPlaylist() returns null.
         */
        public ExpandTask expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // RUNNING is set before any work; the finally block sets DONE on every exit, including
            // a return on cancel.
            this.state = State.RUNNING;
            try {
                readItems(files, titles, descriptions, types);
                // A snapshot of the raw entries, because items is refilled with the expanded
                // tracks in the same pass.
                List<AudioItem> entries = new ArrayList<>(this.items);
                this.items.clear();
                for (AudioItem entry : entries) {
                    // Cancel is checked only between entries, so a download in progress finishes
                    // or times out first; expanded stays null.
                    if (this.cancelled) {
                        return this;
                    }
                    if (entry.type == AudioItem.TrackType.PLAYLIST) {
                        // One playlist entry adds zero or more tracks; a non-web uri or an HTTP
                        // error throws and ends the whole expansion.
                        this.items.addAll(readM3u(entry));
                    } else {
                        this.items.add(entry);
                    }
                }
                // A cancel that arrives after the loop still leaves the result null.
                if (!this.cancelled) {
                    this.expanded = build();
                }
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Can't expand playlist " + this.key, e);
            } finally {
                this.state = State.DONE;
            }
            return this;
        }

        /** The result of expand, null before it, after a failure or when cancelled. */
        public Playlist getPlaylist() {
            return this.expanded;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public boolean isPending() {
            return this.state == State.PENDING;
        }

        public boolean isRunning() {
            return this.state == State.RUNNING;
        }

        private void readItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.items.clear();
            // The files array sets the count: one item per file, even when the other arrays run
            // short.
            for (int i = 0; i < files.length; i++) {
                this.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromName(entry(types, i))));
            }
        }

        private static String entry(String[] array, int i) {
            // A null or short array gives null instead of throwing.
            return array != null && i < array.length ? array[i] : null;
        }

        /** The tracks of an extended .m3u at a web address; #EXTINF titles are used as titles. */
        private static List<AudioItem> readM3u(AudioItem entry) throws IOException {
            String uri = entry.uri;
            if (uri == null || !(uri.startsWith("http://") || uri.startsWith("https://"))) {
                throw new IOException("Not a web playlist: " + uri);
            }
            // Also kept as the base for resolving relative track lines.
            URL base = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // getResponseCode sends the request; any status other than 200 throws.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                List<AudioItem> tracks = new ArrayList<>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8));
                try {
                    String title = null;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Strips byte-order marks and surrounding spaces, so the first line still
                        // matches "#EXTINF:" and blank lines are skipped.
                        line = line.replace("\uFEFF", "").trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // The title is the text after the first comma, e.g.
                            // "#EXTINF:-1,Morning Show" gives "Morning Show"; it applies only to
                            // the next uri line.
                            title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // A relative line resolves against the playlist's address, e.g.
                            // "a.mp3" under ".../x/list.m3u" gives ".../x/a.mp3"; absolute lines
                            // are kept as they are.
                            String trackUri = new URL(base, line).toString();
                            tracks.add(new AudioItem(trackUri,
                                    title != null && title.length() > 0 ? title : line,
                                    entry.description, AudioItem.TrackType.REMOTE));
                            // Reset so a title never carries over to a later uri.
                            title = null;
                        }
                    }
                } finally {
                    reader.close();
                }
                return tracks;
            } finally {
                // Released on every path, including the throw on an HTTP error.
                connection.disconnect();
            }
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files folder. Used on the
     * PlaylistManager's worker thread; mode may be set to CANCELLED from another thread.
     */
    public static class LoadTask {

        /**
         * Moves PENDING to RUNNING to DONE or ERROR; a CANCELLED set from outside stays, because
         * finish never overwrites it.
         */
        public enum LoadMode { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Public and volatile so a controlling thread can write CANCELLED directly.
         */
        public volatile LoadMode mode = LoadMode.PENDING;
        /** When the loaded (or saved) playlist was saved, epoch ms. */
        public long timestamp;

        /**
         * Set by the save constructor or by a successful load.
         */
        private Playlist playlist;

        /** For load. */
        public LoadTask() {
        }

        /** For save. */
        public LoadTask(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when it is absent, IOException when it can't be
         * read or parsed. Returns without a playlist when cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            if (this.mode == LoadMode.CANCELLED) {
                // Cancelled before starting: returns without touching the file or the mode.
                return;
            }
            this.mode = LoadMode.RUNNING;
            try {
                String text;
                // openFileInput throws FileNotFoundException, an IOException, when the file is
                // missing; the catch below rethrows it unchanged.
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, n);
                    }
                    // The whole file is read into memory before parsing.
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
                // A second cancel check after reading, so a cancel during the read skips parsing
                // and leaves the playlist unset.
                if (this.mode == LoadMode.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                // Parsed before the timestamp is read, and stored only after both succeed, so a
                // bad file never leaves a half-set task.
                Playlist loaded = Playlist.fromJson(json);
                // A file without "timestamp" throws JSONException and counts as a bad file.
                this.timestamp = json.getLong("timestamp");
                this.playlist = loaded;
                finish(LoadMode.DONE);
            } catch (IOException e) {
                finish(LoadMode.ERROR);
                throw e;
            } catch (JSONException | RuntimeException e) {
                finish(LoadMode.ERROR);
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /** Writes the playlist with the time now as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            if (this.playlist == null) {
                // A load task has no playlist, so it can't save.
                throw new IOException("No playlist to save");
            }
            this.mode = LoadMode.RUNNING;
            try {
                long now = System.currentTimeMillis();
                // toJson runs under the playlist's lock, so the saved index and order are read
                // together.
                JSONObject json = this.playlist.toJson();
                // The timestamp sits next to the playlist fields at the top level, where load
                // reads it back.
                json.put("timestamp", now);
                // MODE_PRIVATE replaces any earlier file of that name in the app's files folder.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                // Set only after the write has closed without error.
                this.timestamp = now;
                finish(LoadMode.DONE);
            } catch (IOException e) {
                finish(LoadMode.ERROR);
                throw e;
            } catch (JSONException e) {
                finish(LoadMode.ERROR);
                throw new IOException("Can't write playlist " + filename, e);
            }
        }

        /** The loaded playlist, null unless load succeeded. */
        public Playlist createPlaylist(Context context) {
            // Returns the stored playlist, so a save task hands back the one it was built with;
            // the context is not used.
            return this.playlist;
        }

        private void finish(LoadMode result) {
            // Keeps a cancel made during the work from being overwritten by DONE or ERROR.
            if (this.mode != LoadMode.CANCELLED) {
                this.mode = result;
            }
        }

        public boolean isPending() {
            return this.mode == LoadMode.PENDING;
        }

        public boolean isRunning() {
            return this.mode == LoadMode.RUNNING;
        }

        public boolean isCancelled() {
            return this.mode == LoadMode.CANCELLED;
        }

        public boolean hasError() {
            return this.mode == LoadMode.ERROR;
        }
    }
}
