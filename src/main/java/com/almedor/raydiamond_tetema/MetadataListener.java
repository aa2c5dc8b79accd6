package com.almedor.raydiamond_tetema;

/** Receives the result of a {@link TrackInfoTask}, on the task's worker thread. */
public interface MetadataListener {

    /** @param result what was found, or null when the lookup failed */
    void metadataRead(ItemResult result);
}
