/*
 * Runs on the IntentService worker thread, one request at a time, so a download finished for
 * another cache file still reaches that file even when its map is not loaded. Receivers learn the
 * outcome only from the last word of the broadcast action.
 */
package com.dalvito.ozunanewsongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the map registered under that name, else the one read from
 * the file, else a new one, gets the entry downloaded at PATH and is written back. It broadcasts
 * SAVED, CANCELLED or ERROR with all the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * It is started as a foreground service and shows the cache's download notification while it runs.
 */
public class AudioCacheUpdater extends IntentService
{
    // Set when the service is destroyed while work is pending; that update is then not written.
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    // On the "audio_cache" channel that AudioCacheService creates.
    static Notification buildNotification(Context context)
    {
        // AudioCacheSaver shows this same notification under the same id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_download_notification, buildNotification(this));
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename =
                intent.getStringExtra("com.dalvito.ozunanewsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.KEY");
        String result;
        try {
            // A registered map is changed in place, so its stateListener, if set, hears the
            // DOWNLOADED state; a map read or created here has none.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the write below creates it holding just this
                    // entry.
                    map = new AudioCacheMap(null);
                }
            }
            // Path, pinned flag and state are set together, so the entry reads as downloaded at
            // that path.
            map.setPath(key, intent.getStringExtra("com.dalvito.ozunanewsongs.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            // The entry has already been changed by this point; a cancel only skips the file
            // write.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent out = new Intent("com.dalvito.ozunanewsongs.AudioCacheUpdater.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets a receiver read KEY, PATH and the autoplay extras from the
        // broadcast itself.
        out.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
