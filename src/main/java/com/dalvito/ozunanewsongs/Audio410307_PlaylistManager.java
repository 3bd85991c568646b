/*
 * Runs playlist work on a background queue: loading a playlist file, expanding the loaded playlist
 * from string-array resources, saving it back to a file, and cancelling work in progress. The
 * intent's action picks the branch in onHandleIntent, and results go out as local broadcasts
 * carrying the filename, playlist id or status name. The current playlist lives in a static field
 * that a load or expand fills and an expand or save reads, so expand and save have nothing to work
 * on until a load has succeeded. Progress is stored in private shared preferences so other
 * components can poll it through the static query methods. A cancel intent is caught in
 * onStartCommand on the main thread and flags the loader and expander that the worker thread is
 * using.
 */
package com.dalvito.ozunanewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio410307_PlaylistManager extends IntentService
{
   /**
    * Every action and broadcast name is built from this prefix, so senders and receivers must use
    * the same string; extras use their own fixed prefix instead.
    */
   private static final String PREFIX = getPrefix();
   private static final String EXTRA_PREFIX = "com.dalvito.ozunanewsongs.PlaylistManager.extra.";

   private static final String ACTION_LOAD = PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

   private static final String BROADCAST_PLAYLIST_LOADED =
      PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED =
      PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED =
      PREFIX + "broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR =
      PREFIX + "broadcast.ERROR";

   private static final String EXTRA_FILENAME =
      EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_PLAYLIST_ID =
         EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS =
      EXTRA_PREFIX + "STATUS";

   /**
    * The preferences file name is the prefix without its trailing dot.
    */
   private static final String PREFERENCES_NAME = PREFIX.substring(0, PREFIX.length() - 1);
   private static final String PREF_STATUS = "STATUS";

   /**
    * Static, so it outlives any one service instance; it holds the last playlist loaded or
    * expanded, and ACTION_EXPAND and ACTION_SAVE read it instead of taking a playlist in the
    * intent.
    */
   private static Playlist sharedPlaylist;

   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;     // Run-time status, not status at time of previous execution
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
    * onHandleIntent may be using them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelled;

   private LocalBroadcastManager broadcastManager;
   
   public static String getPrefix()
   {
	   return "com.dalvito.ozunanewsongs.Audio410307.PlaylistManager.";
   }
   
   /**
    * Reads the persisted status rather than the field, so any component can call it without an
    * instance of this service; it yields UNKNOWN when nothing has been stored yet.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences preferences =
         context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (preferences != null)
      {
         if (preferences.contains(PREF_STATUS))
         {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
               PlaylistStatus.UNKNOWN.name()));
         }
      }
      return status;
   }

   /**
    * Updates both the in-memory status and the stored copy; commit() writes synchronously, so a
    * getStatus call made after this returns sees the new value.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;

      SharedPreferences preferences =
         getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (preferences == null)
      {
         return;
      }

      SharedPreferences.Editor editor = preferences.edit();
      if (editor == null)
      {
         return;
      }

      editor.putString(PREF_STATUS, status.name());  
      editor.commit();
   }

   static Playlist getSharedPlaylist()
   {
      return sharedPlaylist;
   }

   static void setSharedPlaylist(Playlist playlist)
   {
      sharedPlaylist = playlist;
   }

   /**
    * These helpers reflect only the last stored status, so if the process dies mid-task, LOADING,
    * EXPANDING or SAVING stays stored.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus state = getStatus(context);
      return (state == PlaylistStatus.LOADING) || (state == PlaylistStatus.EXPANDING);
   }

   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus state = getStatus(context);
      return (state == PlaylistStatus.EXPANDING);
   }
   
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus state = getStatus(context);
      return (state == PlaylistStatus.SAVING) || (state == PlaylistStatus.EXPANDING);
   }

   public Audio410307_PlaylistManager()
   {
      super("Audio410307_PlaylistManager");
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever its
    * timestamp; an intent lacking the extra gets the one-day default instead.
    */
   static Intent createLoadIntent(Context context, String playlistFilename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio410307_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, playlistFilename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }

   /**
    * Returns null when the file is stale, missing or unreadable, or when load() leaves the loader
    * cancelled or failed. In that last case the status stays LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();

      if (loader != null)
      {
         try
         {
            // The clock is read before load(), so time spent opening the file does not count
            // toward the playlist's age.
            long nowMillis = System.currentTimeMillis();

            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed())
            {
               // Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before
               // nowMillis, the age exceeds the limit and STALE is stored; a timestamp later than
               // nowMillis gives a negative age and is also treated as stale.
               long playlistAge = nowMillis - loader.timestamp;
               if (maxAgeMillis > 0)
               {
                  if ((playlistAge < 0) || (playlistAge > maxAgeMillis))
                  {
                     setStatus(PlaylistStatus.STALE);
                     return null;
                  }
               }
               playlist = loader.createPlaylist(this);      // Load was completed successfully
               setStatus(PlaylistStatus.FRESH);
               // AudioService is told about the new playlist before the caller stores it in
               // sharedPlaylist and broadcasts it.
               AudioService.onPlaylistLoaded(playlist);
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * A running load or save is stopped by setting the loader's state to CANCELLED, while the
    * expander has its own cancel() method.
    */
   @Override
   public void onDestroy()
   {
      if (status != PlaylistStatus.SAVING)      // Even if the user destroys this service, let the save complete
      {
         if ((loader != null) && (loader.isPending() || loader.isRunning()))
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if ((expander != null) && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }

   /**
    * Runs on the IntentService worker thread, one intent at a time in arrival order, so a later
    * ACTION_EXPAND or ACTION_SAVE waits until an earlier load ends. Each branch stores a status
    * first so getStatus callers see the task as running.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            // A null or empty name is reported as ERROR_LOADING without creating a loader.
            if ((filename == null) || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancel that arrived during the load wins over the load's own result, even if
            // loadPlaylist returned a playlist; the expander is checked too because onStartCommand
            // cancels both.
            if (cancelled || ((loader != null) && loader.isCancelled()) ||
               ((expander != null) && expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }

            if (playlist != null)
            {
               if (playlist != null)
               {
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // The playlist is published to the shared field before the broadcast goes out,
                  // so receivers calling getSharedPlaylist see it.
                  sharedPlaylist = playlist;
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcast);
               }
            }
            else
            {
               Intent broadcast = new Intent();
               broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart; it
               // is still LOADING when the loader was cancelled or failed without throwing.
               broadcast.putExtra(EXTRA_STATUS, status.name());
               broadcast.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(broadcast);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;

            // The shared playlist is read once, so the rest of this branch works on one object
            // even if the field is replaced meanwhile.
            Playlist loadedPlaylist = sharedPlaylist;
            String playlistId = null;
            if (loadedPlaylist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            playlistId = loadedPlaylist.id;

            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a filename of "" turns saving off whatever the flag says. A missing
            // filename (null) with the flag set still passes here, and savePlaylist then reports
            // ERROR_SAVING.
            boolean saveAfterExpanding =
               (!"".equals(filename) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;

            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, loadedPlaylist.id);
               return;
            }
            else
            {
               if (loadedPlaylist != null)
               {
                  Resources res = getResources();
                  if (res != null)
                  {
                     // The expander takes the loaded playlist's id, name and folder. The four
                     // string arrays, read from the resource ids in the intent, are passed to
                     // expand() together.
                     expander = new Playlist.PlaylistExpander(this, loadedPlaylist.id, loadedPlaylist.name);
                     if (expander != null)
                     {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.folder = loadedPlaylist.folder;

                        playlist =
                           expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
            }

            // Checked after expand() returns, because a cancel from onStartCommand or onDestroy
            // can land while it runs.
            if ((expander != null) && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }

            if (playlist != null)
            {
               // The status is stored and AudioService is told before the broadcast. The shared
               // playlist is then replaced by the expanded one.
               setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(playlist);
               if (playlist != null)
               {
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  sharedPlaylist = playlist;
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcast);
               }

               // The save runs in the same worker call, so SAVING follows EXPANDED in the stored
               // status and no separate ACTION_SAVE intent is needed.
               if (saveAfterExpanding)
               {
                  savePlaylist(playlist, filename);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // SAVING is stored before savePlaylist so that onDestroy leaves the loader alone; a
            // null shared playlist or filename ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand()
         }
      }
   }

   /**
    * Wraps the playlist in a new loader, writes it to the named file, then broadcasts
    * PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException falls through to
    * ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if ((playlist != null) && (filename != null) & !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);

         // Replacing the loader field means a cancel intent arriving now targets this save's
         // loader; onDestroy skips the loader while the status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null)
         {
            return;
         }
         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);

            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Error broadcasts always carry the current status name, which tells receivers which step
    * failed; the filename and playlist id are added only when known.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Runs on the main thread as each intent arrives, ahead of the worker queue, so a cancel takes
    * effect at once instead of waiting behind the running task.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            // The load and expand branches check this flag after their work returns, and the
            // expand branch also checks it before it starts.
            cancelled = true;
            if (loader != null)
            {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            // stopSelf() without a start id asks to stop the whole service, not just this command.
            stopSelf();
         }
      }
      // The cancel intent is still passed to the superclass, which queues it for onHandleIntent,
      // where the ACTION_CANCEL branch does nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
