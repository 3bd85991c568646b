package com.dalvito.ozunanewsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service's banner manager: no ad service is rebuilt, so this loads no ad
 * and leaves the screens' ad layouts empty. The build compiles it into the app (stubs/app is a
 * source folder of the pom).
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a banner into the layout; loads nothing.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would resume the ads of a screen coming back; there are none.
     */
    public static void resume() {
    }
}
