/*
 * Robolectric tests of list refresh and of Podcast11316_PlaylistManager, a service driven by
 * action intents that answers each request with a local broadcast and a stored status. listen
 * records every manager broadcast into broadcasts, and count and request read that list; request
 * sends one action and returns the first broadcast that follows. saveAged rewrites the saved JSON
 * file with an older timestamp and a marker first title, so a test can tell a loaded file from a
 * rebuilt list. The tests cover refreshing from the menu, loading on start by age, each manager
 * outcome, and a waiting play request served once the list is expanded.
 */
package com.fennetro.quran.FaresAbbad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    /**
     * Prefix of the manager's action and broadcast names; its extras use EXTRA, a different prefix
     * that lacks Podcast11316.
     */
    private static final String MANAGER = "com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.";
    private static final String EXTRA = "com.fennetro.quran.FaresAbbad.PlaylistManager.extra.";
    private static final String FILE = "Podcast11316_playlist.json";
    /**
     * Milliseconds in a day and in a minute, used to date a saved file just inside or just outside
     * the one-day limit.
     */
    private static final long DAY = 86400000L;
    private static final long MINUTE = 60000L;

    private final Host host = new Host();
    /**
     * Manager broadcasts in arrival order, each stored as the action name followed by a space and
     * the status when one is carried, e.g. PLAYLIST_NOT_LOADED NOT_FOUND.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Test
    public void refreshRebuildsTheListFromTheBundledArraysAndSavesIt() throws Exception {
        listen();
        Podcast11316 list = Screens.startList(host);
        // Starting the list saves the playlist once, so the refresh must bring the count to two.
        assertTrue(host.runUntil(() -> count("PLAYLIST_SAVED") == 1, 5000));
        AudioItem shown = Screens.item(list, 0);
        MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
        // Taken before the click, so the saved timestamp must be at or after it.
        long clicked = System.currentTimeMillis();
        Screens.pick(list, R.id.refresh);
        // While the refresh runs, the menu item shows an action view, which is cleared once the
        // save is done.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        assertTrue(host.runUntil(() -> count("PLAYLIST_SAVED") == 2, 5000));
        // Two expansions: one at start and one for the refresh.
        assertEquals(2, count("PLAYLIST_EXPANDED"));
        assertNull(MenuItemCompat.getActionView(refresh));

        String[] titles = list.getResources().getStringArray(R.array.Podcast11316_track_titles);
        String[] shownTitles = new String[Screens.rows(list).getAdapter().getItemCount()];
        for (int i = 0; i < shownTitles.length; i++)
            shownTitles[i] = Screens.item(list, i).title;
        assertArrayEquals(titles, shownTitles);
        // A different first item object shows that the list was rebuilt rather than kept.
        assertNotSame(shown, Screens.item(list, 0));
        JSONObject saved = savedFile();
        assertTrue(saved.getLong("timestamp") >= clicked);
        JSONArray items = saved.getJSONArray("items");
        assertEquals(titles.length, items.length());
        assertEquals(titles[4], items.getJSONObject(4).getString("title"));
    }

    @Test
    public void nextStartLoadsASavedPlaylistYoungerThanADayAndRebuildsAMissingOrStaleOne() throws Exception {
        listen();
        assertEquals("Episode 1", startAndStop());
        // With no file, the first start builds Episode 1 from the arrays; a file dated a day less
        // a minute ago is loaded with its Saved title, and one dated a day and a minute ago is
        // rebuilt.
        saveAged(DAY - MINUTE);
        assertEquals("Saved title", startAndStop());
        saveAged(DAY + MINUTE);
        assertEquals("Episode 1", startAndStop());
    }

    @Test
    public void managerReportsEachOutcomeWithItsStatusAndBroadcast() throws Exception {
        listen();
        Playlist.ExpandTask bundled = new Playlist.ExpandTask(host.app);
        bundled.playlistPath = "Podcast11316/podcast_playlist_0";
        // Loads the bundled podcast_playlist_0 asset into the manager so that SAVE has a list to
        // write.
        Podcast11316_PlaylistManager.setCurrentPlaylist(bundled.loadFromAssets(host.app).build());
        expect(request("SAVE", FILE, null), "PLAYLIST_SAVED", PlaylistManagerStatus.SAVED);

        // A saved playlist is stale past the maximum age or when saved in the future; 0 accepts any age.
        Object[][] ages = {
                {DAY - MINUTE, DAY, "PLAYLIST_LOADED", PlaylistManagerStatus.FRESH},
                {DAY + MINUTE, DAY, "PLAYLIST_NOT_LOADED", PlaylistManagerStatus.STALE},
                {-MINUTE, DAY, "PLAYLIST_NOT_LOADED", PlaylistManagerStatus.STALE},
                {DAY + MINUTE, 0L, "PLAYLIST_LOADED", PlaylistManagerStatus.FRESH},
        };
        // Each row gives the saved age, the maximum age sent, and the expected broadcast and
        // status; for example, -MINUTE dates the file a minute ahead of now, which counts as
        // stale.
        for (Object[] age : ages) {
            saveAged((Long) age[0]);
            expect(request("LOAD", FILE, (Long) age[1]), (String) age[2], (PlaylistManagerStatus) age[3]);
        }
        // The last row loaded the file, so the current playlist now carries the marker title.
        assertEquals("Saved title", Podcast11316_PlaylistManager.getCurrentPlaylist().getItem(0).title);

        // A missing file is NOT_FOUND and an empty filename is ERROR_LOADING; with no current
        // playlist, EXPAND and SAVE each fail with their own status.
        expect(request("LOAD", "missing.json", DAY), "PLAYLIST_NOT_LOADED", PlaylistManagerStatus.NOT_FOUND);
        expect(request("LOAD", "", DAY), "ERROR", PlaylistManagerStatus.ERROR_LOADING);
        Podcast11316_PlaylistManager.setCurrentPlaylist(null);
        expect(request("EXPAND", FILE, null), "ERROR", PlaylistManagerStatus.ERROR_EXPANDING);
        expect(request("SAVE", FILE, null), "ERROR", PlaylistManagerStatus.ERROR_SAVING);
    }

    @Test
    public void aPlayRequestWaitingForItsListPlaysTheExpandedList() throws Exception {
        listen();
        AudioService player = host.service(AudioService.class);
        // Builds a template playlist from the list class name and the bundled path, without a
        // context and without loading items.
        Playlist.ExpandTask task = new Playlist.ExpandTask(null, Podcast11316.class.getName());
        task.playlistPath = "Podcast11316/podcast_playlist_0";
        Playlist template = task.build();
        // The play request finds no list, and no saved one loads.
        Podcast11316.createPlayPendingIntent(host.app, template, 2, null, 1).send();
        assertTrue(host.runUntil(() -> count("PLAYLIST_NOT_LOADED NOT_FOUND") == 1, 5000));
        Podcast11316_PlaylistManager.setCurrentPlaylist(template);
        // Expanding the template with the four track arrays yields the five-track list, and the
        // waiting request then plays its track 2.
        Intent expand = new Intent(MANAGER + "action.EXPAND", null, host.app, Podcast11316_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast11316_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast11316_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast11316_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast11316_track_types);
        host.app.startService(expand);
        assertTrue(host.runUntil(player::isPlaying, 5000));
        assertEquals(5, player.getPlaylist().size());
        assertEquals(2, player.currentTrack);
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(MANAGER + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                broadcasts.add(intent.getAction().substring((MANAGER + "broadcast.").length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private int count(String broadcast) {
        int n = 0;
        for (String b : broadcasts)
            if (b.equals(broadcast))
                n++;
        return n;
    }

    /** Sends one request to the playlist manager and returns the broadcast it answers with. */
    private String request(String action, String filename, Long maxAge) {
        // The explicit component targets the manager service; MAX_AGE_MILLISECS is left out when
        // maxAge is null, as for SAVE and EXPAND.
        Intent intent = new Intent(MANAGER + "action." + action, null, host.app, Podcast11316_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        if (maxAge != null)
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue());
        // Counting before the send lets the method return the first broadcast this request caused,
        // even though earlier ones are kept.
        int before = broadcasts.size();
        host.app.startService(intent);
        assertTrue(host.runUntil(() -> broadcasts.size() > before, 5000));
        return broadcasts.get(before);
    }

    private void expect(String broadcast, String action, PlaylistManagerStatus status) {
        // Only ERROR and PLAYLIST_NOT_LOADED are expected to carry a status extra, while the
        // status the manager stores is checked in every case.
        boolean carriesStatus = action.equals("ERROR") || action.equals("PLAYLIST_NOT_LOADED");
        assertEquals(action + (carriesStatus ? " " + status : ""), broadcast);
        assertEquals(status, Podcast11316_PlaylistManager.readStatus(host.app));
    }

    /** Starts the list screen, reads its first title once the start's save is done, and stops it. */
    private String startAndStop() {
        // Saves are counted relative to this start, so earlier tests' saves do not satisfy the
        // waits.
        int saves = count("PLAYLIST_SAVED");
        ActivityController<Podcast11316> screen = Robolectric.buildActivity(Podcast11316.class).setup();
        RecyclerView rows = Screens.rows(screen.get());
        assertTrue(host.runUntil(() -> rows.getAdapter() != null && count("PLAYLIST_SAVED") > saves, 20000));
        String title = Screens.item(screen.get(), 0).title;
        screen.pause().stop().destroy();
        // Stopping saves the list once more.
        assertTrue(host.runUntil(() -> count("PLAYLIST_SAVED") > saves + 1, 5000));
        return title;
    }

    private JSONObject savedFile() throws Exception {
        // Reads the saved playlist from the app's private files directory as UTF-8 JSON.
        return new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
    }

    /** Rewrites the saved playlist as saved the given time ago, with a first title of its own. */
    private void saveAged(long age) throws Exception {
        JSONObject json = savedFile();
        // A negative age dates the file in the future.
        json.put("timestamp", System.currentTimeMillis() - age);
        json.getJSONArray("items").getJSONObject(0).put("title", "Saved title");
        File file = host.app.getFileStreamPath(FILE);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
