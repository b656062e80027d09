package com.fennetro.quran.FaresAbbad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;

/** What the user does on the app's screens, shared by the screen tests. */
final class Screens {
    /**
     * Holds only static steps and is never instantiated.
     */
    private Screens() {
    }

    /** Starts the app's list screen and waits for its rows, laid out at phone size. */
    static Podcast11316 startList(Host host) {
        Podcast11316 list = Robolectric.buildActivity(Podcast11316.class).setup().get();
        RecyclerView rows = rows(list);
        // Waits up to 20000 ms for the adapter to hold at least one row, and fails the test
        // otherwise.
        assertTrue(host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0, 20000));
        // Rows have child views only after layout, which tapRow and pickRowMenu rely on.
        Host.layOut(list);
        return list;
    }

    static RecyclerView rows(Podcast11316 list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    static AudioItem item(Podcast11316 list, int position) {
        return ((PodcastEpisodeAdapter) rows(list).getAdapter()).getItem(position);
    }

    /** Taps a row and opens the episode screen it starts. */
    static Podcast11316_Episode tapRow(Host host, Podcast11316 list, int position) {
        // getChildAt counts attached child views, so position equals the adapter position only
        // while the list is scrolled to the top.
        rows(list).getChildAt(position).performClick();
        Podcast11316_Episode episode = follow(list, Podcast11316_Episode.class);
        // The cache status shows once the screen is bound to its services.
        assertTrue(host.runUntil(() -> text(episode, R.id.status_text).length() > 0, 5000));
        return episode;
    }

    /** Builds the activity that the given one started last, after checking it is of the given class. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Robolectric removes the intent it returns, so each started activity can be followed only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Picks an options menu item as the user would. */
    static void pick(Activity activity, int id) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        // A hidden item fails the test, since the user could not pick it.
        assertTrue(item.isVisible());
        activity.onOptionsItemSelected(item);
    }

    /** Taps the toolbar's Up arrow. */
    static void up(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The first ImageButton child of the toolbar is taken as the Up arrow.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        throw new AssertionError("no Up arrow");
    }

    /** Long-presses a row and picks the context menu item of the given group. */
    static void pickRowMenu(Podcast11316 list, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        rows(list).getChildAt(position).createContextMenu(menu);
        // Picks the first item whose group matches, not whose id does.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group) {
                list.onContextItemSelected(menu.getItem(i));
                return;
            }
        throw new AssertionError("no row menu item of group " + group);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the share intent the activity started last. */
    static String shared(Activity activity) {
        // Consumes the intent as follow does, so call this once per share.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
