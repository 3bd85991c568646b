/*
 * Runs the same load, expand, save and cancel checks against four playlist manager services, one
 * test run per screen name. Each test sends the manager an intent through a Robolectric service
 * controller, collects the manager's local broadcasts with the receiver registered in setUp, and
 * checks the playlist and status the manager keeps. The switch helpers map the screen name to that
 * manager's class and its static accessors, whose names differ between managers. The current
 * playlist is reached through static methods, so setUp clears it before each test.
 */
package com.dalvito.ozunanewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The four playlist managers, each started with its own intents; results are read from their
 * broadcasts and their stored status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extra keys share one prefix for all managers; only actions and broadcasts carry the screen
     * name.
     */
    static final String EXTRA = "com.dalvito.ozunanewsongs.PlaylistManager.extra.";
    /**
     * Kept in the app's private files directory and found there through getFileStreamPath.
     */
    static final String FILE = "test_playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers()
    {
        // One row per manager; the name pattern puts the screen name into each test's name.
        return Arrays.asList(new Object[][] {{"Audio255532"}, {"Audio410307"}, {"Audio410329"}, {"Audio410380"}});
    }

    final String screen;
    final String prefix;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver from setUp; start() clears it before each intent.
     */
    final List<Intent> received = new ArrayList<>();
    ServiceController<? extends IntentService> controller;

    public PlaylistManagerTest(String screen)
    {
        this.screen = screen;
        // For "Audio255532" the prefix is
        // "com.dalvito.ozunanewsongs.Audio255532.PlaylistManager.", so action("LOAD") is that
        // prefix plus "action.LOAD" and a successful load answers with that prefix plus
        // "broadcast.PLAYLIST_LOADED".
        this.prefix = "com.dalvito.ozunanewsongs." + screen + ".PlaylistManager.";
    }

    @Before
    public void setUp()
    {
        // The playlist outlives a test through the manager's static accessors, so it is cleared
        // here; the error tests rely on starting with none.
        setCurrent(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A filter must list every category an intent carries, so this lets broadcasts sent with
        // the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        // create() runs the manager's onCreate once; each intent is then delivered by start().
        controller = Robolectric.buildService(managerClass()).create();
    }

    Class<? extends IntentService> managerClass()
    {
        switch (screen)
        {
            case "Audio255532": return Audio255532_PlaylistManager.class;
            case "Audio410307": return Audio410307_PlaylistManager.class;
            case "Audio410329": return Audio410329_PlaylistManager.class;
            // The four parameters are the only names used, so the default branch stands for
            // Audio410380.
            default: return Audio410380_PlaylistManager.class;
        }
    }

    Playlist current()
    {
        switch (screen)
        {
            case "Audio255532": return Audio255532_PlaylistManager.getCurrentPlaylist();
            case "Audio410307": return Audio410307_PlaylistManager.getSharedPlaylist();
            case "Audio410329": return Audio410329_PlaylistManager.getCurrentPlaylist();
            default: return Audio410380_PlaylistManager.getCurrentPlaylist();
        }
    }

    void setCurrent(Playlist playlist)
    {
        switch (screen)
        {
            case "Audio255532": Audio255532_PlaylistManager.setCurrentPlaylist(playlist); break;
            case "Audio410307": Audio410307_PlaylistManager.setSharedPlaylist(playlist); break;
            case "Audio410329": Audio410329_PlaylistManager.setCurrentPlaylist(playlist); break;
            default: Audio410380_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    /** Read from the application, another component than the manager. */
    PlaylistStatus status()
    {
        switch (screen)
        {
            case "Audio255532": return Audio255532_PlaylistManager.readStatus(app);
            case "Audio410307": return Audio410307_PlaylistManager.getStatus(app);
            case "Audio410329": return Audio410329_PlaylistManager.readStatus(app);
            default: return Audio410380_PlaylistManager.readStatus(app);
        }
    }

    /**
     * True while the manager reports any of its work running; Audio410329 names its two checks
     * differently.
     */
    boolean busy()
    {
        switch (screen)
        {
            case "Audio255532": return Audio255532_PlaylistManager.isLoadingOrExpanding(app)
                    || Audio255532_PlaylistManager.isSavingOrExpanding(app);
            case "Audio410307": return Audio410307_PlaylistManager.isLoadingOrExpanding(app)
                    || Audio410307_PlaylistManager.isSavingOrExpanding(app);
            case "Audio410329": return Audio410329_PlaylistManager.isLoading(app)
                    || Audio410329_PlaylistManager.isBusy(app);
            default: return Audio410380_PlaylistManager.isLoadingOrExpanding(app)
                    || Audio410380_PlaylistManager.isSavingOrExpanding(app);
        }
    }

    Intent action(String name)
    {
        return new Intent(prefix + "action." + name);
    }

    /** Starts the manager with the intent and waits for that many broadcasts. */
    List<Intent> start(Intent intent, int broadcasts) throws InterruptedException
    {
        // Cleared so only broadcasts answering this intent are counted.
        received.clear();
        controller.withIntent(intent).startCommand(0, 1);
        // The manager works off the main thread, so the loop sleeps to let it run and idles the
        // main looper to deliver its broadcasts; 500 tries of 10 ms give it about five seconds.
        for (int i = 0; i < 500 && received.size() < broadcasts; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails on too many broadcasts as well as too few.
        assertEquals(broadcasts, received.size());
        // A copy, so a later start() clearing the list leaves the caller's results intact.
        return new ArrayList<>(received);
    }

    Intent load(String filename, long maxAge) throws InterruptedException
    {
        // A load answers with exactly one broadcast, whether it loaded, found nothing usable, or
        // failed.
        return start(action("LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge), 1).get(0);
    }

    /** The shell a screen hands its manager before expanding. */
    Playlist shell()
    {
        // A playlist with a key and an owner but no tracks; the owner is the screen name, which
        // the manager reports back as the playlist id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio410380/playlist_test";
        builder.ownerName = screen;
        return builder.build();
    }

    Intent expand(boolean save)
    {
        // Passes resource ids of the track arrays, not the arrays; with save set, the manager
        // sends PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio410380_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio410380_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio410380_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio410380_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    String errorStatus(Intent intent)
    {
        // Fails unless the broadcast is the ERROR one, then gives its status text.
        assertEquals(prefix + "broadcast.ERROR", intent.getAction());
        return intent.getStringExtra(EXTRA + "STATUS");
    }

    /** Saves a playlist of the screen's expanded tracks and dates the file at savedTime. */
    Playlist saved(long savedTime) throws Exception
    {
        // Built from the same arrays and folder that expand() names, so a manager's results can be
        // compared with it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app, screen, "Audio410380/playlist_test");
        expander.folder = "Audio410380";
        Playlist playlist = expander.expand(app.getResources().getStringArray(R.array.Audio410380_track_files),
                app.getResources().getStringArray(R.array.Audio410380_track_titles),
                app.getResources().getStringArray(R.array.Audio410380_track_descriptions),
                app.getResources().getStringArray(R.array.Audio410380_track_types)).build();
        // After saving, the file's savedTime field is rewritten, so each test sets how old the
        // manager finds the file.
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Files.write(file.toPath(), json.put("savedTime", savedTime).toString().getBytes("UTF-8"));
        return playlist;
    }

    @Test
    public void loadsASavedPlaylist() throws Exception
    {
        // A day old, then loaded with a maximum age of 0: the load succeeds and the status is
        // fresh, so 0 sets no age limit.
        Playlist playlist = saved(System.currentTimeMillis() - 86400000L);

        Intent loaded = load(FILE, 0L);

        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(screen, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(current().isSamePlaylist(playlist));
        assertTrue(current().matchesPlaylist(playlist));
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(busy());
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws Exception
    {
        // Sixty seconds old against a limit of 1000 ms is stale.
        saved(System.currentTimeMillis() - 60000L);
        Intent stale = load(FILE, 1000L);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A file dated a minute ahead is stale even under a day's limit, so a savedTime in the
        // future is refused.
        saved(System.currentTimeMillis() + 60000L);
        assertEquals("STALE", load(FILE, 86400000L).getStringExtra(EXTRA + "STATUS"));

        assertEquals("NOT_FOUND", load("missing.json", 0L).getStringExtra(EXTRA + "STATUS"));

        // A load with no filename is an error rather than a miss: it leaves no playlist and stores
        // ERROR_LOADING.
        assertEquals("ERROR_LOADING", errorStatus(start(action("LOAD"), 1).get(0)));
        assertNull(current());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() throws Exception
    {
        setCurrent(shell());
        // The player holds the shell before expansion, so the test can see whether it is handed
        // the expanded playlist.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(current());

        // Two broadcasts, expanded first and saved second, because saving after expanding was
        // asked for.
        List<Intent> results = start(expand(true), 2);

        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", results.get(0).getAction());
        assertEquals(screen, results.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", results.get(1).getAction());
        Playlist expanded = current();
        // Expansion leaves no item whose source is the playlist track type.
        for (int i = 0; i < expanded.size(); i++)
        {
            assertFalse(expanded.getItem(i).source == AudioItem.TrackType.PLAYLIST);
        }
        assertEquals("Tone one", expanded.getItem(0).title);
        assertEquals("tone_2.wav", expanded.getItem(1).path);
        assertEquals("Tone three", expanded.getItem(2).title);
        assertEquals("Audio410380", expanded.folder);
        assertTrue(expanded.getItem(2).isAsset());
        assertEquals(PlaylistStatus.SAVED, status());
        // The player on that playlist takes the expanded one
        shadowOf(Looper.getMainLooper()).idle();
        // The player must hold the very instance the manager now keeps.
        assertSame(expanded, player.getPlaylist());
        // Destroyed by hand because it was built outside any controller the test tears down.
        player.onDestroy();

        // Clearing and reloading checks that the file written after expansion matches the expanded
        // playlist.
        setCurrent(null);
        load(FILE, 0L);
        assertTrue(current().isSamePlaylist(expanded));
        assertTrue(current().matchesPlaylist(expanded));
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() throws Exception
    {
        // setUp left no current playlist, so there is nothing to expand.
        assertEquals("ERROR_EXPANDING", errorStatus(start(expand(false), 1).get(0)));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception
    {
        // With no current playlist the save fails; once the shell is current the same intent
        // succeeds.
        assertEquals("ERROR_SAVING", errorStatus(start(action("SAVE").putExtra(EXTRA + "FILENAME", FILE), 1).get(0)));

        setCurrent(shell());
        Intent saved = start(action("SAVE").putExtra(EXTRA + "FILENAME", FILE), 1).get(0);

        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", saved.getAction());
        // The saved broadcast echoes the filename it was given.
        assertEquals(FILE, saved.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception
    {
        saved(System.currentTimeMillis());
        // The cancel arrives with nothing running, yet the next load and the next expand are both
        // reported cancelled, so the manager keeps it for each kind of work.
        controller.withIntent(action("CANCEL")).startCommand(0, 1);
        assertEquals("CANCELLED_LOADING", errorStatus(load(FILE, 0L)));
        assertNull(current());

        // Cancelled before it starts, the expansion is reported cancelled, once.
        setCurrent(shell());
        assertEquals("CANCELLED_EXPANDING", errorStatus(start(expand(false), 1).get(0)));
        // The cancelled expansion leaves the shell without tracks.
        assertEquals(0, current().size());
    }
}
