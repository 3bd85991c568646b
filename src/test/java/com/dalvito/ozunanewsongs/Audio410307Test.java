/*
 * Runs the player, sharing, track-info, ringtone and rotation checks against a screen whose list
 * comes from a playlist that is expanded and saved to Audio410307_playlist.json in the app's
 * files. Further tests follow the PlaylistManager status and that file across reopening and
 * refresh. Another checks that playing on Audio255532 leaves this screen's file, status and
 * highlight alone.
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
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of Audio410307, started as the manifest's launcher entry starts it. Its track list has
 * a playlist entry, so the list comes through Audio410307_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio410307Test extends ScreenTest<Audio410307> {

    public Audio410307Test() {
        super(Audio410307.class);
    }

    /** Opens the screen again, with a service that has no playlist, so the screen hands it its own. */
    void reopen() throws Exception {
        controller.pause().stop().destroy();
        // Lets the closed screen's queued work finish before the service's playlist is cleared.
        host.run();
        host.audioService().setPlaylist(null);
        open();
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    File savedPlaylist() {
        // getFileStreamPath names a file in the app's private files directory, which the tests
        // read and edit directly.
        return host.app.getFileStreamPath("Audio410307_playlist.json");
    }

    @Test
    public void firstOpenExpandsAndSavesNextOpenLoadsRefreshExpandsAgain() throws Exception {
        assertEquals("More Tones", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(Arrays.asList("First Tone", "Second Tone", "Third Tone", "Tone Station"),
                Arrays.asList(rowTitle(0), rowTitle(1), rowTitle(2), rowTitle(3)));
        // The first open ends in SAVED, once the list has been expanded and written.
        assertEquals(PlaylistStatus.SAVED, Audio410307_PlaylistManager.getStatus(host.app));

        controller.pause().stop().destroy();
        host.run();
        File saved = savedPlaylist();
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The edited title appears after reopening and the count stays at 4. So the next open
        // reads the saved file rather than rebuilding the list.
        Files.write(saved.toPath(), json.replace("Second Tone", "Saved Tone").getBytes(StandardCharsets.UTF_8));
        open();
        assertEquals("Saved Tone", rowTitle(1));
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Refresh rebuilds the list and overwrites the edited title in both the list and the file.
        menu(R.id.refresh);
        assertEquals("Second Tone", rowTitle(1));
        assertEquals(PlaylistStatus.SAVED, Audio410307_PlaylistManager.getStatus(host.app));
        assertFalse(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("Saved Tone"));
    }

    @Test
    public void tappedRowPlaysPausesResumesAndStops() {
        row(1).performClick();
        host.run();
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Second Tone", text(R.id.track_title));
        // The service's playlist carries this screen's folder, which asset paths are resolved
        // under.
        assertEquals("Audio410307", host.audioService().getPlaylist().folder);
        assertTrue(shown(R.id.pause));
        assertTrue(row(1).isActivated());

        click(R.id.pause);
        assertEquals("Paused", states.get(2));
        assertTrue(shown(R.id.play));

        click(R.id.play);
        assertEquals(AudioService.State.Playing, host.audioService().getState());
        assertTrue(shown(R.id.pause));

        menu(R.id.stop);
        assertEquals("Stopped", states.get(states.size() - 1));
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextPreviousAndSeekMovePlayback() {
        row(0).performClick();
        host.run();
        click(R.id.next);
        assertEquals("Second Tone", host.audioService().getCurrentItem().title);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertEquals("First Tone", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.run();
        assertEquals(61000, host.audioService().getPosition());
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatOverrideTheSavedPlaylistsModes() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getRepeatMode());

        reopen();
        // After reopening with a cleared service, shuffle and repeat-all come back.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getShuffleMode());
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable())
                        .getCreatedFromResId());
        // Turning both off and reopening shows that the off modes are kept as well.
        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_off);
        reopen();
        Playlist playlist = host.audioService().getPlaylist();
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
    }

    @Test
    public void sharesTheTrackFromMenuAndRow() {
        row(1).performClick();
        host.run();
        menu(R.id.share);
        assertEquals("Listening to Second Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(3, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone Station", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAListedAssetShowsItsTags() {
        // Row 1 is the listed asset tone_2.wav under this screen's folder.
        String source = host.assetSource("Audio410307/tone_2.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Generator");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        contextMenu(1, "Track info");
        assertEquals("Second Tone", dialogText(R.id.title_text));
        assertEquals("Tone Generator", dialogText(R.id.artist_text));
        assertEquals("Placeholder Tones", dialogText(R.id.album_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsListeners() {
        contextMenu(3, "Track info");
        assertEquals("Tone Station\n\nTone 440 Hz", dialogText(R.id.title_text));
        assertEquals("On air\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
    }

    @Test
    public void failedStreamLookupToastsAndIsNotRepeated() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        HttpServer noStatusPage = startNotFoundServer(requests);
        try {
            contextMenu(3, "Track info");
            assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());

            contextMenu(3, "Track info");
            // The second lookup sends no request and the dialog shows only the plain title.
            assertEquals(1, requests.get());
            assertEquals("Tone Station", dialogText(R.id.title_text));
        } finally {
            noStatusPage.stop(0);
        }
    }

    @Test
    public void setsTrackAsRingtoneNotificationOrAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Rows 0 to 2 are files, so every sound type succeeds here, unlike the stream row.
        contextMenu(1, "Set as ringtone");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "tone_2.wav").length() > 0);
        contextMenu(0, "Set as alarm sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        contextMenu(2, "Set as notification sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    @Config(qualifiers = "w320dp-h330dp")
    public void trackInfoTitleAndListPositionSurviveARotation() {
        row(1).performClick();
        host.run();
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
        layout.scrollToPosition(3);
        host.run();
        int firstRow = layout.findFirstCompletelyVisibleItemPosition();
        assertTrue(firstRow > 0);
        contextMenu(3, "Track info");
        Dialog before = ShadowDialog.getLatestDialog();

        controller.recreate();
        screen = controller.get();
        host.run();
        // Robolectric's Activity keeps no managed dialogs: bring the shown one back as Android does
        screen.showDialog(2);
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals("Tone Station\n\nTone 440 Hz", dialogText(R.id.title_text));
        assertEquals("Second Tone", text(R.id.track_title));
        layout = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
        assertEquals(firstRow, layout.findFirstCompletelyVisibleItemPosition());
        // The row titles after the rebuild are still those of the expanded list.
        assertEquals("Third Tone", rowTitle(2));
    }

    @Test
    public void itsPlaylistAndStatusStayItsOwn() throws Exception {
        // Closing this screen first lets the other screen play on its own.
        controller.pause().stop().destroy();
        ActivityController<Audio255532> other = host.launch(Audio255532.class);
        ((RecyclerView) other.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();
        other.pause().stop().destroy();
        host.run();
        // Playing on Audio255532 stored no status and saved no file for that screen.
        assertEquals(PlaylistStatus.UNKNOWN, Audio255532_PlaylistManager.readStatus(host.app));
        assertFalse(host.app.getFileStreamPath("Audio255532_playlist.json").exists());

        open();
        assertEquals(PlaylistStatus.SAVED, Audio410307_PlaylistManager.getStatus(host.app));
        assertEquals(Arrays.asList("First Tone", "Second Tone", "Third Tone", "Tone Station"),
                Arrays.asList(rowTitle(0), rowTitle(1), rowTitle(2), rowTitle(3)));
        // The service still plays the other screen's track, and no row in this list is highlighted
        // for it.
        assertFalse(row(0).isActivated());
        assertEquals("Morning Tone", host.audioService().getCurrentItem().title);
        // The saved file still holds this screen's own tracks.
        assertTrue(new String(Files.readAllBytes(savedPlaylist().toPath()), StandardCharsets.UTF_8).contains("Third Tone"));
    }
}
