/*
 * Reads a track's tags off the main thread with MediaMetadataRetriever, using the URL or file-path
 * form of setDataSource, and hands the result, or null, to the callback on the main thread.
 */
package com.dalvito.ozunanewsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its path or URL.
 */
public class FileMetadataTask extends MetadataTask<String, TrackMetadata> {

    private final InfoCallback callback;

    public FileMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A string with a scheme separator goes to the URL overload with no extra headers; a
            // bare path goes to the file overload.
            if (uris[0].contains("://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
