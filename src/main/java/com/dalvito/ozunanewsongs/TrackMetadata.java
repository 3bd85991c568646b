/*
 * Immutable holder of three tag strings, stored as given with no null check.
 */
package com.dalvito.ozunanewsongs;

/**
 * The tags of a file or asset track, as shown in the track info dialog.
 */
public class TrackMetadata {

    public final String artist;

    public final String album;

    public final String year;

    public TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
