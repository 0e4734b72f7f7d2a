package com.mivorio.dev341420.app596037;

import android.app.Activity;

import com.actionbarsherlock.app.ActionBar;

/**
 * Opens the screen picked in the action bar's list navigation. The screen's own entry is ignored,
 * since the bar also reports the initial and restored selection.
 */
final class ActivityNavigationListener implements ActionBar.OnNavigationListener {
    private final Activity activity;
    private final int ownIndex;
    private final String[] classes;
    private final String[] titles;

    ActivityNavigationListener(Activity activity, int ownIndex, String[] classes, String[] titles) {
        this.activity = activity;
        this.ownIndex = ownIndex;
        this.classes = classes;
        this.titles = titles;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        if (itemPosition != ownIndex) {
            ActivityLauncher.startNamedActivity(activity, classes[itemPosition], titles[itemPosition]);
        }
        return true;
    }
}
