/*
 * Robolectric tests that share text matches what each screen shows: the list's options menu, a
 * row's context menu and the episode screen's menu. Each test starts the list through Screens and
 * Host, picks a share action, then reads back the ACTION_SEND text from the intent the activity
 * started last. Screens.shared takes that intent off Robolectric's started-activity queue, so each
 * share is checked right after it is picked.
 */
package com.fennetro.quran.FaresAbbad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Link the second row is expected to share.
     */
    private static final String URL = "http://podcast.example.invalid/episodes/episode-2.mp3";

    @Test
    public void listRowAndEpisodeMenusShareWhatIsShown() {
        Host host = new Host();
        Podcast11316 list = Screens.startList(host);
        Screens.pick(list, R.id.share);
        assertEquals("Listening to Podcast", Screens.shared(list));

        // The row menu item of group 4 shares that row.
        Screens.pickRowMenu(list, 1, 4);
        assertEquals("Listening to Episode 2 (Example Podcast Host, Example Podcast, Jan 8, 2020) " + URL, Screens.shared(list));

        Podcast11316_Episode episode = Screens.tapRow(host, list, 1);
        Screens.pick(episode, R.id.share);
        assertEquals("Listening to Episode 2 (Example Podcast Host, Example Podcast, Jan 8, 2020) " + URL, Screens.shared(episode));

        // Group 14 starts playback, which the wait on isPlaying confirms; after that, the list
        // menu shares the playing episode.
        Screens.pickRowMenu(list, 0, 14);
        AudioService player = host.service(AudioService.class);
        assertTrue(host.runUntil(player::isPlaying, 5000));
        Screens.pick(list, R.id.share);
        assertEquals("Listening to Episode 1 " + Screens.item(list, 0).url, Screens.shared(list));
    }

    @Test
    public void shareTextHasOnlyThePartsThatArePresent() {
        Host host = new Host();
        Podcast11316 list = Screens.startList(host);
        Podcast11316_Episode episode = Screens.tapRow(host, list, 1);
        AudioItem item = Screens.item(list, 1);
        // Absent or empty parts are dropped, and so are the parentheses when nothing is left, e.g.
        // artist "A", album null, date "2020-01-08" gives "(A, Jan 8, 2020)".
        String[][] cases = {
                // artist, album, date, expected text after "Listening to "
                {"A", null, "2020-01-08", "Episode 2 (A, Jan 8, 2020) " + URL},
                {null, "B", "2020-01-08", "Episode 2 (B, Jan 8, 2020) " + URL},
                {null, null, "2020-01-08", "Episode 2 (Jan 8, 2020) " + URL},
                {"A", "B", "", "Episode 2 (A, B) " + URL},
                {"", null, null, "Episode 2 " + URL},
        };
        // The item is changed in place, so both screens must read its fields at share time.
        for (String[] c : cases) {
            item.artist = c[0];
            item.album = c[1];
            item.date = c[2];
            Screens.pickRowMenu(list, 1, 4);
            assertEquals("Listening to " + c[3], Screens.shared(list));
            Screens.pick(episode, R.id.share);
            assertEquals("Listening to " + c[3], Screens.shared(episode));
        }
        // Without a title the list shares the link alone.
        item.title = null;
        Screens.pickRowMenu(list, 1, 4);
        assertEquals("Listening to " + URL, Screens.shared(list));
    }
}
