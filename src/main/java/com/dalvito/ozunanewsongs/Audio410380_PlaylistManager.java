/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can query progress through
 * the static helpers without binding. A static current playlist carries state between requests: a
 * successful load or expand sets it, and later EXPAND and SAVE requests read it. CANCEL intents
 * are caught in onStartCommand on the main thread, before queuing, so they can flag a loader or
 * expander that is already running.
 */
package com.dalvito.ozunanewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio410380_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share this prefix, while the extras below are built from a separate
	 * literal that does not include it.
	 */
	private static final String ACTION_PREFIX = "com.dalvito.ozunanewsongs.Audio410380.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String EXTRA_FILENAME = "com.dalvito.ozunanewsongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.dalvito.ozunanewsongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvito.ozunanewsongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvito.ozunanewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvito.ozunanewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvito.ozunanewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISEC = "com.dalvito.ozunanewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvito.ozunanewsongs.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.dalvito.ozunanewsongs.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; 
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String PREFERENCES_NAME = "com.dalvito.ozunanewsongs.Audio410380.PlaylistManager";
	public static final String PREFERENCE_STATUS = "STATUS";

	
	/**
	 * Static so that it survives between service instances, because an IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//Worker objects for long-running operations:
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * playlistLoader also holds the saver created in savePlaylist, which is why onDestroy checks
	 * for SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set from onStartCommand and never reset, so any LOAD or EXPAND that this instance handles
	 * afterwards reports itself as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Create an Intent to LOAD a playlist. 
	 */
	static Intent createLoadIntent(Context context, String internalFilename) {
		// A max age of 0 turns off the freshness check in loadPlaylist, so a saved playlist of any
		// age is accepted.
		Intent intent = new Intent(Audio410380_PlaylistManager.ACTION_LOAD, null, context, Audio410380_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, internalFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
		return intent;
	}	
	
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IOException; on cancel or
	 * failure the status stays at the caller's LOADING. Example: maxAge 86,400,000 with a
	 * timestamp two hours old gives an age of 7,200,000, which passes and sets FRESH. A timestamp
	 * in the future gives a negative age, which counts as STALE whenever a max age is set.
	 */
	private Playlist loadPlaylist(String internalFilename, long maxAgeMillisec) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Taken before load so the age is measured against the start of loading, not its
				// end.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, internalFilename);
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					//Neither cancelled nor failed.
					final long ageMillisec = now - playlistLoader.timestamp;
					//If a maximum age is imposed, it must not be exceeded:
					if(maxAgeMillisec <= 0 || (ageMillisec >= 0 && ageMillisec <= maxAgeMillisec)) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before the caller sends
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else { //Too old.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	/**
	 * Reads the persisted value rather than an instance field, so it works from any component and
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(Audio410380_PlaylistManager.PREFERENCE_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(Audio410380_PlaylistManager.PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name())); 
			}
		}
		return status;
	}
	


	public Audio410380_PlaylistManager() {
		super("Audio410380_PlaylistManager");
	}

	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio410380_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	

	
	/**
	 * A null playlist or a null or empty filename skips SAVING and goes straight to ERROR_SAVING
	 * plus an error broadcast. An IOException during save ends the same way.
	 */
	private void savePlaylist(final Playlist playlist, final String internalFilename) {
		boolean error = true;
		if(playlist != null && internalFilename != null && !"".equals(internalFilename)) {
			// Setting SAVING before the loader is created keeps onDestroy from cancelling this
			// save.
			setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, internalFilename);
				error = false;
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, internalFilename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(internalFilename, null);
		}
	}
	

	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String internalFilename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(internalFilename != null) {
			broadcast.putExtra(EXTRA_FILENAME, internalFilename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * This helper and the two below compare against the persisted status, which keeps its last
	 * value across service instances.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}



	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast from this service goes through this manager, so only receivers
		// registered with LocalBroadcastManager in this app see them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// Skipped while saving because the loader field then holds the saver.
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * This method is invoked on the worker thread with a request to process.
	 * 
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. Thus,
	 * if this code takes a long time, it will hold up other requests to the same
	 * IntentService, but it will not hold up anything else.
	 * 
	 * When all requests have been handled, the IntentService stops itself, so
	 * you should not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context.startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// Status is LOADING for the whole load and is replaced by loadPlaylist or by the
				// cancel and result branches below.
				setStatus(PlaylistStatus.LOADING);
				final String internalFilename = intent.getStringExtra(EXTRA_FILENAME);
				//Default maximum age is one day.
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if(internalFilename != null && !"".equals(internalFilename)) {
					playlist = this.loadPlaylist(internalFilename, maxAgeMillisec);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(internalFilename, null);
					return;
				}
				//One last check for cancellation
				if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					//Cancelled. 
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// Checks the service flag and both workers, so a cancel that reaches the
					// loader mid-load ends here instead of in NOT_LOADED.
					broadcastError(internalFilename, null);
				} else {
					//Broadcast playlist success or failure.
					if(playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared playlist, so a failed load
						// leaves the previous one in place for EXPAND and SAVE.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, internalFilename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart;
						// a loader that failed without throwing leaves LOADING here.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, internalFilename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static shared playlist, so EXPAND depends on an earlier successful
				// LOAD or EXPAND.
				final Playlist playlist = this.getCurrentPlaylist();
				if(playlist == null) {
					//Nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				final String playlistId = playlist.id; 
				// A missing id extra falls back to 0, which getStringArray rejects with
				// Resources.NotFoundException, so callers must supply all four ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String internalFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, because "".equals(null) is false, and the
				// later save then reaches savePlaylist's error path.
				final boolean saveAfterExpanding = 
						!"".equals(internalFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
				//One last check for cancellation
				if(cancelled) {
					//Cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if(playlist != null) {
					Resources res = getResources();
					if(res != null) {
						// The expander takes the id and name of the current playlist, so the
						// result keeps the same id that error broadcasts report.
						playlistExpander = new Playlist.PlaylistExpander(this, playlist.id, playlist.name);
						if(playlistExpander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descr = res.getStringArray(descrResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// Asset tracks stay relative to the playlist's folder.
							playlistExpander.folder = playlist.folder;
							expandedPlaylist = playlistExpander.expand(
									files, titles, descr, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before the result, so a cancelled expand is never
				// published even if build returned a playlist.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					//Cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the optional save so a later SAVE request also writes
						// the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if(saveAfterExpanding) {
						// Status then moves EXPANDED, SAVING, then SAVED or ERROR_SAVING, and
						// receivers get an expanded broadcast followed by a saved or error one.
						savePlaylist(expandedPlaylist, internalFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no shared playlist
				// or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				//Cancellation is handled in onStartCommand, nothing to do here.
			}
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work that is
	 * already running; the CANCEL intent is still queued and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//Check for cancellation action ASAP
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancel on any loader or expander
				// that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
