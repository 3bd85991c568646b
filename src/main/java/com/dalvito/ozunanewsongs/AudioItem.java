/*
 * Value type for one playlist entry that can be passed between components as a Parcelable. For
 * matching, an item is identified by its source type plus path and title; the other texts take no
 * part.
 */
package com.dalvito.ozunanewsongs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a Playlist: its path (an asset path relative to the playlist's folder, or a URL),
 * texts and type.
 */
public class AudioItem implements Parcelable {

    /** The values of the AudioNNN_track_types arrays. */
    public enum TrackType {
        ASSET, URL, STREAM, PLAYLIST;

        /**
         * Trims and upper-cases in Locale.US, so " stream " parses as STREAM; an unknown name
         * makes valueOf throw IllegalArgumentException.
         */
        static TrackType parse(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String path;
    /**
     * album, artist and year are not set by the constructor and stay null until assigned.
     */
    public String album;
    public String artist;
    public String year;
    public TrackType source;

    AudioItem(String path, String title, String description, TrackType source) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        // All three texts are empty and the type is ASSET; album, artist and year stay null.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null item do not.
        return a == null ? b == null : a.matches(b);
    }

    public boolean matches(AudioItem other) {
        // TextUtils.equals treats two null strings as equal, so items without a path or title can
        // still match.
        return other != null && source == other.source && TextUtils.equals(path, other.path)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** A remote file, which can be downloaded to the cache. */
    public boolean isDownloadable() {
        return source == TrackType.URL;
    }

    /** A remote file, shared by its URL. */
    public boolean isShareUrl() {
        return source == TrackType.URL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order must match the read order in createFromParcel exactly.
        out.writeString(path);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three reads are the constructor's path, title and description; source is
            // read last because it was written last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
