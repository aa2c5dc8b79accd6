/*
 * Holds one immutable cache record for a uri; null fields passed in are replaced with "" and NONE,
 * so readers never check for null.
 */
package com.almedor.raydiamond_tetema;

/**
 * One cache record: a read-only snapshot of what AudioCacheMap knows about a uri.
 */
public final class CacheItem {

    /**
     * Order matters: AudioListAdapter picks its status word by ordinal, so moving a constant
     * changes the word shown.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One shared instance for every untracked uri; being immutable it can be handed to anyone.
     */
    private static final CacheItem EMPTY = new CacheItem("", false, CacheState.NONE, 0);

    /** Name of the cached file inside the cache folder, "" when there is none. */
    public final String fileName;
    /** True when the file has been downloaded completely. */
    public final boolean finished;
    public final CacheState state;
    public final int progress;

    CacheItem(String fileName, boolean finished, CacheState state, int progress) {
        // Null becomes "", matching the rule that "" means no file.
        this.fileName = fileName != null ? fileName : "";
        this.finished = finished;
        this.state = state != null ? state : CacheState.NONE;
        this.progress = progress;
    }

    /** The record of a uri the cache does not track. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
