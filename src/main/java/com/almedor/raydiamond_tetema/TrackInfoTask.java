/*
 * Base for background lookups of one track. A subclass supplies read; doInBackground calls it with
 * the first parameter, turns any failure into null, passes the result to the listener unless the
 * task was cancelled, and then returns it as the task's result. readTags and release are shared by
 * the subclasses that read tags through a MediaMetadataRetriever.
 */
package com.almedor.raydiamond_tetema;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up information about one track in the background and hands it to a
 * {@link MetadataListener} from {@code doInBackground}, so the listener runs on the worker
 * thread and posts any UI work itself. A cancelled task does not call the listener.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ItemResult> {

    /**
     * May be null, in which case nobody is told of the result.
     */
    private final MetadataListener listener;

    protected TrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    /** Reads the information of {@code source}; null, an IOException or a RuntimeException mean failure. */
    protected abstract ItemResult read(P source) throws IOException;

    @SafeVarargs
    @Override
    protected final ItemResult doInBackground(P... params) {
        ItemResult result = null;
        // A missing or null parameter skips read, but the listener is still called, with null.
        if (params != null && params.length > 0 && params[0] != null) {
            try {
                result = read(params[0]);
            } catch (IOException | RuntimeException e) {
                result = null;
            }
        }
        // Cancellation is checked only after read has finished, so a task cancelled during the
        // lookup still does the work but does not notify.
        if (!isCancelled() && this.listener != null) {
            this.listener.metadataRead(result);
        }
        return result;
    }

    /** The title, artist, album and year tags of the retriever's source; each null when the source lacks it. */
    static ItemResult readTags(MediaMetadataRetriever retriever) {
        ItemResult result = new ItemResult();
        result.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return result;
    }

    /**
     * Swallows any failure so that it can run in a finally block without replacing the caller's
     * result or exception.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing left to free
        }
    }
}
