/*
 * A plain holder that a track-info lookup fills by setting its public fields directly and hands to
 * its listener. One shared instance stands for "nothing found".
 */
package com.almedor.raydiamond_tetema;

/**
 * What a track-info lookup found: the figures of a live stream (from its 7.html page) or the
 * tags of a file. Fields a lookup does not fill keep their defaults (0, or null for strings).
 */
public class ItemResult {

    private static final ItemResult EMPTY = new ItemResult();

    /** The stream's current song; see {@link #getSongTitle()}. */
    public String songTitle;
    /** Stream figures. {@code online} is non-zero when the stream is up. */
    public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    /** File tags, null when the file has no such tag. */
    public String artist, album, year, title;

    /** The one "nothing found" result; callers compare it by identity. */
    public static ItemResult empty() {
        return EMPTY;
    }

    /** The stream's current song, "" when there is none. */
    public String getSongTitle() {
        // Maps a missing title to "" so callers can show or compare it without a null check.
        return this.songTitle == null ? "" : this.songTitle;
    }
}
