/*
 * Holds an ordered list of AudioItems with a current index, and moves it forward or back under the
 * shuffle and repeat modes, drawing a separate random order for SHUFFLE. Three nested helpers
 * create and store playlists. PlaylistBuilder turns a screen's parallel string-array resources
 * into tracks. PlaylistExpander replaces .m3u asset entries with the tracks they list and fills a
 * builder. PlaylistLoader writes a playlist as JSON to private app storage and reads it back with
 * its save time; the loader and expander keep a volatile state that goes PENDING, RUNNING, then
 * DONE or FAILED, and a CANCELLED set elsewhere is left in place.
 */
package com.dalvito.ozunanewsongs;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, shuffle and repeat modes. Its identity is its
 * id and name; asset tracks are relative to its folder.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * COMPLETED is the only reason for which ONE_TRACK repeats a track; MANUAL always moves.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String name;
    /**
     * Empty means no folder; assetPath treats null and "" the same way.
     */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by toJson, so a loaded playlist always starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; step() also produces it when OFF or ONE_TRACK runs past the last
     * track.
     */
    private int currentIndex = -1;
    /** The play order under SHUFFLE: every index once. */
    private List<Integer> order;

    public static boolean isLoggingEnabled() {
        // Follows the level set for the "Playlist" tag; the default level is INFO, so this is
        // false unless DEBUG has been enabled for the tag.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * True if the track types array holds a playlist entry, which must be expanded by a
     * PlaylistManager before the tracks can be shown.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Stops at the first type that TrackType.parse maps to PLAYLIST; one such entry means the
        // whole list needs expanding.
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** An asset track's path in the app's assets: relative to the playlist's folder. */
    public static String assetPath(String folder, String path) {
        // For example, folder "songs" and path "a.mp3" give "songs/a.mp3", and a null or empty
        // folder returns "a.mp3" unchanged.
        return folder != null && !"".equals(folder) ? folder + "/" + path : path;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing; getCurrentItem relies
        // on this when nothing is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getFilename(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.path : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check: -1 or an index past the end is stored as given, and getItem then reports
        // no item for it.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is also -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.matches; when several tracks match, the first one wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfPath(String path) {
        for (int i = 0; i < items.size(); i++) {
            // Exact, case-sensitive string comparison; the first track with that path wins.
            if (items.get(i).path.equals(path)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist: the same id and name, whatever instance holds it. */
    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals treats two nulls as equal, so two playlists with neither id nor name
        // count as the same.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    /** The very same instance. */
    public boolean equalsPlaylist(Playlist other) {
        return this == other;
    }

    /** Holds the same tracks, in any order. */
    public boolean matchesPlaylist(Playlist other) {
        // The size check comes first; then each of the other list's tracks only has to match some
        // track here. Duplicates are not counted, so [a, a, b] and [a, b, b] match.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (AudioItem item : other.items) {
            if (indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order for SHUFFLE, holding every track once. */
    public void shuffle() {
        // Fills 0..n-1 and permutes it; an order of [2, 0, 1] means track 2 plays first. The
        // current index is left untouched.
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
    }

    public void advance(AdvanceReason reason) {
        currentIndex = step(1, reason);
    }

    public void previous() {
        currentIndex = step(-1, AdvanceReason.MANUAL);
    }

    /**
     * The index one step away in play order. ONE_TRACK stays for a COMPLETED advance and steps as
     * OFF otherwise, ALL_TRACKS wraps around, OFF stops (-1) after the last track and stays on the
     * first one before it.
     */
    private int step(int delta, AdvanceReason reason) {
        int count = items.size();
        // An empty list gives -1 in every mode.
        if (count == 0) {
            return -1;
        }
        // Only a completed track repeats under ONE_TRACK; a manual skip, or having no valid
        // current track, falls through to a normal step.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // The order is redrawn when missing or when its size no longer equals the track count; the
        // size is the only check, so a list edited at the same length keeps its old order.
        if (shuffled && (order == null || order.size() != count)) {
            shuffle();
        }
        // Under SHUFFLE, the current track's position in order moves by delta. Example: order [2,
        // 0, 1] with current track 0 is position 1, so advancing gives position 2 and returns
        // track 1. With currentIndex -1, indexOf and the sequential case both give -1, so a
        // forward step starts at position 0.
        int position = (shuffled ? order.indexOf(currentIndex) : currentIndex) + delta;
        if (position < 0) {
            // Before the first position, ALL_TRACKS wraps to the last one; otherwise it stays at
            // 0, so previous() at index 0 under OFF returns 0.
            position = repeatMode == RepeatMode.ALL_TRACKS ? count - 1 : 0;
        } else if (position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // With 3 tracks and sequential play at index 2, advancing returns -1 under OFF, or
                // under ONE_TRACK for a manual skip; ALL_TRACKS wraps to 0.
                return -1;
            }
            position = 0;
        }
        // Under SHUFFLE the position is mapped back to a track index through order.
        return shuffled ? order.get(position) : position;
    }

    /**
     * Enums are written by name so that fromJson can use valueOf on them. Each track's source is
     * stored under "type", the key fromJson reads back as a TrackType; the shuffle order and
     * playerState are not stored.
     */
    private JSONObject toJson(long savedTime) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("savedTime", savedTime);
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject()
                    .put("path", item.path)
                    .put("title", item.title)
                    .put("description", item.description)
                    .put("album", item.album)
                    .put("artist", item.artist)
                    .put("year", item.year)
                    .put("type", item.source.name()));
        }
        json.put("tracks", tracks);
        return json;
    }

    /**
     * The id, name and track text fields are optional and come back null when absent. folder, both
     * modes, currentIndex, tracks, path and type are required, and a missing one throws
     * JSONException. An unknown enum name raises IllegalArgumentException instead.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // org.json's put with a null value removes the key, so a null id or name written by toJson
        // is absent here and is read back as null.
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.getString("folder");
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("path"), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Builds a playlist from the four string arrays of a screen, or an empty one that carries
     * only the name, id and modes.
     */
    public static class PlaylistBuilder {
        /**
         * Becomes the playlist's name, and supplies its folder when no folder was set.
         */
        public String key;
        /**
         * Becomes the playlist's id.
         */
        public String ownerName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Package-private and set by PlaylistExpander; when non-null, it takes precedence over the
         * folder derived from key.
         */
        String folder;
        final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            // The four arrays are read in parallel by index. The files array sets the count, so a
            // shorter titles, descriptions or types array throws ArrayIndexOutOfBoundsException.
            add(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
            return this;
        }

        void add(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.parse(types[i])));
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = ownerName;
            playlist.name = key;
            if (folder != null) {
                playlist.folder = folder;
            } else if (key != null && key.lastIndexOf('/') > 0) {
                playlist.folder = key.substring(0, key.lastIndexOf('/'));
            }
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copies the item references into the playlist's own list, so adding to the builder
            // later does not change a playlist already built.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, with the time it was saved, and loads it
     * back. A missing file is a FileNotFoundException.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a state set on another thread, such as CANCELLED, is seen by the thread
         * running load or save.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for save(), or replaced by a successful load(); createPlaylist
         * returns it, so it is null on a fresh no-arg loader.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public void load(Context context, String filename) throws IOException {
            // Any failure sets FAILED before throwing, and a JSONException is wrapped so that
            // callers handle only IOException.
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                JSONObject json = new JSONObject(readAll(in));
                timestamp = json.getLong("savedTime");
                playlist = fromJson(json);
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Reached only after a successful read, so a FAILED state is never overwritten.
            finish();
        }

        /** The playlist that load() read. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Taken just before writing; load later restores this value from savedTime.
                timestamp = System.currentTimeMillis();
                out.write(playlist.toJson(timestamp).toString().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        /** A cancel that came in while running is kept. */
        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }
    }

    /**
     * Builds a playlist whose `playlist` entries (.m3u assets, relative to the folder) are
     * replaced by the tracks they list. It can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        /**
         * Set before expand(). It locates the .m3u assets and is copied into the builder so the
         * built playlist resolves tracks the same way.
         */
        public String folder;
        /** Reads the .m3u assets. */
        private final Context context;
        private final String id;
        private final String name;
        /**
         * Volatile so a cancel() from another thread is seen by the loop in expand.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context, String id, String name) {
            this.context = context;
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * Returns a builder with the expanded tracks; after a cancel it holds the tracks done so
         * far, and an .m3u that cannot be read adds none.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions,
                                      String[] types) {
            // Only a PENDING expander moves to RUNNING. After an earlier cancel the loop never
            // runs and an empty builder comes back; a repeated call after DONE expands again but
            // leaves the state DONE.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            PlaylistBuilder builder = new PlaylistBuilder(context);
            builder.ownerName = id;
            builder.key = name;
            builder.folder = folder;
            // Cancel is checked between entries only, so an .m3u that has started is read to its
            // end.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (AudioItem.TrackType.parse(types[i]) != AudioItem.TrackType.PLAYLIST) {
                    // A non-playlist entry passes through unchanged, as single-element arrays.
                    builder.add(new String[] {files[i]}, new String[] {titles[i]},
                            new String[] {descriptions[i]}, new String[] {types[i]});
                    continue;
                }
                try {
                    readM3u(builder, files[i], descriptions[i]);
                } catch (IOException e) {
                    // The failure is logged and the loop continues with the next entry.
                    Log.w(TAG, "Cannot read " + files[i], e);
                }
            }
            // A cancel that arrived during the loop stays CANCELLED here.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return builder;
        }

        private void readM3u(PlaylistBuilder builder, String file, String description)
                throws IOException {
            // "lists/rock.m3u" gives "lists/", so relative track lines resolve next to the .m3u;
            // "rock.m3u" gives "".
            String dir = file.lastIndexOf('/') >= 0 ? file.substring(0, file.lastIndexOf('/') + 1) : "";
            String title = null;
            // The .m3u is opened at its folder-prefixed asset path, while the tracks added below
            // keep folder-relative paths like the other entries.
            try (InputStream in = context.getAssets().open(assetPath(folder, file))) {
                for (String line : readAll(in).split("\r?\n")) {
                    line = line.trim();
                    // "#EXTINF:123,Artist - Song" gives the title "Artist - Song", which applies
                    // to the next track line only.
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // A URL line is kept whole and typed URL; any other line is prefixed with
                        // the .m3u's directory and typed ASSET.
                        boolean url = line.contains("://");
                        String path = url ? line : dir + line;
                        if (title == null || title.isEmpty()) {
                            // With no EXTINF title, the file name is used: "lists/a.mp3" becomes
                            // "a.mp3".
                            title = path.substring(path.lastIndexOf('/') + 1);
                        }
                        builder.items.add(new AudioItem(path, title, description,
                                url ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET));
                        // Reset so one EXTINF title never carries over to a later track.
                        title = null;
                    }
                }
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 in 4096-char blocks; it does not close the stream, because
     * both callers use try-with-resources.
     */
    private static String readAll(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            text.append(buffer, 0, count);
        }
        return text.toString();
    }
}
