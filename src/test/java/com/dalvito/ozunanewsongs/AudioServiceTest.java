/*
 * Exercises AudioService under Robolectric with a three-tone asset playlist. ShadowMediaPlayer
 * makes every source report a one-second duration, so playback time advances only as the main
 * looper is idled. setUp builds the service, reaches the instance through its binder and sets the
 * playlist. send delivers a command through the service controller, clearing the recorded
 * broadcasts first and idling afterwards, so states() and last() report only what that command
 * caused. Tests cover play, pause, stop, seek, next and previous under each repeat mode, track
 * end, an unplayable track and playlist replacement.
 */
package com.dalvito.ozunanewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    static final String PREFIX = "com.dalvito.ozunanewsongs.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();
    ServiceController<AudioService> controller;
    AudioService service;
    Playlist playlist;

    @Before
    public void setUp()
    {
        // The host's part: every data source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"})
        {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // onBind gets a START intent with PLAYER_TYPE 0. The tests reach the service through
        // serviceRef, which playsTheTrackAskedFor checks is the controller's own instance.
        AudioBinder<?> binder = (AudioBinder<?>) controller.get().onBind(
                new Intent(PREFIX + "audio.action.START").putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        service = (AudioService) binder.serviceRef.get();
        playlist = tones();
        service.setPlaylist(playlist);
    }

    /** Three asset tones in the folder Audio410380. */
    Playlist tones()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio410380/playlist_test";
        builder.ownerName = "Audio410380";
        builder.add(new String[] {"tone_1.wav", "tone_2.wav", "tone_3.wav"},
                new String[] {"Tone one", "Tone two", "Tone three"}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "asset"});
        return builder.build();
    }

    void send(String action)
    {
        send(new Intent(action));
    }

    void send(Intent intent)
    {
        received.clear();
        // The command goes through the controller with start id 1; the idle afterwards runs the
        // preparation and playback callbacks.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void play(int index)
    {
        // The play action carries TRACK_INDEX; sent while paused, the same action resumes at the
        // paused position, as the pause test shows.
        send(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", index));
    }

    List<String> states()
    {
        List<String> states = new ArrayList<>();
        for (Intent intent : received)
        {
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction()))
            {
                // Collects the STATE extra of each STATE_CHANGED in arrival order, for example
                // Preparing then Playing.
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        return states;
    }

    Intent last(String broadcast)
    {
        Intent found = null;
        for (Intent intent : received)
        {
            if ((PREFIX + "broadcast." + broadcast).equals(intent.getAction()))
            {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsTheTrackAskedFor()
    {
        assertSame(controller.get(), service);

        play(1);

        // A fresh play goes through Preparing before Playing, and the playlist itself records the
        // index and the player state.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Tone two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, playlist.playerState);
        assertEquals("tone_2.wav", service.getCurrentItem().path);
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void pauseThenPlayResumesAtTheSamePlaceAndStopStops()
    {
        play(0);
        // 300 ms of looper time while playing moves the position to at least 300; a further 300 ms
        // while paused must leave it unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send(service.getPauseAction());
        assertEquals(Arrays.asList("Paused"), states());
        int position = service.getPosition();
        assertTrue(position >= 300);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        play(0);
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals(position, service.getPosition());

        send(service.getStopAction());
        assertEquals(Arrays.asList("Stopped"), states());
        assertFalse(service.hasTrack());
        // After a stop there is no track, and the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        play(2);
        // From the last track, next under the playlist's initial repeat mode stops instead of
        // wrapping.
        send(service.getNextAction());
        assertEquals(Arrays.asList("Stopped"), states());

        // ALL_TRACKS wraps both ways: next goes from index 2 to 0, and previous goes from 0 back
        // to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(2);
        send(service.getNextAction());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Tone one", service.getTitle());
        send(service.getPreviousAction());
        assertEquals("Tone three", service.getTitle());

        // Under ONE_TRACK, previous still moves from index 2 to 1. After that, 1100 ms passes the
        // one-second end, and index 1 is prepared and played again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPreviousAction());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(1, playlist.getCurrentIndex());
        received.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void seekToMovesThePosition()
    {
        play(0);
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, service.getPosition());
        // The last broadcast after seeking carries SEEK_POSITION 500; -1 is read if the extra is
        // absent.
        assertEquals(500, received.get(received.size() - 1).getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void aFinishedTrackAdvances()
    {
        play(0);
        received.clear();
        // 1100 ms passes the one-second duration, so the track ends and the next index is prepared
        // and played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnErrorAndStops()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio410380/broken";
        // missing.wav cannot be prepared, so playback goes from Preparing straight to Stopped, and
        // ERROR carries error_playing_track formatted with the title Lost.
        builder.add(new String[] {"missing.wav"}, new String[] {"Lost"}, new String[] {""}, new String[] {"asset"});
        service.setPlaylist(builder.build());

        play(0);

        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertEquals(app.getString(R.string.error_playing_track, "Lost"),
                last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void takesTheNewInstanceOfItsPlaylistFromTheManagers()
    {
        play(1);
        // onPlaylistLoaded gets a list under another name, and onPlaylistExpanded gets one built
        // like the playing list. The service ends on expanded, carrying over index 1 and the
        // Playing state.
        Playlist other = tones();
        other.name = "Audio410380/other";
        AudioService.onPlaylistLoaded(other);
        Playlist expanded = tones();
        AudioService.onPlaylistExpanded(expanded);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(expanded, service.getPlaylist());
        assertEquals(1, expanded.getCurrentIndex());
        assertEquals(AudioService.State.Playing, expanded.playerState);
    }
}
