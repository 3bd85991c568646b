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

/**
 * This IntentService loads, expands and saves Playlist objects in the
 * background. It keeps the last Playlist that it loaded or expanded, and it
 * broadcasts its results and status in local intents.
 */
public class Audio255532_PlaylistManager extends IntentService
{
	/**
	 * This string is both the shared preferences file name for the status and, with a trailing
	 * dot, the value of getPackagePrefix().
	 */
	private static final String PACKAGE_NAME =
			"com.dalvito.ozunanewsongs.Audio255532.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	private static final String ACTION_LOAD =
			"com.dalvito.ozunanewsongs.Audio255532.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.dalvito.ozunanewsongs.Audio255532.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.dalvito.ozunanewsongs.Audio255532.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.dalvito.ozunanewsongs.Audio255532.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED =
			"com.dalvito.ozunanewsongs.Audio255532.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.dalvito.ozunanewsongs.Audio255532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.dalvito.ozunanewsongs.Audio255532.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			"com.dalvito.ozunanewsongs.Audio255532.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			"com.dalvito.ozunanewsongs.Audio255532.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME =
			"com.dalvito.ozunanewsongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dalvito.ozunanewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.dalvito.ozunanewsongs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.dalvito.ozunanewsongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.dalvito.ozunanewsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.dalvito.ozunanewsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dalvito.ozunanewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dalvito.ozunanewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dalvito.ozunanewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * This is the Playlist currently loaded or expanded into memory.
	 */
	private static Playlist currentPlaylist;

	/**
	 * This is the object used to read Playlist objects from disk and write
	 * them back.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * This is the broadcast register to use when sending messages about Playlist
	 * objects being loaded or expanded into memory.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * This is the object used to expand Playlist objects.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Cancelled is set to 'true' if we are notified to stop processing when a
	 * background task is triggered.
	 */
	private volatile boolean cancelled = false;

	/**
	 * The last status recorded for our service by this object.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public Audio255532_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Audio255532_PlaylistManager");
	}

	/**
	 * This creates an Intent to load a Playlist from disk with this class,
	 * without any limit on the age of the stored Playlist.
	 *
	 * @param context This is the calling Context for the Intent to be used in.
	 * @param filename This is the name of the file on disk to load for the
	 *     Playlist.
	 *
	 * @return An Intent to send to startService() to load the Playlist with.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would apply a one-day default.
		Intent result = new Intent(ACTION_LOAD, null, context,
									Audio255532_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	private Playlist loadPlaylist(String filename,
								  long maxAgePlaylistMilliSecs) {
		Playlist result = null;
		PlaylistStatus status;

		// The loader is kept in the field so onStartCommand and onDestroy can cancel it. The local
		// copy keeps the checks below on this same loader.
		this.loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader loader = this.loader;
		if (loader != null) {
			try {
				// The time is taken before reading, so the age is measured from when the request
				// started.
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A stored playlist that is too old, or dated in the
					// future, is stale.
					long playlistAge = startTime - loader.timestamp;
					// For example, a max age of 86,400,000 and a timestamp 90,000,000 ms before
					// the start marks the playlist STALE and returns null. A timestamp in the
					// future also counts as stale. A max age of 0 or less skips this check.
					if (maxAgePlaylistMilliSecs > 0L && (playlistAge < 0L || playlistAge > maxAgePlaylistMilliSecs)) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = loader.createPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(result);
				}
				// A cancelled or failed read returns null here without changing the status.
				return result;
			} catch (FileNotFoundException ex) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			// Only reached after an exception, with the status chosen by its type.
			this.setStatus(status);
		}

		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
											PACKAGE_NAME,
											Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			// The stored string must name a PlaylistStatus constant, or Enum.valueOf throws.
			status = PlaylistStatus.valueOf(
					prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPackagePrefix() {
		return PACKAGE_NAME + '.';
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as true, so a null playlist, an empty filename or an IOException all end in
		// ERROR_SAVING.
		boolean error = true;

		// Save the Playlist to disk if no error came up.
		if (playlist != null && filename != null && !"".equals(filename)) {
			try {
				this.setStatus(PlaylistStatus.SAVING);
				
				// Create a PlaylistLoader object, which writes the playlist
				// object to a file.
				this.loader = new Playlist.PlaylistLoader(playlist);
				Playlist.PlaylistLoader loader = this.loader;
				if (loader != null) {
					loader.save(this, filename);

					this.setStatus(PlaylistStatus.SAVED);
					error = false;

					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);

					this.broadcastManager.sendBroadcast(intent);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		if (error) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			// filename may be null here. broadcastError then leaves the extra out.
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Records the current status in memory and in the shared preferences, so
	 * that it can be read with readStatus().
	 *
	 * @param newStatus This is the current status of our PlaylistManager
	 *     service.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		SharedPreferences prefs = this.getSharedPreferences(
											PACKAGE_NAME,
											Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, newStatus.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra carries whatever setStatus last recorded, so every caller sets the
		// status before broadcasting.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return The last Playlist object loaded or expanded by this Service, or
	 *     null if there is none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * True if the manager is currently expanding a playlist, or false otherwise.
	 *
	 * @param contextWrapper This is a Context to use when reading the status
	 *     parameter for the PlaylistManager.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * True if the manager is currently loading or expanding a playlist, or
	 * false otherwise.
	 *
	 * @param contextWrapper This is a Context to use when reading the status
	 *     parameter for the PlaylistManager.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (	currentStatus == PlaylistStatus.LOADING ||
					currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * True if the manager is currently saving or expanding a playlist, or
	 * false otherwise.
	 *
	 * @param contextWrapper This is a Context to use when reading the status
	 *     parameter for the PlaylistManager.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (	currentStatus == PlaylistStatus.SAVING ||
					currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only reads and writes outside SAVING are marked
		// cancelled.
		if (	this.status != PlaylistStatus.SAVING &&
				this.loader != null &&
				(this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expander != null &&
				(this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the requests to load, expand and save playlists. Results and
	 * errors are broadcast locally.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				long maxAgePlaylist = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						24L * 60L * 60L * 1000L); //1 day in millisecs

				// Load in the new Playlist to use, and return it if it was
				// read.
				if (filename != null && !"".equals(filename)) {
					Playlist result = this.loadPlaylist(filename,
												maxAgePlaylist);

					// The cancel flag, or a cancelled loader or expander, overrides any loaded
					// result.
					if (this.cancelled ||
							(this.loader != null && this.loader.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (result != null) {
							// Return the playlist.
							if (result != null) {
								Intent toSend = new Intent();
								toSend.setAction(ACTION_PLAYLIST_LOADED);
								toSend.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful load, and
								// before the broadcast, so receivers calling getCurrentPlaylist()
								// see the new playlist.
								currentPlaylist = result;
								toSend.putExtra(EXTRA_FILENAME, filename);
								toSend.putExtra(EXTRA_PLAYLIST_ID,
												result.id);

								this.broadcastManager.sendBroadcast(toSend);
							}
						} else {
							// Return an intent indicating a playlist wasn't able to
							// be loaded.
							Intent toSend = new Intent();
							toSend.setAction(ACTION_PLAYLIST_NOT_LOADED);
							toSend.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why the load failed: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the reader failed without
							// throwing.
							toSend.putExtra(EXTRA_STATUS, this.status.name());
							toSend.putExtra(EXTRA_FILENAME, filename);

							this.broadcastManager.sendBroadcast(toSend);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// RETURN CURRENT PLAYLIST IF IT WAS SUCCESSFULLY EXPANDED.
				Playlist result = null;
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				boolean error = true;
				this.setStatus(PlaylistStatus.EXPANDING);

				if (playlist != null) {
					playlistId = playlist.id;

					// All four extras must name string-array resources. A missing extra defaults
					// to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(
										EXTRA_DESCRIPTIONS_RES_ID,
										0);
					int trackTypeResId = intent.getIntExtra(
										EXTRA_TRACK_TYPES_RES_ID,
										0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (
											!"".equals(filename) &&
											intent.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING,
											false));

					// The cancel flag is checked once, before expansion starts.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							// Expand the playlist with the entries of the given
							// resource arrays.
							Resources resources = this.getResources();
							if (resources != null) {
								// Create a new expander for this playlist.
								this.expander =
										new Playlist.PlaylistExpander(this,
												playlist.id,
												playlist.name);
								if (this.expander != null) {
									String[] filenames =
											resources.getStringArray(filesResId);
									String[] titles =
											resources.getStringArray(titlesResId);
									String[] descriptions =
											resources.getStringArray(descriptionResId);
									String[] trackTypes =
											resources.getStringArray(trackTypeResId);

									// Have the expander inherit fields in the original Playlist.
									this.expander.folder = playlist.folder;


									result = this.expander.expand(filenames, titles,
															   descriptions,
															   trackTypes).build();
								}
							}
						}
					}
					
					// A cancelled expander wins over any result that was built.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						if (result != null) {
							error = false;

							if (result != null) {
								this.setStatus(PlaylistStatus.EXPANDED);
								AudioService.onPlaylistExpanded(result);

								Intent toSend = new Intent();
								toSend.setAction(ACTION_PLAYLIST_EXPANDED);
								toSend.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded result replaces currentPlaylist before the
								// broadcast goes out.
								currentPlaylist = result;
								toSend.putExtra(EXTRA_PLAYLIST_ID,
												result.id);

								this.broadcastManager.sendBroadcast(toSend);
							}

							// The save runs after the EXPANDED broadcast and sends its own SAVED
							// or ERROR broadcast. The final status is then SAVED or ERROR_SAVING,
							// not EXPANDED.
							if (saveAfterExpanding) {
								// Save the expanded playlist.
								this.savePlaylist(result, filename);
							}
						}
						
						if (error) {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist if it was successfully loaded into
				// memory.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist was last loaded or expanded. A null playlist ends in
				// ERROR_SAVING.
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent,
							  int flags,
							  int startId) {
		// onStartCommand runs on the main thread while onHandleIntent runs on the worker. Setting
		// the flags here lets a cancel take effect without waiting behind queued work.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Let our onHandleIntent() method know that it must stop loading
			// or expanding playlists.
			this.cancelled = true;

			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}

			// cancelled is never reset, so later intents handled by this instance see it. The
			// cancel intent is still queued by super and does nothing in onHandleIntent.
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
