/*
 * Launches every launcher screen under Robolectric and prints a report instead of asserting. For
 * each screen it prints the title, the title of each row on screen, and the player bar's track,
 * times and play/pause state. The stream server must be running before the screens start. It is
 * stopped in finally, so a screen that throws does not leave it running.
 */
package com.dalvito.ozunanewsongs;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (not part of the test suite): with the stand-in stream
 * server running, it launches each screen through its launcher entry in the manifest, as a
 * launcher does, and prints what the screen shows. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ScreenHost host = new ScreenHost();
        host.startStreamServer();
        try {
            for (Intent launch : host.launcherIntents()) {
                Activity screen = host.launch(launch).get();
                System.out.println("== " + launch.getComponent().getShortClassName() + ": " + screen.getTitle());
                RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
                // getChildCount counts only the row views currently laid out, so rows scrolled off
                // screen are not printed.
                for (int i = 0; i < list.getChildCount(); i++) {
                    System.out.println("  " + (i + 1) + ". " + text(list.getChildAt(i), R.id.title));
                }
                View root = screen.findViewById(android.R.id.content);
                // Prints "play" while the play button is visible and "pause" otherwise.
                System.out.println("  [" + text(root, R.id.track_title) + "]  " + text(root, R.id.time_current) + " / "
                        + text(root, R.id.time_total) + "  "
                        + (root.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));
            }
        } finally {
            host.stop();
        }
    }

    private static String text(View parent, int id) {
        // A missing id or a view that is not a TextView throws, which ends the run.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
