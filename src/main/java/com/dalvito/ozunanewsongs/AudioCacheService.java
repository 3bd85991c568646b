/*
 * Keeps one current audio cache map inside an Android service and drives separate worker services
 * that load it from named files, save it to them and download its items. Public methods and
 * onStartCommand actions start those workers by intent. Their results come back as local
 * broadcasts to four inner receivers, which update the map, the pending set and the active
 * download count, then re-broadcast the outcomes under this service's own AudioCache action names.
 * currentFilename and cacheMap name the map in use, loadingFilename and savingFilename each hold
 * the one load or save in progress, and lastChangeTime against lastSaveTime decides whether a save
 * is due. Maps are kept in a static table keyed by filename, which startSave fills before handing
 * the saver only the filename.
 */
package com.dalvito.ozunanewsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"unused", "WeakerAccess"})
public class AudioCacheService
        extends Service
        implements AudioCacheApi
{
    //region Private variables
    private String currentFilename = "";
    // Name of the cache file whose load startLoad last started. startLoad refuses to start the
    // same name again until the loader receiver clears this field. That happens on CANCELLED, on
    // FILE_NOT_FOUND or ERROR for a plain load, or on a plain LOADED of the current file. onCreate
    // sets it to "" so the service begins with no load in progress.
    private String loadingFilename;
    // Name of a load waiting for a save to end. The saver receiver starts it after SAVED,
    // CANCELLED or ERROR of the matching save and then empties it. startLoad also empties it when
    // it starts the same name directly, so the load is not started twice.
    private String queuedFilename = "";
    // Name of the save in progress, empty when none. startSave skips a second save of the same
    // name while this holds it, and only the saver receiver, onCreate and onDestroy clear it.
    private String savingFilename;
    // Time of the last change to the current map. statusListener stamps it on every state change,
    // and the loader receiver stamps it after a load or merge; hasChanged compares it with
    // lastSaveTime.
    private long lastChangeTime;
    // Time the saver last confirmed a save of savingFilename. Both timestamps start at 0, so
    // hasChanged is false until the first change.
    private long lastSaveTime;
    // URIs whose download was started by download() or reported as DOWNLOADING. The set is null
    // rather than empty, because every receiver that removes the last entry sets it back to null;
    // isPending and addPending both accept null.
    private Set<String> pendingDownloads;
    // Count that keeps the service in the foreground. download() raises it on each non-pending
    // call, and finished, cancelled or failed pending downloads lower it. At zero it is clamped so
    // it never stays negative, and the service saves if changed and calls stopForeground.
    private int activeDownloads;
    // Static, so maps registered here outlive a single service instance; registerCache creates it
    // lazily. ConcurrentHashMap rejects null keys and values, which is why registerCache removes
    // the entry rather than putting a null map.
    private static Map<String, AudioCacheMap> caches;
    // Set in onCreate. Every broadcast this service sends or listens for goes through it, so all
    // of them stay inside the app's process.
    LocalBroadcastManager broadcastManager;
    // Passed to every map this service owns or adopts. It reports each delete the map performs as
    // a DELETED broadcast, or as an ERROR broadcast whose message names the target path.
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult( String from, String to,
                                          boolean success )
        {
            if( success ) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };
    // Map built with the instance. onCreate replaces it only when it is null or the
    // AudioCacheMap.EMPTY sentinel, and setCurrentCache and the loader receiver swap it for
    // registered maps. onDestroy sets it to null, which is why the API methods check it first.
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    // Each of the four receivers is created and registered in onCreate, then unregistered and
    // nulled in onDestroy. The null checks there keep a receiver from being registered or
    // unregistered twice.
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // Obtained in onCreate. It creates the notification channel and posts progress updates to the
    // download notification.
    private NotificationManager notificationManager;
    // Built once by getNotificationBuilder and reused, so startForeground and every progress
    // update change the same notification under R.id.audio_download_notification.
    private NotificationCompat.Builder notificationBuilder;
    // Optional second listener; when non-null, statusListener forwards each state change to it
    // after broadcasting.
    private AudioCacheApi.CacheStateListener listener;
    // Attached as stateListener to whichever map becomes current. Each change stamps
    // lastChangeTime, which keeps hasChanged true until the next confirmed save. It also sends a
    // STATUS_CHANGE broadcast carrying the file and the state's enum name.
    private AudioCacheApi.CacheStateListener statusListener =
            new AudioCacheApi.CacheStateListener() {
                @Override
                public final void onStateChanged( String filename,
                                                  CacheItem.CacheItemState state )
                {
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.dalvito.ozunanewsongs.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dalvito.ozunanewsongs.extra.STATUS",
                            state.name());
                    intent.putExtra("com.dalvito.ozunanewsongs.extra.FILE", filename);
                    broadcastManager.sendBroadcast(intent);
                    if (listener != null) {
                        listener.onStateChanged(filename, state);
                    }
                }
            };
    //endregion Private variables

    //region Init
    public static void registerCache(@Nullable String filename,
                                     @Nullable AudioCacheMap map) {
        // Null or empty names are ignored, so the table never holds an empty key. A null map
        // unregisters the name: registerCache("a", m) followed by registerCache("a", null) leaves
        // no entry for "a".
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    // Returns null for a null or empty name, before any map has been registered, or when nothing
    // is registered under the name. The local cache variable stays null on every path that reaches
    // the last return.
    public static @Nullable AudioCacheMap getCache(@Nullable String filename)
    {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                return caches.get(filename);
            }
        }
        return cache;
    }

    // Saves the current map under currentFilename only when a state change is newer than the last
    // confirmed save. startSave ignores an empty currentFilename, so nothing is saved before a
    // current file is set.
    private void persistIfChanged()
    {
        if (hasChanged()) {
            startSave(currentFilename, cacheMap);
        }
    }

    // Records in the private "AudioCacheService" preferences that a cache file must not be loaded
    // for merging again. loadCache reads the same "notfound_" + filename key and skips the file
    // when the flag is true.
    private static void markNotFound(
            Context context,
            @Nullable String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean(
                            "notfound_" + filename,
                            true);
                    // apply writes to disk in the background, but the in-memory preferences
                    // already hold the flag, so a loadCache call right after sees it.
                    editor.apply();
                }
            }
        }
    }

    // Hands a map to the saver service by registering it under filename first and passing only the
    // name in the intent. A second call for the name already in savingFilename does nothing, so at
    // most one save per name runs. A save of another name replaces savingFilename, and the saver
    // receiver then ignores results for the earlier name.
    private void startSave(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(filename, map);
                    intent.putExtra("com.dalvito.ozunanewsongs.extra.FILENAME", filename);
                    savingFilename = filename;
                    // Started as a foreground service, which on Android O and later must call
                    // startForeground soon after it starts.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    // If no map is registered under filename, a fresh map (with mergeCurrent, the current one) is
    // installed and registered at once, and the stored copy is loaded asynchronously. The LOADED
    // handler later merges this placeholder into it. If a map is registered, it gets this
    // service's listeners and becomes current.
    private void setCurrentCache(String filename,
                                 boolean mergeCurrent)
    {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // With mergeCurrent, the current map object itself becomes the placeholder and keeps
            // its items; otherwise a fresh empty map is used.
            if (!mergeCurrent || cacheMap == null) {
                cacheMap = new AudioCacheMap(mapListener);
            }
            cacheMap.stateListener = statusListener;
            AudioCacheService.registerCache(filename, cacheMap);
            startLoad(filename);
        } else {
            cache.deleteListener = mapListener;
            cache.stateListener = statusListener;
            // Items of the map in use are merged into the registered one only when merging was
            // asked for and the two are distinct objects, so a map never merges into itself.
            if (mergeCurrent && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        // Set in both branches, so later saves and downloads go under the new name even while its
        // stored copy is still loading.
        currentFilename = filename;
    }

    // Example: a change at 5000 ms after a save at 4000 ms gives true. A SAVED result at 6000 ms
    // moves lastSaveTime past it and gives false until the next change.
    private boolean hasChanged()
    {
        boolean hasChanged = false;
        if (lastChangeTime > lastSaveTime) {
            hasChanged = true;
        }
        return hasChanged;
    }

    // The channel id "audio_cache" matches the channel onCreate creates on Android O and later.
    // setOnlyAlertOnce keeps progress updates silent, and setOngoing keeps the notification from
    // being swiped away while downloads run.
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Saves whatever map is current under the given name, which need not be currentFilename.
    private void saveCache(String filename)
    {
        startSave(filename, cacheMap);
    }

    // The set ignores duplicates, so a URI reported both by download() and by a DOWNLOADING
    // broadcast stays a single entry.
    private void addPending(String fromUri)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }
    //endregion Init

    //region Broadcast
    final void broadcastLoaded(String filename)
    {
        // Sends LOADED with the file name once a load or a merge has filled or replaced the
        // current map.
        Intent intent = new Intent();
        intent.setAction("com.dalvito.ozunanewsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvito.ozunanewsongs.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        // Sends CANCELLED for a load or save of filename that its worker reported as cancelled.
        Intent intent = new Intent();
        intent.setAction("com.dalvito.ozunanewsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvito.ozunanewsongs.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        // Sends ERROR with an empty FILE extra and no message. It is used when a load, save or
        // download failed with no specific message to report.
        Intent intent = new Intent();
        intent.setAction("com.dalvito.ozunanewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvito.ozunanewsongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message)
    {
        // Sends ERROR carrying both the file and a readable message; the delete paths use it.
        Intent intent = new Intent();
        intent.setAction("com.dalvito.ozunanewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.dalvito.ozunanewsongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalvito.ozunanewsongs.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        // Sends DELETED with the source URI and the path that was removed.
        Intent intent = new Intent();
        intent.setAction("com.dalvito.ozunanewsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvito.ozunanewsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvito.ozunanewsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        // Sends DOWNLOADED with the source URI and the local path, for both the current cache and
        // caches handled through AudioCacheUpdater.
        Intent intent = new Intent();
        intent.setAction("com.dalvito.ozunanewsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvito.ozunanewsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvito.ozunanewsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    //endregion Broadcast

    // region Loader
    final void startLoad(String filename)
    {
        // Starts the loader without MERGE_AND_DELETE, so its LOADED result is acted on only if
        // filename is still currentFilename when it arrives. A null or empty name, or the name
        // already loading, starts nothing. Unlike startSave, this uses a plain startService.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalvito.ozunanewsongs.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    // Loads another stored cache file so that, per MERGE_AND_DELETE, the loader receiver merges
    // the current map into it and deletes the file. Files flagged by markNotFound and the current
    // file are skipped, so a cache already merged, or one the loader could not find, is not loaded
    // again.
    public final void loadCache(String filename)
    {
        if (filename.length() > 0) {
            SharedPreferences sp;
            boolean markedNotFound = false;
            if (filename.length() > 0) {
                sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    //Check if the cache file (filename) was
                    //already merged or not found
                    markedNotFound =
                            sp.getBoolean("notfound_" + filename, false);
                }
            }
            if (!markedNotFound) {                           //Cache wasn't deleted
                if (!filename.equals(currentFilename)) {     //Cache was not current
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(
                            "com.dalvito.ozunanewsongs.extra.FILENAME", filename);
                    intent.putExtra("com.dalvito.ozunanewsongs.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }
    // endregion Loader

    //region Edit Cache
    public final boolean download(
            String fromUri,
            @SuppressWarnings("SameParameterValue")
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent)
    {
        // true when the URI is already pending, already cached with its file present, or a
        // download was started. false when there is no map, the URI is empty, or
        // Splib_Storage.isWritable() returns false.
        boolean ok = false;

        // An already pending URI returns early, so a repeated request neither raises
        // activeDownloads nor starts a second download.
        if (isPending(fromUri)) {
            ok = true;
        } else {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            // Every call that is not already pending counts as an active download. Receivers
            // decrement the count for pending entries and leave the foreground state when it
            // reaches zero; a call that starts no download gives its count back below.
            ++activeDownloads;

            // Called on every non-pending request, even one that ends up starting no download; the
            // count check at the end removes the notification again in that case.
            startForeground(R.id.audio_download_notification, notification);

            if (cacheMap != null) {
                if (fromUri != null && fromUri.length() > 0) {
                    // With overwrite false, a cached entry whose file still exists is reused: its
                    // state goes to READY and ALREADY_IN_CACHE reports its path. A cached entry
                    // whose file is missing falls through to a new download.
                    if (!overwrite && cacheMap.isCached(fromUri)) {
                        String currentPath = cacheMap.getCachedPath(fromUri);
                        File cachedFile = new File(currentPath);
                        if (cachedFile.exists()) {
                            cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);

                            Intent intent = new Intent();
                            intent.setAction("com.dalvito.ozunanewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.dalvito.ozunanewsongs.extra.FROM_URI", fromUri);
                            intent.putExtra("com.dalvito.ozunanewsongs.extra.TO_PATH", currentPath);
                            broadcastManager.sendBroadcast(intent);

                            ok = true;
                        }
                    }
                    // Not cached, or the cached file is gone: download it
                    if (!ok && Splib_Storage.isWritable()) {
                        // The state stays QUEUED until the downloader reports DOWNLOADING;
                        // cancelDownload acts only on these two states.
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.QUEUED);
                        // mkdirs returns false when the directory already exists, so its result is
                        // not checked.
                        File dir = new File(cacheMap.getCacheDir());
                        //noinspection ResultOfMethodCallIgnored
                        dir.mkdirs();
                        // The destination path is stored in the map before the downloader starts.
                        // TO_PATH below is read back from the map, and the item points at its file
                        // while the download runs.
                        String destPath = cacheMap.createCachePath(fromUri);
                        cacheMap.setPath(fromUri, destPath);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.dalvito.ozunanewsongs.extra.FROM_URI", fromUri);
                        intent.putExtra("com.dalvito.ozunanewsongs.extra.TO_PATH",
                                cacheMap.getCachedPath(fromUri));
                        intent.putExtra("com.dalvito.ozunanewsongs.extra.ACCEPT_HEADER",
                                "audio/*");
                        intent.putExtra("com.dalvito.ozunanewsongs.extra.AUTOPLAY", autoplay);
                        // Receivers compare this extra in downloader broadcasts with
                        // currentFilename to tell whether a result belongs to the map still in
                        // use.
                        intent.putExtra("com.dalvito.ozunanewsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.dalvito.ozunanewsongs.extra.TIMESTAMP",
                                System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.dalvito.ozunanewsongs.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                        }
                        // The downloader is told not to overwrite, whatever the overwrite argument
                        // is; here that argument only decides whether the cached copy above is
                        // reused.
                        intent.putExtra("com.dalvito.ozunanewsongs.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableTypes = new ArrayList<>();
                        unacceptableTypes.add("text/html");
                        intent.putStringArrayListExtra(
                                "com.dalvito.ozunanewsongs.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptableTypes);
                        startService(intent);

                        // Marked pending after the downloader is started, so the isPending check
                        // below keeps the active count and the foreground state.
                        addPending(fromUri);

                        ok = true;
                    }
                }
            }
            // Example: activeDownloads rises from 0 to 1 and the file is already cached, so
            // nothing is pending. The count drops back to 0, a changed map is saved and the
            // notification is removed. With another download still running, 2 drops to 1 and the
            // service stays in the foreground.
            if (!isPending(fromUri)) {
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    persistIfChanged();
                    stopForeground(true);
                }
            }
        }
        return ok;
    }

    // Downloads without overwrite, autoplay or an autoplay intent.
    @SuppressWarnings("unused")
    public final boolean requestDownload(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    // false for a null URI or when nothing is pending, so callers need no null checks of their
    // own.
    final boolean isPending(String fromUri)
    {
        return (pendingDownloads != null &&
                fromUri != null &&
                pendingDownloads.contains(fromUri));
    }

    // Only QUEUED or DOWNLOADING items are cancelled. The downloader gets a CANCEL action with the
    // URI, a timestamp and the current cache name. Its later CANCELLED broadcast sets the state
    // and releases the pending entry and the active count.
    public final void cancelDownload(String fromUri)
    {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheItemState state = cacheMap.getState(fromUri);
                if (state == CacheItem.CacheItemState.QUEUED ||
                        state == CacheItem.CacheItemState.DOWNLOADING) {
                    Intent intent = new Intent(
                            "com.dalvito.ozunanewsongs.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class);
                    intent.putExtra("com.dalvito.ozunanewsongs.extra.FROM_URI",
                            fromUri);
                    intent.putExtra("com.dalvito.ozunanewsongs.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    intent.putExtra("com.dalvito.ozunanewsongs.extra.AUDIO_CACHE_FILENAME",
                            currentFilename);
                    startService(intent);
                }
            }
        }
    }

    // The argument is a cache key looked up in the map, not a file path. Returns true once the key
    // is cached and storage is writable, before the asynchronous delete finishes; the outcome
    // arrives later as DELETED or ERROR. A cached key with an empty path also returns true without
    // changing anything.
    @SuppressWarnings("UnusedReturnValue")
    public final boolean deleteCached(final String filename)
    {
        boolean ok = false;
        if (cacheMap != null) {
            if (filename != null && filename.length() > 0) {
                if (Splib_Storage.isWritable()) {
                    if (cacheMap != null &&
                            cacheMap.isCached(filename)) {
                        final String cachedPath = cacheMap.getCachedPath(filename);
                        if (cachedPath != null && cachedPath.length() > 0) {
                            final File file = new File(cachedPath);
                            if (file.exists()) {
                                FileDeleteTask.DeleteCallback deleted =
                                        new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleted( boolean ok )
                                    {
                                        // On success the item stays in the map with its downloaded
                                        // flag cleared and its state set to READY.
                                        if (ok) {
                                            cacheMap.setDownloaded(filename, false);
                                            cacheMap.setState(filename,
                                                    CacheItem.CacheItemState.READY);
                                            broadcastDeleted(filename, cachedPath);
                                        } else {
                                            broadcastErrorMessage(
                                                    filename,
                                                    getString(
                                                            R.string.unable_to_delete_file,
                                                            cachedPath));
                                        }
                                    }
                                };
                                FileDeleteTask task = new FileDeleteTask(deleted);
                                task.execute(cachedPath);
                            } else {
                                //File already deleted
                                cacheMap.setDownloaded(filename, false);
                                // Unlike the asynchronous branch, no DELETED broadcast is sent
                                // here; listeners see only the STATUS_CHANGE from this setState.
                                cacheMap.setState(filename, CacheItem.CacheItemState.READY);
                            }
                        }
                        ok = true;
                    }
                }
            }
        }
        return ok;
    }
    //endregion Edit Cache

    // region AudioCacheApi
    @Override
    public final CacheItem getCacheItem( String filename ) {
        // With no map, an empty item from CacheItem.createEmpty is returned instead of null.
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getCacheItem(filename);
        } else {
            item = CacheItem.createEmpty();
        }
        return item;
    }

    // false when there is no map.
    @Override
    public final boolean isDownloaded(String filename)
    {
        boolean isDownloaded = false;
        if (cacheMap != null) {
            isDownloaded = cacheMap.isDownloaded(filename);
        }
        return isDownloaded;
    }

    // false when there is no map.
    @Override
    public final boolean isCached(String filename)
    {
        boolean isCached = false;
        if (cacheMap != null) {
            isCached = cacheMap.isCached(filename);
        }
        return isCached;
    }

    // Returns "" when there is no map.
    @Override
    public final String getCachedPath( String filename )
    {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getCachedPath(filename);
        }
        return path;
    }

    // Dropped when there is no map.
    @Override
    public final void setState(String fileUri, CacheItem.CacheItemState state)
    {
        if (cacheMap != null) {
            cacheMap.setState(fileUri, state);
        }
    }

    // Dropped when there is no map.
    @Override
    public final void setProgress(String fileUri, int progress)
    {
        if (cacheMap != null) {
            cacheMap.setProgress(fileUri, progress);
        }
    }

    // Pinning is stored as the map's downloaded flag. FileDownloaderReceiver checks the same flag
    // to accept results for a URI whose cache is not current.
    @Override
    public final void setPinned(String fileUri, boolean pinned)
    {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fileUri, pinned);
        }
    }

    // Switching covers three cases. The same name does nothing. With no current name yet, the
    // current map is kept and merged into any map already registered under the new name. Otherwise
    // the current map is registered and saved under the old name, then the new name's map is
    // adopted or loaded without merging. Example: with current "a" holding 3 items, switching to
    // "b" saves "a" with its 3 items, and an empty map stands in for "b" until its load arrives.
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                } else {
                    if (currentFilename == null ||
                            currentFilename.length() <= 0) {
                        setCurrentCache(filename, true);
                        return;
                    }
                    registerCache(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
            }
            setCurrentCache(filename, false);
        }
    }
    // endregion

    // region Service
    @Override
    public int onStartCommand( @Nullable Intent intent, int flags, int startId )
    {
        // Actions are matched by exact string. START and SET_ITEM do nothing beyond starting the
        // service, and unknown actions fall through to the same return.
        String action = intent.getAction();
        if (action.equals("com.dalvito.ozunanewsongs.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.dalvito.ozunanewsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.FILENAME");

            // A missing or empty FILENAME falls back to currentFilename. With no current name
            // either, saveCache gets the null or empty value and startSave ignores it.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // ONLY_IF_CHANGED makes the save run only when hasChanged is true; without it,
            // saveCache is called regardless of changes.
            if (!intent.getBooleanExtra("com.dalvito.ozunanewsongs.extra.ONLY_IF_CHANGED", false)
                    || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.dalvito.ozunanewsongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.FILENAME");

            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // startLoad ignores the request when this name is already loading.
            startLoad(filename);
        } else if (action.equals("com.dalvito.ozunanewsongs.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.dalvito.ozunanewsongs.AudioCache.action.DOWNLOAD")) {
            String fromUri =
                    intent.getStringExtra("com.dalvito.ozunanewsongs.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.dalvito.ozunanewsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalvito.ozunanewsongs.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.dalvito.ozunanewsongs.extra.AUTOPLAY_INTENT");

            // The boolean result is not used here; outcomes reach clients through broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dalvito.ozunanewsongs.AudioCache.action.DELETE")) {
            String fromUri =
                    intent.getStringExtra("com.dalvito.ozunanewsongs.extra.FROM_URI");

            // FROM_URI is passed as the cache key, matching deleteCached's lookup.
            deleteCached(fromUri);
        }
        // With START_NOT_STICKY, the system does not restart the service to redeliver these
        // intents if the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when new clients bind after all have
        // unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new AudioBinder holding this service.
        return new AudioBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before the receivers below are registered and before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; on earlier versions the builder's
        // channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //region Channels
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // download progress does not disturb the user.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
            //endregion Channels
        }

        // The constructor's map is kept unless it is null or the shared EMPTY sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Attached here so that state changes on the initial map are broadcast and stamp
        // lastChangeTime.
        cacheMap.stateListener = statusListener;

        //region Receivers
        if (downloaderReceiver == null) {
            // Subscribes to the five downloader result actions handled by FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.dalvito.ozunanewsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalvito.ozunanewsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalvito.ozunanewsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalvito.ozunanewsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalvito.ozunanewsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvito.ozunanewsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalvito.ozunanewsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalvito.ozunanewsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in progress when the service starts.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvito.ozunanewsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalvito.ozunanewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalvito.ozunanewsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalvito.ozunanewsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // No load is in progress when the service starts.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Receives results from AudioCacheUpdater, which FileDownloaderReceiver starts for
            // downloads finished for caches that are not current.
            IntentFilter filter = new IntentFilter(
                    "com.dalvito.ozunanewsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalvito.ozunanewsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalvito.ozunanewsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
        //endregion Receivers
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so a save that persistIfChanged starts below runs
        // without a receiver in this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Last save if changed. startSave registers the map in the static table under
        // currentFilename, where it stays after this instance releases cacheMap.
        persistIfChanged();

        // Detaching the listeners stops a map kept in the static table from calling back into this
        // destroyed instance.
        if (cacheMap != null) {
            cacheMap.stateListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }
    //endregion Service

    //region Receivers
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {

        /**
         * Handles AudioCacheUpdater results, where KEY holds the source URI and PATH the local
         * file. SAVED fires the autoplay intent if asked and broadcasts DOWNLOADED. SAVED,
         * CANCELLED and ERROR all release a pending URI and lower activeDownloads, leaving the
         * foreground when the count reaches zero.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ("com.dalvito.ozunanewsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(
                            "com.dalvito.ozunanewsongs.extra.PATH");

                    boolean autoplay =
                            intent.getBooleanExtra("com.dalvito.ozunanewsongs.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.dalvito.ozunanewsongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the download is still
                                // reported.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a pending URI lowers the count; other URIs are reported without
                    // touching it.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.dalvito.ozunanewsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dalvito.ozunanewsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Handles AudioCacheLoader results. With MERGE_AND_DELETE set, a result belongs to a loadCache
    // merge; otherwise it belongs to the load in loadingFilename or to the current file. The
    // plain-load branches clear loadingFilename when the name matches.
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ("com.dalvito.ozunanewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.dalvito.ozunanewsongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(
                            "com.dalvito.ozunanewsongs.extra.MERGE_AND_DELETE", false)) {
                        // The map registered under filename is taken only when filename is not the
                        // current file, so a merge never consumes the map in use.
                        final AudioCacheMap prevCache =
                                (filename.length() > 0 &&
                                !filename.equals(currentFilename))
                                ? getCache(filename)
                                : null;
                        // When no map is registered for that name, nothing is merged, no file is
                        // deleted and no LOADED is sent.
                        if (prevCache != null) {
                            prevCache.deleteListener = mapListener;
                            prevCache.stateListener = statusListener;
                            if (prevCache != cacheMap && cacheMap != null) {
                                // Items of the map in use are merged into the loaded map. That map
                                // then becomes current and is registered under currentFilename, so
                                // the merged result is saved under the current name.
                                prevCache.mergeFrom(cacheMap);
                            }
                            cacheMap = prevCache;
                            registerCache(currentFilename, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the delete runs asynchronously and its result is ignored.
                            File fileToDelete = getFileStreamPath(filename);
                            final String absolutePath = fileToDelete.getAbsolutePath();
                            if (fileToDelete.exists()) {
                                FileDeleteTask.DeleteCallback deleted =
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onDeleted(boolean success) {
                                            }
                                        };
                                FileDeleteTask task = new FileDeleteTask(deleted);
                                task.execute(absolutePath);
                            }
                            //Prevent autoload of this one
                            markNotFound(AudioCacheService.this, filename);

                            // The merged file's entry is dropped from the table, so getCache no
                            // longer returns it under its old name.
                            if (caches != null && filename.length() > 0) {
                                caches.remove(filename);
                            }

                            // Stamping a change makes hasChanged true, so the next
                            // persistIfChanged saves the merged map.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            return;
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Only a load of the file that is still current is applied; results for
                        // other names are dropped.
                        setCurrentCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // The adopted map counts as changed, so it is saved later even if no item
                        // changes.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.dalvito.ozunanewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.dalvito.ozunanewsongs.extra.FILENAME");
                // A cancel is reported only for the load in progress; other names are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.dalvito.ozunanewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.dalvito.ozunanewsongs.extra.FILENAME");

                if (intent.getBooleanExtra(
                        "com.dalvito.ozunanewsongs.extra.MERGE_AND_DELETE", false)) {
                    //Stray cache: mark it so it is not merged again
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // For a plain load, a missing file is reported as a generic error, and the
                    // name is freed so a new load can start.
                    if (filename != null &&
                            filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.dalvito.ozunanewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.FILENAME");
                if (intent.getBooleanExtra(
                        "com.dalvito.ozunanewsongs.extra.MERGE_AND_DELETE", false)) {
                    //If we run into an error here, do nothing. Continue as if nothing has happened.
                } else {
                    if (filename != null &&
                            filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Handles AudioCacheSaver results, acting only on the name in savingFilename and ignoring
    // results for any other name. Whatever the outcome, savingFilename is cleared and a queued
    // load, if any, is started, so a load waiting for the save proceeds even after a failed save.
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ("com.dalvito.ozunanewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save moves lastSaveTime. After CANCELLED or ERROR,
                    // hasChanged stays true and the next persistIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent out = new Intent();
                    out.setAction("com.dalvito.ozunanewsongs.AudioCache.broadcast.SAVED");
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra("com.dalvito.ozunanewsongs.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(out);
                    savingFilename = "";
                    if (queuedFilename != null
                            && queuedFilename.length() > 0) {
                        // startLoad clears queuedFilename itself when it starts that name. The
                        // assignment after it covers a load that startLoad declined, such as one
                        // already in progress.
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.dalvito.ozunanewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null
                            && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.dalvito.ozunanewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null
                            && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    // Handles FileDownloader results. A result applies to the current map when its
    // AUDIO_CACHE_FILENAME equals currentFilename, or when the current map has the URI flagged
    // downloaded. DOWNLOADED results for a cache that is not current are also handed to
    // AudioCacheUpdater so that cache file records the download. The actions are checked in
    // separate if blocks, but each intent has one action, so only one block runs.
    @SuppressWarnings("WeakerAccess")
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {

        //region Receivers
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            String filename =
                    intent.getStringExtra("com.dalvito.ozunanewsongs.extra.AUDIO_CACHE_FILENAME");
            // A null name is never current, so a broadcast without the extra relies on the
            // downloaded flag alone.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.dalvito.ozunanewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                //region Downloading
                String fromUri =
                        intent.getStringExtra("com.dalvito.ozunanewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        String toPath =
                                intent.getStringExtra(
                                        "com.dalvito.ozunanewsongs.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                        // Recording the URI as pending here lets later DOWNLOADED, CANCELLED or
                        // ERROR results find it; a URI already added by download() keeps one
                        // entry.
                        addPending(fromUri);
                        //Transmit broadcast
                        Intent out = new Intent();
                        out.setAction("com.dalvito.ozunanewsongs.AudioCache.broadcast.DOWNLOADING");
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        out.putExtra("com.dalvito.ozunanewsongs.extra.FROM_URI",
                                fromUri);
                        out.putExtra("com.dalvito.ozunanewsongs.extra.TO_PATH",
                                toPath);
                        broadcastManager.sendBroadcast(out);
                    }
                }
                //endregion Downloading
            }
            if ("com.dalvito.ozunanewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                //region Downloaded
                String fromUri = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        String toPath =
                                intent.getStringExtra(
                                        "com.dalvito.ozunanewsongs.extra.TO_PATH");
                        // Flags the item as downloaded, which also lets later broadcasts for this
                        // URI pass the isDownloaded check.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        if (intent.getBooleanExtra(
                                "com.dalvito.ozunanewsongs.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.dalvito.ozunanewsongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI is removed below, because afterwards isPending
                        // would return false. A result for the current cache counts as pending
                        // even if the URI was never added.
                        boolean fromPending = (isCurrent || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (fromPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a cache that is not current, the result goes to AudioCacheUpdater with
                    // all original extras plus the cache name, the URI as KEY and the local path
                    // as PATH. Its SAVED, CANCELLED or ERROR result returns to
                    // AudioCacheUpdaterReceiver. Nothing is sent when the name, URI or path is
                    // missing.
                    if (!isCurrent) {
                        //Not current (unloaded). Pass it to AudioCacheUpdater for saving
                        String toPath =
                                intent.getStringExtra(
                                        "com.dalvito.ozunanewsongs.extra.TO_PATH");
                        if (filename != null
                                && filename.length() > 0
                                && fromUri != null
                                && fromUri.length() > 0
                                && toPath != null
                                && toPath.length() > 0) {
                            Intent in = new Intent("com.dalvito.ozunanewsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                in.putExtras(intent.getExtras());
                            }
                            in.putExtra("com.dalvito.ozunanewsongs.extra.AUDIO_CACHE_FILENAME", filename);
                            in.putExtra("com.dalvito.ozunanewsongs.extra.KEY", fromUri);
                            in.putExtra("com.dalvito.ozunanewsongs.extra.PATH", toPath);
                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, in);
                        }
                    }
                }
                //endregion Downloaded
            }
            if ("com.dalvito.ozunanewsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                //region Progress
                String fromUri = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        long progressBytes =
                                intent.getLongExtra(
                                        "com.dalvito.ozunanewsongs.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "com.dalvito.ozunanewsongs.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(
                                "com.dalvito.ozunanewsongs.extra.TO_PATH");
                        String name = "";
                        if (toPath != null) {
                            // Takes the last path segment as the notification text, trying '/' and
                            // then '\\'. For example, "/files/cache/song.mp3" gives "song.mp3",
                            // and a path with neither separator is used whole.
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                name = toPath.substring(index + 1);
                            } else {
                                name = toPath;
                            }
                        }
                        // Because the builder is shared, this updates the same notification
                        // startForeground posted, showing the file name and bytes done against the
                        // total.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                //endregion Progress
            }
            if ("com.dalvito.ozunanewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                //region Cancelled (downloaded)
                String fromUri = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        // The state becomes CANCELLED. For the current cache or a pending URI, the
                        // pending entry and its share of activeDownloads are released, as in the
                        // error branch.
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                //endregion Cancelled (downloaded)
            }
            if ("com.dalvito.ozunanewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                //region Error (downloaded)
                String fromUri = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.ERROR);
                        String message = intent.getStringExtra(
                                "com.dalvito.ozunanewsongs.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is forwarded in the FILE extra of the
                        // ERROR broadcast; otherwise the generic broadcastError is sent.
                        if (message != null && message.length() > 0) {
                            Intent out = new Intent();
                            out.setAction("com.dalvito.ozunanewsongs.AudioCache.broadcast.ERROR");
                            out.addCategory(Intent.CATEGORY_DEFAULT);
                            out.putExtra("com.dalvito.ozunanewsongs.extra.FILE",
                                    message);
                            broadcastManager.sendBroadcast(out);
                        } else {
                            broadcastError();
                        }
                        // Released like a cancel, so a failed download does not keep the service
                        // in the foreground.
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                //endregion Error (downloaded)
            }
        }
        //endregion Receivers
    }
    //endregion Receivers
}
