/*
 * An immutable value that StreamMetadataTask builds from the seven status-page fields, in
 * constructor order. Every figure is a public field; only the title is read through getSongTitle.
 */
package com.dalvito.ozunanewsongs;

/**
 * The listener figures of a live stream, as its server's status page gives them.
 */
public class TrackInfo {

    /**
     * Built once. An instance with the same zeros and empty title is still a different object, so
     * only empty() itself passes the identity check.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;

    /**
     * Not 0 while the stream is on air.
     */
    public final int online;

    public final int peakListeners;

    public final int maxListeners;

    public final int uniqueListeners;

    public final int bitrate;

    /**
     * Holds the last status-page field untrimmed, commas included.
     */
    private final String songTitle;

    public TrackInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                     int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one "no figures" instance; callers compare with it by identity.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
