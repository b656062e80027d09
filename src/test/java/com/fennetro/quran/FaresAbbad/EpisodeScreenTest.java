/*
 * Walks the episode screen through the Screens helpers. It starts playback of the first episode
 * from the list, taps the third row, and checks the screen's title, date, track, description and
 * status. Going to the current track switches the screen to the playing episode, and the up action
 * restarts the list with CLEAR_TOP and finishes the screen.
 */
package com.fennetro.quran.FaresAbbad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    @Test
    public void rowOpensItsEpisodeGoToCurrentTrackFollowsPlaybackAndUpReturnsToTheList() {
        Host host = new Host();
        Podcast11316 list = Screens.startList(host);
        AudioService player = host.service(AudioService.class);
        Screens.pickRowMenu(list, 0, 14);
        // The current track has to exist before goto_current_track can switch to it.
        assertTrue(host.runUntil(player::isPlaying, 5000));

        Podcast11316_Episode episode = Screens.tapRow(host, list, 2);
        assertEquals("Episode 3", Screens.text(episode, R.id.title_text));
        assertEquals("Jan 15, 2020", Screens.text(episode, R.id.date_text));
        assertEquals("3 of 5", Screens.text(episode, R.id.track_text));
        assertEquals("Placeholder description for episode 3.", Screens.text(episode, R.id.description_text));
        assertEquals("Not downloaded", Screens.text(episode, R.id.status_text));

        // The screen moves from the tapped third episode to the first one, which is playing.
        Screens.pick(episode, R.id.goto_current_track);
        assertEquals("Episode 1", Screens.text(episode, R.id.title_text));
        assertEquals("1 of 5", Screens.text(episode, R.id.track_text));

        Screens.up(episode);
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast11316.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP returns to the list instance already on the stack instead of adding a new one
        // on top.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(episode.isFinishing());
    }
}
