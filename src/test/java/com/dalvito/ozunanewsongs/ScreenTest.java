/*
 * Base for each screen's tests, typed by the screen class. setUp builds a new ScreenHost, starts
 * the stream server, registers the state receiver and opens the screen; tearDown unregisters the
 * receiver and stops the host. The helpers tap, open menus and read views, each calling host.run()
 * so the work they set off is done before the test checks. The two tests here run for every
 * subclass.
 */
package com.dalvito.ozunanewsongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the screens' tests share: the screen started as its launcher entry starts it, the player
 * states it is told of, the taps, menus and reads of its views, and the tests every screen runs.
 */
abstract class ScreenTest<T extends Activity> {

    final Class<T> screenClass;
    ScreenHost host;
    ActivityController<T> controller;
    T screen;
    /**
     * The STATE extra of each state broadcast, in arrival order.
     */
    final List<String> states = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Goes through received(), so a subclass can change what is kept together with
            // filter().
            received(intent);
        }
    };

    ScreenTest(Class<T> screenClass) {
        this.screenClass = screenClass;
    }

    /** The broadcasts the test hears: the player's state changes. */
    IntentFilter filter() {
        IntentFilter filter = new IntentFilter("com.dalvito.ozunanewsongs.broadcast.STATE_CHANGED");
        // A filter must list every category an intent carries, so broadcasts with the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    void received(Intent intent) {
        states.add(intent.getStringExtra("com.dalvito.ozunanewsongs.extra.STATE"));
    }

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        host.startStreamServer();
        // Registered before the screen opens, so the states of its launch are heard.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter());
        open();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is one for the whole JVM, so the receiver is removed to keep it
        // from hearing the next test.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        host.stop();
    }

    void open() throws Exception {
        controller = host.launch(screenClass);
        screen = controller.get();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** Long-presses the row and picks the item of its context menu. */
    void contextMenu(int position, String item) {
        row(position).performLongClick();
        host.run();
        // The long press's context menu is the latest dialog shown.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their text.
            if (items.getAdapter().getItem(i).toString().equals(item)) {
                shadowOf(menu).clickOnItem(i);
                host.run();
                return;
            }
        }
        throw new AssertionError(item + " is not in the context menu");
    }

    String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Null when the view is hidden.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    int colorOf(int id) {
        // The view must carry a PorterDuffColorFilter; the cast fails otherwise.
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }

    /** Stops the stand-in stream server and starts in its place one that counts requests and answers 404. */
    HttpServer startNotFoundServer(final AtomicInteger requests) throws IOException {
        // Stopped first, because the new server binds the same port.
        host.stopStreamServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                new URL(host.app.getString(R.string.stream_server_url)).getPort()), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void autoPlayTrackPlaysOnceAndTheBlinkingEndsWithTheScreen() throws Exception {
        // The screen opened in setUp is closed so the next launch can carry the extra.
        controller.pause().stop().destroy();
        host.run();
        controller = host.launch(host.launcherIntent(screenClass).putExtra("AutoPlayTrack", 1));
        screen = controller.get();
        // Track 1 is prepared and played once, and the service's current index is 1.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(1, host.audioService().getPlaylist().getCurrentIndex());

        // A rotation while it plays starts nothing again
        controller.recreate();
        screen = controller.get();
        // The states list is unchanged after the recreated screen has run.
        host.run();
        assertEquals(Arrays.asList("Preparing", "Playing"), states);

        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        controller.pause().stop().destroy();
        // The paused time label of the closed screen blinks no more
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void trackInfoLookupBroughtBackBeforeThePlaylistEndsInTheDialog() {
        String title = ((TextView) row(0).findViewById(R.id.title)).getText().toString();
        // The lookup still runs when the screen is recreated; an expandable list is not loaded yet
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(0, "Track info");

        controller.recreate();
        screen = controller.get();
        // Tasks run at once again from here, so the lookup completes in the recreated screen.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric's Activity keeps no managed dialogs: bring the progress dialog back as Android does
        screen.showDialog(3);
        host.run();
        // The dialog shows the title of the row that was looked up.
        assertEquals(title, dialogText(R.id.title_text));
    }

    int iconOf(int id) {
        // The resource id the shown drawable was created from.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
