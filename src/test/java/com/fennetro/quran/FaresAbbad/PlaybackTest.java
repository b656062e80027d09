/*
 * Robolectric test that plays an episode end to end, plus static helpers that the other playback
 * tests import. The test streams a row from its long-press menu and uses the list's pause, next,
 * play and previous buttons. It then opens the episode screen from the row and uses its pause
 * button, seek bar and play button, then goes back to the list to stop playback and set repeat. At
 * each step it checks the player state, the local broadcasts and the status text on screen. The
 * helpers start the list and wait for its five rows, record broadcasts as strings, build a row's
 * context menu, and read or click views, running queued work after each click.
 */
package com.fennetro.quran.FaresAbbad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Package prefix shared by the app's broadcast actions, its intent extras and the
     * SoundBoardActivity preferences name.
     */
    static final String PREFIX = "com.fennetro.quran.FaresAbbad.";

    @Test
    public void playsAnEpisodeFromTheListAndFromItsOwnScreen() {
        Host host = new Host();
        List<String> heard = listen(host);
        ActivityController<Podcast11316> screen = startList(host);
        Podcast11316 list = screen.get();
        AudioService player = host.service(AudioService.class);

        // Stream the second episode from its row's long-press menu.
        list.onContextItemSelected(contextItem(list, 1, R.string.audio_context_menu_stream));
        assertTrue(host.runUntil(player::isPlaying, 5000));
        host.pass(2000);
        // A new stream is announced in this order: track change, preparing, playing, then one
        // position per second starting at 0, so the 2000 ms pass yields exactly 0, 1000 and 2000.
        assertEquals(Arrays.asList("TRACK_CHANGED 1", "STATE_CHANGED Preparing", "STATE_CHANGED Playing",
                "POSITION_CHANGED 0", "POSITION_CHANGED 1000", "POSITION_CHANGED 2000"), heard.subList(0, 6));
        assertEquals("Streaming", rowStatus(list, 1));

        // The list's controls: pause, next (selects without playing), play, previous.
        click(host, list, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertEquals("Paused", rowStatus(list, 1));
        // Next while paused moves currentTrack to 2 without playing, and row 1, no longer current,
        // shows Stopped.
        click(host, list, R.id.next);
        assertEquals(2, player.currentTrack);
        assertEquals("Stopped", rowStatus(list, 1));
        click(host, list, R.id.play);
        assertTrue(host.runUntil(player::isPlaying, 5000));
        assertEquals(2, player.currentTrack);
        click(host, list, R.id.prev);
        assertTrue(host.runUntil(() -> player.isPlaying() && player.currentTrack == 1, 5000));

        // Open the episode: it shows the playing state, position and time.
        assertTrue(row(list, 1).performClick());
        // The row click starts the episode activity. Robolectric only records that start, so the
        // captured intent is replayed in a separate controller.
        Intent open = shadowOf(list).getNextStartedActivity();
        // The list is paused and stopped first, as it would be when the episode screen covers it.
        screen.pause().stop();
        ActivityController<Podcast11316_Episode> episodeScreen = Robolectric.buildActivity(Podcast11316_Episode.class, open).setup();
        Podcast11316_Episode episode = episodeScreen.get();
        host.pass(3000);
        assertEquals("Episode 2", text(episode, R.id.title_text));
        // Three passed seconds show as 0:03 against the episode's 1:00 total, with the status
        // Streaming.
        assertEquals("0:03 / 1:00 Streaming", text(episode, R.id.time_current) + " / " + text(episode, R.id.time_total) + " " + text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        // Its pause button, seek bar and play button.
        click(host, episode, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the seek bar's listener as a user drag (fromUser true) to 30000 ms; while paused,
        // the player then reads exactly 30000 and the time field shows 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.pass(0);
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(episode, R.id.time_current));
        click(host, episode, R.id.play);
        assertTrue(host.runUntil(player::isPlaying, 5000));
        host.pass(2000);
        // Two seconds of play from 0:30 reach 0:32.
        assertEquals("0:32 Streaming", text(episode, R.id.time_current) + " " + text(episode, R.id.status_text));

        // Back on the list: the row shows the state and the time reached; stop stops.
        episodeScreen.pause().stop();
        screen.restart().resume();
        // After restart and resume, the row shows the state together with the time reached, polled
        // because the row refreshes on its own.
        assertTrue(host.runUntil(() -> rowStatus(list, 1).equals("Streaming 0:32"), 5000));
        click(host, list, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        // Stopping keeps the time reached on the row.
        assertEquals("Stopped 0:32", rowStatus(list, 1));

        // The repeat indicator sets repeating the current track, in the player and the preferences.
        click(host, list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        assertEquals("ONE_TRACK", list.getSharedPreferences(PREFIX + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
    }

    /** Starts the app on the episode list and waits until the list and the player have its playlist. */
    static ActivityController<Podcast11316> startList(Host host) {
        ActivityController<Podcast11316> screen = Robolectric.buildActivity(Podcast11316.class).setup();
        RecyclerView rows = (RecyclerView) screen.get().findViewById(R.id.recycler);
        AudioService player = host.service(AudioService.class);
        // The list is ready when the recycler has an adapter with five items, the player has a
        // playlist and the audio_cache.dat cache exists; the limit is 20000 here rather than the
        // 5000 used elsewhere.
        assertTrue(host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 5
                && player.getPlaylist() != null && AudioCacheService.getCache("audio_cache.dat") != null, 20000));
        return screen;
    }

    /** The broadcasts the player sends, as "ACTION value". */
    static List<String> listen(Host host) {
        // Entries are appended in arrival order, so tests can compare sublists or clear the list
        // between phases.
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED"})
            filter.addAction(PREFIX + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and "broadcast." to leave the bare action, then reads that
                // action's extra: STATE as a string, or TRACK_INDEX and SEEK_POSITION as ints
                // defaulting to -2, so a missing extra cannot pass for a real index or the -1
                // position.
                String action = intent.getAction().substring((PREFIX + "broadcast.").length());
                Object value = action.equals("STATE_CHANGED") ? intent.getStringExtra(PREFIX + "extra.STATE")
                        : action.equals("TRACK_CHANGED") ? intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -2)
                        : intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -2);
                heard.add(action + " " + value);
            }
        }, filter);
        return heard;
    }

    /** The item with the given title in a row's long-press menu, built the way a long press builds it. */
    static MenuItem contextItem(Activity list, int position, int title) {
        // Uses the platform ContextMenuBuilder and asks the row to fill it, then matches items by
        // title text from the string resource; a title that is not found fails the test and names
        // the row.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(list.getString(title)))
                return menu.getItem(i);
        throw new AssertionError("no " + list.getString(title) + " in the menu of row " + position);
    }

    static View row(Activity list, int position) {
        // The list is laid out first so the recycler has bound view holders;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and the
        // next step would then throw.
        Host.layOut(list);
        return ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowStatus(Activity list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.row_status)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Host host, Activity activity, int id) {
        // performClick returns false when the view has no click listener, so the assert catches an
        // unwired button; pass(0) then runs the work the click queued.
        assertTrue(activity.findViewById(id).performClick());
        host.pass(0);
    }
}
