/*
 * Checks Playlist on its own: how next and previous move under each repeat mode, that shuffle
 * visits every track once before the end, and that saving to JSON and loading back keeps tracks
 * and settings. Every test builds the same three URL tracks through the builder.
 */
package com.dalvito.ozunanewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    final Context context = RuntimeEnvironment.getApplication();

    /** Three url tracks, a.mp3, b.mp3 and c.mp3. */
    Playlist threeTracks()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Test/playlist";
        builder.ownerName = "Test";
        // Four parallel arrays, one entry per track: paths, titles, descriptions and track types.
        builder.add(new String[] {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"url", "url", "url"});
        return builder.build();
    }

    @Test
    public void nextAndPreviousAtBothEndsFollowTheRepeatMode()
    {
        Playlist playlist = threeTracks();
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        // Repeat off: advancing past the last track gives -1, and previous on the first stays at
        // 0.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // Repeat all: index 2 wraps forward to 0, and 0 wraps back to 2.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat one: a completed track replays at 2, while previous and a manual advance still
        // move, 2 to 1 and back to 2; previous at 0 stays at 0.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnce()
    {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // Three manual advances after shuffling land on three different indices, none of them -1;
        // the fourth ends the playlist.
        for (int i = 0; i < playlist.size(); i++)
        {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(3, played.size());
        assertFalse(played.contains(-1));
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void jsonRoundTripKeepsTracksModesFolderAndIndex() throws Exception
    {
        Playlist playlist = threeTracks();
        playlist.folder = "Test";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        new Playlist.PlaylistLoader(playlist).save(context, "round_trip.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        long before = System.currentTimeMillis();
        // The loader's timestamp is the save time read from the file, so it is no later than
        // before and within a minute of it.
        loader.load(context, "round_trip.json");
        Playlist loaded = loader.createPlaylist(context);

        assertTrue(loader.timestamp <= before && before - loader.timestamp < 60000);
        assertTrue(loaded.isSamePlaylist(playlist));
        assertTrue(loaded.matchesPlaylist(playlist));
        // Index 1 was current when saved, so its track B is current after loading.
        assertEquals("B", loaded.getCurrentItem().title);
        assertEquals("Test", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The "url" type string comes back as TrackType.URL.
        assertEquals(AudioItem.TrackType.URL, loaded.getItem(2).source);

        try
        {
            // A missing file throws FileNotFoundException instead of leaving an empty loader.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        }
        catch (FileNotFoundException expected)
        {
        }
    }
}
