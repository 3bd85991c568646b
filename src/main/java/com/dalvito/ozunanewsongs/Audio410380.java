/*
 * Runs one screen that lists an audio playlist and drives playback of it through a bound
 * AudioService. The playlist is either built at once from resource arrays, or, when it is
 * expandable, loaded, expanded and saved by Audio410380_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver merges. The activity's `playlist` is shared with the
 * service's copy whenever both describe the same playlist, and isPlayingCurrentPlaylist() decides
 * whether service broadcasts and control-bar updates apply. Binding and receiver registration
 * happen in onStart and are undone in onStop. Shuffle and repeat live in shared preferences, and
 * track info uses managed dialogs 2 (info) and 3 (lookup progress).
 */
package com.dalvito.ozunanewsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The three listener interfaces let this activity take clicks from the control-bar buttons and
 * item clicks and context-menu creation from the rows of AudioListAdapter.
 */
public class Audio410380 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Holds -1 until onCreate resolves it through AppNames; share actions use it to build fallback
     * text from the app title when no track text exists.
     */
    int appTitleId = -1;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    private static boolean trackInfoEnabled = true;

    /**
     * Obtained in onCreate; the receivers registered with it in onStart must be unregistered on
     * the same instance in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Filled from the binder in onServiceConnected and nulled in onDestroy; until binding
     * completes it is null, so every use is guarded.
     */
    private AudioService audioService;
    /**
     * Only set by cacheConnection; while it is null, download and delete actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters and nulls it.
     */
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The activity's playlist; when the service already holds the same playlist this field is
     * replaced by the service's instance so that index and mode changes made on either side are
     * shared.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * serviceBound is set on connection; bindingPending is set when bindService is called, and
     * both are cleared in onStop, so onStart binds only when neither is set.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Root of the inflated track info layout, created in onCreateDialog(2); it stays null until
     * that dialog is first built, so every reader checks it.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 should be visible; OK and cancel clear it, and it is saved so a
     * recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * permissionRequestCode holds the pending sound type (1 ringtone, 2 notification, 3 alarm) and
     * pendingTrackIndex the row, across the asynchronous permission and settings screens; -1 in
     * both means nothing is pending, and every outcome resets them.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Flipped by each blinker run; starting at false means the first run hides the current time.
     */
    private boolean timeBlinkVisible = false;
    /**
     * One Toast reused by showToast, so quick repeated presses replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Starting tints only; applyTheme replaces both in onCreate and again when the toolbar swatch
     * arrives.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; whichever of
     * onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    int trackInfoScrollY;
    /**
     * True when the playlist goes through the playlist manager; it decides whether the refresh
     * action exists and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * onCreate resets it to false; while true, playback of track 0 starts once both a playlist and
     * a service exist.
     */
    private boolean autoPlayPending;
    /**
     * Keeps the refresh menu item in the options menu; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is requested before the menu item exists, so
     * onCreateOptionsMenu can start the spinner once it has the item.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Set true when a non-configuration instance is retained and false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Text fields for dialog 2, filled by showTrackInfo, saved in onSaveInstanceState and restored
     * in onCreate so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being looked up; saved as "GettingTrackInfo" so a recreated activity
     * restarts the lookup when dialog 3 is prepared again.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup; cancelled when dialog 3 is cancelled and in onDestroy.
     */
    MetadataTask pendingTask;
    /**
     * Stream path compared by isDifferentFromLastBad; when it matches, a live-stream lookup is
     * skipped. Declared volatile so a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;
    private int toolbarColor;
    private AudioCacheApi pendingCacheInfo;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * run where views and dialogs may be touched.
     */
    private final Handler mainHandler = new Handler();

    // Toggles the current time view to make it blink while paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run shows the time if it was hidden and hides it if it was shown, so repeated runs
        // make the paused position blink.
        @Override
        public final void run() {
            // The view is looked up lazily by setCurrentTimeText, so it can still be null here.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // Reads the position from the service and reposts itself only while the service plays, so
        // the loop ends by itself on pause or stop; refreshPlaybackUi posts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                // onStop nulls seekBar, so a run that arrives after the activity stopped does
                // nothing and does not reschedule.
                if (seekBar == null) {
                    return;
                }
                int position = audioService.getPosition();
                // getPosition reports -1 when there is no position; the time text then falls back
                // to "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Reschedule this updater to be run again after 1000 milliseconds.
                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so the delayed run executes on the main thread.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    // Defines callbacks for service binding.
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs on every (re)bind: refreshes the control bar, resumes blinking if paused on this
        // playlist, reconciles the two playlists, then starts any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioService, get the service instance from the binder.
            audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            serviceBound = true;

            // Redraws first so the seek bar and buttons match the service before the playlist
            // reconciliation below can start playback.
            refreshPlaybackUi();

            // The current playlist is in blinking paused state if it
            // matches the service playlist and the state is Paused.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Service without tracks: it takes this playlist, starting at position 0 and
                // without playing on load.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The audio service doesn't have a playlist, or if it
                    // does, then it is empty, so set it to this playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service playlist matches, so wire it up so changes
                    // in the playlist affect the service instance.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);

                    // Update the adapter to use this playlist
                    AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // If an auto-play track is pending, start it now.
                if (autoPlayTrack >= 0) {
                    // As in refreshList, auto-play never interrupts playback.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the saved preferences, not from the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference and bindingPending
            // is left as it was.
            serviceBound = false;
        }
    };

    // Defines callbacks for cache service binding.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service sets its current file before the activity's own cache file is loaded;
            // that order is kept here.
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadCache("Audio410380_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Any cache info waiting for the service is dropped with the connection.
            pendingCacheInfo = null;
        }
    };

    /**
     * Builds the "listening to" text for sharing a track.
     */
    private String formatTrackText(AudioItem item) {
        // Builds "title (album, artist, year)" from the parts that are present. Example: title
        // "Song", album "Live", artist "Band", no year gives "Song (Live, Band)"; a share-URL item
        // then gets " " and its path appended.
        String trackText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackText = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean has_album = (album != null && album.length() > 0);
                boolean has_artist = (artist != null && artist.length() > 0);
                boolean has_year = (year != null && year.length() > 0);

                if (has_album || has_artist || has_year) {
                    trackText += " (";
                    if (has_album) {
                        trackText += album;
                        if (has_artist) {
                            trackText += ", " + artist;
                        }
                        if (has_year) {
                            trackText += ", " + year;
                        }
                    } else if (has_artist) {
                        trackText += artist;
                        if (has_year) {
                            trackText += ", " + year;
                        }
                    } else if (has_year) {
                        trackText += year;
                    }
                    trackText += ")";
                }

                if (item.isShareUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.path;
                }
            } else {
                String url = item.path;
                if (url != null && url.length() > 0) {
                    trackText = item.path;
                }
            }
        }

        // The built text is passed through listening_to, so even an empty trackText produces a
        // formatted string.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Second step of setting a sound, after write-settings access: checks storage permission. The
     * type code doubles as the permission request code, so onRequestPermissionsResult can map the
     * answer back to a sound type.
     */
    private void requestSetRingtone(final int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        // See if we can write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirm dialog comes first; OK requests the
            // permission, while cancel or the negative button drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio410380.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted: the sound is set now and the pending state is cleared,
            // as no asynchronous answer will follow.
            switch (type) {
                case 1: setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM); break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Each check shows a toast and returns on failure, in order: no mounted external storage, no
     * playlist, bad index, live stream, or a ringtone on a device without telephony. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // A live stream has no file that could be saved as a sound.
        if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalvito.ozunanewsongs.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalvito.ozunanewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalvito.ozunanewsongs.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvito.ozunanewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvito.ozunanewsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded playlist, a failed load, an expanded
     * playlist, or an error status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvito.ozunanewsongs.Audio410380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only if it has none or already plays this one
                boolean useForService = true;
                // Computed before `playlist` is replaced, so it compares the service with the old
                // playlist. Example: the service holds playlist B and the activity held A, giving
                // false, so the loaded playlist is not forced onto a service busy with B.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    useForService = false;
                }

                // Modes come from preferences, so the user's current choices override whatever the
                // loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the result through a static slot rather than an intent
                // extra.
                Playlist loadedPlaylist = Audio410380_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistState(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the merged playlist, with the current modes, back through the
                    // manager.
                    savePlaylist();

                    if (useForService) {
                        // useForService is only true when audioService is non-null, so this
                        // dereference never reaches a null service.
                        audioService.setPlaylist(playlist);
                        // Playback of the new instance restarts from position 0.
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // The current playlist is in blinking paused state if it
                    // matches the service playlist and the state is Paused.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.dalvito.ozunanewsongs.Audio410380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load rebuilds the playlist by expanding it from resources.
                expandPlaylist();
            } else if ("com.dalvito.ozunanewsongs.Audio410380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useForService = true;
                // Same merge as for a loaded playlist, but without an explicit save, because
                // expandPlaylist asks the manager to save after expanding.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    useForService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio410380_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistState(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (useForService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stopped after the merge, whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.dalvito.ozunanewsongs.Audio410380.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, so a name that is not a PlaylistStatus
                // constant throws. Only ERROR_EXPANDING changes the UI, by stopping the spinner.
                // PLAYLIST_SAVED broadcasts match no branch here.
                String status = intent.getStringExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track if it
    // was already playing the same playlist.
    private void restorePlaylistState(Playlist pl) {
        // Does nothing without a service or playlist. A service playlist that differs from `pl` is
        // left in place and the method returns early; otherwise the service ends up holding `pl`.
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service's playlist already equals the activity's, the index work is
                // skipped and only the player state is copied.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(pl)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise that item is looked up in `pl`, first as an item and
                    // then by path. Example: index -1 with current item path "a.mp3" found at row
                    // 2 of `pl` gives current index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // The service current index doesn't match, so look the item up
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = pl.indexOf(item);
                            if (index == -1) {
                                index = pl.indexOfPath(item.path);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in `pl` leaves its current index unchanged.
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // Copies Playing, Paused or Stopped so savePlaybackState and the list rows reflect
                // the service.
                pl.playerState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

    /**
     * maxAge is in milliseconds. Callers pass one day or 0.
     */
    private void loadPlaylist(long maxAge) {
        // Sends a LOAD request for the JSON playlist file; the answer arrives as a PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.dalvito.ozunanewsongs.Audio410380.PlaylistManager.action.LOAD", null, this,
                Audio410380_PlaylistManager.class);
        intent.putExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.FILENAME", "Audio410380_playlist.json");
        intent.putExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
     * the SAVE request starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvito.ozunanewsongs.Audio410380.PlaylistManager.action.SAVE", null, this,
                Audio410380_PlaylistManager.class);
        intent.putExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.FILENAME", "Audio410380_playlist.json");

        Audio410380_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Clears the pending lookup so a later save does not restart it, then posts the dialog work to
     * the main handler, which runs it on the main thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses the progress dialog and discards it, so the next lookup builds a
                    // fresh one.
                    removeDialog(3);
                    // TrackInfo.empty() is compared by reference: that instance, or null, means no
                    // stream metadata, and only the item title is shown.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item "Radio" with song title "Tune" gives "Radio", two line
                            // separators, then "Tune".
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of stream statistics: online status, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Cleared so onPrepareDialog hides the artist, album and year sections for
                    // this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog creates dialog 2 on first use and calls onPrepareDialog each
                    // time, which fills the views from these fields.
                    showDialog(2);
                    isDifferentFromLastBad(item.path);
                }
            });
        }
    }

    // Puts the track info fields into the dialog's views, once the dialog has been created.
    void updateTrackInfoViews() {
        // Copies the text fields into the dialog without changing section visibility;
        // onPrepareDialog handles visibility.
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
            ((TextView) trackInfoView.findViewById(R.id.artist_text)).setText(trackInfoArtist);
            ((TextView) trackInfoView.findViewById(R.id.album_text)).setText(trackInfoAlbum);
            ((TextView) trackInfoView.findViewById(R.id.year_text)).setText(trackInfoYear);
            ((TextView) trackInfoView.findViewById(R.id.shoutcast_text)).setText(trackInfoShoutcast);
            ((TextView) trackInfoView.findViewById(R.id.description_text)).setText(trackInfoDescription);
        }
    }

    // Puts the track info dialog back to its top.
    void resetTrackInfoViews() {
        // Also resets the field, so a later save does not restore an old scroll offset.
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    /**
     * SEQUENTIAL redraws the shuffle icon with the inactive tint, SHUFFLE keeps the current
     * drawable and uses the active tint, and any other mode falls back to the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;

                case SHUFFLE:
                    tint = activeTint;
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's, redraws the indicator,
     * persists the mode, and shows the toast only when one is given, so menu calls passing null
     * are silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled on its own only when there is no activity
                // playlist or matchesPlaylist reports it differs, so one shared instance is not
                // shuffled twice.
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else if (!servicePlaylist.matchesPlaylist(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored as the enum name and read back with valueOf in getShuffleMode; commit
                // writes synchronously before the toast.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; the final
     * SRC_IN filter gives ONE_TRACK and ALL_TRACKS the active tint and OFF the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int tint;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(Audio410380.this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the activity's playlist, then persists it under
     * "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by `which`; the cancel listener covers
     * back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A named preferences file, separate from getPreferences(MODE_PRIVATE) used for the scroll and
     * playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvito.ozunanewsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * With preferences present the stored name, "OFF" by default, is parsed with valueOf, which
     * throws on an unknown name; the playlist, service and OFF fallbacks only run if no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode, with "PLAYLIST_MODE" and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio410380_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static String getEventName() {
        String cat = "Audio";
        // Example: "Audio" lower-cased gives "audio_event".
        return cat.toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (for example an empty
     * list), which refreshPlaylistAdapter scrolls back to. The player state and current track are
     * added only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", first);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Return true if the service is playing the playlist or it is
     * paused on the playlist.
     * @return true if the service is playing the current playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * From Android M on, changing system sounds needs the special write-settings access, which
     * Settings.System.canWrite reports; earlier versions grant it with the install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules one out.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters: views and the list are set up before the saved state and intent are read, and
     * the playlist source is chosen last, so refreshPlaylistAdapter has a recycler view to fill.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio410380_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // With NO_ID as the inflated id, the inflated control bar keeps the id from its own
            // layout, which onToolbarSwatchReady later looks up as R.id.music_controls.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is optional in the layout, so only the ones found get this activity as click
        // listener.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; it stays set across later onCreate calls on the same object.
        if (appTitleId == -1) {
            appTitleId = AppNames.getAppNameResId(this);
        }

        // restoringTrackInfo gets the saved dialog flag, as the field does. It is also
        // set when a metadata lookup was in flight, because that lookup ends by showing the track
        // info dialog.
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The saved key is used as it stands.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Consumed later by onServiceConnected or refreshPlaylistAdapter.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Audio410380_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio410380_track_types, R.array.Audio410380_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day. It drops to 0 whenever
                // the track info dialog was open, or about to open, when the activity was
                // recreated.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Not expandable: the playlist is built straight from the resource arrays with the
                // current modes and the same key string expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio410380/playlist_736197_679314_410380";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio410380_track_files,
                        R.array.Audio410380_track_titles,
                        R.array.Audio410380_track_descriptions,
                        R.array.Audio410380_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                // No manager broadcast will follow in this branch, so the adapter is filled now.
                refreshPlaylistAdapter();
            }
        } else {
            // Loading or expanding a saved playlist
            if (savedInstanceState == null) {
                // Only needed if savedInstanceState is null.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio410380_track_types, R.array.Audio410380_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A manager already busy expanding means the refresh spinner should show; if the menu
            // does not exist yet, startRefreshAnimation defers it.
            if (Audio410380_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's default colors until a swatch arrives.
        applyTheme(-1);
    }

    /**
     * Managed dialogs: each id is built once and reused, while onPrepareDialog runs on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // Track info
                LayoutInflater infl = LayoutInflater.from(this);
                // Each build of dialog 2 inflates a new view and replaces trackInfoView.
                trackInfoView = infl.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // Progress while getting the track metadata
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup, allowing interruption, and
                // discards the dialog, so no track info dialog follows from that lookup.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // User cancelled the dialog
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon; otherwise it is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; its reference lets the refresh
        // animation swap in a progress bar.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed gets its spinner now.
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * onSaveInstanceState runs before onDestroy, so a pending lookup has already been saved when
     * pendingItem is cleared here.
     */
    @Override
    protected void onDestroy() {
        stopBlinking();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Maps the three RingtoneManager types to a readable name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;

            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;

            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play works only once the service is bound: it hands over this playlist and starts the
        // current index, or 0 without a playlist, from position 0.
        if (id == R.id.play) {
            // Intentionally start the service, and (re)start the playlist
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvito.ozunanewsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvito.ozunanewsongs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist it moves the track; otherwise only the
            // activity's current index moves and the list redraws, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Two-state toggle between SEQUENTIAL and SHUFFLE, read from the saved preference.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Each item uses its group as the action code (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the row position as its item id; onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // Only offer ringtones on devices with telephony
                if (isPhoneAvailable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound type from requestSetRingtone; a grant sets that sound for
        // the stored row, a denial does nothing, and either way the pending state is cleared.
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, hence the length
                // check.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step for devices where the app lacks write-settings access: the user is sent to the
     * system page for this package, and onActivityResult(50) resumes the flow.
     */
    private void requestWriteSettings(int request_code, int track_index) {
        permissionRequestCode = request_code;
        pendingTrackIndex = track_index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                goToSettings.setData(Uri.parse("package:com.dalvito.ozunanewsongs"));
                                startActivityForResult(goToSettings, 50);
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int group = item.getGroupId();

        // The item id carries the row position; -1 means no row, so the base class handles it.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (group) {
            case 1: // Ringtone
                if (ringtoneMenuEnabled) {
                    // Write-settings access is checked before the storage permission inside
                    // requestSetRingtone, so the flow may pass through both screens.
                    if (canWriteSettings()) {
                        // Set the ringtone for the selected track
                        requestSetRingtone(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        // Set the notification for the selected track
                        requestSetRingtone(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        // Set the alarm for the selected track
                        requestSetRingtone(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            case 4: // Share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Falls back to the app title only when the formatted text is empty.
                            String text = formatTrackText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNames.getAppTitle(this, appTitleId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Only records the item; preparing dialog 3 starts the metadata lookup.
            case 6: // Track info, the metadata is requested when the progress dialog is prepared
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a track and plays it afterwards. The play request travels as a
            // PendingIntent the cache service fires when done, and it carries another
            // PendingIntent that reloads the playlist file for the service.
            case 11: // Download and play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator;
                        // PendingIntents whose intents differ only in extras would otherwise be
                        // treated as the same one.
                        int request_id = IdGenerator.next();
                        Playlist pl = this.playlist;
                        String itemTitle = audioItem.title;

                        // Create the intent to start AudioService after the download completes
                        Intent playIntent = new Intent("com.dalvito.ozunanewsongs.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvito.ozunanewsongs.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvito.ozunanewsongs.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.dalvito.ozunanewsongs.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.dalvito.ozunanewsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio410380_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvito.ozunanewsongs.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audio410380_PlaylistManager.createLoadIntent(this, "Audio410380_playlist.json");
                        playIntent.putExtra("com.dalvito.ozunanewsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                0));

                        PendingIntent autoplay_intent = PendingIntent.getService(
                                this,
                                request_id,
                                playIntent,
                                0);
                        if (autoplay_intent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent with the autoplay extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.path,
                                    false,
                                    true, // = autoplay_requested
                                    autoplay_intent);
                        } else {
                            Intent intent = new Intent("com.dalvito.ozunanewsongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvito.ozunanewsongs.extra.FROM_URI", audioItem.path);
                            intent.putExtra("com.dalvito.ozunanewsongs.extra.AUTOPLAY", true);
                            intent.putExtra("com.dalvito.ozunanewsongs.extra.AUTOPLAY_INTENT", autoplay_intent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                // Returns true even when nothing was downloaded, so the menu counts the item as
                // handled.
                return true;

            case 12: // Download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Same split as above, without autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.path);
                        } else {
                            Intent intent = new Intent("com.dalvito.ozunanewsongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvito.ozunanewsongs.extra.FROM_URI", audioItem.path);
                            intent.putExtra("com.dalvito.ozunanewsongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.path);
                    }
                }
                return true;

            case 14:
            case 15: // Play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // Pause
                // Pause and Stop only act when the service holds this playlist and the row is
                // its current track.
                if (this.audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    // After this, the current song will start over from 0
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17: // Stop
                if (this.audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    // After this, the current song will start over from 0
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Resets the stored progress of the row to 0; when it is the service's current track,
            // playback also seeks to 0. The list redraws only if something changed, so its
            // progress bar updates.
            case 18: // Mark complete
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // After this, the current song will start over from 0
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getFilename(index), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getFilename(index), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        // Force a refresh so the progress bar updates
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19: // Delete the cached file
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        // Direct call when bound, otherwise a DELETE intent to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.path);
                        } else {
                            Intent intent = new Intent("com.dalvito.ozunanewsongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvito.ozunanewsongs.extra.FROM_URI", audioItem.path);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Cases that break out of the switch count as handled.
        return true;
    }

    /**
     * The view is looked up lazily because onStop and playTrack null it to force a fresh lookup.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Back from the write-settings page: with access granted and a pending request, the
            // flow continues to the storage step; without access the request is dropped.
            case 50: // Returned from the write settings screen
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 &&
                            pendingTrackIndex != -1) {
                        requestSetRingtone(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved here so refreshPlaylistAdapter can restore the scroll position after a return or
        // recreation.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills dialog 2 only while it is meant to be showing; each section's heading,
                // divider and text are shown together when the field has text and hidden together
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title_text != null) {
                        // An empty or null title shows the no-title text rather than a blank line.
                        title_text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // ARTIST
                    View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                    View artist_line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artist_heading != null) {
                            artist_heading.setVisibility(View.VISIBLE);
                        }
                        if (artist_line != null) {
                            artist_line.setVisibility(View.VISIBLE);
                        }
                        if (artist_text != null) {
                            artist_text.setText(trackInfoArtist);
                            artist_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artist_heading != null) {
                            artist_heading.setVisibility(View.GONE);
                        }
                        if (artist_line != null) {
                            artist_line.setVisibility(View.GONE);
                        }
                        if (artist_text != null) {
                            artist_text.setVisibility(View.GONE);
                        }
                    }

                    // ALBUM
                    View album_heading = trackInfoView.findViewById(R.id.album_heading);
                    View album_line = trackInfoView.findViewById(R.id.album_line);
                    TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (album_heading != null) {
                            album_heading.setVisibility(View.VISIBLE);
                        }
                        if (album_line != null) {
                            album_line.setVisibility(View.VISIBLE);
                        }
                        if (album_text != null) {
                            album_text.setText(trackInfoAlbum);
                            album_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (album_heading != null) {
                            album_heading.setVisibility(View.GONE);
                        }
                        if (album_line != null) {
                            album_line.setVisibility(View.GONE);
                        }
                        if (album_text != null) {
                            album_text.setVisibility(View.GONE);
                        }
                    }

                    // YEAR
                    View year_heading = trackInfoView.findViewById(R.id.year_heading);
                    View year_line = trackInfoView.findViewById(R.id.year_line);
                    TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (year_heading != null) {
                            year_heading.setVisibility(View.VISIBLE);
                        }
                        if (year_line != null) {
                            year_line.setVisibility(View.VISIBLE);
                        }
                        if (year_text != null) {
                            year_text.setText(trackInfoYear);
                            year_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (year_heading != null) {
                            year_heading.setVisibility(View.GONE);
                        }
                        if (year_line != null) {
                            year_line.setVisibility(View.GONE);
                        }
                        if (year_text != null) {
                            year_text.setVisibility(View.GONE);
                        }
                    }

                    // SHOUTCAST
                    View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast_text != null) {
                            shoutcast_text.setText(trackInfoShoutcast);
                            shoutcast_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.GONE);
                        }
                        if (shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.GONE);
                        }
                        if (shoutcast_text != null) {
                            shoutcast_text.setVisibility(View.GONE);
                        }
                    }

                    // DESCRIPTION
                    View description_heading = trackInfoView.findViewById(R.id.description_heading);
                    View description_line = trackInfoView.findViewById(R.id.description_line);
                    TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.VISIBLE);
                        }
                        if (description_line != null) {
                            description_line.setVisibility(View.VISIBLE);
                        }
                        if (description_text != null) {
                            description_text.setText(trackInfoDescription);
                            description_text.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the dialog has laid
                            // out its content, and it runs only when there is a description.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.GONE);
                        }
                        if (description_line != null) {
                            description_line.setVisibility(View.GONE);
                        }
                        if (description_text != null) {
                            description_text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Runs on every showDialog(3), including when a recreated activity restores the
                // dialog, which is why pendingItem is saved and restored.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // A stream path equal to lastBadHtml skips the network lookup and shows
                        // the item with empty stream info.
                        if (isDifferentFromLastBad(item.path)) {
                            pendingItem = item;
                            pendingTask = new StreamMetadataTask(new Audio410380_StreamInfoCallback(this, item));
                            ((StreamMetadataTask) pendingTask).execute(item.path);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        InfoCallback listener = new Audio410380_MetadataCallback(this, item);
                        // Assets are opened through the asset manager; any other path goes to
                        // FileMetadataTask unchanged.
                        if (item.isAsset()) {
                            pendingTask = new AssetMetadataTask(listener);
                            String filename = item.path;
                            // Asset paths are relative to the playlist folder: folder "audio" with
                            // path "a.mp3" opens "audio/a.mp3". A null or empty folder, or no
                            // playlist yet, leaves the path as it is.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + filename;
                            }
                            try {
                                ((AssetMetadataTask) pendingTask).execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                // An asset that cannot be opened ends the lookup, and the dialog
                                // is shown without tags, posted to the main handler.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio410380_ShowTrackInfoWithoutTags(this, item));
                                }
                            }
                        } else {
                            pendingTask = new FileMetadataTask(listener);
                            ((FileMetadataTask) pendingTask).execute(item.path);
                        }
                    }
                } else {
                    // No item to look up, for example after recreation without a saved
                    // GettingTrackInfo item. Removing the progress dialog, with the failure toast, is
                    // posted so it happens after this prepare call returns rather than inside it.
                    if (mainHandler != null) {
                        // Nothing to get the track info for
                        mainHandler.post(new Audio410380_TrackInfoFailure(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the saved mode, so the radio group reflects
        // preferences each time the menu opens.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu sub = shuffleMenuItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = sub.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu sub = repeatMenuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatItem = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        repeatItem = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mi = sub.findItem(repeatItem);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status expands again,
        // SAVED reloads with a one-day maximum age, and any other status is left
        // alone.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio410380_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is recreating the activity; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a lookup is running; onCreate uses it to restart the lookup and keep the
        // info dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so preference changes made elsewhere take effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Create and bind to the service
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.dalvito.ozunanewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvito.ozunanewsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when none is held; onStop unregisters and nulls it, so
        // the pairs stay balanced.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvito.ozunanewsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvito.ozunanewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvito.ozunanewsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvito.ozunanewsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvito.ozunanewsongs.broadcast.ERROR");

            // Registers the AudioServiceReceiver and its intent filters
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvito.ozunanewsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvito.ozunanewsongs.SetRingtoneService.ERROR");
            // Registers the SetRingtoneReceiver and its intent filters
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (mPlaylistManagerReceiver == null) {
            // Create a playlist manager receiver
            IntentFilter filter = new IntentFilter("com.dalvito.ozunanewsongs.Audio410380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvito.ozunanewsongs.Audio410380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvito.ozunanewsongs.Audio410380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvito.ozunanewsongs.Audio410380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvito.ozunanewsongs.Audio410380.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                broadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }

        // Draws the control bar from whatever service reference is held; onServiceConnected
        // redraws it once binding completes.
        refreshPlaybackUi();
    }

    /**
     * The seek bar is looked up afresh because onStop nulls it. Without a service on this playlist
     * the bar is reset to an idle, disabled state; otherwise it is synced to the service's track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // If the audio service is available and it is for the current playlist,
        // enable the seek bar.
        // Otherwise, disable the seek bar.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // The seek bar's maximum is the track duration, so positions from the service map directly
        // to progress.
        if (audioService.hasTrack()) {
            // Use the track max value
            int max = audioService.getDuration();
            seekBar.setMax(max);

            // Set the title text
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTitleText(audioService.getTitle());
            }

            // Set the SeekBar position in time value
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            position = audioService.getDuration();
            if (position != -1) {
                setTotalTimeText(TimeFormatter.format(position));
            } else {
                setTotalTimeText("0:00");
            }

            // Start the progress updates
            if (audioService.isPlaying()) {
                // Starts the once-a-second updater; it stops itself when playback stops.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when the service holds this playlist; the time
                // text follows the thumb either way. Example: a drag to progress 90 calls
                // seekTo(90).
                if (fromUser && Audio410380.this.audioService != null) {
                    // Only seek when the user changes the position
                    if (isPlayingCurrentPlaylist()) {
                        Audio410380.this.audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing this
     * playlist. Example: the service playing another playlist passes true, yet play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean is_current_playlist = isPlaying && isPlayingCurrentPlaylist();

        // Show play unless this playlist is playing
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (is_current_playlist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show pause only while this playlist is playing
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (is_current_playlist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Leaves the time visible, so a blink stopped mid-cycle does not keep it hidden.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves unless the manager is already saving or expanding, when a second save request
        // would overlap.
        if (playlistExpandable && !Audio410380_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving playlist
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also clears bindingPending, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Dropped so the next start looks the views up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no toolbar color was found; the control bar keeps its background and only the
        // tints are recomputed.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

        }
        applyTheme(accentColor);
    }

    /**
     * With -1 the active tint comes from the toolbar theme's primary text color, or stays
     * unchanged if the theme attribute is missing. The inactive tint starts equal to it and
     * becomes the theme's secondary text color when the theme exists.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.resolveToolbarTheme(Audio410380.this, toolbarTheme);
                color = ThemeUtils.getPrimaryTextColor(themedContext);
                activeTint = color;
            }
        } else {
            activeTint = color;
        }
        inactiveTint = activeTint;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.resolveToolbarTheme(Audio410380.this, toolbarTheme);
            inactiveTint = ThemeUtils.getSecondaryTextColor(themedContext, activeTint);
        }

        // Play, pause, prev, next and both time texts use the active tint; shuffle and repeat
        // start inactive until their indicators are redrawn.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeTint);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Color the shuffle and repeat icons with the secondary color

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeTint);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // True if the cached copy of the given path exists on disk.
    private boolean isCachedFileAvailable(String path) {
        // An empty or null path, or no bound cache service, gives false before the file system is
        // touched.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread and returns
     * whether anything changed. The `activity` field must be set before execute, as doInBackground
     * dereferences it.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio410380 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean is_changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean downloadAllowed = CachePreferences.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item is used so no row
                    // matches the current item.
                    AudioItem current = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked per row, so cancelling from onStop stops the loop at the next
                        // item.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri_path = item.path;
                            boolean isCurrentItem = item.matches(current);
                            if (activity.audioCacheService.isDownloaded(uri_path)) {
                                CacheItem cache_item = activity.audioCacheService.getCacheItem(uri_path);
                                // A pinned entry stays pinned only while storage is available and its
                                // cached file still exists. Otherwise it is unpinned.
                                if (cache_item.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cache_item.cacheKey))) {
                                        activity.audioCacheService.setPinned(uri_path, false);
                                        is_changed = true;
                                    }
                                } else if (cache_item.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // A downloaded, unpinned entry becomes pinned while storage
                                    // is available and its file exists, and is reset to NONE in
                                    // every other case.
                                    if (storageAvailable && activity.isCachedFileAvailable(cache_item.cacheKey)) {
                                        activity.audioCacheService.setPinned(uri_path, true);
                                    } else {
                                        activity.audioCacheService.setState(uri_path, CacheItem.CacheItemState.NONE);
                                    }
                                    is_changed = true;
                                }

                                CacheItem.CacheItemState state = cache_item.state;
                                // Queued downloads are requested only when downloading is allowed
                                // and the item is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.path);
                                    }
                                } else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                    // A row still marked playing or streaming that is no longer
                                    // the service's current item is set to STOPPED.
                                    if (!(isSame && isCurrentItem)) {
                                        // Not playing anymore
                                        activity.audioCacheService.setState(uri_path, CacheItem.CacheItemState.STOPPED);
                                        is_changed = true;
                                    }
                                }
                            }

                            // Record the item state if relevant
                            if (isSame && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri_path, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri_path, CacheItem.CacheItemState.PLAYING);
                                    }
                                    is_changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri_path, CacheItem.CacheItemState.PAUSED);
                                    is_changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service: only the pin reconciliation runs; a pinned entry whose file
                    // still exists needs no change and is skipped.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri_path = item.path;
                            if (activity.audioCacheService.isDownloaded(uri_path)) {
                                CacheItem cache_item = activity.audioCacheService.getCacheItem(uri_path);
                                if (cache_item.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cache_item.cacheKey)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri_path, false);
                                    is_changed = true;
                                } else if (cache_item.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cache_item.cacheKey)) {
                                        activity.audioCacheService.setPinned(uri_path, true);
                                    } else {
                                        activity.audioCacheService.setState(uri_path, CacheItem.CacheItemState.NONE);
                                    }
                                    is_changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return is_changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean is_changed = (Boolean) result;
            // Redraws only when something changed and the task was not cancelled.
            if (!this.isCancelled() && is_changed) {
                // Force a refresh so the Paused or Playing icon appears
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Empty or null text is ignored; otherwise the single Toast is updated and shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Null path gives false; a null lastBadHtml makes every non-null path count as different.
     */
    private boolean isDifferentFromLastBad(String path) {
        boolean result = false;
        if (path != null) {
            if (!path.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    // Audio service receiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service holds this playlist, so another playlist's
            // playback never changes this control bar.
            if (!isPlayingCurrentPlaylist()) {
                // If this playlist is not playing or paused, this result
                // is of no importance to this activity.
                return;
            }

            if ("com.dalvito.ozunanewsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state_str = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.STATE");
                intent.getIntExtra("com.dalvito.ozunanewsongs.extra.PLAYER_TYPE", 0);

                // The state name is parsed with valueOf, so a missing or unknown name throws.
                AudioService.State state = AudioService.State.valueOf(state_str);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing runs a full refresh, which also restarts the progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts the blinking time; Playing, Preparing and
                    // Stopped stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the title unless it already shows the no-track text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                }

                // The list redraws after every state change so the rows' playing and paused icons
                // follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvito.ozunanewsongs.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.dalvito.ozunanewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvito.ozunanewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is replaced by "" while the service is
                // stopped and the title is not no_track. Example: stopped with a title shown, new
                // text "X" clears the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Stopped, so clear the title instead of showing the new text
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.dalvito.ozunanewsongs.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String error = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            // Only do stuff for valid indexes
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the activity's current index first, so even without a service the list shows the
     * choice; an index the adapter cannot resolve ends the method after that move.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = listAdapter != null ? (AudioItem) listAdapter.getItem(index) : null;
        if (item == null) {
            // Invalid item
            return;
        }

        // The service takes this playlist and plays the index from position 0 through a
        // started-service request, which keeps it running after unbinding.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);

            // Start the service to play the selected track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvito.ozunanewsongs.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;

            // Binds with the same intent when not yet bound; otherwise the control bar is
            // refreshed at once.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as item and context-menu listener;
        // later calls swap in the current playlist.
        RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
        if (rawAdapter == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio410380);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) rawAdapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Restores the row saved by savePlaybackState, 0 when nothing was saved.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Same auto-play rule as onServiceConnected; neither pending returns early, and
            // autoPlayPending is cleared only once a start attempt was possible.
            if (autoPlayTrack >= 0) {
                boolean can_resume = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only starts a track when the service is stopped, or is paused on some
                // other playlist. A service paused on this same playlist (can_resume) is
                // left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !can_resume)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean can_resume = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !can_resume)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Puts a blank playlist with this activity's key, source and modes into the manager's static
     * slot, then asks it to expand the resource arrays into it and save the result;
     * PLAYLIST_EXPANDED or ERROR follows.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvito.ozunanewsongs.Audio410380.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio410380_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio410380/playlist_736197_679314_410380";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio410380_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio410380_track_files);
        intent.putExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio410380_track_titles);
        intent.putExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio410380_track_descriptions);
        intent.putExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio410380_track_types);
        intent.putExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.FILENAME", "Audio410380_playlist.json");
        intent.putExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in
        // onStop.
        startRefreshAnimation();
    }

    /**
     * With the menu item available the spinner shows now; otherwise progressWhenReady asks
     * onCreateOptionsMenu to show it.
     */
    private void startRefreshAnimation() {
        boolean needs_progress = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        } else {
            needs_progress = true;
        }
        progressWhenReady = needs_progress;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                // Saves the scroll position first so the rebuilt list can return to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                String text = "";
                // With a service track the share text is "listening to" plus its title, unless
                // that title is no_track, and the path for share-URL items; otherwise it describes
                // the activity's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String track_title = audioService.getTitle();
                    if (track_title != null && track_title.length() > 0) {
                        if (!track_title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, track_title);
                        }
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.path;
                        }
                    }
                } else {
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (currentIndex != -1) {
                        text = formatTrackText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNames.getAppTitle(this, appTitleId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            // Shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                // Shuffle choices change the mode but stay unhandled, so the base class also
                // receives the item.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            default:
                handled = false;
        }

        // A true result from the base class wins; otherwise `handled` is returned as set above.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }
}
