/*
 * Shows the podcast settings screen, keeps the summary of each list preference showing its chosen
 * entry, and lets other code read the default play mode through getDefaultPlayMode. The change
 * listener is registered in onResume and removed in onStop.
 */
package com.mivorio.dev341420.app596037;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Falls back to STREAM when nothing is stored; a stored value must be a PlayMode constant
     * name, since valueOf throws otherwise.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode defaultPlayMode = PlayMode.STREAM; 
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs != null) {
            String playModeName = sharedPrefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            defaultPlayMode = PlayMode.valueOf(playModeName);
        }
        return defaultPlayMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_prefs);

        // configure the Action Bar
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, true, false);
            MenuHelper.setActionBarTitle(actionBar, this.getString(R.string.app_name));
            actionBar.setHomeButtonEnabled(false);
        }

        // keep the play mode preference to update its summary
        this.playModePreference = (ListPreference)this.getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    protected void onResume() {
        // The summary is set here once from the current entry; later changes reach it through the
        // listener registered below.
        super.onResume();

        // show the current play mode and listen for changes
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key ) {
        this.updatePreference(key);
    }

    /**
     * Only list preferences get their summary refreshed; a key not on this screen makes
     * findPreference return null, which fails the instanceof test and is ignored.
     */
    private void updatePreference(String key) {
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onResume, so summaries update only while the screen is in
        // use.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        ActivityTracker.onStop(this);
    }
}
