/*
 * Shows a track list backed by a Playlist and controls playback through a bound audio service that
 * it drives with intents. The playlist is either built directly from resource arrays or loaded,
 * expanded and saved through a playlist manager service. That manager reports back by local
 * broadcast to PlaylistManagerReceiver, and the audio service reports play state, position and
 * errors the same way to AudioServiceReceiver, which updates the seek bar, time labels, title and
 * play/pause buttons. Shuffle and repeat modes are kept in shared preferences and reapplied to
 * every playlist the screen adopts. Context menu entries lead to ringtone setting behind two
 * permission checks, sharing, a track info dialog and cache operations. The service binding and
 * the receivers are set up in onStart and torn down in onStop.
 */
package com.dalvito.ozunanewsongs;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that also acts as click listener for the control buttons and as item-click and
 * context-menu listener for the AudioListAdapter it creates in refreshAdapter.
 */
public class Audio410329
extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
   * unregistered in onStop.
   */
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
   * Reacts to the playlist manager: LOADED and EXPANDED adopt the manager's current playlist,
   * NOT_LOADED falls back to expanding from the resource arrays, and ERROR inspects the reported
   * status.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.dalvito.ozunanewsongs.Audio410329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // the service only takes over the loaded playlist when it plays nothing else
        boolean useForService = true;
        // The check runs before the playlist field is replaced, so it compares the service's
        // playlist with the old one; a service holding no playlist still counts as free.
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          useForService = false;
        }

        // Saved modes are read first so they override whatever modes the loaded playlist carried.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist loadedPlaylist = Audio410329_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Carries the service's current index and play state into the new playlist before the
          // adapter is rebound, so the highlighted row stays on the playing track.
          setPlaylistFromManager(playlist);
          refreshAdapter();
          updateIndicators();
          // Writes the adopted playlist back through the manager's SAVE action.
          savePlaylist();
          if (useForService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateServiceState();
          // Replacing the playlist can lose the paused look, so blinking is restarted when the
          // service is paused on this playlist.
          if ((audioService != null) && (isPlayingCurrentPlaylist())
                  && audioService.getState() == AudioService.State.Paused) {
            startBlinking();
          }
        }
      } else if ("com.dalvito.ozunanewsongs.Audio410329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be used, so a fresh one is built from the track resource arrays.
        expandPlaylist();

      } else if ("com.dalvito.ozunanewsongs.Audio410329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same takeover rule as for LOADED; this branch does not call savePlaylist, since
        // expandPlaylist already asks the manager to save after expanding.
        boolean useForService = true;
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          useForService = false;
        }

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist expandedPlaylist = Audio410329_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylistFromManager(playlist);
          refreshAdapter();
          updateIndicators();
          if (useForService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Ends the progress spinner that expandPlaylist put on the refresh item.
        hideRefreshMenu();

      } else if (!"com.dalvito.ozunanewsongs.Audio410329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.dalvito.ozunanewsongs.Audio410329.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only the ERROR action reaches this body; the status extra names a PlaylistStatus
        // constant and a missing extra leaves the screen unchanged.
        String status = intent.getStringExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.STATUS");

        if (status != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              // A failed expansion must still clear the refresh spinner, or it would keep
              // spinning.
              hideRefreshMenu();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Mirrors the audio service's broadcasts into the controls; every broadcast is dropped unless
   * the service holds this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.dalvito.ozunanewsongs.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.STATE");
        intent.getIntExtra("com.dalvito.ozunanewsongs.extra.PLAYER_TYPE", 0);

        // The STATE extra must name an AudioService.State constant; valueOf throws on an unknown name
        // and on null.
        switch (AudioService.State.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getTitle());
            }
            // Preparing shows the pause button and restarts the time display from 0:00 before the
            // track begins.
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // The title is blanked on stop only when it is not already the no_track placeholder,
            // so the placeholder survives a stop.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTitleText("");
            }
            break;
          case Playing:
            updateServiceState();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        // Rows show per-track play state, so any state change redraws the whole list; recyclerView
        // is set in onCreate before any receiver is registered.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dalvito.ozunanewsongs.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The seek position uses the same units as the seek bar maximum, which
          // updateServiceState takes from getDuration.
          int position = intent.getIntExtra("com.dalvito.ozunanewsongs.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }

      } else if ("com.dalvito.ozunanewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.NOW_PLAYING_TEXT");

        // A null or empty text becomes the no_track placeholder; a real text is blanked when the
        // service has stopped and the title is not the placeholder, so a stopped player shows no
        // stale track name.
        if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
          if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
                  && (statusText != null)
                  && (!statusText.equals(getString(R.string.no_track)))) {
            nowPlayingText = "";
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }
        setTitleText(nowPlayingText);

      } else if (!"com.dalvito.ozunanewsongs.broadcast.TRACK_CHANGED".equals(action)
              && "com.dalvito.ozunanewsongs.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.dalvito.ozunanewsongs.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }

  /**
   * Background pass that reconciles each playlist item's cache entry with storage availability and
   * the service's current track, returning true when any entry changed so the list is redrawn; the
   * activity field must be set before execute, because the params array is not read.
   */
  final class CacheSyncTask extends AsyncTask<Audio410329, Void, Boolean> {

    Audio410329 activity;

    @Override
    protected final Boolean doInBackground(Audio410329[] params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;

      // Without a playlist or a connected cache service nothing is touched and false is returned.
      if ((playlist != null) && (activity.audioCacheService != null)) {
        boolean keepCached = CachePreferences.isStorageAvailable();
        boolean autoDownload = CachePreferences.isDownloadAllowed();

        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() stands in for the current
          // item, so no row matches as current.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();

          // Cancellation is checked before each item, so cancel from onStop stops the pass between
          // items.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String path = item.path;
              boolean isCurrent = item.matches(currentItem);

              // Pinned entries lose their pin when storage is unavailable or the cached file is
              // gone; an unpinned DOWNLOADED entry is pinned if its file exists and storage is
              // available, otherwise reset to NONE. Example: keepCached true and file present pins
              // it; keepCached false resets it.
              if (activity.audioCacheService.isDownloaded(path)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                if (cacheItem.pinned) {
                  if (!(keepCached && activity.cachedFileExists(cacheItem.cacheKey))) {
                    activity.audioCacheService.setPinned(path, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                  if (keepCached && activity.cachedFileExists(cacheItem.cacheKey)) {
                    activity.audioCacheService.setPinned(path, true);
                  } else {
                    activity.audioCacheService.setState(path, CacheItem.CacheItemState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheItemState cacheItemState = cacheItem.state;

                // With auto download allowed, QUEUED items are requested, skipping items that are
                // not downloadable or are live streams.
                if ((autoDownload) && (cacheItemState == CacheItem.CacheItemState.QUEUED)) {
                  if ((item.isDownloadable()) && (!item.source.isLiveStream())) {
                    activity.audioCacheService.requestDownload(item.path);
                  }
                } else if (((cacheItemState == CacheItem.CacheItemState.PLAYING) || (cacheItemState == CacheItem.CacheItemState.STREAMING))
                        && ((!samePlaylist) || (!isCurrent))) {
                  activity.audioCacheService.setState(path, CacheItem.CacheItemState.STOPPED);
                  changed = true;
                }
              }

              // The current track's entry follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; in any other service state the entry is left untouched.
              if (samePlaylist && isCurrent) {
                CacheItem.CacheItemState state;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    state = CacheItem.CacheItemState.STREAMING;
                  } else {
                    state = CacheItem.CacheItemState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  state = CacheItem.CacheItemState.PAUSED;
                }
                activity.audioCacheService.setState(path, state);
                changed = true;
              }
            }
          }
        } else {
          // With no service connected only the pin reconciliation runs; play states are left as
          // they are.
          int count = activity.playlist.size();

          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String path = item.path;
              if (activity.audioCacheService.isDownloaded(path)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                // A pinned entry whose file still exists with storage available is skipped and
                // does not count as a change.
                if (cacheItem.pinned) {
                  if (keepCached && activity.cachedFileExists(cacheItem.cacheKey)) {
                    continue;
                  }
                  activity.audioCacheService.setPinned(path, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                    continue;
                  }
                  if (keepCached && activity.cachedFileExists(cacheItem.cacheKey)) {
                    activity.audioCacheService.setPinned(path, true);
                  } else {
                    activity.audioCacheService.setState(path, CacheItem.CacheItemState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      // The list is redrawn only for a pass that finished uncancelled and changed something.
      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  private static boolean enabled = true;

  /**
   * Shared by all instances; isParentReachable asks it with the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Whether the options menu keeps the refresh item; set when the playlist is expandable and kept
   * across recreation in saved state.
   */
  private boolean needRefresh;
  /**
   * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu applies
   * it once refreshMenuItem is found.
   */
  private boolean progressWhenReady;
  /**
   * Last text passed to setTitleText, kept even when the title view is missing; several checks
   * compare it with the no_track placeholder.
   */
  private String statusText;
  /**
   * True while the track info dialog is open; cleared by the dialog's OK and cancel listeners.
   */
  boolean showingTrackInfo;
  private MenuItem refreshMenuItem;
  /**
   * True when the playlist comes through the manager's load and expand actions rather than
   * straight from resources.
   */
  private boolean playlistExpandable;
  /**
   * Vertical scroll of the track info dialog, saved in instance state and reapplied when the
   * dialog is prepared.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null from the context menu choice until the fetch
   * finishes, fails or is cancelled.
   */
  AudioItem pendingTrackItem;
  /**
   * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  MetadataTask pendingTask;
  /**
   * Path compared by hasNewHtml; a live stream with this path skips fetching and shows empty
   * stream info. Volatile so writes from any thread are seen by UI-thread reads.
   */
  volatile String lastBadHtml;
  /**
   * -1 means not yet looked up; onCreate fills it once for the share fallback text.
   */
  int appNameResId = -1;
  /**
   * Playlist shown in the list; it can be swapped for the service's own instance when the service
   * connects or for the manager's playlist after a load.
   */
  private Playlist playlist;

  /**
   * Request code for a pending ringtone action: 1 ringtone, 2 notification, 3 alarm, -1 none;
   * reused as the permission request code.
   */
  private int pendingRequestCode = -1;
  /**
   * Holds the playlist index of the track waiting to become a sound. Like
   * pendingRequestCode, -1 means nothing is waiting.
   */
  private int pendingTrackIndex = -1;
  /**
   * Player type read from PodcastPreferences in every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Starting control colors until applyThemeColors replaces them from the theme or toolbar swatch.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once,
   * whether or not it plays.
   */
  private int autoPlayTrack = -1;
  /**
   * Request to play the first track when no index was given; consumed like autoPlayTrack.
   */
  private boolean autoPlayPending;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private int toolbarColor;
  /**
   * serviceBound is true between connection and unbind; bindRequested blocks a second bindService
   * while the first connection is still pending, and onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private boolean retainedInstance;
  /**
   * These flags gate both the context menu entries and the handlers behind them.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Visibility the blinker applies on its next tick.
   */
  private boolean blinkVisible = false;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * Created with the thread that builds the activity, the main thread, so runnables posted from
   * metadata callbacks run on the UI thread.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  private int lastRotation = -1;
  /**
   * Content view of the track info dialog; null until that dialog is first created.
   */
  private View trackInfoView;
  /**
   * Dropped when the cache service disconnects.
   */
  private AudioCacheApi pendingCacheTask;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Connection for the audio service; on connect it syncs the playlist both ways and runs any
   * pending auto play.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      AudioBinder binder = (AudioBinder)service;
      // The binder hands out the service through serviceRef, and the null checks that follow cover
      // a reference that comes back null.
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      updateServiceState();

      if ((audioService != null) && (isPlayingCurrentPlaylist())
              && (audioService.getState() == AudioService.State.Paused)) {
        startBlinking();
      }
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with an empty or missing playlist gets this screen's playlist without starting
        // playback; a non-empty one is only adopted when it is the same playlist.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          // adopt the service's instance so both share the playback position
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setPlayOnLoad(false);
        }
        // The requested index is cleared even when nothing plays, so it never fires on a later
        // connection.
        if (autoPlayTrack >= 0) {
          // As in refreshList, it starts only when the service is stopped, or paused on another
          // playlist.
          if ((audioService.isStopped())
              || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())))) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Connection for the cache service; on connect it selects the cache file and loads this screen's
   * cache data.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      AudioBinder binder = (AudioBinder)service;

      audioCacheService = ((AudioCacheService)binder.serviceRef.get());
      cacheBound = true;
      // The current file is set before loadCache reads this screen's own cache file.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadCache("Audio410329_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // Any queued cache work is dropped with the connection.
      pendingCacheTask = null;
    }
  };

  // toggles the current time label while playback is paused
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          // INVISIBLE keeps the label's space, so the controls do
          // not shift while it blinks.
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Each tick flips the flag, so the label alternates visible and invisible.
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Refreshes seek bar and time label once per second; it reschedules itself only while the
   * service is playing, so pausing or stopping ends the loop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getPosition();
        // -1 means no position; setProgress(-1) is clamped to 0 by ProgressBar and the label shows
        // 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(Audio410329.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share sentence for a track. Example: title T with artist A and year Y gives "T (A,
   * Y)"; album only gives "T (B)". A share-URL item gets its path appended after a space, an item
   * without a title falls back to its path, and the result always goes through the listening_to
   * format string.
   */
  private String describeTrack(AudioItem item)
  {
    StringBuilder description = new StringBuilder();
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          String message = title + " (";
          if (hasArtist) {
            message += artist;
            if (hasAlbum) {
              message += ", " + album;
            }
            if (hasYear) {
              message = message + ", " + year;
            }
          } else if (hasAlbum) {
            message += album;
            if (hasYear) {
              message = message + ", " + year;
            }
          } else if (hasYear) {
            message += year;
          }
          title = message + ")";
        }
        if (item.isShareUrl()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + item.path;
        }
        description.append(title);
      } else {
        String path = item.path;
        if ((path != null) && (path.length() > 0))
          description.append(item.path);
      }
    }
    return getString(R.string.listening_to, new Object[] { description.toString() });
  }

  /**
   * Runs the ringtone action once storage write permission is held; otherwise it records the
   * pending code and track and either shows a rationale dialog or asks directly. The permission
   * answer arrives in onRequestPermissionsResult under the same request code.
   */
  private void ensureStoragePermissionThenSet(int permissionReturnCode, int trackIndex)
  {
    this.pendingRequestCode = permissionReturnCode;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Only the positive answer asks for the
            // permission, reusing the stored request code. Any other answer drops the pending
            // request.
            switch (which) {
              default:
                Audio410329.this.pendingRequestCode = -1;
                Audio410329.this.pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio410329.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio410329.this.pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                Audio410329.this.pendingRequestCode = -1;
                Audio410329.this.pendingTrackIndex = -1;
              }
          }
        };
        // Back or a touch outside the dialog drops the pending request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio410329.this.pendingRequestCode = -1;
            Audio410329.this.pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), callback, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionReturnCode);
      }
    } else {
      // Codes map to RingtoneManager types: 1 TYPE_RINGTONE, 2 TYPE_NOTIFICATION, 3 TYPE_ALARM;
      // any other code does nothing but still clears the pending state.
      switch (permissionReturnCode) {
      case 1:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the manager to load the saved playlist file, passing maxAge unchanged as
   * MAX_AGE_MILLISECS; the answer comes back as one of the broadcasts PlaylistManagerReceiver
   * handles.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.dalvito.ozunanewsongs.Audio410329.PlaylistManager.action.LOAD", null, this, Audio410329_PlaylistManager.class);

    intent.putExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.FILENAME", "Audio410329_playlist.json");
    intent.putExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(intent);
  }

  /**
   * Fills the track info fields for a live stream: artist, album and year are cleared, and the
   * stream's metadata becomes a five-line status block.
   */
  private void fillStreamTrackInfo(AudioItem trackItem, TrackInfo trackInfo) {
    String shoutcastInfo;
    // TrackInfo.empty() is compared by identity, so that instance means no stream data.
    if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
      String newLine = System.getProperty("line.separator");
      if (trackInfo.getSongTitle().length() > 0) {
        // Example: item title "Radio" and song title "X" give "Radio", a blank line, then "X".
        trackInfoTitle = trackItem.title + newLine + newLine + trackInfo.getSongTitle();
      } else {
        trackInfoTitle = trackItem.title;
      }
      shoutcastInfo = new StringBuilder()
              .append(getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
              .append(getString(R.string.metadata_current_listeners, new Object[] { trackInfo.currentListeners, trackInfo.uniqueListeners })).append(newLine)
              .append(getString(R.string.metadata_peak_listeners, new Object[] { trackInfo.peakListeners })).append(newLine)
              .append(getString(R.string.metadata_max_listeners, new Object[] { trackInfo.maxListeners })).append(newLine)
              .append(getString(R.string.metadata_bitrate, new Object[] { trackInfo.bitrate })).toString();
    } else {
      trackInfoTitle = trackItem.title;
      shoutcastInfo = "";
    }
    trackInfoShoutcast = shoutcastInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = trackItem.description;
  }

  /**
   * Finishes a stream info fetch: pending state is cleared at once, and the dialog work is posted
   * to the UI thread.
   */
  void onTrackInfoLoaded(final AudioItem trackItem, final TrackInfo trackInfo) {
    this.pendingTask = null;
    this.pendingTrackItem = null;
    if (this.uiHandler != null)
      this.uiHandler.post(new Runnable()
      {
        @Override
        public final void run() {
          // The progress dialog is removed, not just dismissed, so it is rebuilt with a fresh
          // cancel listener next time.
          Audio410329.this.removeDialog(3);
          Audio410329.this.fillStreamTrackInfo(trackItem, trackInfo);
          Audio410329.this.trackInfoScrollY = 0;
          Audio410329.this.showingTrackInfo = true;
          // showingTrackInfo is set before showDialog so onPrepareDialog fills the view.
          Audio410329.this.showDialog(2);
          Audio410329.this.hasNewHtml(trackItem.path);
        }
      });
  }

  /**
   * SEQUENTIAL resets the icon and uses the inactive color; SHUFFLE keeps the current icon in the
   * active color; any other mode resets to the inactive look.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton toggleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (toggleButton != null) {
      int indicatorColor;

      switch (mode) {
        case SEQUENTIAL:
          toggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorColor = inactiveColor;
          break;
        case SHUFFLE:
          indicatorColor = activeColor;
          break;
        default:
          toggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          toggleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      toggleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the local playlist and the service's playlist, reshuffling on SHUFFLE,
   * then updates the indicator and stores the mode under PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist audioServicePlaylist = null;
    if (audioService != null) {
      audioServicePlaylist = audioService.getPlaylist();
    }
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean needShuffle = true;
        if (playlist != null) {
          // The service's playlist is shuffled again only when matchesPlaylist reports it differs
          // from the local one.
          needShuffle = !audioServicePlaylist.matchesPlaylist(playlist);
        }
        if (needShuffle) {
          audioServicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());

        // commit writes synchronously, so getSavedShuffleMode reads the new value right after.
        editor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0))
      showToast(msg);
  }

  /**
   * Shows OFF as the plain repeat icon in the inactive color, ONE_TRACK as the repeat-one icon and
   * ALL_TRACKS as the plain icon, both in the active color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int indicatorColor;
      switch (mode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorColor = inactiveColor;
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicatorColor = activeColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          indicatorColor = activeColor;
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service and the local playlist, redraws the indicator and stores it
   * under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());

        editor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0))
      showToast(msg);
  }

  /**
   * The same listener serves both buttons and tells them apart by which; the cancel listener
   * covers back and outside touches.
   */
  private void showConfirmDialog(String msg, DialogInterface.OnClickListener okCallback, DialogInterface.OnCancelListener cancelCallback)
  {
    new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, okCallback).setNegativeButton(android.R.string.cancel, okCallback).setOnCancelListener(cancelCallback).create().show();
  }

  /**
   * Exactly one of play and pause is shown. Pause shows only when state is true and the service
   * plays this playlist.
   */
  private void updatePlayPauseButtons(boolean state)
  {
    boolean playing = (state) && (isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (playing)
        playButton.setVisibility(View.GONE);
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
  }

  /**
   * False with no cache service or a null or empty key; otherwise it checks that the file at the
   * cache path exists.
   */
  private boolean cachedFileExists(String cacheKey) {
    return (audioCacheService != null) && (cacheKey != null) && (cacheKey.length() > 0)
            && new File(audioCacheService.getCachedPath(cacheKey)).exists();
  }

  /**
   * True for any non-null path other than lastBadHtml; while lastBadHtml is null, every non-null
   * path passes.
   */
  private boolean hasNewHtml(String path) {
    return (path != null) && (!path.equals(lastBadHtml));
  }

  /**
   * Asks the user to open the system write settings screen; that screen returns with request code
   * 50 to onActivityResult, which continues with the storage permission step.
   */
  private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        default:
          Audio410329.this.pendingRequestCode = -1;
          Audio410329.this.pendingTrackIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.dalvito.ozunanewsongs"));
          Audio410329.this.startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          Audio410329.this.pendingRequestCode = -1;
          Audio410329.this.pendingTrackIndex = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio410329.this.pendingRequestCode = -1;
        Audio410329.this.pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), callback, cancelListener);
  }

  // hands the playback state of the service over to a freshly loaded playlist
  private void setPlaylistFromManager(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.isLoggingEnabled();
        // When the service is not already on the old local playlist, only a new playlist that is
        // the same playlist as the service's may take over; a different one returns here and
        // leaves the service untouched.
        if (!servicePlaylist.equalsPlaylist(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's own index is kept when it points at its current item; otherwise the
          // current item is searched in the new playlist, first as an item, then by path. Example:
          // service on index 4 whose item differs from its current item, found by path at 2, sets
          // index 2.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfPath(currentItem.path);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's state so the new playlist's rows show playing or paused correctly.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Reuses one Toast so quick messages replace each other instead of queueing.
   * Null or empty messages are ignored.
   */
  private void showToast(String msg)
  {
    if ((msg != null) && (msg.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Derives active and inactive control colors and applies them: play, pause, prev, next, title
   * and both time labels get the active color; shuffle and repeat start inactive.
   */
  private void applyThemeColors(int themeColor)
  {
    // -1 asks for the toolbar theme's primary text color; with no toolbar theme attribute,
    // activeColor keeps its previous value.
    if (themeColor == -1) {
      int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveToolbarTheme(this, themeRes));
        activeColor = themeColor;
      }
    } else {
      activeColor = themeColor;
    }

    inactiveColor = activeColor;
    int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
        // The inactive color comes from the toolbar theme's secondary text color, with activeColor
        // passed in; without the theme it equals the active color.
        inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveToolbarTheme(this, themeRes), activeColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pausePlayer = (ImageView)findViewById(R.id.pause);
    if (pausePlayer != null) {
      pausePlayer.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView label = (TextView)findViewById(R.id.track_title);
    if (label != null) {
      label.setTextColor(activeColor);
    }
    label = (TextView)findViewById(R.id.time_current);
    if (label != null) {
      label.setTextColor(activeColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    label = (TextView)findViewById(R.id.time_total);
    if (label != null)
      label.setTextColor(activeColor);
  }

  /**
   * Hands a track to the ringtone service after checks: external storage must be mounted, the
   * index valid, the item not a live stream, and a plain ringtone needs a phone; each failure
   * shows its own toast.
   */
  private void setAsRingtone(int index, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null)
        {
          if (item.source.isLiveStream()) {
            String text = getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) });
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
          } else if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dalvito.ozunanewsongs.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dalvito.ozunanewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dalvito.ozunanewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String message = getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) });
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null)
      totalTimeView.setText(time);
  }

  /**
   * Marks the track current, then hands the playlist to the service and starts it with the play
   * action and index; nothing is sent when the adapter has no item there or the service is not
   * connected. recyclerView must already be set.
   */
  private void playTrackAt(int index)
  {
    AudioItem selectedItem = null;
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      selectedItem = (AudioItem)adapter.getItem(index);
    }
    if ((selectedItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setPlayOnLoad(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.dalvito.ozunanewsongs.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Clearing the cached title view makes updateServiceState see titleView as null and take the
      // title from the service.
      titleView = null;
      // A service started while unbound is also bound so this screen receives its state.
      if (!serviceBound) {
        bindRequested = true;
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateServiceState();
      }
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null)
      currentTimeView.setText(time);
  }

  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Label for the three RingtoneManager types used here; any other type throws
   * IllegalArgumentException, and TYPE_ALARM leaves the switch and returns the alarm label.
   */
  private String getRingtoneTypeName(int type) {
    switch (type) {
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM:
    }
    return getString(R.string.alarm_sound);
  }

  /**
   * statusText is updated even when the title view cannot be found.
   */
  private void setTitleText(String text)
  {
    statusText = text;
    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (titleView != null)
      titleView.setText(text);
  }

  /**
   * Rebuilds the playlist from resources through the manager: an empty playlist with the same key
   * as the directly built one in onCreate and the saved modes becomes the manager's current
   * playlist, and EXPAND carries the four resource arrays, the file name and a request to save
   * afterwards.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.dalvito.ozunanewsongs.Audio410329.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio410329_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Audio410329/playlist_736197_679314_410329";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();
    builder.ownerName = getClass().getName();
    Audio410329_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio410329_track_files);

    intent.putExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio410329_track_titles);
    intent.putExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio410329_track_descriptions);
    intent.putExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio410329_track_types);

    intent.putExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.FILENAME", "Audio410329_playlist.json");
    intent.putExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    // The refresh spinner runs until EXPANDED or an ERROR_EXPANDING status hides it.
    showRefreshMenu();
  }

  /**
   * Binds the playlist to the list, restores the saved scroll position and runs any pending auto
   * play; the adapter is created once with this activity as both listeners and later only gets the
   * new playlist.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio410329);

      recyclerView.setAdapter(adapter);
    } else {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // listIndex is written by savePlaylistState to the same per-activity preferences, defaulting
      // to the top row.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Pending auto play starts only if the service is stopped, or paused on another playlist. The
    // requested index is consumed even when nothing plays.
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistSame)))
        {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistSame)))
        {
          playTrackAt(0);
        }
      } else {
        // With nothing pending it returns here; autoPlayPending is already false then.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Named preferences file holding the shuffle and repeat modes, separate from the per-activity
   * file used for the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.dalvito.ozunanewsongs.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode = null;
    if (prefs != null) {
      // A missing key gives OFF; a stored name that is not a RepeatMode constant makes valueOf
      // throw. The fallbacks below run only when getPrefs returns null.
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffleMode = null;
    if (prefs != null) {
      // A missing key gives SEQUENTIAL; an unknown stored name makes valueOf throw.
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Stores list position, player state and current track in the per-activity preferences; nothing
   * is stored while the layout manager is unset.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      // NO_POSITION means no row is fully visible, and it is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Compares only playlist identity, so it is true even while the service is paused or stopped on
   * this playlist.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasPhoneService() {
    // A missing TelephonyManager counts as having a phone.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");

    // PHONE_TYPE_NONE reports a device without a phone radio, which cannot take a ringtone here.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Puts a ProgressBar on the refresh item, or records the request when the menu is not yet built.
   */
  private void showRefreshMenu()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Restores the plain refresh item and clears any deferred request.
   */
  private void hideRefreshMenu() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressWhenReady = false;
  }

  /**
   * Syncs seek bar, times, title and buttons with the service; the seek bar is looked up again
   * each call. When the service is not on this playlist, the controls fall back to the no_track
   * placeholder and 0:00.
   */
  private void updateServiceState() {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null)
      if ((audioService != null) && (isPlayingCurrentPlaylist())) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when the view was dropped or the title is
          // empty or the placeholder, so a title set by a broadcast is kept.
          if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTitleText(audioService.getTitle());
          }
          int position = audioService.getPosition();
          String timeText;
          if (position != -1) {
            seekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);
          int duration = audioService.getDuration();
          // A duration of -1 shows 0:00 as the total time.
          timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
          setTotalTimeText(timeText);
          // Starts the once-per-second progress loop when the service is already playing.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only drags by the user seek; a drag while the service is on another playlist moves
            // the label but not playback.
            if ((fromUser) && (Audio410329.this.audioService != null)) {
              if (Audio410329.this.isPlayingCurrentPlaylist()) {
                Audio410329.this.audioService.seekTo(progress);
              }
              Audio410329.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTitleText(getString(R.string.no_track));
        stopBlinking();
        // Rows lose their play markers when the service is not on this playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
  }

  /**
   * The playlist to save goes through setCurrentPlaylist rather than the intent; the intent names
   * only the file.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.dalvito.ozunanewsongs.Audio410329.PlaylistManager.action.SAVE", null, this, Audio410329_PlaylistManager.class);

    intent.putExtra("com.dalvito.ozunanewsongs.PlaylistManager.extra.FILENAME", "Audio410329_playlist.json");
    Audio410329_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Stopping forces the label visible so it is not left hidden halfway through a blink; nothing
   * happens before the label is known.
   */
  void stopBlinking() {
    if ((blinker != null) && (currentTimeView != null)) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // Puts the track info fields into an open track info dialog; onPrepareDialog shows or hides
  // each section.
  void updateTrackInfoViews() {
    if (trackInfoView != null) {
      ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
      ((TextView)trackInfoView.findViewById(R.id.artist_text)).setText(trackInfoArtist);
      ((TextView)trackInfoView.findViewById(R.id.album_text)).setText(trackInfoAlbum);
      ((TextView)trackInfoView.findViewById(R.id.year_text)).setText(trackInfoYear);
      ((TextView)trackInfoView.findViewById(R.id.shoutcast_text)).setText(trackInfoShoutcast);
      ((TextView)trackInfoView.findViewById(R.id.description_text)).setText(trackInfoDescription);
    }
  }

  // A new track's info starts at the top of the dialog.
  void resetTrackInfoViews() {
    trackInfoScrollY = 0;
    if (trackInfoView != null) {
      trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
    }
  }

  /**
   * Indicators follow the saved preferences rather than the playlist's own fields.
   */
  private void updateIndicators() {
    updateShuffleIndicator(getSavedShuffleMode());
    updateRepeatIndicator(getSavedRepeatMode());
  }

  /**
   * Negative indexes such as RecyclerView.NO_POSITION are ignored.
   */
  @Override
  public final void onItemClick(int itemIndex)
  {
    if (itemIndex < 0) {
      return;
    }

    playTrackAt(itemIndex);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Group ids encode the action and the item id carries the track index; onContextItemSelected
   * dispatches on the same groups: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index) {
    if ((playlist != null) && (playlist.isValidIndex(index))) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs a phone, matching the refusal in setAsRingtone.
      if ((ringtoneEnabled) && (hasPhoneService())) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio410329_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Code 50 returns from the write settings screen; its result code is ignored and the grant is
   * checked directly, continuing to the storage step only when a request is still pending.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case 50:
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
          ensureStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
      break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes control button taps: play hands the playlist to the service and plays the current
   * index, or 0 without a playlist; prev and next go to the service when it is on this playlist
   * and otherwise only move the local selection.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int viewID = view.getId();
    Intent intent;
    if (viewID == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        intent.putExtra("com.dalvito.ozunanewsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.dalvito.ozunanewsongs.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (viewID == R.id.pause) {
      if (audioService != null) {
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

        startService(intent);
      }
    } else if (viewID == R.id.stop) {
      if (audioService != null) {
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

        startService(intent);
      }
    } else if (viewID == R.id.prev) {
      if (isPlayingCurrentPlaylist()) {
        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewID == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

        startService(intent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewID == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
      if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewID == R.id.indicator_repeat)
    {
      Playlist.RepeatMode repeatMode = getSavedRepeatMode();
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its toast.
      switch (repeatMode) {
      default:
        break;
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      }
    }
  }

  /**
   * Dispatches context menu choices by group id, with the item id as track index; an id of -1 and
   * unknown groups go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    AudioItem trackItem;
    Intent intent;

    if (groupId == 6) {
      if (playlist != null) {
        trackItem = playlist.getItem(id);
        if (trackItem != null) {
          trackItem.source.isLiveStream();
          pendingTrackItem = trackItem;
          // The fetch itself starts in onPrepareDialog for dialog 3, which reads pendingTrackItem.
          showDialog(3);
        }
      }
      return true;
    }

    switch (groupId) {
      case 1:
        if (ringtoneEnabled) {
          // Ringtone actions first need permission to write system settings, then storage
          // permission.
          if (canWriteSettings()) {
            ensureStoragePermissionThenSet(1, id);
          } else {
            requestWriteSettingsPermission(1, id);
          }
        }
        return true;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermissionThenSet(2, id);
          } else {
            requestWriteSettingsPermission(2, id);
          }
        }
        return true;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermissionThenSet(3, id);
          } else {
            requestWriteSettingsPermission(3, id);
          }
        }
        return true;
      case 4:
        if (shareEnabled) {
          Intent shareIntent = null;

          if (playlist != null) {
            trackItem = playlist.getItem(id);
            if (trackItem != null) {
              String message = describeTrack(trackItem);

              // describeTrack wraps its text in the listening_to string, so the app title fallback
              // applies only when that formatted text is empty.
              if (message.length() == 0) {
                message = getString(R.string.listening_to, new Object[] { AppNames.getAppTitle(this, appNameResId) });
              }

              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", message);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        return true;
      case 11:
        if (playlist != null) {
          trackItem = playlist.getItem(id);
          if ((trackItem == null) || (!trackItem.isDownloadable()) || (trackItem.source.isLiveStream()))
            return true;
          // Separate request codes keep each PendingIntent distinct, since PendingIntents with the
          // same component and action but different extras are otherwise matched and reused.
          int requestId = IdGenerator.next();

          Playlist currentPlaylist = playlist;
          String title = trackItem.title;

          // Download and play: a play intent for this track is wrapped in a PendingIntent for the
          // cache service to fire when the download completes, together with a PendingIntent that
          // reloads the playlist file.
          intent = new Intent("com.dalvito.ozunanewsongs.audio.action.PLAY", null, this, AudioService.class);

          intent.putExtra("com.dalvito.ozunanewsongs.extra.TRACK_INDEX", id);
          intent.putExtra("com.dalvito.ozunanewsongs.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            intent.putExtra("com.dalvito.ozunanewsongs.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          intent.putExtra("com.dalvito.ozunanewsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio410329_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            intent.putExtra("com.dalvito.ozunanewsongs.extra.TITLE", title);
          }
          Intent loadIntent = Audio410329_PlaylistManager.createLoadIntent(this, "Audio410329_playlist.json");
          intent.putExtra("com.dalvito.ozunanewsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

          PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
          if (pendingIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          // A connected cache service is called directly; otherwise a DOWNLOAD intent carries the
          // same path and autoplay intent.
          if (audioCacheService != null) {
            audioCacheService.download(trackItem.path, false, true, pendingIntent);
          } else {
            Intent cacheIntent = new Intent("com.dalvito.ozunanewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

            cacheIntent.putExtra("com.dalvito.ozunanewsongs.extra.FROM_URI", trackItem.path);
            cacheIntent.putExtra("com.dalvito.ozunanewsongs.extra.AUTOPLAY", true);
            cacheIntent.putExtra("com.dalvito.ozunanewsongs.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(cacheIntent);
          }
          getEventName();
          getActivityTitleForAnalytics();
        }
        return true;
      case 12:
        if (playlist != null) {
          trackItem = playlist.getItem(id);
          if ((trackItem == null) || (!trackItem.isDownloadable()) || (trackItem.source.isLiveStream()))
            return true;
          if (audioCacheService != null) {
            audioCacheService.requestDownload(trackItem.path);
          } else {
            // Download without playing goes through the same DOWNLOAD action with AUTOPLAY false.
            Intent cacheIntent = new Intent("com.dalvito.ozunanewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

            cacheIntent.putExtra("com.dalvito.ozunanewsongs.extra.FROM_URI", trackItem.path);
            cacheIntent.putExtra("com.dalvito.ozunanewsongs.extra.AUTOPLAY", false);
            startService(cacheIntent);
          }
        }
        return true;
      case 13:
        if ((playlist != null) && (audioCacheService != null)) {
          trackItem = playlist.getItem(id);
          if (trackItem != null) {
            audioCacheService.cancelDownload(trackItem.path);
          }
        }
        return true;
      case 14:
      case 15:
        playTrackAt(id);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause and stop act only when the chosen row is the service's current track on this
        // playlist.
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))
        {
          audioService.startPosition = 0;
          audioService.setPlayOnLoad(false);
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

          startService(intent);
        }
        return true;
      case 17:
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))
        {
          audioService.startPosition = 0;
          audioService.setPlayOnLoad(false);
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(intent);
        }
        return true;
      case 18:
        if ((audioService != null) && (playlist != null)) {
          boolean changed = false;
          // Rewind resets stored progress to 0; the current track is also sought to 0 in the
          // service. Without a cache service only the current track can be rewound.
          if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))
          {
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getFilename(id), 0);
            }
            changed = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getFilename(id), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case 19:
        if (playlist != null) {
          trackItem = playlist.getItem(id);
          if (trackItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(trackItem.path);
            } else {
              Intent cacheIntent = new Intent("com.dalvito.ozunanewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

              cacheIntent.putExtra("com.dalvito.ozunanewsongs.extra.FROM_URI", trackItem.path);
              startService(cacheIntent);
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Sets up controls and list, restores saved state, reads the auto play request and picks the
   * playlist source: wait for a running manager, load an expandable playlist, or build it from
   * resources at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio410329_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // The inflated layout keeps its own root id.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton imageView = (ImageButton)findViewById(R.id.prev);

    if (imageView != null) {
      imageView.setOnClickListener(this);
    }
    imageView = (ImageButton)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setOnClickListener(this);
    }
    imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setOnClickListener(this);
    }
    imageView = (ImageButton)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // Fixed size lets the RecyclerView skip relayout when only row contents change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);

    recyclerView.setLayoutManager(layoutManager);
    if (appNameResId == -1) {
      appNameResId = AppNames.getAppNameResId(this);
    }
    // true while track info is shown or still being fetched
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      // Keys here must match those written in onSaveInstanceState, including the LastBad7Html
      // spelling.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      // A restored pending item means a fetch was under way, which counts as restoring track info.
      if (pendingTrackItem != null) {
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
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // While the manager is still working no new request is sent; its broadcast will deliver the
    // playlist. Only a fresh start recomputes playlistExpandable here.
    if (Audio410329_PlaylistManager.isLoading(this)) {
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio410329_track_types, R.array.Audio410329_track_files);

        needRefresh = playlistExpandable;
      }

      if (Audio410329_PlaylistManager.isExpanding(this)) {
        showRefreshMenu();
      }
    }
    else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio410329_track_types, R.array.Audio410329_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;

        // The limit is one day. While track info is shown or being fetched, it is 0
        // instead.
        long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;

        loadPlaylist(maxAgeMillis);
      }
      else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio410329/playlist_736197_679314_410329";
        // Tracks come straight from the four resource arrays, under the same key expandPlaylist
        // uses.
        Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio410329_track_files, R.array.Audio410329_track_titles, R.array.Audio410329_track_descriptions, R.array.Audio410329_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getSavedShuffleMode();
        trackBuilder.repeatMode = getSavedRepeatMode();
        trackBuilder.ownerName = getClass().getName();
        playlist = trackBuilder.build();

        refreshAdapter();
      }
    }

    // The volume keys change music volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdLayout);

    // Rotation at creation is kept in lastRotation.
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 derives colors from the toolbar theme until onToolbarSwatchReady supplies a color.
    applyThemeColors(-1);
  }

  /**
   * Dialog 3 is the progress dialog shown while track info is fetched; dialog 2 shows the fetched
   * info in an inflated view kept in trackInfoView.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      default:
        return super.onCreateDialog(id);
      case 3:
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling drops the task and pending item and removes the dialog so it is rebuilt
            // for the next fetch; with no task running, cancel only closes it.
            if (Audio410329.this.pendingTask != null) {
              Audio410329.this.pendingTask.cancel(true);
              Audio410329.this.pendingTask = null;
              Audio410329.this.pendingTrackItem = null;
              Audio410329.this.removeDialog(3);
            }
          }
        });
        return pd;
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            Audio410329.this.showingTrackInfo = false;
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio410329.this.showingTrackInfo = false;
          }
        };
        return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, callback).setOnCancelListener(cancelListener).create();
    }
  }

  /**
   * Shows share as an action icon when allowed and keeps refresh only when needRefresh; a spinner
   * requested before the menu existed is applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshMenu();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdLayout);
  }

  /**
   * Stops the blinker, cancels any metadata fetch and drops the service reference; unbinding
   * already happened in onStop.
   */
  @Override
  protected void onDestroy()
  {
    stopBlinking();
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Shuffle items return false so the base class also sees them; repeat items count as handled
   * only with a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result;
    switch (item.getItemId())
    {
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
          break;
        }
        result = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
          break;
        }
        result = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
          break;
        }
        result = false;
        break;
      case R.id.share:
        StringBuilder description = new StringBuilder();
        String message;
        // Share text comes from the service's current track when it has one, else from the local
        // current item, else the app title.
        if ((audioService != null) && (audioService.hasTrack())) {
          message = audioService.getTitle();
          if ((message != null) && (message.length() > 0) && (!message.equals(getString(R.string.no_track)))) {
            description.append(getString(R.string.listening_to, new Object[] { message }));
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.isShareUrl())) {
            if (description.length() > 0) {
              description.append(" ");
            }
            description.append(currentItem.path);
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          message = describeTrack(playlist.getCurrentItem());
          description.append(message);
        }

        message = description.toString();
        if (message.length() == 0) {
          message = getString(R.string.listening_to, new Object[] { AppNames.getAppTitle(this, appNameResId) });
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", message);

        startActivity(shareIntent);

        result = true;
        break;
      case R.id.refresh:
        // List position is saved before the playlist is rebuilt and the adapter rebound.
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(stopIntent);
        }
        result = true;
        break;
      case R.id.goto_current_track:
        // This item only shows the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      default:
        result = false;
    }

    if (!result) {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The list position is saved every time the screen leaves the foreground.
    savePlaylistState();
    retainedInstance = false;
  }

  /**
   * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch that matches the
   * pending item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Each section with its heading and rule is hidden when its text is empty.
    if (id == 2) {
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
            titleTextView.setText(trackInfoTitle);
          else {
            titleTextView.setText(getString(R.string.track_has_no_title));
          }
        }

        View headerView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }

        headerView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }
        headerView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }

        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }

        headerView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            // Posted so the scroll runs after layout, once the content height is known.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Audio410329.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem pendingItem = pendingTrackItem;
      if (pendingItem != null) {
        // A live stream with a new path gets a StreamMetadataTask; one whose path equals
        // lastBadHtml shows empty stream info at once.
        if (pendingItem.source.isLiveStream()) {
          if (hasNewHtml(pendingItem.path)) {
            pendingTrackItem = pendingItem;
            StreamMetadataTask streamTask = new StreamMetadataTask(new Audio410329_StreamInfoCallback(this, pendingItem));
            pendingTask = streamTask;
            streamTask.execute(new String[] { pendingItem.path });
            return;
          }
          onTrackInfoLoaded(pendingItem, TrackInfo.empty());
          return;
        }

        pendingTrackItem = pendingItem;
        InfoCallback callback = new Audio410329_MetadataCallback(this, pendingItem);
        // Asset tracks are read through an asset file descriptor, prefixed with the playlist
        // folder. Example: folder "music" and path "a.mp3" open "music/a.mp3".
        if (pendingItem.isAsset()) {
          AssetMetadataTask assetMdTask = new AssetMetadataTask(callback);
          pendingTask = assetMdTask;
          try {
            String path = pendingItem.path;
            String folder = (playlist != null) ? playlist.folder : null;
            if ((folder != null) && (!"".equals(folder))) {
              path = folder + "/" + path;
            }
            assetMdTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            pendingTask = null;
            pendingTrackItem = null;
            if (uiHandler != null) {
              uiHandler.post(new Audio410329_ShowTrackInfoWithoutTags(this, pendingItem));
            }
            return;
          }
        }
        // Other tracks are read by path.
        FileMetadataTask fileMdTask = new FileMetadataTask(callback);
        pendingTask = fileMdTask;
        fileMdTask.execute(new String[] { pendingItem.path });
        return;
      }
      // With no item to fetch, the progress dialog closes right away with a toast.
      if (uiHandler != null)
        uiHandler.post(new Audio410329_TrackInfoFailure(this));
    }
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes; an unknown repeat
   * mode checks off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
    SubMenu modeSubMenu;
    if (modeItem != null) {
      modeSubMenu = modeItem.getSubMenu();
      if (modeSubMenu != null) {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        int id;

        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
          id = R.id.shuffle_mode_off;
        else {
          id = R.id.shuffle_mode_on;
        }
        MenuItem selectedMode = modeSubMenu.findItem(id);
        if (selectedMode != null) {
          selectedMode.setChecked(true);
        }
      }
    }
    modeItem = menu.findItem(R.id.repeat_mode);
    if (modeItem != null) {
      modeSubMenu = modeItem.getSubMenu();
      if (modeSubMenu != null) {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        int id;

        switch (mode) {
          default:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        MenuItem selectedMode = modeSubMenu.findItem(id);
        if (selectedMode != null) {
          selectedMode.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    case 1:
      // grantResults can be empty when the request is interrupted.
      // The code picks the sound type as in ensureStoragePermissionThenSet, so 3 becomes alarm
      // type 4.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    }

    // Pending state is cleared for every result, including codes passed to the base class, so a
    // later request starts clean.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Only expandable playlists are refreshed: EXPANDED expands again and SAVED reloads with a one
   * day limit; other statuses change nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio410329_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED)
      {
        long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAgeMillis);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the instance is retained across a configuration change; onPause clears it.
    retainedInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track info and refresh state read back in onCreate; the dialog scroll is captured
   * only while the dialog is open.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    streamMode = PodcastPreferences.getPlayerType(this);
    // One bind per start; bindRequested stops playTrackAt from binding again before the connection
    // arrives.
    if ((!serviceBound) && (!bindRequested)) {
      bindRequested = true;
      Intent intent = new Intent("com.dalvito.ozunanewsongs.audio.action.START", null, this, AudioService.class);

      intent.putExtra("com.dalvito.ozunanewsongs.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered at most once per start and removed in onStop.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvito.ozunanewsongs.broadcast.STATE_CHANGED");

      filter.addAction("com.dalvito.ozunanewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dalvito.ozunanewsongs.broadcast.POSITION_CHANGED");
      filter.addAction("com.dalvito.ozunanewsongs.broadcast.TRACK_CHANGED");
      filter.addAction("com.dalvito.ozunanewsongs.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvito.ozunanewsongs.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.dalvito.ozunanewsongs.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvito.ozunanewsongs.Audio410329.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.dalvito.ozunanewsongs.Audio410329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvito.ozunanewsongs.Audio410329.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvito.ozunanewsongs.Audio410329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvito.ozunanewsongs.Audio410329.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Brings the controls up to date with whatever service state is known; before the connection
    // arrives this shows the placeholder.
    updateServiceState();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is still busy with it.
    if (playlistExpandable && !Audio410329_PlaylistManager.isBusy(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding resets both flags so the next onStart binds again.
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again.
    titleView = null;
    seekBar = null;
    hideRefreshMenu();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // A swatch of -1 leaves the controls background unchanged; textColor goes to applyThemeColors,
    // where -1 means derive from the theme.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Sets the activity layout that every activity-level findViewById in this class searches.
   */
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
}
