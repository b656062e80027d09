package com.fennetro.quran.FaresAbbad;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Inflates the preference screen and keeps a reference to the play-mode list for the summary
     * updates.
     */
    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            // Inflate the preference screen and attach it, requesting a rebind if it changed
            PreferenceScreen screen = this.a.a(d_3, this.b());
            PreferenceManager preferenceManager = this.a;
            boolean screenChanged;
            if (screenChanged = screen != preferenceManager.c) {
                if (preferenceManager.c != null) {
                    preferenceManager.c.l();
                }

                preferenceManager.c = screen;
            }

            if (screenChanged && screen != null) {
                this.b = true;
                // Only one rebind message is queued at a time, however often the screen changes.
                if (this.c && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }
        }
        // Assumes the screen has a ListPreference with key DEFAULT_PLAY_MODE; the cast fails
        // otherwise.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The summary is refreshed on each resume, since changes made while paused were not being
        // listened for.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The listener is registered only while resumed and removed in onPause to keep pairs
        // balanced.
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Keys with no preference on this screen, or not list preferences, are ignored.
        Preference pref = a(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
