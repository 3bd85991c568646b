/*
 * An abstract AsyncTask base with two helpers for subclasses. readTags turns a retriever's artist,
 * album and year into a TrackMetadata, and release frees the retriever. Subclasses set the source,
 * call readTags, then release in a finally.
 */
package com.dalvito.ozunanewsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of a track's information for the track info dialog.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Returns the artist, album and year tags of the retriever's source, or null if it has none.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One tag is enough to get an object; the tags that are absent stay null in it.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackMetadata(artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to release
        }
    }
}
