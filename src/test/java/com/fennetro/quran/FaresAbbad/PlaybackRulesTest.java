/*
 * Robolectric tests of the playback rules of AudioService as driven from the Podcast11316 list.
 * They cover what follows a finished track under each repeat mode, how previous and next behave at
 * the ends of the list or when the player holds another playlist, and where a stream resumes from
 * a position saved in AudioCacheService. Each test calls start first, because it fills the host,
 * list and player fields that every other helper reads. host.pass moves playback time on by the
 * given milliseconds, so passing EPISODE plays a track to its end.
 */
package com.fennetro.quran.FaresAbbad;

import static com.fennetro.quran.FaresAbbad.PlaybackTest.click;
import static com.fennetro.quran.FaresAbbad.PlaybackTest.contextItem;
import static com.fennetro.quran.FaresAbbad.PlaybackTest.listen;
import static com.fennetro.quran.FaresAbbad.PlaybackTest.rowStatus;
import static com.fennetro.quran.FaresAbbad.PlaybackTest.startList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    /**
     * One episode's playing time in milliseconds; the episode screen shows a total of 1:00, so
     * passing this much finishes a track.
     */
    private static final int EPISODE = 60000;

    private Host host;
    private Podcast11316 list;
    private AudioService player;

    private void start() {
        host = new Host();
        list = startList(host).get();
        player = host.service(AudioService.class);
    }

    /**
     * Streams the row at position from its long-press menu and fails unless the player reports
     * playing within the 5000 allowed to host.runUntil.
     */
    private void stream(int position) {
        list.onContextItemSelected(contextItem(list, position, R.string.audio_context_menu_stream));
        assertTrue(host.runUntil(player::isPlaying, 5000));
    }

    /**
     * Picks a repeat-mode item from the options menu Robolectric recorded for the list;
     * onOptionsItemSelected must return true, meaning the list handled the item.
     */
    private void repeat(int menuItemId) {
        assertTrue(list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(menuItemId)));
    }

    /**
     * Passes only when the player is playing and its currentTrack equals track; the track number
     * goes into the failure message.
     */
    private void playsTrack(int track) {
        assertTrue("track " + track, host.runUntil(() -> player.isPlaying() && player.currentTrack == track, 5000));
    }

    @Test
    public void aCompletedTrackIsFollowedAsTheRepeatModeSays() {
        start();
        stream(3);
        // In the default mode, finishing track 3 moves on to track 4, the last of the five rows.
        host.pass(EPISODE);
        playsTrack(4);
        // OFF stops at the end of the list, on its last track.
        host.pass(EPISODE);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        assertEquals(4, player.currentTrack);
        assertEquals("Stopped", rowStatus(list, 4));

        repeat(R.id.repeat_mode_single);
        // The choice is stored as ONE_TRACK under REPEAT_MODE in the SoundBoardActivity
        // preferences file, whose name starts with the package prefix.
        assertEquals("ONE_TRACK", list.getSharedPreferences(PlaybackTest.PREFIX + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        click(host, list, R.id.play);
        playsTrack(4);
        // Listening starts only after play, so a Preparing state heard after the pass shows that
        // the same track was prepared again rather than simply kept playing.
        List<String> heard = listen(host);
        host.pass(EPISODE);
        playsTrack(4);
        assertTrue(heard.toString(), heard.contains("STATE_CHANGED Preparing"));

        repeat(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        // Under ALL_TRACKS, finishing the last track (4) wraps to track 0, and the Streaming
        // status moves from row 4 to row 0.
        host.pass(EPISODE);
        playsTrack(0);
        assertEquals("Streaming", rowStatus(list, 0));
        assertEquals("Stopped", rowStatus(list, 4));
    }

    @Test
    public void previousAndNextAtTheEndsOfTheList() {
        start();
        stream(0);
        // At the first track previous stays there, unless all tracks repeat.
        click(host, list, R.id.prev);
        playsTrack(0);
        repeat(R.id.repeat_mode_all);
        click(host, list, R.id.prev);
        playsTrack(4);
        repeat(R.id.repeat_mode_off);
        click(host, list, R.id.next);
        playsTrack(4);
        repeat(R.id.repeat_mode_all);
        click(host, list, R.id.next);
        playsTrack(0);

        // With the player on another list, the buttons move this list's own cursor only.
        Playlist shown = player.getPlaylist();
        // A one-track playlist built from parallel arrays of URLs, titles, descriptions and types;
        // the later check that its cursor is still -1 shows that neither setPlaylist nor the
        // buttons select a track in it.
        Playlist other = new Playlist.ExpandTask("other", "Other").withArrays(new String[]{"http://podcast.example.invalid/other.mp3"},
                new String[]{"Other"}, new String[]{""}, new String[]{"remote"}).build();
        player.setPlaylist(other);
        click(host, list, R.id.next);
        click(host, list, R.id.next);
        // Repeat is still ALL, and the wrap above left the cursor at 0, so two nexts reach 2 and
        // one previous returns to 1, while the player stays stopped.
        assertEquals(2, shown.getCurrentIndex());
        click(host, list, R.id.prev);
        assertEquals(1, shown.getCurrentIndex());
        assertEquals(-1, other.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
    }

    @Test
    public void aSavedResumePositionIsWhereTheEpisodeContinues() {
        start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = list.getResources().getStringArray(R.array.Podcast11316_track_files)[2];
        // Stores a resume position of 42000 ms for the third track's URL; streaming that track
        // must broadcast this position and play from at least there.
        cache.setIndex(url, 42000);
        List<String> heard = listen(host);
        stream(2);
        assertTrue(heard.toString(), heard.contains("POSITION_CHANGED 42000"));
        assertTrue(player.getCurrentPosition() >= 42000);

        // An episode with no saved position (-1) starts at the beginning; paused and stopped from
        // its long-press menu, the player has no position left to tell.
        assertEquals(-1, cache.getIndex(list.getResources().getStringArray(R.array.Podcast11316_track_files)[3]));
        heard.clear();
        stream(3);
        // Under one second means playback began at 0 rather than at some leftover position.
        assertTrue(player.getCurrentPosition() < 1000);
        list.onContextItemSelected(contextItem(list, 3, R.string.audio_context_menu_pause));
        // pass(0) runs the queued work without moving time on, so the pause has taken effect
        // before the state check.
        host.pass(0);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        list.onContextItemSelected(contextItem(list, 3, R.string.audio_context_menu_stop));
        host.pass(0);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        assertEquals(-1, player.getCurrentPosition());
        // Two seconds of running after the stop must bring no POSITION_CHANGED with a negative
        // value, so the stopped player's -1 is never broadcast.
        host.pass(2000);
        assertFalse(heard.toString(), heard.stream().anyMatch(s -> s.startsWith("POSITION_CHANGED -")));
    }
}
