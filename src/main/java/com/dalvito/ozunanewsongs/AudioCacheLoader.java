/*
 * Runs on the IntentService worker thread, one request at a time, and turns a cache file into a
 * registered in-memory map. Callers learn the outcome only from the local broadcast whose action
 * ends in the result word.
 */
package com.dalvito.ozunanewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file named by FILENAME from the app's files dir, registers the map with
 * AudioCacheService.registerCache under that name and broadcasts LOADED, or FILE_NOT_FOUND,
 * CANCELLED or ERROR. Each broadcast carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    // Set when the service is destroyed while a load runs; that load is then not registered.
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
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
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            // The map is read before this check, so a cancel that arrives during the read discards
            // the map instead of registering it.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException, its superclass, or a
            // missing file would be reported as ERROR. openFileInput throws it when the file does
            // not exist.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // For example, a successful load is broadcast as
        // "com.dalvito.ozunanewsongs.AudioCacheLoader.broadcast.LOADED".
        Intent out = new Intent("com.dalvito.ozunanewsongs.AudioCacheLoader.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so a receiver can match the broadcast to its request by
        // FILENAME and read MERGE_AND_DELETE back.
        out.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
