/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * through local broadcasts. It also writes a status name to private SharedPreferences so other
 * components can query progress with the static helpers, even when the service is not running. A
 * load reads a file through Playlist.PlaylistLoader, rejects it if it is older than a maximum age,
 * and publishes the result as a static shared playlist. An expand builds a new playlist from four
 * string-array resources, replaces the shared one and can then save it; a save writes the shared
 * playlist to a file. A cancel is acted on in onStartCommand, which sets a flag and cancels the
 * current loader or expander, and onHandleIntent checks these afterwards.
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

/**
 * Intents are handled one at a time on a single worker thread, so load, expand and save never
 * overlap, while onStartCommand and onDestroy run on the main thread; that is why the fields both
 * sides touch are volatile.
 */
public class Audio410329_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = 
			"com.dalvito.ozunanewsongs.Audio410329.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.dalvito.ozunanewsongs.PlaylistManager.";
	/**
	 * Name of the preferences file whose "STATUS" key holds the persisted PlaylistStatus name.
	 */
	private static final String PREFS_NAME =
			"com.dalvito.ozunanewsongs.Audio410329.PlaylistManager";

	// Manager-specific actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * A cancel intent is acted on in onStartCommand before it is queued, so it can stop work
	 * already running.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Manager-specific broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * An error broadcast carries the status name, plus the filename or playlist id when the
	 * failing step knew them.
	 */
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	
	// Extras
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied to the super constructor is used to
	 * give a name to the IntentService's background thread.
	 */
	public Audio410329_PlaylistManager()
	{
		super("Audio410329_PlaylistManager");
	}
	
	/**
	 * Builds an explicit load intent with a max age of 0, so a file with any timestamp, even a
	 * future one, is accepted rather than reported STALE.
	 */
	static Intent
	createLoadIntent(
			Context context,
			String filename
			)
	{
		Intent intent =
				new Intent(ACTION_LOAD,
							null,
							context,
							Audio410329_PlaylistManager.class
							);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Every action and broadcast name starts with this prefix, so receivers can match on it.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
	 * to report why a step ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance within the process and is what
	 * getCurrentPlaylist returns to other components.
	 */
	static private Playlist sharedPlaylist = null;
	/**
	 * Shared by load and save; onDestroy and a cancel reach whichever loader was assigned last.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Set only by a cancel intent and never cleared here, so any later load or expand handled by
	 * the same instance takes its cancelled branch.
	 */
	private volatile boolean cancelled = false;
	
	static
	PlaylistStatus
	readStatus(
			ContextWrapper context
			)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// With no stored key the result stays UNKNOWN; a stored name that is not a PlaylistStatus
		// constant makes valueOf throw.
		if (settings != null  &&  settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	private void
	setStatus(
			PlaylistStatus status
			)
	{
		// The field is updated first and commit writes synchronously, so readStatus already
		// returns the new value when the following broadcast is sent.
		this.status = status;
		SharedPreferences settings =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static
	Playlist
	getCurrentPlaylist()
	{
		return sharedPlaylist;
	}
	
	static
	void
	setCurrentPlaylist(
			Playlist playlist
			)
	{
		sharedPlaylist = playlist;
	}
	
	static
	boolean
	isExpanding(
			ContextWrapper context
			)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static
	boolean
	isLoading(
			ContextWrapper context
			)
	{
		PlaylistStatus status = readStatus(context);
		// Expanding counts as loading. For example, LOADING gives isLoading true and isBusy false,
		// while EXPANDING gives true for both.
		return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
	}
	
	static
	boolean
	isBusy(
			ContextWrapper context
			)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because every broadcast in onHandleIntent depends on it, and onCreate runs
		// first.
		broadcastManager = LocalBroadcastManager.getInstance(this);	
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is left running while SAVING because save reuses the same loader field, and
		// cancelling it would interrupt a file write.
		if (status != PlaylistStatus.SAVING  &&  loader != null  &&  (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null  &&  (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(
			Intent intent,
			int flags,
			int startId
			)
	{
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The super call still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * We have been started as an IntentService, so our initialization tasks
	 * (onCreate, onStart, onStartCommand) have already run before we get here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null  ||  "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel from the flag, the loader or a leftover expander turns the result
					// into CANCELLED_LOADING, even if a playlist was built.
					if (!cancelled && !(loader != null && loader.isCancelled()) && !(this.expander != null && this.expander.isCancelled())) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before sending, so receivers that
							// call getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, for example STALE or
							// NOT_FOUND as set by loadPlaylist.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String id = playlist.id;
					// A missing resource extra gives 0, which is not a valid resource id for
					// getStringArray in doExpand.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterward =
							!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded;
					// Checked before expanding, so a queued expand does no work after a cancel.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded = null;
						return;
					} else {
						expanded = doExpand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					// A cancelled expander wins over a built result, which is then discarded.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the shared playlist is
						// replaced below.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saves the expanded playlist it holds directly, after the expanded
						// broadcast has gone out.
						if (saveAfterward) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}					
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently shared; if none exists, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private void
	savePlaylist(
			Playlist playlist,
			String filename
			)
	{
		if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field; the SAVING status set just above stops onDestroy
			// from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException e) {
				// Any write failure ends as ERROR_SAVING plus an error broadcast that names the
				// file.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void
	broadcastError(
			String filename,
			String id
			)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so the error carries the specific status set just before the call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private Playlist
	loadPlaylist(
			String filename,
			long maxAgeMilliSecs
			)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					;  // bail
				} else {
					long ageMs = now - loader.timestamp;
					// Example: with a one-day max of 86,400,000 ms and a file timestamp two days
					// old, ageMs is 172,800,000, which exceeds the max, so the result is STALE and
					// null. A future timestamp gives a negative age and is also STALE. A max of 0
					// skips this test.
					if (maxAgeMilliSecs > 0 && (ageMs < 0 || ageMs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent broadcasts that
						// it has loaded.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private Playlist doExpand(
			Playlist playlist,
			int filesResId,
			int titlesResId,
			int descriptionsResId,
			int trackTypesResId
			)
	{
		Playlist newPlaylist = null;
		Resources resources = getResources();
		if (resources != null) {
			// Built from the source playlist's id and name, and stored in the field so a cancel or
			// onDestroy can stop it.
			expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.name);
			if (expander != null) {
				String [] files =  resources.getStringArray(filesResId);
				String [] titles =  resources.getStringArray(titlesResId);
				String [] descriptions =  resources.getStringArray(descriptionsResId);
				String [] trackTypes =  resources.getStringArray(trackTypesResId);
				Playlist.PlaylistExpander playlistExpander = expander;
				// The folder is copied from the source playlist because the constructor does not
				// receive it.
				playlistExpander.folder = playlist.folder;
				// The four arrays are passed in the order files, titles, descriptions, track
				// types, and build returns the playlist that onHandleIntent publishes.
				newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			}
		}
		return newPlaylist;
	}

}
