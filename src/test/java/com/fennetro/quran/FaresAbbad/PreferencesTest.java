/*
 * Robolectric tests of the play-mode preference. Opened from the list, the preferences screen
 * shows Stream as the play mode, and play on an episode then streams it. After Download first is
 * picked, play on another episode starts a FileDownloader service for its URL into the cache
 * directory and shows Queued, leaving the player on the first episode. A second test checks that
 * getDefaultPlayMode gives STREAM when nothing is stored and DOWNLOAD once DEFAULT_PLAY_MODE holds
 * DOWNLOAD.
 */
package com.fennetro.quran.FaresAbbad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void playModeChosenInPreferencesDecidesWhatPlayDoes() {
        Host host = new Host();
        Podcast11316 list = Screens.startList(host);
        Screens.pick(list, R.id.preferences);
        PodcastPreferences preferences = Screens.follow(list, PodcastPreferences.class);
        assertEquals("Preferences", ((Toolbar) preferences.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Stream", playMode(preferences).getSummary());
        // Up from the preferences screen must finish it, returning to the list.
        Screens.up(preferences);
        assertTrue(preferences.isFinishing());

        AudioItem first = Screens.item(list, 0);
        Podcast11316_Episode episode = Screens.tapRow(host, list, 0);
        episode.findViewById(R.id.play).performClick();
        AudioService player = host.service(AudioService.class);
        assertTrue(host.runUntil(() -> player.isPlaying() && player.isStreaming(), 5000));
        assertEquals(first.url, player.getCurrentItem().url);

        Screens.pick(episode, R.id.preferences);
        preferences = Screens.follow(episode, PodcastPreferences.class);
        ListPreference playMode = playMode(preferences);
        playMode.performClick();
        // Idles the main looper so the choice dialog posted by the click is showing before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 is the Download first choice, as the summary check confirms; idling again lets
        // the choice be applied.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download first", playMode.getSummary());

        AudioItem second = Screens.item(list, 1);
        episode = Screens.tapRow(host, list, 1);
        episode.findViewById(R.id.play).performClick();
        // The download request is read, not run: the placeholder episodes are not on any server.
        Intent download = shadowOf(host.app).getNextStartedService();
        // The request names FileDownloader, the second episode's URL as the source, and a file in
        // the AudioCacheService cache directory as the target.
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(second.url, download.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI"));
        assertEquals(host.service(AudioCacheService.class).getCacheDirectory(),
                new File(download.getStringExtra("com.fennetro.quran.FaresAbbad.extra.TO_PATH")).getParent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Queued", Screens.text(episode, R.id.status_text));
        // The queued download does not take over the player, which still holds the first episode.
        assertEquals(first.url, player.getCurrentItem().url);
    }

    @Test
    public void playModeIsStreamUntilOneIsChosen() {
        Host host = new Host();
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(host.app));
        // commit writes synchronously, so the read below already sees DOWNLOAD.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(host.app));
    }

    /**
     * Finds the settings fragment in the podcast_pref_content container and returns its
     * DEFAULT_PLAY_MODE ListPreference, the same key the second test writes directly.
     */
    private static ListPreference playMode(PodcastPreferences preferences) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }
}
