/*
 * Gives the app's screens one shared lifecycle. onCreate calls the subclass's setContentView hook,
 * then uses R.id.toolbar as the action bar with an up arrow when isParentReachable says so, or
 * hides the toolbar when isToolbarEnabled is false. One second after creation, onDelayedAdLoad
 * runs on the main thread through a Handler, and onDestroy removes that pending runnable.
 * onPostCreate hands the theme's colorPrimary to onToolbarSwatchReady after the subclass's own
 * onCreate has run. ParentChecker asks the package manager whether any class named by
 * getParentClassNamesArray is a declared activity of this package.
 */
package com.dalvito.ozunanewsongs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: an AppCompatActivity whose content view comes from the
 * setContentView() hook and whose toolbar (R.id.toolbar in that view) is the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Delay after onCreate before onDelayedAdLoad runs.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Built on the thread that constructs the activity, which is the main thread, so the posted
     * runnable runs there; onDestroy must remove it from this same Handler.
     */
    private final Handler adHandler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether one of an activity's parent screens is in this app, so the toolbar can offer
     * the up button.
     */
    public static class ParentChecker {

        /**
         * The cast requires an AndromoActivity, and style is not read. A null or empty array gives
         * false; the first name that resolves returns true, and names that throw
         * NameNotFoundException are skipped.
         */
        public boolean isReachable(Activity activity, String style) {
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            for (int i = 0; parents != null && i < parents.length; i++) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[i]), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.setVisibility(Toolbar.GONE);
            }
        }
        // Posted after the layout and toolbar are in place, so onDelayedAdLoad can find its views;
        // a screen destroyed within the second never gets the call.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's views exist now: hand it the toolbar colour, with no contrast colour.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the screen's views exist, with the toolbar colour and a contrast colour for
     * the controls (-1: none, take the toolbar theme's).
     */
    protected abstract void onToolbarSwatchReady(int swatch, int contrastSwatch);

    /**
     * Called a while after the screen is created, when its ads may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
