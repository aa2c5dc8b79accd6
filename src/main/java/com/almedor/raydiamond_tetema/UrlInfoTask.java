/*
 * Reads the title, artist, album and year tags of an audio file at a URL, on TrackInfoTask's
 * worker thread.
 */
package com.almedor.raydiamond_tetema;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a web audio file. */
public class UrlInfoTask extends TrackInfoTask<String> {

    public UrlInfoTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected ItemResult read(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A failure to open the URL throws a RuntimeException, which TrackInfoTask reports as
            // null.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } finally {
            // Runs whether or not the tags were read, so the retriever is released on every path.
            release(retriever);
        }
    }
}
