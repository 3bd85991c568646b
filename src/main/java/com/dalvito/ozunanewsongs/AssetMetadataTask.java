/*
 * Reads a track's tags from an asset descriptor on a background thread and hands them to the
 * InfoCallback in onPostExecute. If reading throws a RuntimeException, the callback gets null. The
 * retriever and the descriptor are released in finally on every path.
 */
package com.dalvito.ozunanewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackMetadata> {

    private final InfoCallback callback;

    public AssetMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's own slice out of the file the descriptor
            // points into.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                assets[0].close();
            } catch (IOException e) {
                // Nothing more to release
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
