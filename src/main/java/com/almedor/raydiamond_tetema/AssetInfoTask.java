/*
 * Reads the tags of an asset by giving its descriptor, offset and length to a
 * MediaMetadataRetriever; the tags themselves are parsed by readTags in TrackInfoTask.
 */
package com.almedor.raydiamond_tetema;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file. The task closes the descriptor it is given. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected ItemResult read(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor can cover only a range of
            // the file behind it.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } finally {
            // The finally block runs whether readTags returns or throws, so the retriever and the
            // descriptor are released on both paths.
            release(retriever);
            try {
                afd.close();
            } catch (IOException | RuntimeException e) {
                // the tags are read; a failed close changes nothing
            }
        }
    }
}
