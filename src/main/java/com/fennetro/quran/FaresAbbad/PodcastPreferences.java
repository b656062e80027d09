/*
 * Hosts PodcastPreferencesFragment under a toolbar whose up button closes the screen.
 * getDefaultPlayMode lets other code read the play mode that the fragment's list preference
 * stores.
 */
package com.fennetro.quran.FaresAbbad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads the "DEFAULT_PLAY_MODE" key, the same key the fragment uses to look up its list
     * preference, and falls back to STREAM when nothing is stored. valueOf throws on a stored
     * value that is no PlayMode name, so the list's entry values must be constant names.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode mode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null)
            mode = PlayMode.valueOf(
                    prefs.getString(
                            "DEFAULT_PLAY_MODE",
                            PlayMode.STREAM.name()));
        return mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace, not add: when the activity is recreated, the restored fragment is swapped out,
        // so two copies are never stacked.
        fragmentTransaction.replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();

        // The layout's toolbar becomes the action bar only when the layout has one; otherwise the
        // theme's action bar, if any, is set up below.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow just finishes this activity and returns to whatever opened it.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        AdHelper.onActivityStopped(this);
    }

}
