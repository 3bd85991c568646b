/*
 * Each test acts on the screen that the ScreenTest base opens, using its helpers for rows,
 * buttons, menus, context menus and dialog fields. It then checks both the views and the
 * AudioService held by host. host.run() follows each action whose effects are checked only
 * afterwards. The states list records the service's state names in order, so tests can assert
 * exact transitions. Rows 0 and 1 are asset files and row 2 is a live stream.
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
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of Audio255532, started as the manifest's launcher entry starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio255532Test extends ScreenTest<Audio255532> {

    public Audio255532Test() {
        super(Audio255532.class);
    }

    @Test
    public void opensWithTitleTracksAndIdleControls() {
        assertEquals("Tones", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Morning Tone", ((TextView) row(0).findViewById(R.id.title)).getText());
        assertEquals("Evening Tone", ((TextView) row(1).findViewById(R.id.title)).getText());
        assertEquals("Tone Radio", ((TextView) row(2).findViewById(R.id.title)).getText());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void tappedRowPlaysPausesResumesAndStops() {
        // The tap starts playback; both state changes are recorded only after host.run.
        row(1).performClick();
        host.run();
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Evening Tone", text(R.id.track_title));
        // "3:00" is the duration the service reports for this track, formatted to minutes and
        // seconds.
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // The playing row is both activated and selected, while the other rows lose their
        // activation.
        assertTrue(row(1).isActivated() && row(1).isSelected());
        assertFalse(row(0).isActivated());

        click(R.id.pause);
        assertEquals("Paused", states.get(2));
        assertTrue(shown(R.id.play));
        // While paused, the current time is hidden within 500 ms; resuming shows it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(R.id.time_current));

        click(R.id.play);
        assertEquals("Playing", states.get(3));
        assertEquals(AudioService.State.Playing, host.audioService().getState());
        assertTrue(shown(R.id.pause));
        assertTrue(shown(R.id.time_current));

        // Stop resets the bar to the play button, zero time and zero seek position. It leaves an
        // empty title, not the "No track" text of a fresh screen.
        menu(R.id.stop);
        assertEquals("Stopped", states.get(states.size() - 1));
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextPreviousAndSeekMovePlayback() {
        row(0).performClick();
        host.run();
        // Next and previous move both the service's current item and the highlighted row.
        click(R.id.next);
        assertEquals("Evening Tone", host.audioService().getCurrentItem().title);
        assertEquals("Evening Tone", text(R.id.track_title));
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertEquals("Morning Tone", host.audioService().getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts like a drag to 61000 ms, which shows as
        // "1:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.run();
        assertEquals(61000, host.audioService().getPosition());
        assertEquals("1:01", text(R.id.time_current));

        // Without a service playlist only the highlight moves
        menu(R.id.stop);
        host.audioService().setPlaylist(null);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        // The service still has no playlist, so next did not hand it one.
        assertNull(host.audioService().getPlaylist());
    }

    @Test
    public void shuffleAndRepeatModesFollowButtonsAndMenuAndStay() throws Exception {
        // The play icon's colour is the reference for an indicator that is switched on.
        int iconColor = colorOf(R.id.play);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getShuffleMode());
        assertEquals(iconColor, colorOf(R.id.indicator_shuffle));

        // One tap on the repeat indicator, starting from the screen's initial mode, gives
        // ONE_TRACK and the repeat-one icon.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));

        // Menu items set the same modes as the buttons. ALL_TRACKS shows the plain repeat icon in
        // the active colour, and shuffle off gives its indicator a different colour.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        Playlist playlist = host.audioService().getPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
        assertEquals(iconColor, colorOf(R.id.indicator_repeat));
        assertTrue(iconColor != colorOf(R.id.indicator_shuffle));

        // Destroying the screen and clearing the service's playlist makes the reopened screen hand
        // over a new one. ALL_TRACKS coming back shows that the choice outlives both the screen
        // and the service's playlist.
        controller.pause().stop().destroy();
        host.audioService().setPlaylist(null);
        open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getPlaylist().repeatMode);
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
        assertEquals(iconColor, colorOf(R.id.indicator_repeat));
        // From ALL_TRACKS a single tap turns repeat off.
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
        assertEquals("Listening to Morning Tone", share.getStringExtra(Intent.EXTRA_TEXT));

        // The context menu shares the row's track even while a different track is playing.
        contextMenu(2, "Share");
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone Radio", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // Tags are registered for the exact data source the retriever gets for this asset, as
        // host.assetSource builds it.
        String source = host.assetSource("Audio255532/evening.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Generator");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        row(1).performLongClick();
        host.run();
        // The first item of the long-click dialog is track info. A progress dialog shows while the
        // tags are read, and the info dialog appears only after host.run.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.run();
        assertEquals("Evening Tone", dialogText(R.id.title_text));
        assertEquals("Tone Generator", dialogText(R.id.artist_text));
        assertEquals("Placeholder Tones", dialogText(R.id.album_text));
        assertEquals("2024", dialogText(R.id.year_text));
        // A file track has no listener text.
        assertNull(dialogText(R.id.shoutcast_text));
        assertTrue(dialogText(R.id.description_text).startsWith("Half a second of E"));

    }

    @Test
    public void trackInfoOfAStreamShowsItsListeners() {
        // For the stream, the title field adds the status page's song title after a blank line.
        // The listener block shows "On air" for a non-zero online field, followed by the current,
        // unique, peak and max listener counts and the bitrate.
        contextMenu(2, "Track info");
        assertEquals("Tone Radio\n\nTone 440 Hz", dialogText(R.id.title_text));
        assertEquals("On air\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        assertEquals("A live tone from the stand-in stream server.", dialogText(R.id.description_text));
    }

    @Test
    public void failedStreamLookupToastsAndIsNotRepeated() throws Exception {
        // The counter records how many status-page requests reach the server that answers without
        // a page.
        final AtomicInteger requests = new AtomicInteger();
        HttpServer noStatusPage = startNotFoundServer(requests);
        try {
            contextMenu(2, "Track info");
            assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());

            contextMenu(2, "Track info");
            // The second lookup sends no request; the dialog opens at once with just the plain
            // title and no listener block.
            assertEquals(1, requests.get());
            assertEquals("Tone Radio", dialogText(R.id.title_text));
            assertNull(dialogText(R.id.shoutcast_text));
        } finally {
            noStatusPage.stop(0);
        }
    }

    @Test
    public void setsTrackAsRingtoneNotificationOrAlarmSound() {
        // Copying into public storage needs a mounted state and the storage permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, "Set as ringtone");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        // The copy keeps the asset's own file name.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "morning.wav").length() > 0);

        // Without the write-settings grant the settings screen comes first
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS set to errored, choosing the alarm sound sets nothing and first
        // asks, through a dialog whose positive button opens the settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextMenu(1, "Set as alarm sound");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Granting the setting and returning RESULT_OK lets the pending alarm request complete.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        contextMenu(2, "Set as notification sound");
        // A stream is refused before any copy, so the notification default stays unset.
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    @Config(qualifiers = "w320dp-h330dp")
    public void trackInfoTitleAndListPositionSurviveARotation() {
        row(1).performClick();
        host.run();
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
        layout.scrollToPosition(2);
        host.run();
        int firstRow = layout.findFirstCompletelyVisibleItemPosition();
        // A first fully visible row above 0 shows that the list really scrolled.
        assertTrue(firstRow > 0);
        contextMenu(2, "Track info");
        Dialog before = ShadowDialog.getLatestDialog();

        // recreate rebuilds the activity as a rotation does, so the new instance must be taken
        // from the controller.
        controller.recreate();
        screen = controller.get();
        host.run();
        // Robolectric's Activity keeps no managed dialogs: bring the shown one back as Android does
        screen.showDialog(2);
        // A different dialog object showing the same text shows that the title came from saved
        // state, not from the old dialog.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals("Tone Radio\n\nTone 440 Hz", dialogText(R.id.title_text));
        assertEquals("Evening Tone", text(R.id.track_title));
        layout = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
        // The rebuilt list returns to the same first fully visible row.
        assertEquals(firstRow, layout.findFirstCompletelyVisibleItemPosition());
    }
}
