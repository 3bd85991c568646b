/*
 * Single-method callback that FileMetadataTask calls from onPostExecute, on the main thread.
 */
package com.dalvito.ozunanewsongs;

/**
 * Receives the tags a file or asset metadata task read: null when the track has none or could
 * not be read.
 */
public interface InfoCallback {

    void onMetadata(TrackMetadata metadata);
}
