package com.mivorio.dev341420.app596037;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and options menu parts shared by every screen. The index of a screen is its position
 * in R.array.activity_000_classes; the list screens show that array as the action bar's list
 * navigation.
 */
public final class MenuHelper {
    private MenuHelper() {
    }

    /**
     * Index of the context's own class, or -1.
     */
    public static int getThemeId(Context context) {
        return getThemeId(context, context.getClass().getName());
    }

    /**
     * Index of the fully qualified class name, or -1.
     */
    public static int getThemeId(Context context, String className) {
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if ((context.getPackageName() + '.' + classes[i]).equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Title of the screen at that index, or the app name when the index is out of range.
     */
    public static String getTitle(Context context, int index) {
        final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getString(R.string.app_name);
    }

    public static void setupActionBar(ActionBar bar, boolean homeAsUp, boolean useLogo) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
        bar.setHomeButtonEnabled(homeAsUp);
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    public static void setActionBarTitle(ActionBar bar, String title) {
        bar.setTitle(title);
    }

    /**
     * Called from onCreate: the screens become the bar's list navigation, with this screen's own
     * entry selected. Without an index the bar shows the app name.
     */
    public static void applyTheme(Activity activity, ActionBar bar, int index) {
        if (index < 0) {
            bar.setTitle(R.string.app_name);
            return;
        }
        final String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        final String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        bar.setDisplayShowTitleEnabled(false);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        bar.setListNavigationCallbacks(new ActivityListAdapter(bar.getThemedContext(), titles),
                new ActivityNavigationListener(activity, index, classes, titles));
        bar.setSelectedNavigationItem(index);
    }

    /**
     * Called from onStart: selects this screen's entry again, since the list may still show the
     * screen that was picked before coming back.
     */
    public static void styleActionBar(ActionBar bar, int index) {
        if (bar != null && index >= 0 && bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
            bar.setSelectedNavigationItem(index);
        }
    }

    /**
     * Adds the About item when show is true.
     */
    public static void addCommonItems(MenuInflater inflater, Menu menu, boolean show) {
        if (show) {
            menu.add(0, R.id.menu_about, Menu.NONE, R.string.about);
        }
    }

    /**
     * About shows dialog 0 and Home closes the screen; other items are not handled here.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_about:
                activity.showDialog(0);
                return true;
            case android.R.id.home:
                activity.finish();
                return true;
            default:
                return false;
        }
    }
}
