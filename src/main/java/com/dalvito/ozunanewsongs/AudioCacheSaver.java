/*
 * Persists a registered in-memory cache map on the IntentService worker thread, one request at a
 * time. The foreground notification is raised once in onCreate and stays while the queued saves
 * run.
 */
package com.dalvito.ozunanewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files
 * dir and broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started as a foreground
 * service and shows the cache's download notification while it runs.
 */
public class AudioCacheSaver extends IntentService
{
    // Set when the service is destroyed while work is pending; that save is then not written.
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheUpdater.buildNotification(this));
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
        String filename = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.FILENAME");
        String result;
        try {
            // Checked only before the write starts; a cancel that arrives during the write does
            // not stop it.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // The map registered under this name is written to the file of the same name.
                AudioCacheService.getCache(filename).write(this, filename);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent out = new Intent("com.dalvito.ozunanewsongs.AudioCacheSaver.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is sent back, unlike the loader and the updater, which copy every request
        // extra.
        out.putExtra("com.dalvito.ozunanewsongs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
