/*
 * Shows a list of tracks with a media control panel and drives playback through a bound
 * AudioService. onCreate either builds the playlist at once from resource arrays or asks
 * Audio410307_PlaylistManager to load or expand it. In the second case the reply arrives through
 * PlaylistManagerReceiver, which installs the playlist, syncs it with the service and refreshes
 * the list. onStart binds the service and registers three local receivers, which onStop
 * unregisters. AudioServiceReceiver keeps the seek bar, title and play/pause buttons in step while
 * the service plays this playlist. Context menu groups lead to system sound setting behind a
 * permission chain, sharing, cache downloads and a track info dialog fed by background metadata
 * tasks.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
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
 * The main activity in an Audio app, displays a list of tracks with play, pause,
 * and stop buttons, and a top-level context menu.
 */
public class Audio410307 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // Local broadcast receiver to receive playback status changes from the audio playback service
    private AudioServiceReceiver stateReceiver;

    // Local broadcast receiver to get the result of SetRingtoneService operations
    private SetRingtoneReceiver ringtoneReceiver;

    // Local broadcast receiver to get the result of PlaylistManager operations
    private PlaylistManagerReceiver managerReceiver;

    // Local broadcast manager used to register our broadcast receivers
    private LocalBroadcastManager broadcastManager;

    private static boolean logEnabled = true;

    // Reference to the top-level playlist for this activity
    private Playlist playlist;
    // The service that plays the audio files
    private AudioService audioService;

    // Indicates whether or not an AudioService is currently bound to this Activity
    private boolean serviceBound = false;

    // Indicates whether or not a bind to the AudioService has been requested
    private boolean serviceBinding = false;

    // Task used to download metadata (shoutcast info, ID3 tags, etc) for a track
    MetadataTask metadataTask;

    // Resource ID of the app name used in share text
    int appId = -1;

    // TextViews displaying the location and length (total time) of the currently-playing file
    private TextView currentTimeView, totalTimeView;

    // TextView displaying the now-playing text
    private TextView titleView;

    // The play and pause buttons in the main media controls
    private ImageButton playButton, pauseButton;

    // The SeekBar used to display and control the current playback position
    private SeekBar seekBar;

    // Pending sound type request and track index, kept while asking for a permission
    private int pendingType = -1, pendingTrack = -1;

    /**
     * Starts setting a track as ringtone, notification or alarm sound once storage permission is
     * granted. type is the context menu group (1 ringtone, 2 notification, 3 alarm), not a sound
     * constant. The same value is also used as the permission request code. The pair is stored
     * first because the answer to a permission request arrives later, in
     * onRequestPermissionsResult or through the rationale dialog.
     */
    private void setSoundWithPermission(int type, int currentTrack) {
        // Stored before any check, so every branch below starts from the same pending pair. The
        // granted branch clears it itself, and the request paths keep it until an answer arrives.
        pendingType = type;
        pendingTrack = currentTrack;
        // A granted result skips both prompts and sets the sound within this call, so the pending
        // pair matters only on the two request paths.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True only after the user has denied the permission once without choosing not to be
            // asked again. The explanation is then shown first, and the system prompt follows only
            // from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // id is the button constant, because showDialogWithPrompt gives this
                        // listener to both buttons. Any value other than BUTTON_POSITIVE is
                        // treated like Cancel.
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read when the button is clicked, not when the
                                // dialog is built. The negative and cancel paths must not clear it
                                // before this runs, or onRequestPermissionsResult gets request
                                // code -1 and falls to its default branch.
                                ActivityCompat.requestPermissions(Audio410307.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clearing both pending values here and on cancel means a later
                                // permission or settings result cannot act on a track the user
                                // walked away from.
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                // Back or a touch outside the dialog cancels it without any button, so the pair is
                // cleared here just as for Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                // The method returns as soon as the dialog is shown. The sound is set later, from
                // onRequestPermissionsResult, once the user has answered the system prompt.
                showDialogWithPrompt(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // Reached on a first request and also after the user has chosen not to be asked
                // again. In the second case the system answers at once with a denial, and
                // onRequestPermissionsResult then only clears the pending pair.
                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The request code is the menu type 1, 2 or 3, so onRequestPermissionsResult can
                // tell which sound to set without reading pendingType.
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        }
        else {
            // Converts menu codes to sound constants. 1 becomes RINGTONE (1), 2 becomes
            // NOTIFICATION (2) and 3 becomes ALARM (4). Any other value sets nothing.
            switch (type) {
                case 1:
                    setSound(currentTrack, RINGTONE);
                    break;
                case 2:
                    setSound(currentTrack, NOTIFICATION);
                    break;
                case 3:
                    setSound(currentTrack, ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct call, so a later settings result in onActivityResult does not
            // repeat the request.
            pendingType = -1;
            pendingTrack = -1;

        }
    }

    /**
     * Asks the user to let the app change system settings, then opens the system settings screen.
     */
    private void requestWriteSettingsPermission(int type, int currentTrack) {
        // The pending pair survives the trip to the system settings screen and is replayed by
        // onActivityResult when request code 50 returns. No ringtone is set here; the storage
        // permission check still follows.
        pendingType = type;
        pendingTrack = currentTrack;
        // Unlike setSoundWithPermission, this prompt is shown without checking the grant. Callers
        // reach it only after canWriteSettings has returned false. OK keeps the pending pair for
        // the trip to the settings screen.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // This string is the action value of
                        // Settings.ACTION_MANAGE_WRITE_SETTINGS, which opens the per-app "modify
                        // system settings" screen.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package in this URI must match the app's own package name, or the
                        // settings screen opens for a different app.
                        intent.setData(Uri.parse("package:com.dalvito.ozunanewsongs"));
                        // Request code 50 is the only value onActivityResult checks. Both places
                        // must change together.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        // Nothing waits for the answer here. The flow resumes from the button listener or, after
        // the settings screen, from onActivityResult.
        showDialogWithPrompt(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Toggle for whether to allow setting the current track as a ringtone
     */
    private boolean ringtoneEnabled = true;

    /**
     * Toggle for whether to allow setting the current track as a notification sound
     */
    private boolean notificationEnabled = true;

    /**
     * Toggle for whether to allow setting the current track as an alarm sound
     */
    private boolean alarmEnabled = true;

    /**
     * Toggle for whether to allow sharing the current track
     */
    private boolean shareEnabled = true;
    /**
     * Controls the share action in the options menu. shareEnabled controls the share entry in the
     * track context menu.
     */
    private boolean shareVisible = true;

    /**
     * Constant for setting a song as an Android ringtone
     */
    private final static int RINGTONE = 1;

    /**
     * Constant for setting a song as an Android notification sound
     */
    private final static int NOTIFICATION = 2;

    /**
     * Constant for setting a song as an Android alarm sound
     */
    private final static int ALARM = 4;

    /**
     * Intent to start PlaylistManager's LOAD operation
     */
    private final static String PLAYLIST_MANAGER_LOAD_ACTION
            = "com.dalvito.ozunanewsongs.Audio410307.PlaylistManager.action.LOAD";

    /**
     * Intent to start PlaylistManager's EXPAND operation
     */
    private final static String PLAYLIST_MANAGER_EXPAND_ACTION
            = "com.dalvito.ozunanewsongs.Audio410307.PlaylistManager.action.EXPAND";

    /**
     * Intent to start PlaylistManager's SAVE operation
     */
    private final static String PLAYLIST_MANAGER_SAVE_ACTION
            = "com.dalvito.ozunanewsongs.Audio410307.PlaylistManager.action.SAVE";

    /**
     * The filename to save the playlist to
     */
    private final static String PLAYLIST_FILE_NAME
            = "Audio410307_playlist.json";

    /**
     * This activity's own cache file name, set on the cache service next to the shared file.
     */
    private final static String CACHE_FILE_NAME
            = "Audio410307_cache.dat";

    // PlaylistManager extras
    private final static String EXTRA_FILENAME = "com.dalvito.ozunanewsongs.PlaylistManager.extra.FILENAME";
    /**
     * The age limit is sent as a long in milliseconds. startPlaylistLoad passes either
     * DateUtils.DAY_IN_MILLIS (86,400,000) or 0.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS
            = "com.dalvito.ozunanewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = "com.dalvito.ozunanewsongs.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.dalvito.ozunanewsongs.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID
            = "com.dalvito.ozunanewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID
            = "com.dalvito.ozunanewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING
            = "com.dalvito.ozunanewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name, which PlaylistManagerReceiver turns back into the enum with
     * valueOf.
     */
    private final static String AUDIO_PLAYLIST_MANAGER_STATUS_EXTRA
            = "com.dalvito.ozunanewsongs.PlaylistManager.extra.STATUS";

    /**
     * The constant used to pass the track index in the Intent passed to AudioService
     */
    private final static String TRACK_INDEX_EXTRA =
            "com.dalvito.ozunanewsongs.extra.TRACK_INDEX";

    // AudioService actions and extras
    private final static String AUDIO_START_ACTION = "com.dalvito.ozunanewsongs.audio.action.START";
    /**
     * Used only for the deferred play PendingIntent of download-then-play. Immediate play requests
     * take their action from audioService.getPlayAction() instead.
     */
    private final static String AUDIO_PLAY_ACTION = "com.dalvito.ozunanewsongs.audio.action.PLAY";
    private final static String PLAYER_TYPE_EXTRA = "com.dalvito.ozunanewsongs.extra.PLAYER_TYPE";
    private final static String PLAYLIST_ID_EXTRA = "com.dalvito.ozunanewsongs.extra.PLAYLIST_ID";
    private final static String EXTRA_PLAYLIST_MANAGER_PREFIX
            = "com.dalvito.ozunanewsongs.extra.PLAYLIST_MANAGER_PREFIX";
    private final static String TITLE_EXTRA = "com.dalvito.ozunanewsongs.extra.TITLE";
    private final static String PLAYLIST_LOAD_INTENT_EXTRA = "com.dalvito.ozunanewsongs.extra.PLAYLIST_LOAD_INTENT";

    // AudioService broadcasts and their extras
    private final static String AUDIO_BROADCAST_STATE_CHANGED = "com.dalvito.ozunanewsongs.broadcast.STATE_CHANGED";
    private final static String AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED
            = "com.dalvito.ozunanewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String AUDIO_BROADCAST_POSITION_CHANGED
            = "com.dalvito.ozunanewsongs.broadcast.POSITION_CHANGED";
    private final static String AUDIO_BROADCAST_TRACK_CHANGED = "com.dalvito.ozunanewsongs.broadcast.TRACK_CHANGED";
    private final static String AUDIO_BROADCAST_ERROR = "com.dalvito.ozunanewsongs.broadcast.ERROR";
    private final static String AUDIO_STATE_EXTRA = "com.dalvito.ozunanewsongs.extra.STATE";
    private final static String AUDIO_SEEK_POSITION_EXTRA = "com.dalvito.ozunanewsongs.extra.SEEK_POSITION";
    private final static String AUDIO_NOW_PLAYING_TEXT_EXTRA = "com.dalvito.ozunanewsongs.extra.NOW_PLAYING_TEXT";
    private final static String AUDIO_ERROR_MESSAGE_EXTRA = "com.dalvito.ozunanewsongs.extra.ERROR_MESSAGE";

    // SetRingtoneService broadcasts and extras
    private final static String AUDIO_BROADCAST_RINGTONE_SET
            = "com.dalvito.ozunanewsongs.SetRingtoneService.RINGTONE_SET";
    private final static String AUDIO_BROADCAST_RINGTONE_ERROR = "com.dalvito.ozunanewsongs.SetRingtoneService.ERROR";
    private final static String AUDIO_ITEM_EXTRA = "com.dalvito.ozunanewsongs.SetRingtoneService.AUDIO_ITEM";
    private final static String AUDIO_FOLDER_EXTRA = "com.dalvito.ozunanewsongs.SetRingtoneService.AUDIO_FOLDER";
    private final static String AUDIO_RINGTONE_TYPE_EXTRA
            = "com.dalvito.ozunanewsongs.SetRingtoneService.RINGTONE_TYPE";

    // PlaylistManager broadcasts
    private final static String AUDIO_BROADCAST_PLAYLIST_LOADED
            = "com.dalvito.ozunanewsongs.Audio410307.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String AUDIO_BROADCAST_PLAYLIST_NOT_LOADED
            = "com.dalvito.ozunanewsongs.Audio410307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String AUDIO_BROADCAST_PLAYLIST_SAVED
            = "com.dalvito.ozunanewsongs.Audio410307.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String AUDIO_BROADCAST_PLAYLIST_EXPANDED
            = "com.dalvito.ozunanewsongs.Audio410307.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String AUDIO_BROADCAST_PLAYLIST_ERROR
            = "com.dalvito.ozunanewsongs.Audio410307.PlaylistManager.broadcast.ERROR";

    /**
     * The requested track to auto-play once the playlist is displayed
     */
    private int autoPlayTrack = -1;

    /**
     * The color to use for various icons
     */
    private int iconColor = DEFAULT_COLOR, accentColor = DEFAULT_COLOR;

    /**
     * The current now-playing text status
     */
    private String statusText;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();

    /**
     * The service that handles downloading cached files
     */
    private AudioCacheService cacheService;

    /**
     * Async task that syncs played and downloaded cache status between cache db and playlist
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The Toast used to display status messages, reused so a new message
     * replaces one that is still displayed
     */
    private Toast toast = null;

    /**
     * Bundle key under which lastHtml is saved and restored.
     */
    private final static String LAST_BAD7_HTML = "LastBad7Html";

    // View used as dialog to show track metadata (shoutcast, ID3 tags, etc)
    private View trackInfoView;

    // Indicates whether or not the track info dialog is active
    boolean showingTrackInfo;

    // Item whose track info was requested
    AudioItem pendingItem;

    // URL whose stream metadata is not fetched again
    volatile String lastHtml;

    // Track info dialog contents
    String trackInfoTitle;

    String trackInfoArtist;

    String trackInfoAlbum;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    // Scroll position of the track info dialog
    int trackInfoScrollY;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    final static int TRACK_INFO_DIALOG = 2;
    final static int GETTING_TRACK_INFO_DIALOG = 3;

    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * progressWhenReady: refresh animation requested before the menu item existed. needRefresh:
     * the refresh item is offered. playlistExpandable: tracks come from PlaylistManager.
     * autoPlayPending: play track 0 once playlist and service are both ready.
     */
    private boolean progressWhenReady, needRefresh, retainingInstance;
    private boolean playlistExpandable, autoPlayPending;

    private AudioCacheApi cacheApi;
    private boolean cacheBound;
    private MenuItem refreshItem;

    /**
     * Set in onCreate from the layout and then used by refreshList, playTrack, updatePlayerUi and
     * the receivers, most of which call getAdapter on it without a null check.
     */
    protected RecyclerView recycler;

    protected LinearLayoutManager layoutManager;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted from
     * metadata tasks run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Default display rotation
    private int displayRotation = -1;

    /**
     * Returns the type of the activity for Analytics purposes.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // ParentChecker checks each name in this array against the app's declared activities, and
        // the up arrow appears if any one of them resolves.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio410307_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int contrastSwatch) {
        // -1 means no swatch. The toolbar colour and controls background are then left as they
        // are, but the contrast colour is still applied.
        if (swatch != -1) {
            // toolbarColor keeps the int default of 0 until a real swatch arrives. Only the
            // background of the controls panel uses it.
            toolbarColor = swatch;
            LinearLayout mainControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mainControls != null) {
                mainControls.setBackgroundColor(toolbarColor);
            }
        }
        // AndromoActivity.onPostCreate passes -1 here. applyThemeColor therefore resolves the icon
        // colours from the toolbar theme again, now that the panel inflated in onCreate exists.
        applyThemeColor(contrastSwatch);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // ParentChecker does not read the style argument. The result depends only on
        // getParentClassNamesArray and the package manager, and it is worked out again each time
        // the base onCreate asks.
        return navHelper.isReachable(this, "material");
    }

    /**
     * Called when the activity is first created. This is where you should do all of your
     * normal static set up: create views, bind data to lists, and so on.
     * <p/>
     * Always followed by onStart().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs setContentView and the toolbar setup, so every findViewById below
        // already sees the audio_main layout.
        super.onCreate(savedInstanceState);

        // Kept for the three registerReceiver calls in onStart and the matching unregisterReceiver
        // calls in onStop, which must use this same manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio410307_activity_title);

        // Inflate ViewStub for main media controls panel
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Without the stub no panel is inflated. Every control lookup below is null-checked, so
        // the screen still builds without it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // With View.NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later looks up R.id.music_controls, so that layout must carry
            // this id for the panel to be tinted.
            stub.setInflatedId(View.NO_ID);

            // inflate puts the music_controls layout in the stub's place in the hierarchy, so the
            // buttons found next live inside that panel.
            View mainControls = stub.inflate();

            if (mainControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up event handlers
        if (playButton == null) {
            // Kept in fields because updatePlayPause switches these two buttons' visibility on
            // every change of playback state. The null check keeps an earlier lookup.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // The activity is the single click listener for every panel button, and onClick tells
            // them apart by view id.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev and next are not kept in fields. onClick recognises them by id, and applyThemeColor
        // finds them again when it tints them.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // A tap toggles shuffle in onClick. The indicator's drawable and tint are then set by
        // updateShuffleIcon from the stored mode.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Track list
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells the RecyclerView that changes in the adapter's contents do not change
        // its own size. No adapter is attached here; refreshList creates one once a playlist
        // exists, which for an expandable playlist is only after the manager's reply.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved once per instance. The id feeds AppNames.getAppTitle in the share fallbacks of
        // both the options menu and the context menu.
        if (appId == -1) {
            appId = AppNames.getAppNameResId(this);
        }

        // Starts false and becomes true when a dialog was showing or a fetch was running before
        // the restart. It only affects the playlist age limit below.
        boolean showingStoredTrackInfo = false;

        if (savedInstanceState != null) {
            // Was the track info dialog showing? If so, show it again now.
            showingStoredTrackInfo = savedInstanceState.getBoolean(BundleKeys.SHOWING_TRACK_INFO);
            // Restored before the playlist logic below and before the system shows managed dialogs
            // again, so onPrepareDialog knows the info dialog was open.
            showingTrackInfo = showingStoredTrackInfo;

            // Null when no URL was marked; shouldFetchMetadata then fetches metadata for every
            // stream.
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            // Was track info being retrieved? If so, restore the item now.
            Parcelable parcelable = savedInstanceState.getParcelable(BundleKeys.GETTING_TRACK_INFO_ID);
            // A restored pendingItem also counts as showing track info, which changes the playlist
            // age limit below.
            pendingItem = (AudioItem) parcelable;
            showingStoredTrackInfo = showingStoredTrackInfo || pendingItem != null;

            // These fields feed onPrepareDialog when the managed info dialog is shown again after
            // the restart. A missing scroll offset defaults to 0, the top.
            trackInfoTitle = savedInstanceState.getString(BundleKeys.TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(BundleKeys.TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(BundleKeys.TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(BundleKeys.TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(BundleKeys.TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(BundleKeys.TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(BundleKeys.TRACK_INFO_SCROLL_Y, 0);

            // A restored title is shown at once. updatePlayerUi in onStart replaces it with the
            // no-track text whenever no service plays this playlist.
            statusText = savedInstanceState.getString(BundleKeys.STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A refresh animation requested before the restart is carried over, and
            // onCreateOptionsMenu starts it once the refresh item exists.
            progressWhenReady = savedInstanceState.getBoolean(BundleKeys.START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(BundleKeys.NEED_REFRESH_ACTION);
            // Restored here, but worked out again below from the resources unless the manager is
            // already loading or expanding.
            playlistExpandable = savedInstanceState.getBoolean(BundleKeys.PLAYLIST_IS_EXPANDABLE);
        }

        // Check Intent for a specific track index to load
        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no track was requested. The value is used and reset by refreshList or by
            // onServiceConnected, whichever finds both a playlist and the service first.
            autoPlayTrack = intent.getIntExtra(BundleKeys.AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Autoplay of track 0 is off until something sets this. The request is consumed by
        // refreshList or onServiceConnected.
        autoPlayPending = false;

        // A load or expansion still running, for example across a rotation, is not started twice.
        // Its result arrives through managerReceiver once onStart registers it.
        if (!Audio410307_PlaylistManager.isLoadingOrExpanding(this)) {
            // The track types and files arrays decide whether the playlist is built right here or
            // through the manager service.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio410307_track_types,
                    R.array.Audio410307_track_files);

            // Expandable playlists are built by the PlaylistManager service and come back as a
            // broadcast. A PLAYLIST_NOT_LOADED reply leads to expandPlaylist. Other playlists are
            // built here at once from the resource arrays.
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu, so the user can ask for a new
                // expansion later.
                needRefresh = true;

                // Accept a saved playlist up to a day old unless track info is being shown
                long ageLimit = !showingTrackInfo && !showingStoredTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // With 0 the saved playlist is
                // passed with no age allowance while a track info dialog is being brought back.
                startPlaylistLoad(ageLimit);
            }
            else {
                // Built synchronously, so playlist is already set before onStart binds the
                // service, and onServiceConnected can hand it over at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio410307/playlist_736197_679314_410307";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Audio410307_track_files,
                        R.array.Audio410307_track_titles, R.array.Audio410307_track_descriptions,
                        R.array.Audio410307_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from the stored preferences, so a rebuilt playlist starts in the
                // shuffle and repeat modes the user last picked.
                tracksBuilder.shuffleMode = getShuffleModePref();
                tracksBuilder.repeatMode = getRepeatModePref();
                // The name and id match what expandPlaylist gives its playlist, so both ways of
                // building produce the same identity.
                tracksBuilder.ownerName = getClass().getName();
                playlist = tracksBuilder.build();

                // refreshList attaches the adapter now. audioService is normally still null this
                // early, so a requested autoplay waits for onServiceConnected to run it.
                refreshList();
            }
        }
        else {
            // Without saved state the flags were not restored, so they are worked out again from
            // the resources.
            if (savedInstanceState == null) {
                playlistExpandable
                        = Playlist.isExpandable(this, R.array.Audio410307_track_types,
                        R.array.Audio410307_track_files);
                needRefresh = playlistExpandable;
            }

            // The refresh item does not exist yet, so this only sets progressWhenReady.
            // onCreateOptionsMenu starts the animation.
            if (Audio410307_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad manager with this activity's ad layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // The banner is requested here and requested again by onDelayedAdLoad one second after
        // creation.
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Recorded once per creation as one of the Surface.ROTATION_ constants; it stays -1
            // when no default display is returned.
            displayRotation = display.getRotation();
        }

        // -1 takes the icon colours from the toolbar theme. onToolbarSwatchReady later passes a
        // contrast colour that replaces them.
        applyThemeColor(-1);
    }

    @Override
    protected void setContentView() {
        // Called by AndromoActivity.onCreate before the toolbar lookup. audio_main must contain
        // R.id.recycler, which onCreate uses without a null check; the toolbar and the controls
        // stub are optional.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflated fresh each time the menu is built. Unwanted items are removed rather than
        // hidden, so later findItem calls for them return null, which onPrepareOptionsMenu allows
        // for.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action when visible; otherwise it is removed from
        // the menu.
        if (shareVisible) {

            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A refresh started before the menu
        // existed begins animating now.
        if (needRefresh) {
            // Belongs to this menu instance and is replaced whenever the menu is rebuilt.
            // startRefresh and stopRefresh swap its action view.
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                // progressWhenReady is true when startRefresh ran before the menu existed, or when
                // it came back from the saved state.
                startRefresh();
            }
        }
        else {
            // A null refreshItem makes startRefresh defer through progressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The AndromoActivity overload returns the platform default for the menu, and that result
        // decides whether the menu is displayed.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Options menu must be prepared and updated every time it is displayed in case
    // the user has changed the playlist mode
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both submenus read the stored preferences rather than the playlist, so the check marks
        // match what setShuffleMode and setRepeatMode last committed.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMode = shuffleModeItem.getSubMenu();
            if (shuffleMode != null) {
                // Exactly one option in each submenu is checked, matching the stored preference.
                MenuItem item = shuffleMode.findItem(getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMode = repeatModeItem.getSubMenu();
            if (repeatMode != null) {
                Playlist.RepeatMode mode = getRepeatModePref();
                // OFF and any mode not listed in the switch leave repeat_mode_off as the checked
                // item.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMode.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // selected decides between consuming the item here and passing it to the superclass at the
        // end. actionIntent is only built by share and stop.
        boolean selected = false;
        Intent actionIntent = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                    // Always reports that there is no current track.
                    Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                    selected = true;
                break;
            case R.id.refresh:
                    // Saving first records the scroll row and player state before the expansion
                    // replaces the playlist, so refreshList can scroll back to the saved row
                    // afterwards.
                    savePrefs();

                    // Start expansion of the list
                    expandPlaylist();
                    selected = true;

                    getEventName();
                    getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                // No toast is shown for menu changes because message is null. The indicator icon
                // and the stored preference are still updated.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                selected = false;

                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                selected = false;

                break;

            case R.id.repeat_mode_off:
                // Repeat options need a loaded playlist. Without one they go to the superclass and
                // the mode is unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selected = true;
                }
                else {
                    selected = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = true;
                }
                else {
                    selected = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = true;
                }
                else {
                    selected = false;
                }
                break;


            case R.id.share:
                // trackDesc starts empty and each step adds only non-empty parts, so the length
                // test below detects when nothing was found.
                String trackDesc = "";
                // With a track loaded in the service its now-playing text is shared, skipping the
                // "no track" placeholder. Otherwise the playlist's current item is described.
                if (audioService != null && audioService.hasTrack()) {
                    // This branch only needs hasTrack, not isPlaylistActive, so the text can
                    // describe a track from another playlist that the service is playing.
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDesc = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isShareUrl()) {
                        if (trackDesc.length() > 0) {
                            trackDesc += " ";
                        }
                        // For now-playing text "A" and path "b.mp3" the result is "A b.mp3"; when
                        // the title was skipped, it is just "b.mp3".
                        trackDesc = trackDesc + trackItem.path;
                    }
                }
                else {
                    // describeTrack always wraps its result in listening_to, so a track found here
                    // always gives non-empty text. With no current index (-1), the fallback below
                    // applies.
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (currentTrack != -1) {
                        trackDesc = describeTrack(playlist.getCurrentItem());
                    }
                }

                // Falls back to listening_to with the app name, so the shared text is never empty.
                if (trackDesc.length() == 0) {
                    // appId is the label resource resolved in onCreate, so the fallback is
                    // listening_to filled with the app's own name.
                    trackDesc = getString(R.string.listening_to, AppNames.getAppTitle(this, appId));
                }

                // ACTION_SEND with text/plain lets any app that accepts plain text receive the
                // share; no chooser is built here.
                actionIntent = new Intent(Intent.ACTION_SEND);
                actionIntent.setType("text/plain");
                actionIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(actionIntent);

               selected = true;

                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop reaches the service as an Intent built from the service's own stop
                    // action and class, in the same way onClick sends play and pause.
                    actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
                // Reported as handled even when no service is bound, in which case nothing
                // happens.
                selected = true;

                break;

            default:
                break;
        }


        // Items not handled here, including the shuffle options, are passed to the superclass.
        if (selected == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    private void startPlaylistLoad(long ageLimit) {
        // Asks PlaylistManager to load PLAYLIST_FILE_NAME if it is no older than ageLimit
        // milliseconds. The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(PLAYLIST_MANAGER_LOAD_ACTION,
                null, this, Audio410307_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, ageLimit);
        // The manager replies with a local broadcast, which managerReceiver handles while it is
        // registered between onStart and onStop. With the one-day limit (86,400,000 ms) from
        // onCreate, a file saved 25 hours earlier is too old to be loaded.
        startService(intent);
    }

    private void expandPlaylist() {
        // Call PlaylistManager's EXPAND action
        Context appContext = getApplicationContext();
        Intent intent = new Intent(Audio410307.PLAYLIST_MANAGER_EXPAND_ACTION,
                null, appContext, Audio410307_PlaylistManager.class);

        // The builder gets no tracks here. The manager fills them from the four resource arrays
        // passed below, and the receiver collects the result through getSharedPlaylist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio410307/playlist_736197_679314_410307";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.ownerName = getClass().getName();

        // The playlist shell carrying name, modes and id is published before the service starts.
        Audio410307_PlaylistManager.setSharedPlaylist(builder.build());

        // The four arrays must have matching entries per track. The same ids are used when
        // building the playlist in onCreate.
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio410307_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio410307_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio410307_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio410307_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);

        // Animation starts now; stopRefresh runs when PLAYLIST_EXPANDED or ERROR_EXPANDING
        // arrives.
        startRefresh();
    }

    // Starts animating the refresh action item
    private void startRefresh() {
        boolean needProgress;

        // Without the menu item, the request is kept in progressWhenReady and started by
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            // The ProgressBar replaces the refresh icon as the item's action view; stopRefresh
            // brings the icon back by clearing it.
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            needProgress = false;
        }
        else {
            // Set flag to start animating when action item available
            needProgress = true;
        }

        progressWhenReady = needProgress;
    }

    private void savePlaylist() {
        // Call PlaylistManager's SAVE action
        Intent intent = new Intent(PLAYLIST_MANAGER_SAVE_ACTION,
                null, this, Audio410307_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        // The playlist to save is passed through setSharedPlaylist, not through the Intent.
        Audio410307_PlaylistManager.setSharedPlaylist(playlist);
        // The manager saves asynchronously and answers with PLAYLIST_SAVED, which the receiver
        // ignores. Saving runs from onStop and after every load.
        startService(intent);
    }

    // Stops animating the refresh action item
    private void stopRefresh() {
        if (refreshItem != null) {
            // Setting a null action view gives the item back its normal icon.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        // Cleared so a recreated menu does not restart the animation.
        progressWhenReady = false;
    }

    /**
     * Starts as STREAM and is overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Called when the Activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read again on each start, so a change made on another screen applies when the user comes
        // back.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService while a bind is pending. onStop clears both
        // flags after unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if needed and keeps it alive while it is bound.
            // The START action and player type 0 travel with the bind Intent.
            Intent intent = new Intent(AUDIO_START_ACTION, null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // Each receiver is created and registered only while null. onStop unregisters and nulls
        // them, so every start/stop pair registers once.
        if (stateReceiver == null) {
            // One receiver takes all five service broadcasts. AudioServiceReceiver tells them
            // apart by action and ignores them unless this playlist is active.
            filter = new IntentFilter(AUDIO_BROADCAST_STATE_CHANGED);
            filter.addAction(AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AUDIO_BROADCAST_POSITION_CHANGED);
            filter.addAction(AUDIO_BROADCAST_TRACK_CHANGED);
            filter.addAction(AUDIO_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();

            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Receives SetRingtoneService's success and error broadcasts for requests that
            // setSound sent.
            filter = new IntentFilter(AUDIO_BROADCAST_RINGTONE_SET);
            filter.addAction(AUDIO_BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (managerReceiver == null) {
            // Covers all five manager replies, including the reply to the load or expansion
            // started in onCreate.
            filter = new IntentFilter(AUDIO_BROADCAST_PLAYLIST_LOADED);
            filter.addAction(AUDIO_BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(AUDIO_BROADCAST_PLAYLIST_SAVED);
            filter.addAction(AUDIO_BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(AUDIO_BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new PlaylistManagerReceiver();
            if (managerReceiver != null) {
                broadcastManager.registerReceiver(managerReceiver, filter);

            }
        }
        // On the first start audioService is usually still null, so this shows the idle controls;
        // onServiceConnected updates them again.
        updatePlayerUi();
    }

    // Whether the current time is shown in the current blink phase
    private boolean blinkOn = false;

    /**
     * Blinks the current time view while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick flips visibility. blinkOn starts false, so the first tick hides the time, and
        // stopBlink makes it visible again.
        public void run() {
        // The view may still be null before its first lookup. A tick then changes nothing, and
        // blinkOn keeps its phase.
        if (currentTimeView != null) {
        if (blinkOn) {
            currentTimeView.setVisibility(View.VISIBLE);
        } else {
            currentTimeView.setVisibility(View.INVISIBLE);
        }

        blinkOn = !blinkOn;
    }
    }
    });

    /**
     * Runnable that updates the media progress bar
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Repeats every 1000 ms only while the service is playing, so it stops by itself after
            // a pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    // Positions are in milliseconds, the unit updatePlayerUi used for the bar's
                    // maximum. A position of 65,000 in a 180,000 ms track puts the thumb about 36
                    // percent along.
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(formatTime(currentPos));
                    } else {
                        // -1 means the service has no position. The bar shows 0 and the time shows
                        // 0:00.
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    // isPlaying is read after the update, so a pause between ticks ends the chain
                    // with the bar left at the last position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The ServiceConnection to use when creating a connection between the Activity and the Service
     * that plays the media
     */
    private ServiceConnection playerConnection;

    /**
     * The ServiceConnection to use when creating a connection between the Activity and the Service
     * that caches audio files
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Sets the fixed shared cache file name and this activity's own CACHE_FILE_NAME on the
            // bound cache service.
            cacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCache(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last reference after a disconnect; only the flag and cacheApi
            // change.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Returns a text which describes the specified audio item.
     */
    private String describeTrack(AudioItem item) {
        // Builds share text such as "Song (Album, Artist, 1999)", keeping only the non-empty parts
        // in that order, plus the uri when the item allows sharing it. An item without a title is
        // described by its uri alone.
        String trackDesc = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                trackDesc = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Null and empty strings both count as missing, so a tag set to "" adds nothing.
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotYear = year != null && year.length() > 0;

                // Examples: album and year only give "Song (Album, 1999)"; artist only gives "Song
                // (Artist)"; none of the three adds no brackets.
                if (gotAlbum || gotArtist || gotYear) {
                    trackDesc = trackDesc + " (";

                    if (gotAlbum) {
                        trackDesc = trackDesc + album;

                        if (gotArtist) {
                            trackDesc = trackDesc + ", " + artist;
                        }

                        if (gotYear) {
                            trackDesc = trackDesc + ", " + year;
                        }
                    }
                    else if (gotArtist) {
                        trackDesc = trackDesc + artist;

                        if (gotYear) {
                            trackDesc = trackDesc + ", " + year;
                        }
                    }
                    else if (gotYear) {
                        trackDesc = trackDesc + year;
                    }

                    trackDesc = trackDesc + ")";
                }

                // Only titled items are checked with isShareUrl here. An untitled item gets its
                // path below whether or not it allows sharing.
                if (item.isShareUrl()) {
                    if (trackDesc.length() > 0) {
                        trackDesc = trackDesc + " ";
                    }
                    trackDesc = trackDesc + item.path;
                }
            }
            else {
                // With neither title nor path, trackDesc stays empty and the result is
                // listening_to filled with an empty argument.
                String url = item.path;
                if (url != null && url.length() > 0) {
                    trackDesc = item.path;
                }
            }
        }
        // The text is always wrapped in listening_to, so the result is never empty, even for a
        // null item.
        trackDesc = getString(R.string.listening_to, trackDesc);

        return trackDesc;
    }

    /**
     * Starting value of iconColor and accentColor until applyThemeColor runs at the end of
     * onCreate.
     */
    private static final int DEFAULT_COLOR = -0x20000001;

    /**
     * Set only by onToolbarSwatchReady for a real swatch, and used as the background of the
     * controls panel.
     */
    private int toolbarColor;

    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing, so onSaveInstanceState still saves it.
        statusText = text;

        if (titleView == null) {
            // Looked up lazily and then kept. onStop and playTrack set it to null, so the next
            // call finds the view again.
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        // The same lazy lookup as setTrackTitle, but this reference is never cleared.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Callers pass milliseconds taken from the service, from a position broadcast or from a seek
     * bar drag.
     */
    private static String formatTime(int millisecs) {
        return TimeFormatter.format(millisecs);
    }

    @Override
    public void onClick(View v) {
        // Set only by prev and next, when the local list rather than the service moved the current
        // track.
        boolean refresh = false;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // With no service bound, play does nothing and shows no message.
                if (audioService != null) {

                    // The service gets this playlist before the play request, so the index below
                    // refers to it. Without a playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);

                    // Every play request sent from this class sets startPosition to 0 first.
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist's current index picks the track, so prev and next taps made
                    // while the service is idle decide what play starts.
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(TRACK_INDEX_EXTRA, currentIndex);
                    intent.putExtra(PLAYER_TYPE_EXTRA, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // updatePlayPause shows the pause button only while isPlaylistActive, so in
                    // normal use this pauses this playlist.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves to the previous track itself.
                // Otherwise only the local index moves and the list is redrawn.
                if (isPlaylistActive()) {
                    // The service moves its own index. The list sees the change when
                    // onServiceConnected or syncServicePlaylist has made both hold the same
                    // playlist instance.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Moves only the local index; nothing plays until play sends that index to the
                    // service.
                    playlist.previous();
                    refresh = true;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        // notifyDataSetChanged redraws every row, so both the old and the new
                        // current row update.
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL is passed as the reason; the choice of the next index is left to
                    // Playlist.advance.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    refresh = true;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {

                // The stored preference, not the playlist, gives the current mode, so the toggle
                // also works with no playlist loaded.
                if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatModePref();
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


                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called when a track in the list is clicked.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu for the track at the given position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds the context menu for one row. The group id is the action code read back by
        // onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The item id
        // is the row position. Invalid positions get no menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            // getItem can return null even for a valid index. Such a row gets the generic header
            // and no track info entry, but keeps the sound and share entries.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is only offered when the device reports phone hardware. setSound
            // checks this again for paths that do not pass through this menu.
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                // The notification and alarm entries do not depend on phone hardware.
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // Share is offered for every row, whether or not the item allows sharing its path;
                // describeTrack decides what the text contains.
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reached when the user returns from the write-settings screen. The grant is re-checked
        // rather than trusting resultCode, because that screen does not report one.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Only replays when both values are still set. Declining the prompt set them to -1
                // before the settings screen was reached.
                if (pendingType != -1 && pendingTrack != -1) {
                    // Replaying through setSoundWithPermission goes on to the storage permission
                    // check, which can show one more prompt before the sound is set.
                    setSoundWithPermission(pendingType, pendingTrack);
                }
            } else {
                // Without the grant the request is dropped with no message, and the user has to
                // choose the menu entry again.
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        // Always forwarded, so other request codes still reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from setSoundWithPermission and are the menu types; 3 maps
        // to ALARM (4). An empty grantResults, as for an interrupted request, is treated as a
        // denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrack is not part of the saved state, so if the activity was
                    // recreated while the system prompt was up, it is -1 here.
                    setSound(pendingTrack, RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, NOTIFICATION);
                }
                break;
            // Trace for the alarm entry: menu group 3 becomes request code 3 and arrives here, and
            // setSound receives ALARM (4), which getSoundTypeName accepts.
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared on every path, including the default branch, so one permission answer is used at
        // most once.
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position, player state and current track whenever the activity leaves the
        // foreground.
        savePrefs();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload here. EXPANDED expands again; SAVED loads the file with
        // a one-day limit. Any other status changes nothing.
        if (playlistExpandable) {
            AdManager.resume();
            // EXPANDED returns early, so at most one of expansion and load starts per restart.
            PlaylistStatus status = Audio410307_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // A saved playlist up to one day old is accepted. For an older file the manager
                // answers PLAYLIST_NOT_LOADED, and the receiver then expands the playlist.
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set only between retaining for a configuration change and the next onPause, which clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem marks a track info request still in progress. It is saved so onCreate can
        // restore it and the progress dialog can start the fetch again after a restart.
        if (pendingItem != null) {
            // AudioItem is Parcelable, so the whole item goes into the Bundle, and onCreate casts
            // it back from getParcelable.
            outState.putParcelable(BundleKeys.GETTING_TRACK_INFO_ID, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(BundleKeys.SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is written only while the dialog view exists. Otherwise no value is
        // saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BundleKeys.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BundleKeys.TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(BundleKeys.TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(BundleKeys.TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(BundleKeys.TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(BundleKeys.TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(BundleKeys.TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(BundleKeys.START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(BundleKeys.NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(BundleKeys.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // statusText may be the no-track text, which onCreate then shows again before the service
        // connects.
        outState.putString(BundleKeys.STATUS_TEXT, statusText);
    }

    /**
     * Called when the Activity is no longer visible. The counterpart to onStart()
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when leaving, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio410307_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no list refresh
            // follows the stop.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when bound. serviceBinding is cleared too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }

        // These views are looked up again on next use. seekBar becoming null also stops a pending
        // progressRunnable from updating it.
        titleView = null;
        seekBar = null;
        // Clears the spinner and progressWhenReady on every stop. After a restart, only
        // onRestart's call to expandPlaylist starts the animation again.
        stopRefresh();
    }

    /**
     * Cancels the metadata task, stops the blinking and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        // stopBlink only acts once currentTimeView has been looked up; until then the blinker is
        // left as it is.
        stopBlink();
        // Cancelling the task before super.onDestroy keeps its result from reaching showTrackInfo
        // for this activity. cancel(true) also interrupts its thread.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        // Unbinding already happened in onStop, which runs before onDestroy, so only the reference
        // is dropped here.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void savePrefs() {
        if (layoutManager != null) {
            // The first fully visible row is saved. With row 4 partly scrolled off and row 5 fully
            // shown, refreshList later scrolls to row 5.
            int firstCompleteIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example an empty list; row 0 is saved instead.
            if (firstCompleteIndex == RecyclerView.NO_POSITION) {
                firstCompleteIndex = 0;
            }

            // Save list scroll position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompleteIndex);
                    if (playlist != null) {
                        // Stored by enum name, with the current index next to it, in this
                        // activity's own preferences file.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes to disk before returning, so the values are stored even if the
                    // process ends right after onPause.
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named file, separate from getPreferences, which holds the scroll row. Shuffle and
        // repeat modes are kept here.
        return getSharedPreferences("com.dalvito.ozunanewsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            // valueOf never returns null and throws for an unknown stored name. The fallback below
            // only runs when prefs is null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // The service, the local playlist, the icon and the stored preference are all updated. A
        // null or empty message means no toast, which the menu uses.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            // The field on the local playlist is also the service's field whenever
            // onServiceConnected or syncServicePlaylist has made them one instance.
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes to disk before it returns, and the in-memory value is already
                // there for the next getRepeatModePref.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                // Repeat off uses the dimmer accent colour; ONE_TRACK and ALL_TRACKS use the full
                // icon colour.
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode with its own drawable; OFF and ALL_TRACKS share one
                // drawable and differ only in colour.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            // Same rules as getRepeatModePref: throws for an unknown name, and falls back only
            // when prefs is null.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private boolean isPlaylistActive() {
        // True only when the service is playing a playlist that isSamePlaylist matches to this
        // one. Most controls only follow or drive the service in that case.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Shuffle on keeps the current drawable and only applies the full icon colour.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        // Called after the service connects and after each playlist arrives, so the icons follow
        // the stored preferences rather than the fields of whichever playlist is current.
        updateShuffleIcon(getShuffleModePref());
        updateRepeatIcon(getRepeatModePref());
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // LENGTH_SHORT is fixed here and applies to every later message shown through this
                // toast.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // The local playlist is reshuffled each time shuffle is switched on. Switching it off only
        // changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Choosing shuffle on from the menu while already in shuffle mode shuffles the
                // list again.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // The mode is set on the service's playlist whether or not it matches this one; only
            // the reshuffle depends on the match.
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's playlist is reshuffled only when there is no local playlist or it
            // holds other tracks. One with the same tracks is left in its order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null
                    ? true : !servicePlaylist.matchesPlaylist(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Written under PLAYLIST_MODE, the key getShuffleModePref reads, with the enum
                // name as the value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets a track as a system sound by handing it to SetRingtoneService. Requires mounted
     * external storage and a valid playlist index. Live streams are refused. RINGTONE is refused
     * on devices without phone hardware. type must be RINGTONE, NOTIFICATION or ALARM, because the
     * error texts call getSoundTypeName with it.
     */
    private void setSound(int id, int type) {
        // Storage is checked first, so an unmounted card is reported before any problem with the
        // playlist or the item.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which ends in the could-not-get-item toast.
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    // Live streams are refused with a message that names the sound type.
                    if (item.source.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        boolean tryIt = true;
                        if (!hasPhoneHardware() && (type == RINGTONE)) {
                            tryIt = false;
                        }

                        if (tryIt) {
                            // The item, the playlist folder and the sound constant (1, 2 or 4) are
                            // all the service receives; the folder is needed for tracks whose uri
                            // is relative to it.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(AUDIO_ITEM_EXTRA, item);
                            intent.putExtra(AUDIO_FOLDER_EXTRA, playlist.folder);
                            intent.putExtra(AUDIO_RINGTONE_TYPE_EXTRA, type);
                            // The result comes back as a local broadcast to SetRingtoneReceiver;
                            // this method does not wait for it.
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the sound type name
     */
    private String getSoundTypeName(int type) {
        int nameResId;
        switch (type) {
            case RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            case ALARM:
                nameResId = R.string.alarm_sound;
                break;

            default:
                // Only RINGTONE, NOTIFICATION and ALARM (1, 2, 4) are accepted. The menu code 3
                // must be converted to ALARM before it reaches here, or this throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameResId);
    }

    /**
     * Registered between onStart and onStop for SetRingtoneService's two result broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (AUDIO_BROADCAST_RINGTONE_SET.equals(action)) {
            } else if (AUDIO_BROADCAST_RINGTONE_ERROR.equals(action)) {
            }
        }
    }


    /**
     * Intent extra containing the autoplay Intent (if any)
     */
    private static final String AUTOPLAY_INTENT = "com.dalvito.ozunanewsongs.extra.AUTOPLAY_INTENT";


    /**
     * Intent extra to autoplay the downloaded content
     */
    private static final String AUTOPLAY = "com.dalvito.ozunanewsongs.extra.AUTOPLAY";

    /**
     * Intent action to download an item to the cache
     */
    private static final String DOWNLOAD_ACTION = "com.dalvito.ozunanewsongs.AudioCache.action.DOWNLOAD";

    /**
     * Intent action to delete an item from the cache
     */
    private static final String DELETE_ACTION = "com.dalvito.ozunanewsongs.AudioCache.action.DELETE";

    /**
     * Intent extra with the URI of the item to cache
     */
    private static final String FROM_URI_EXTRA = "com.dalvito.ozunanewsongs.extra.FROM_URI";

    /**
     * Initializes the ServiceConnection used to bind to the service that controls playback.
     */
    {
        // Connects to the audio service that controls playback
        playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The service object is taken from the binder's reference. serviceBound must be
                // set before updatePlayerUi, which reads the service through isPlaylistActive.
                audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
                serviceBound = true;
                updatePlayerUi();

                // Set the current blinking animation
                if (audioService != null && isPlaylistActive()) {
                    // Blinking starts again on connect when the service is paused on this
                    // playlist, for example after the activity was recreated during a pause.
                    if (audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }

                if (playlist != null && audioService != null) {
                    // The service's playlist decides between three cases: none or empty, the same
                    // playlist as this one, or a different one, which is left as it is.
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service with no playlist gets this one, without autoplay, so play and list
                    // taps act on it.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // No play Intent is sent, so nothing starts; the play button later sends
                        // the chosen index.
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // When the service already plays this playlist, its instance is adopted,
                        // so index and state changes made by the service show in the list without
                        // copying.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);

                        // Update the list
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();

                        if (adapter != null) {
                            // A null adapter means refreshList has not run yet. It later builds
                            // the adapter from playlist, which is now the service's instance.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit track from the Intent takes priority over the pending "play from
                    // the start". Either request is consumed here. If playlist is still null it
                    // waits for refreshList.
                    if (autoPlayTrack >= 0) {
                        // As in refreshList, autoplay never interrupts playback.
                        if (audioService.isStopped()
                                || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            // A service paused on this same playlist stays paused, so coming back
                            // to the screen does not restart a track the user paused.
                            playTrack(autoPlayTrack);
                        }
                        // Cleared even when nothing played, so a later reconnect does not run the
                        // request again.
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // Runs even without a playlist, so the indicators show the stored modes as soon as
                // the service connects.
                updateModeIcons();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
    }

    /**
     * Shows either the play or the pause button.
     */
    private void updatePlayPause(boolean playing) {
        // The pause button shows only while the service plays this activity's playlist. Otherwise
        // play is shown even if something else is playing.
        boolean showPauseButton = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlayerUi() {
        // Initialize the SeekBar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The seek bar is enabled only while the service plays this playlist. Its range is the
            // track duration in milliseconds.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The duration in milliseconds sets the range, so setProgress here and in
                    // progressRunnable takes positions in the same unit.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is used only while no title is set or the "no track"
                    // placeholder is shown.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // A restored title is kept, while the no-track placeholder is replaced by
                        // the service's title.
                        setTrackTitle(audioService.getTitle());
                    }

                    int currentPos = audioService.getPosition();
                    String currentTime = "0:00";

                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);

                        currentTime = TimeFormatter.format(currentPos);
                    }
                    else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(currentTime);

                    String totalTime = "0:00";
                    int totalMillisecs = audioService.getDuration();
                    // -1 means the service reports no duration, and the label then shows 0:00.
                    if (totalMillisecs != -1) {
                        totalTime = TimeFormatter.format(totalMillisecs);
                    }
                    setTotalTime(totalTime);

                    // Start the updater runnable to get the current time and update the seekbar
                    if (audioService.isPlaying()) {
                        // Posted after the bar is set, so the first update comes one second later;
                        // progressRunnable then posts itself again while playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    // A bound service without a track leaves the range and the labels as they are
                    // and only sets the bar to 0.
                    seekBar.setProgress(0);
                }

                // Each call installs a new listener in place of the old one. It reads audioService
                // when the user drags, not when it is installed.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist. The time text follows
                        // the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is non-null here, because the enclosing branch checked it.
                updatePlayPause(audioService.isPlaying());
            }
            else {
                // Idle state: controls reset, title shows "no track", blinking stops and the list
                // is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // recycler is set in onCreate before onStart first calls this method, so it is
                // read without a null check.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    void stopBlink() {
        // Visibility is forced back to VISIBLE, since the last tick may have hidden the time.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyThemeColor(int contrastColor) {
        int theme = 0;

        // -1 means no contrast colour: the primary text colour of the toolbar theme is used. A
        // theme id of 0, meaning the attribute is unset, keeps the previous iconColor.
        if (contrastColor == -1) {
            theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveToolbarTheme(this, theme));
            }
        }
        else {
            // A real contrast colour replaces the theme lookup entirely.
            iconColor = contrastColor;
        }

        // The accent starts as iconColor and is replaced by the theme's secondary text colour when
        // a toolbar theme exists.
        accentColor = iconColor;

        // Looked up again because the first lookup only ran for -1. With a toolbar theme, the
        // secondary text colour is resolved with iconColor as the second argument. Example: a
        // contrast of -1 and no toolbar_theme leave iconColor as it was, DEFAULT_COLOR on the
        // first call, and accentColor equal to it.
        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveToolbarTheme(this, theme), iconColor);
        }


        // Play, pause, prev, next, the title and both time labels all take iconColor.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            // Shuffle and repeat start with the accent colour; updateShuffleIcon and
            // updateRepeatIcon switch them to iconColor when active.
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }

    }

    /**
     * Shows playlist in the list, creating the adapter once and reusing it afterwards. Restores
     * the saved scroll row and runs a pending autoplay.
     */
    private void refreshList() {
        Playlist servicePlaylist = null;

        // Guards against calls made before onCreate has found the recycler.
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            // Create new list adapter
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio410307);
            recycler.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                // The existing adapter is reused, so only the playlist behind it changes.
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePrefs to this activity's private preferences. Defaults to
        // row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // The saved row is applied on every refresh, including after a manager reload, so
                // the list comes back to where savePrefs left it.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a service the request stays pending; onServiceConnected checks the same
        // conditions and uses it up.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Autoplay only starts when the service is stopped, or paused on another playlist.
                // It never interrupts playback. The request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Plays the given row through the service. The row must exist in the adapter; otherwise
     * nothing happens apart from the index change.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            // The index is set before the playlist is handed over, so the service starts at the
            // right track.
            playlist.setCurrentIndex(track);
        }

        // The row position is also the adapter's item index, and recycler must already be set.
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem startItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (startItem != null && audioService != null) {
            // The playlist is handed over on every play, so the service plays from this list even
            // if it held a different one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_EXTRA, track);
            // TRACK_INDEX_EXTRA carries the same index that was just set on the playlist.
            startService(intent);
            // titleView is dropped so the next title update looks the view up again.
            titleView = null;
            // Bind to the service if not bound yet
            if (!serviceBound) {
                // The play Intent is also used for binding, so an unbound activity connects and
                // onServiceConnected updates the UI.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current track
     * selected in it when both playlists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service is playing a different playlist, it keeps it. Otherwise it gets
        // newPlaylist. The track it is on stays selected in the new playlist, so reloading the
        // list does not move playback.
        if (audioService != null && newPlaylist != null) {
            // A service with no playlist gets newPlaylist directly, with no index or player state
            // copied.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // Callers have already stored newPlaylist in the playlist field, so this compares
                // the service's playlist with the new one; equal playlists skip the index search.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    // An unrelated playlist in the service is left alone, and newPlaylist is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's playlist has item A at index 2, but getCurrentItem
                    // returns B after a reshuffle. B is then looked up in newPlaylist, say at
                    // index 5, and 5 becomes the new playlist's current index.
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index can disagree with the item actually playing, for example
                    // after a reshuffle. The item is then found in the new playlist by identity
                    // first, then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, meaning the item was not found, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the list shows the service's play/pause state on
                // the new playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Setting startPosition to 0 here does not start playback, because no play Intent is
            // sent.
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles a selected context menu item: track info, set as ringtone, notification
     * or alarm sound, share, and the play, download, pause, stop, reset and delete actions.
     *
     * @param menuItem
     *            The context menu item that was selected
     * @return <code>true</code> if the item was handled here
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The context menu item id holds the track position and the group id holds the action, as
        // set up in onCreateContextMenu. Position -1 is not a track and goes to the
        // superclass.
        int position = menuItem.getItemId();

        if (position != -1) {
            int type = menuItem.getGroupId();

            // Track info is fetched in onPrepareDialog of the progress dialog, so pendingItem must
            // be set before showDialog.
            if (type == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.source.isLiveStream();
                        pendingItem = item;
                        // A managed dialog is created only once, but onPrepareDialog runs on every
                        // show, so each request starts a new fetch.
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                // Consumed even when the playlist or the item is missing, with no message shown.
                return true;
            }

            switch (type) {
                case 1:
                    if (ringtoneEnabled) {
                        // On API 23 and later, changing system sounds needs the write-settings
                        // grant first and then the storage permission. Without the first, the user
                        // is sent to the settings screen and the request continues from
                        // onActivityResult.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                            return true;
                        }
                        requestWriteSettingsPermission(1, position);
                        return true;
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                            return true;
                        }
                        requestWriteSettingsPermission(2, position);
                        return true;
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                            return true;
                        }
                        requestWriteSettingsPermission(3, position);
                        return true;
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent actionIntent = null;

                        // Create a share Intent
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);

                            if (item != null) {
                                String trackDesc = describeTrack(item);

                                if (trackDesc.length() == 0) {
                                    trackDesc = getString(R.string.listening_to, AppNames.getAppTitle(this, appId));
                                }

                                actionIntent = new Intent(Intent.ACTION_SEND);
                                actionIntent.setType("text/plain");
                                actionIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // A null intent, after an error toast, falls through to the final return
                        // true.
                        if (actionIntent != null) {
                            // Start the sharing Activity
                            startActivity(actionIntent);
                            return true;
                        }
                    }
                    break;

                case 11:
                    // Download, then play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        // Only downloadable items that are not live streams can be fetched; any
                        // other item falls to the break and is still reported as handled.
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            // Every PendingIntent here gets its own request code from
                            // IdGenerator.next(). With flags 0, a PendingIntent that differs from
                            // an existing one only in its extras would be the existing one,
                            // keeping the old track index and title.
                            int intentId = IdGenerator.next();
                            // Only the playlist id and the manager prefix travel in the Intent,
                            // not the playlist itself.
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent(AUDIO_PLAY_ACTION,
                                    null, this, AudioService.class);
                            playIntent.putExtra(TRACK_INDEX_EXTRA, position);
                            playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra(PLAYLIST_ID_EXTRA, currentPlaylist.id);
                            }

                            playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                    Audio410307_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(TITLE_EXTRA, title);
                            }

                            // Create a PendingIntent that will load the playlist
                            Intent loadIntent = Audio410307_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILE_NAME);
                            // The nested PendingIntent lets whoever fires playIntent also start
                            // the manager's load of PLAYLIST_FILE_NAME, and it gets a request code
                            // of its own.
                            playIntent.putExtra(PLAYLIST_LOAD_INTENT_EXTRA,
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Create PendingIntent to run once the download has finished;
                            // it will start playback at the given index
                            PendingIntent pendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                            // Playback starts from this PendingIntent when the download finishes.
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with the same PendingIntent as
                            // AUTOPLAY_INTENT.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(item.path, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(DOWNLOAD_ACTION,
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(FROM_URI_EXTRA, item.path);
                                    downloadIntent.putExtra(AUTOPLAY, true);
                                    downloadIntent.putExtra(AUTOPLAY_INTENT, pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;

                case 12:
                    // Download only
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            // A bound cache service queues the download itself. Otherwise the
                            // service is started with AUTOPLAY false and no PendingIntent.
                            if (cacheService != null) {
                                cacheService.requestDownload(item.path);
                                return true;
                            }
                            Intent intent = new Intent(DOWNLOAD_ACTION,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(FROM_URI_EXTRA, item.path);
                            intent.putExtra(AUTOPLAY, false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            cacheService.cancelDownload(item.path);
                            return true;
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Groups 14 and 15 both play the row, just as a tap on it does.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16:
                    // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // startPosition and playOnLoad are reset before the service command is
                        // sent, as on every path here that sends one.
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                case 18:
                    // Reset playback position
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setPlayOnLoad(false);
                            // seekTo(0) moves the playing track back to its start at once.
                            audioService.seekTo(0);

                            // The stored cache progress is reset even when the track is not
                            // current, so the row restarts from 0 when played later.
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getFilename(position), 0);
                            }

                            handled = true;
                        } else if (cacheService != null) {
                            // A row that is not current only has its stored progress reset; the
                            // playing track is left alone.
                            cacheService.setProgress(playlist.getFilename(position), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete cached file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            if (cacheService != null) {
                                // Deleting goes through the bound service when there is one, and
                                // otherwise starts the service with DELETE_ACTION.
                                cacheService.deleteCached(item.path);
                                return true;
                            }
                            Intent intent = new Intent(DELETE_ACTION,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(FROM_URI_EXTRA, item.path);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass, whose answer is returned.
                    return super.onContextItemSelected(menuItem);
            }
            // Every group that reaches a break above is still reported as handled, even if its
            // conditions failed and nothing was done.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    private boolean hasPhoneHardware() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone hardware.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Indicates whether or not this Activity has permission to write Settings
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before API 23 the write-settings permission is granted at install, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // canWrite reflects the per-app switch on the settings screen that
            // requestWriteSettingsPermission opens.
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Returns whether metadata should be fetched for the given URL.
     */
    private boolean shouldFetchMetadata(String url) {
        // False for null and for the URL whose stream metadata was last marked in lastHtml.
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Returns whether the cached file with the given name exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        // False without a bound cache service or with an empty name, so files are only checked
        // through the service's path.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Fills the track info fields from the item and its shoutcast stats.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo stats) {
        // Fills the info dialog fields for an item. Shoutcast figures are only included when real
        // stats are given.
        String shoutcast;
        // Compared by identity, so only the exact object returned by TrackInfo.empty() counts
        // as "no stats".
        if (stats != null && stats != TrackInfo.empty()) {
            // line.separator is "\n" on Android, so each break below is a single newline.
            String lineSeparator = System.getProperty("line.separator");
            // With a stream song title the dialog title gets two line breaks. For example, item
            // title "Radio" and song "Tune" become "Radio", a blank line, then "Tune".
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            // Five lines: online/offline status, current and unique listeners, peak listeners, max
            // listeners, bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(stats.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate)).toString();
        } else {
            // Without stats the title stays the item's own and the shoutcast section is emptied,
            // so onPrepareDialog hides it.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied, so tags from a file track shown earlier never appear
        // for this item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog for the given item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo stats) {
        // Called from a metadata task listener. The UI work is posted to handler so it runs on the
        // main thread after the task has finished.
        metadataTask = null;
        // Both are cleared on the calling thread before posting, so a state save during the wait
        // does not record a finished request as still pending.
        pendingItem = null;
        if (handler != null) {
            // The progress dialog is removed before the info dialog is shown, and trackInfoScrollY
            // is reset so a new track opens at the top.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    shouldFetchMetadata(item.path);
                }
            });
        }
    }

    /**
     * Puts the track info fields into the dialog's views.
     */
    void updateTrackInfoViews() {
        // Every id must exist in audio_track_info, because the casts and setText calls are not
        // null-checked.
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
            ((TextView) trackInfoView.findViewById(R.id.artist_text)).setText(trackInfoArtist);
            ((TextView) trackInfoView.findViewById(R.id.album_text)).setText(trackInfoAlbum);
            ((TextView) trackInfoView.findViewById(R.id.year_text)).setText(trackInfoYear);
            ((TextView) trackInfoView.findViewById(R.id.shoutcast_text)).setText(trackInfoShoutcast);
            ((TextView) trackInfoView.findViewById(R.id.description_text)).setText(trackInfoDescription);
        }
    }

    /**
     * Puts the track info dialog back to its top.
     */
    void resetTrackInfoViews() {
        // Resetting the field matters as much as the scroll, because onPrepareDialog restores
        // trackInfoScrollY whenever it shows a description.
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            // The scroll takes effect at once. onPrepareDialog may still post a scroll to
            // trackInfoScrollY, which is now 0.
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    /**
     * Shows a dialog prompting the user for the specified
     * message.
     *
     * @param message                             The prompt to be displayed to the user.
     * @param clickListener                       The listener to be notified when the user clicks the button.
     * @param cancelListener                      The listener to be notified when the user cancels the dialog.
     */
    private void showDialogWithPrompt(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener receives both buttons. Callers tell them apart by the button id in
        // onClick.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // trackInfoView is replaced on every creation. onPrepareDialog and onSaveInstanceState
            // read it, so they always see the dialog currently shown.
            case TRACK_INFO_DIALOG:
                // Inflated with a null parent; the dialog attaches the view through setView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, while the dialog itself stays managed
                // and is reused.
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on close stops onSaveInstanceState from marking the
                        // dialog for restoring.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case GETTING_TRACK_INFO_DIALOG: {
                // Indeterminate, since the fetch reports no progress; back cancels it through the
                // listener below.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            // removeDialog drops the managed dialog, so the next showDialog
                            // creates and prepares a fresh one and starts a new fetch. Cancelling
                            // when no task exists leaves pendingItem set.
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, including the system's reshow after a restart, so the sections
        // follow the current fields each time.
        if (id == TRACK_INFO_DIALOG) {
            // Each section is shown only when its text is non-empty, and hidden with View.GONE
            // otherwise. fillTrackInfo always empties artist, album and year, so those sections
            // stay hidden for items filled by it.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each section has a heading, a divider line and a text, and all three share one
                // visibility.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is only restored when a description exists, because
                        // the description is the only section long enough to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The fetch starts here rather than in showDialog's caller, so each time the progress
            // dialog is prepared, including after a restart, a new task runs for pendingItem.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A stream whose URL equals lastHtml is not fetched again. It is shown
                    // straight away with TrackInfo.empty(), so no listener figures appear.
                    if (shouldFetchMetadata(item.path)) {
                        this.pendingItem = item;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new Audio410307_StreamInfoCallback(this, item));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.path});
                        return;
                    }
                    // TrackInfo.empty() is the instance fillTrackInfo treats as no stats, so the
                    // dialog opens with only the title and description.
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                this.pendingItem = item;
                InfoCallback fileListener = new Audio410307_MetadataCallback(this, item);
                // Assets are opened through the AssetManager, while files and other uris go to
                // FileMetadataTask below.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    // Assigned before execute, so the progress dialog's cancel listener can cancel
                    // the task.
                    metadataTask = assetTask;
                    try {
                        String uri = item.path;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset tracks are stored relative to the playlist folder. For example,
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3"; with an empty or null
                        // folder, or no playlist yet, the uri is used as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // AssetManager.openFd throws for assets stored compressed in the package;
                        // such tracks land in the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // Without a descriptor the dialog still opens, with only the title and
                        // description. It is posted so it runs after onPrepareDialog has returned.
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio410307_ShowTrackInfoWithoutTags(this, item));
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is read through its uri.
                FileMetadataTask fileTask = new FileMetadataTask(fileListener);
                metadataTask = fileTask;
                // The path is passed as it is, without the playlist folder that asset paths get.
                fileTask.execute(new String[]{item.path});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed.
            if (handler != null) {
                handler.post(new Audio410307_TrackInfoFailure(this));
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class's version does nothing. The banner is then requested again for the same
        // layout that onCreate used.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Keys for saved instance state. AUTO_PLAY_TRACK is instead read as an extra of the launching
     * Intent.
     */
    private interface BundleKeys {
        String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        /**
         * Holds the parcelled pendingItem itself.
         */
        String GETTING_TRACK_INFO_ID = "GettingTrackInfo";
        String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

        String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
        String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
        String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
        String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
        String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
        String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
        /**
         * Launching Intents pass the row to autoplay under this extra name; a missing extra or -1
         * means none.
         */
        String AUTO_PLAY_TRACK = "AutoPlayTrack";
        String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        String NEED_REFRESH_ACTION = "NeedRefreshAction";
        String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        String STATUS_TEXT = "StatusText";
    }

    /**
     * Handles broadcasts from the Audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Player controls only follow the service while it plays this activity's playlist
            if (!isPlaylistActive()) {
                // Broadcasts about another playlist are ignored, so the controls do not show a
                // track this list does not hold.
                return;
            }

            if (AUDIO_BROADCAST_STATE_CHANGED.equals(action)) {
                // Playback status changed
                String stateName = intent.getStringExtra(AUDIO_STATE_EXTRA);
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                // valueOf throws for a missing or unknown state name, so the service must always
                // send AUDIO_STATE_EXTRA.
                AudioService.State state = AudioService.State.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        // resetProgress sets the bar and the current time to 0; the total time
                        // label is left as it was.
                        resetProgress();
                        updatePlayPause(false);
                        stopBlink();

                        // After a stop the title is blanked. The "no track" placeholder is kept as
                        // it is.
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:

                        // updatePlayerUi reads the duration, position and title again and restarts
                        // the progress updates.
                        updatePlayerUi();
                        updatePlayPause(true);
                        stopBlink();

                        break;

                    case Paused:

                        // Hide the pause button
                        updatePlayPause(false);
                        // Playing and Preparing stop the blinking again.
                        startBlink();

                        break;

                    // While preparing, the pause button is already shown and the position shows
                    // 0:00, as if playback had started.
                    case Preparing:

                        if (audioService != null) {
                            // The title comes from the service directly rather than from a
                            // broadcast extra.
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state broadcast, whatever the state.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if (AUDIO_BROADCAST_POSITION_CHANGED.equals(action)) {
                // Playback position changed
                if (seekBar != null) {
                    // A missing extra gives 0, which moves the bar back to the start.
                    int pos = intent.getIntExtra(AUDIO_SEEK_POSITION_EXTRA, 0);
                    seekBar.setProgress(pos);

                    setCurrentTime(formatTime(pos));
                }
            }
            else if (AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlaying
                        = intent.getStringExtra(AUDIO_NOW_PLAYING_TEXT_EXTRA);
                // An empty text shows the placeholder. A text arriving while stopped blanks the
                // title, matching the Stopped handling above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText
                            .equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if (AUDIO_BROADCAST_TRACK_CHANGED.equals(action)) {
                // Index of currently-playing track changed

            }

            else if (AUDIO_BROADCAST_ERROR.equals(action)) {

                String errorMessage
                        = intent.getStringExtra(AUDIO_ERROR_MESSAGE_EXTRA);
                // Only a non-null message replaces the title, and the controls stay as they are.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Takes appropriate action in response to broadcasts from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist = false;

            String action = intent.getAction();

            // samePlaylist is worked out against the old playlist, before it is replaced. It is
            // true only when a service exists and has no playlist or the same one. audioService is
            // therefore non-null whenever it is used below.
            if (AUDIO_BROADCAST_PLAYLIST_LOADED.equals(action)) {

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        samePlaylist = true;
                    } else {
                        samePlaylist = servicePlaylist.isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode mode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                // The manager hands the playlist over through a static slot rather than the
                // Intent; a null slot leaves the screen unchanged.
                Playlist newPlaylist = Audio410307_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Saved shuffle and repeat preferences override the modes stored with the
                    // loaded playlist.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before refreshList means the service's current track is already
                    // selected when the list is drawn and autoplay runs.
                    syncServicePlaylist(playlist);

                    // refreshList creates or updates the adapter and uses up a pending autoplay
                    // now that a playlist exists.
                    refreshList();

                    // Set icons
                    updateModeIcons();

                    // The loaded playlist is written back under PLAYLIST_FILE_NAME through the
                    // SAVE action.
                    savePlaylist();

                    if (samePlaylist) {
                        // Handed over again after syncServicePlaylist, which may already have
                        // passed the same playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Only the load path refreshes the controls and the blinking; the expanded
                    // path below does neither.
                    updatePlayerUi();

                    // Set the current blinking animation
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startBlink();
                        }
                    }
                }
            }
            else if (AUDIO_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // We need to expand
                expandPlaylist();
            }
            else if (AUDIO_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as for a load, without saving. Expansion was requested with
                // SAVE_AFTER_EXPANDING.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The same samePlaylist test as for a load, written as a single condition.
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    }
                }

                Playlist.RepeatMode mode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                // Set the new playlist
                Playlist newPlaylist = Audio410307_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Make sure we have the correct icons
                    updateModeIcons();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation stops even when no playlist came back.
                stopRefresh();
            }
            else if (AUDIO_BROADCAST_PLAYLIST_SAVED.equals(action)) {

            }

            else if (AUDIO_BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // Error loading, saving, or expanding the list
                String statusName
                        = intent.getStringExtra(AUDIO_PLAYLIST_MANAGER_STATUS_EXTRA);
                if (statusName != null) {
                    // valueOf throws for a status name the enum does not have. Only
                    // ERROR_EXPANDING changes the UI, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Stop animating progress bar
                            stopRefresh();

                            break;
                        case ERROR_SAVING:

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached files
     * and the service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread. It reads the activity's fields without locking and writes
            // cache states only through cacheService.
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Both preferences are read once per run, so a change made during the loop takes
                // effect on the next run.
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean downloadAllowed = CachePreferences.isDownloadAllowed();
                if (audioService != null) {
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With another playlist active, rows are compared with AudioItem.empty(), so
                    // none of them counts as the playing item.
                    AudioItem playingItem = active ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // isCancelled is checked on every item, so onStop's cancel(true) ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.path;
                            boolean isPlayingItem = item.matches(playingItem);
                            // Only downloaded entries get their flags reconciled, but every row
                            // still reaches the playing-state check below.
                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A pinned entry whose file is gone, or whose storage is
                                // unavailable, is unpinned; a pinned entry whose file is present
                                // is left alone.
                                if (cacheItem.pinned) {
                                    // A downloaded flag is cleared when storage is unavailable or
                                    // the file is gone. A DOWNLOADED state without the flag is set
                                    // downloaded if the file exists, otherwise reset to NONE.
                                    if (!(storageAvailable && isCachedFilePresent(cacheItem.cacheKey))) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.cacheKey)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemState cacheState = cacheItem.state;
                                // Queued downloads are requeued only when CachePreferences allows
                                // downloading. Items still marked PLAYING or STREAMING that are
                                // not the service's current item become STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        // requestDownload is called again on every sync for each
                                        // QUEUED row.
                                        cacheService.requestDownload(item.path);
                                    }
                                } else if ((cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING)
                                        && (!active || !isPlayingItem)) {
                                    cacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other service
                            // state it is left unchanged.
                            if (active && isPlayingItem) {
                                CacheItem.CacheItemState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheItemState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheItemState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheItemState.PAUSED;
                                }
                                cacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled; playback states
                    // are not touched.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.path;
                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // continue leaves a pinned entry whose file exists unchanged,
                                    // and it is not counted as a change.
                                    if (storageAvailable && isCachedFilePresent(cacheItem.cacheKey)) {
                                        continue;
                                    }
                                    cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        // Unpinned entries that are not DOWNLOADED are left alone
                                        // here.
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFilePresent(cacheItem.cacheKey)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returned boxed as a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast cannot fail, since doInBackground always returns a Boolean.
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && recycler != null) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
