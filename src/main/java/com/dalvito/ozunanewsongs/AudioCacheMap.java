/*
 * Keeps one CacheItem per URI and answers lookups without ever adding entries; only the setters go
 * through obtain(), which creates an entry on first use. read() and write() turn the whole map
 * into a single JSON array. mergeFrom() folds a second map in, keeps downloaded entries and
 * deletes the files of entries it replaces. A state change is reported to stateListener on the
 * caller's thread.
 */
package com.dalvito.ozunanewsongs;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's entries by URI. Maps are saved to and read from a file in the app's files
 * dir (one JSON line). The entries sit in a ConcurrentHashMap because the saver reads them on its
 * worker thread while the service changes them.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String from, String to, boolean success);
    }

    /**
     * A shared instance with no delete listener and no entries when created.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Assigned from outside after construction; while it is null, state changes go unreported.
     */
    public AudioCacheApi.CacheStateListener stateListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    // The cached files live in the app's own directory on external storage.
    public String getCacheDir()
    {
        // Only builds the path; the directory is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dalvito.ozunanewsongs/cache").getAbsolutePath();
    }

    // A path in the cache dir named after the URI's file, e.g. "song.mp3". A name that is taken
    // on disk or by another entry gets a number in front: "1_song.mp3", "2_song.mp3", ...
    public String createCachePath(String fromUri)
    {
        // guessFileName gets no content disposition or MIME type, so the name comes from the URI
        // alone.
        String name = URLUtil.guessFileName(fromUri, null, null);
        String path = new File(getCacheDir(), name).getAbsolutePath();
        // Both the disk and the entries are checked, so a path already given to an entry whose
        // file does not exist yet is not handed out twice. Each candidate costs a full scan of the
        // entries.
        for (int i = 1; new File(path).exists() || isPathTaken(path); i++) {
            path = new File(getCacheDir(), i + "_" + name).getAbsolutePath();
        }
        return path;
    }

    private boolean isPathTaken(String path)
    {
        // Compares against every entry's cachedPath, so each stored entry is expected to hold a
        // non-null path.
        for (CacheItem item : items.values()) {
            if (item.cachedPath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    private CacheItem obtain(String key)
    {
        // A new entry has only its key set; the calling setter then fills in the one field it
        // changes.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.cacheKey = key;
            items.put(key, item);
        }
        return item;
    }

    public CacheItem getCacheItem(String key)
    {
        // For an unknown key, CacheItem.createEmpty()'s item is returned but not stored, so
        // changing it leaves the map untouched.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.createEmpty();
    }

    public CacheItem.CacheItemState getState(String key)
    {
        return getCacheItem(key).state;
    }

    // True when a file in the cache was assigned to the URI; the file itself may be gone.
    public boolean isCached(String key)
    {
        return getCacheItem(key).cachedPath.length() > 0;
    }

    public boolean isDownloaded(String key)
    {
        // Downloaded here means the entry's pinned flag; setDownloaded writes the same flag.
        return getCacheItem(key).pinned;
    }

    // "" when the URI has no file in the cache.
    public String getCachedPath(String key)
    {
        return getCacheItem(key).cachedPath;
    }

    public void setPath(String key, String path)
    {
        obtain(key).cachedPath = path;
    }

    public void setProgress(String key, int progress)
    {
        obtain(key).progress = progress;
    }

    public void setDownloaded(String key, boolean downloaded)
    {
        obtain(key).pinned = downloaded;
    }

    public void setState(String key, CacheItem.CacheItemState state)
    {
        // The value is stored before the listener runs, so a listener that reads the map back sees
        // the new state.
        obtain(key).state = state;
        if (stateListener != null) {
            stateListener.onStateChanged(key, state);
        }
    }

    // The other map's entries replace these, except that a downloaded entry here stays when the
    // other one is not downloaded. A replaced entry's own file is deleted; deleteListener gets the
    // result.
    public void mergeFrom(AudioCacheMap other)
    {
        for (CacheItem theirs : other.items.values()) {
            final CacheItem mine = items.get(theirs.cacheKey);
            // Their entry wins unless mine is pinned and theirs is not. For example, mine pinned
            // and theirs not keeps mine; mine unpinned takes theirs either way; no entry of mine
            // always takes theirs.
            if (mine == null || theirs.pinned || !mine.pinned) {
                // The other map's CacheItem object itself is stored, not a copy, so both maps then
                // share it.
                items.put(theirs.cacheKey, theirs);
                // A file is deleted only when the replaced entry pointed at a different path and
                // that file still exists; with the same path, the file now belongs to their entry.
                if (mine != null && !mine.cachedPath.equals(theirs.cachedPath)
                        && new File(mine.cachedPath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean ok)
                        {
                            if (deleteListener != null) {
                                // mine is captured, so the listener gets the replaced entry's key
                                // and old path when the delete task reports back.
                                deleteListener.onDeleteResult(mine.cacheKey, mine.cachedPath, ok);
                            }
                        }
                    }).execute(mine.cachedPath);
                }
            }
        }
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
    {
        // openFileInput throws FileNotFoundException when the file is absent, which callers handle
        // apart from other IOExceptions.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            // The whole map is expected on the first line, as write() leaves it.
            JSONArray array = new JSONArray(reader.readLine());
            AudioCacheMap map = new AudioCacheMap(null);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // All five fields are required: a missing one makes getString, getBoolean or
                // getInt throw JSONException, and state must be a CacheItemState name for valueOf.
                CacheItem item = map.obtain(object.getString("key"));
                item.cachedPath = object.getString("path");
                item.pinned = object.getBoolean("pinned");
                item.progress = object.getInt("progress");
                item.state = CacheItem.CacheItemState.valueOf(object.getString("state"));
            }
            return map;
        } finally {
            // Runs even when parsing throws, so the file is never left open.
            reader.close();
        }
    }

    void write(Context context, String filename) throws IOException, JSONException
    {
        JSONArray array = new JSONArray();
        // Iterating a ConcurrentHashMap does not throw on concurrent changes; an entry changed
        // during the loop may be written with its old or new values.
        for (CacheItem item : items.values()) {
            array.put(new JSONObject().put("key", item.cacheKey).put("path", item.cachedPath)
                    .put("pinned", item.pinned).put("progress", item.progress)
                    .put("state", item.state.name()));
        }
        Writer writer = new OutputStreamWriter(
                context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
        try {
            // No newline is written, and read() gets the whole array with its single readLine().
            writer.write(array.toString());
        } finally {
            writer.close();
        }
    }
}
