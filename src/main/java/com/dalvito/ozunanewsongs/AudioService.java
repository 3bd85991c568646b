/*
 * Owns one MediaPlayer at a time and moves it through Stopped, Preparing, Playing and Paused,
 * mirroring each state into the playlist's playerState so lists can highlight the current row.
 * Commands arrive as start intents, and state goes back out as local broadcasts. The
 * PlaylistManagers' static hooks reach the running instance through a static field on the main
 * thread, so a reloaded or expanded copy of the same playlist replaces the one being played. Track
 * changes go through playlist.advance or previous and then playCurrent, which builds a fresh
 * player and prepares it asynchronously.
 */
package com.dalvito.ozunanewsongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: assets through openFd, URLs and streams by URI. It answers
 * the actions that getPlay/Pause/Stop/Next/PreviousAction() name and reports through local
 * broadcasts. Repeat and shuffle follow the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.dalvito.ozunanewsongs.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The running service, for the PlaylistManagers' static hooks. */
    private static AudioService instance;

    /** Where the next prepared track starts, in ms; used once. */
    public int startPosition;
    /** Whether a stopped service plays when its playlist comes back loaded or expanded. */
    private boolean playOnLoad;

    /**
     * takePlaylist may swap this for a reloaded copy; currentItem is kept so the track can be
     * found again in that copy.
     */
    private Playlist playlist;
    /**
     * Kept after a stop, so getTitle still names the last track.
     */
    private AudioItem currentItem;
    /**
     * Null whenever no track is loaded, because release() clears it.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * Sent with every state broadcast; an intent without EXTRA_PLAYER_TYPE keeps the earlier
     * value.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    /** A manager loaded a playlist: a service on the same playlist takes the new instance. */
    public static void onPlaylistLoaded(Playlist loaded) {
        offer(loaded);
    }

    /** A manager expanded a playlist: a service on the same playlist takes the new instance. */
    public static void onPlaylistExpanded(Playlist expanded) {
        offer(expanded);
    }

    private static void offer(final Playlist newPlaylist) {
        // The managers call from their worker thread; the player lives on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read when the post runs, not when it was made, so a service destroyed in between
                // is skipped.
                AudioService service = instance;
                if (service != null && service.playlist != null
                        && service.playlist.isSamePlaylist(newPlaylist)) {
                    service.takePlaylist(newPlaylist);
                }
            }
        });
    }

    private void takePlaylist(Playlist newPlaylist) {
        // Matched by source, path and title; if the current track is not in the new copy, the copy
        // keeps its own current index.
        int index = newPlaylist.indexOf(currentItem);
        if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
        }
        // The new copy gets the live state, so rows drawn from it show the right highlight.
        newPlaylist.playerState = state;
        playlist = newPlaylist;
        // Only a stopped service starts here; one already playing or paused keeps its track.
        if (playOnLoad && state == State.Stopped) {
            play(newPlaylist.getCurrentIndex());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A later service overwrites this field; onDestroy clears it only if it still points here.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // Each bind gets a new AudioBinder that holds only a weak reference to this service.
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // A missing index arrives as -1, which play() turns into the current track or the
                // first one.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
                // stop() releases the player and broadcasts Stopped before the service ends
                // itself.
                stopSelf();
            } else if (ACTION_NEXT.equals(action) && playlist != null) {
                // The playlist moves its current index, then that track is started from scratch,
                // even if it is the same track.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playCurrent();
            } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
                playlist.previous();
                playCurrent();
            }
        }
        // After being killed, the service is not restarted by the system unless start intents are
        // still pending.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF and SEQUENTIAL are returned when there is no playlist; setRepeatMode is then
        // ignored.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean hasTrack() {
        // A stopped service may still hold its last item, but only a non-stopped one counts as
        // having a track.
        return state != State.Stopped && currentItem != null;
    }

    public boolean isStreaming() {
        return hasTrack() && currentItem.source.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The now-playing text: the current track's title. */
    public String getTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** In ms, or -1 when no track is prepared. */
    public int getPosition() {
        // Only Playing and Paused guarantee a prepared player; during Preparing the player exists
        // but is not yet prepared.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** In ms, or -1 when no track is prepared. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            // The broadcast carries the requested position and is sent as soon as the seek is
            // issued.
            broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /**
     * Resumes the paused track if it is the one asked for; otherwise starts that track, or the
     * current or first one when the index is not valid.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // For example, index -1 with a current index of 3 gives 3. With no valid current index it
        // falls back to 0, and on an empty playlist 0 is invalid too, so nothing plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Playback resumes only when paused on the same item; the existing player continues from
        // where it paused instead of being prepared again.
        if (state == State.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
        } else if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    private void pause() {
        // Only a playing track pauses; a pause during Preparing is ignored, so the track still
        // starts once prepared.
        if (isPlaying()) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        release();
        setState(State.Stopped);
    }

    /** Starts the playlist's current track, or stops when there is none. */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        // A null current item stops playback instead of building a player.
        if (item == null) {
            stop();
            return;
        }
        // The old player is released before the new one is made, so only one exists at a time.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Broadcasts go out in this order: state Preparing, then the new title, then the track
        // change.
        setState(State.Preparing);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle()));
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        try {
            if (item.isAsset()) {
                // Assets are opened relative to the playlist's folder; URLs and streams are passed
                // to MediaPlayer as they are.
                AssetFileDescriptor descriptor = getAssets().openFd(
                        Playlist.assetPath(playlist.folder, item.path));
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(item.path);
            }
            // Returns at once; onPrepared or onError follows later through the player's callbacks.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // For example, a startPosition of 30000 seeks 30 s in; it is then zeroed so later tracks
        // start at the beginning.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist == null) {
            stop();
            return;
        }
        // The playlist picks the following track; if none is left current, playCurrent stops.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
        // it.
        return true;
    }

    /** Stopped first, so the screens keep the error text as the title. */
    private void fail() {
        stop();
        // getTitle still reads the failed track, since stop() keeps currentItem.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.error_playing_track, getTitle())));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist is updated too, so AudioListAdapter rows follow the player's state.
            playlist.playerState = newState;
        }
        // The state travels as the enum's name, together with the player type from the last bind
        // or start intent.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private static Intent broadcast(String action) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
