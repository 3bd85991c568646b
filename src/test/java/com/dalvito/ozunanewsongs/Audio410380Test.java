/*
 * Drives Audio410380 through Robolectric; here the list comes from a playlist manager that
 * announces each of its steps by broadcast. The overridden filter() and received() keep those
 * broadcasts apart from the player states: the suffix of each manager action goes into
 * managerReplies, and everything else goes to the base state log. The first test checks the order
 * of those replies on a first launch, on a relaunch and on a refresh. The other tests tap rows,
 * buttons and menus, run queued work with host.run(), and check views, toasts, started intents,
 * dialogs and the audio service.
 */
package com.dalvito.ozunanewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of Audio410380, started as the manifest's launcher entry starts it; its list comes
 * through Audio410380_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio410380Test extends ScreenTest<Audio410380> {

    /**
     * The prefix shared by the manager's broadcast actions; received() strips it, so
     * managerReplies holds short names such as PLAYLIST_SAVED.
     */
    static final String MANAGER = "com.dalvito.ozunanewsongs.Audio410380.PlaylistManager.broadcast.";

    /**
     * Filled only by received(), in arrival order; tests clear it before each phase whose replies
     * they check.
     */
    final List<String> managerReplies = new ArrayList<>();

    public Audio410380Test() {
        super(Audio410380.class);
    }

    /** The player's states and the manager's replies. */
    @Override
    IntentFilter filter() {
        // Keeps the base filter's player actions and adds the four manager replies, so both kinds
        // of broadcast are delivered.
        IntentFilter filter = super.filter();
        for (String reply : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(MANAGER + reply);
        }
        return filter;
    }

    @Override
    void received(Intent intent) {
        // Routing by prefix keeps manager replies out of states; an action equal to MANAGER plus
        // "PLAYLIST_LOADED" is stored as "PLAYLIST_LOADED".
        if (intent.getAction().startsWith(MANAGER)) {
            managerReplies.add(intent.getAction().substring(MANAGER.length()));
        } else {
            super.received(intent);
        }
    }

    /**
     * Reads each row's title through row(i) in adapter order, with the count taken from the
     * adapter rather than from the views on screen.
     */
    List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void expandsThePlaylistFirstThenLoadsItAndRefreshesItOnRequest() throws Exception {
        // On a first launch the manager reports NOT_LOADED, then expands the playlist, then saves
        // it, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerReplies);
        assertEquals("Tone Playlist", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(Arrays.asList("Tone one", "Tone two", "Tone three", "Tone Radio"), rowTitles());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        // After the activity is destroyed and queued work has run, a reopen finds the saved list:
        // LOADED then SAVED, with no expansion, and the same four rows.
        controller.pause().stop().destroy();
        host.run();
        managerReplies.clear();
        open();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerReplies);
        assertEquals(Arrays.asList("Tone one", "Tone two", "Tone three", "Tone Radio"), rowTitles());

        managerReplies.clear();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Refresh swaps in a ProgressBar as the menu item's action view; host.run() finishes the
        // expansion and save, which removes it again.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerReplies);
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(Arrays.asList("Tone one", "Tone two", "Tone three", "Tone Radio"), rowTitles());
    }

    @Test
    public void tappedRowPlaysPausesResumesAndStops() {
        // Tapping the second row starts it; after host.run() the states are exactly Preparing then
        // Playing, and the total time reads 3:00.
        row(1).performClick();
        host.run();
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Tone two", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(row(1).isActivated() && row(1).isSelected());
        // Only the playing row is activated; the first row stays plain.
        assertFalse(row(0).isActivated());

        click(R.id.pause);
        assertEquals("Paused", states.get(2));
        assertTrue(shown(R.id.play));
        // After 500 ms of main-looper time in the paused state, the current-time label is hidden;
        // resuming shows it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(R.id.time_current));

        click(R.id.play);
        assertEquals("Playing", states.get(3));
        assertTrue(shown(R.id.pause));
        assertTrue(shown(R.id.time_current));

        // Stop is read from the last recorded state; it zeroes the clock and the seek bar and
        // empties the title instead of restoring "No track".
        menu(R.id.stop);
        assertEquals("Stopped", states.get(states.size() - 1));
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextPreviousAndSeekMovePlayback() {
        // Starts the first row so that next and prev have a current item to move from.
        row(0).performClick();
        host.run();
        click(R.id.next);
        assertEquals("Tone two", host.audioService().getCurrentItem().title);
        assertEquals("Tone two", text(R.id.track_title));
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertEquals("Tone one", host.audioService().getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true and 61000 ms; after host.run() the
        // service is at 61000, shown as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.run();
        assertEquals(61000, host.audioService().getPosition());
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesFollowButtonsAndMenuAndStay() throws Exception {
        // The play button's tint is the "on" color that the shuffle and repeat buttons take when
        // their mode is active.
        int iconColor = colorOf(R.id.play);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getShuffleMode());
        assertEquals(iconColor, colorOf(R.id.indicator_shuffle));

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));

        // Menu items set the modes directly instead of stepping through the button cycle.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        Playlist playlist = host.audioService().getPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
        assertTrue(iconColor != colorOf(R.id.indicator_shuffle));

        // With the activity destroyed and the playlist cleared, the reopened screen still has
        // ALL_TRACKS, SEQUENTIAL and the plain repeat icon, so both modes are kept outside that
        // playlist object.
        controller.pause().stop().destroy();
        host.audioService().setPlaylist(null);
        open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService().getPlaylist().shuffleMode);
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheTrackFromMenuAndRow() {
        row(0).performClick();
        host.run();
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone one", share.getStringExtra(Intent.EXTRA_TEXT));

        // Row 3 is the stream; its context-menu share names it even though nothing plays from it.
        contextMenu(3, "Share");
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone Radio", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAListedAssetShowsItsTags() {
        // The tags are keyed by the exact source string the app opens for this listed asset, so
        // the retriever shadow returns them and no status block appears.
        String source = host.assetSource("Audio410380/tone_2.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Generator");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        contextMenu(1, "Track info");
        assertEquals("Tone two", dialogText(R.id.title_text));
        assertEquals("Tone Generator", dialogText(R.id.artist_text));
        assertEquals("Placeholder Tones", dialogText(R.id.album_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals("The tones that more_tones.m3u lists", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsListeners() {
        // The stream's title adds its current song after a blank line, and the status block lists
        // listeners, peak, maximum and bitrate.
        contextMenu(3, "Track info");
        assertEquals("Tone Radio\n\nTone 440 Hz", dialogText(R.id.title_text));
        assertEquals("On air\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        assertEquals("A live tone from the stand-in stream server.", dialogText(R.id.description_text));
    }

    @Test
    public void failedStreamLookupToastsAndIsNotRepeated() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        // requests counts every request that reaches the server started by startNotFoundServer.
        HttpServer noStatusPage = startNotFoundServer(requests);
        try {
            contextMenu(3, "Track info");
            assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());

            // The count staying at 1 shows the failed lookup is not retried; the dialog falls back
            // to the row's own title.
            contextMenu(3, "Track info");
            assertEquals(1, requests.get());
            assertEquals("Tone Radio", dialogText(R.id.title_text));
            assertNull(dialogText(R.id.shoutcast_text));
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            noStatusPage.stop(0);
        }
    }

    @Test
    public void setsTrackAsRingtoneNotificationOrAlarmSound() {
        // With storage mounted and the write permission granted, the third tone is copied into the
        // public Ringtones directory as tone_3.wav.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(2, "Set as ringtone");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "tone_3.wav").length() > 0);

        // Without the write-settings grant the settings screen comes first
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies WRITE_SETTINGS, so the alarm request first shows a dialog and leaves
        // the alarm default unset.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextMenu(0, "Set as alarm sound");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // Confirming starts the write-settings screen for a result; granting the op and returning
        // RESULT_OK completes the pending alarm change.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        // The stream row is refused as a notification sound, and nothing is written.
        contextMenu(3, "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    @Config(qualifiers = "w320dp-h330dp")
    public void trackInfoTitleAndListPositionSurviveARotation() {
        // The small w320dp-h330dp screen cannot show all four rows, so scrolling to row 3 leaves a
        // first fully visible row above 0.
        row(1).performClick();
        host.run();
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
        layout.scrollToPosition(3);
        host.run();
        int firstRow = layout.findFirstCompletelyVisibleItemPosition();
        assertTrue(firstRow > 0);
        contextMenu(3, "Track info");
        Dialog before = ShadowDialog.getLatestDialog();

        // recreate() replaces the activity, so screen is fetched again before any lookup.
        controller.recreate();
        screen = controller.get();
        host.run();
        // Robolectric's Activity keeps no managed dialogs: bring the shown one back as Android does
        screen.showDialog(2);
        // A new dialog object with the same stream title shows it was rebuilt; the playing track
        // and the first visible row also carry over.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals("Tone Radio\n\nTone 440 Hz", dialogText(R.id.title_text));
        assertEquals("Tone two", text(R.id.track_title));
        layout = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
        assertEquals(firstRow, layout.findFirstCompletelyVisibleItemPosition());
    }
}
