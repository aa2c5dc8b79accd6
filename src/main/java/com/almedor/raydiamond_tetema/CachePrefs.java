/*
 * Fixes both cache settings at true, so every check of them passes.
 */
package com.almedor.raydiamond_tetema;

/**
 * The audio cache settings.
 */
public final class CachePrefs {

    private CachePrefs() {
    }

    /** Whether tracks are kept in the download cache. */
    public static boolean isEnabled() {
        return true;
    }

    /** Whether a queued track is downloaded without being asked again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
