/*
 * Starts the episode list activity under Robolectric and checks that it shows the bundled
 * episodes. It waits until the RecyclerView has a non-empty adapter, then compares the adapter's
 * titles, row by row, with the bundled title array.
 */
package com.fennetro.quran.FaresAbbad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsOnTheEpisodeListBuiltFromTheBundledData() {
        Host host = new Host();
        Podcast11316 activity = Robolectric.buildActivity(Podcast11316.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The adapter can arrive after setup, so Host.runUntil keeps running started services and
        // idling the main looper for up to 20 s.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000));

        PodcastEpisodeAdapter adapter = (PodcastEpisodeAdapter) list.getAdapter();
        String[] titles = new String[adapter.getItemCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = adapter.getItem(i).title;
        assertArrayEquals(activity.getResources().getStringArray(R.array.Podcast11316_track_titles), titles);
    }
}
