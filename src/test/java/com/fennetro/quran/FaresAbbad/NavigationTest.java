/*
 * Robolectric test of the list screen's navigation drawer. It opens the drawer and checks that the
 * rows match the activity_000_titles array in order and sit inside a ScrimInsetsFrameLayout. It
 * then clicks the row whose class entry is Email16917 and checks that the started intent is a
 * SENDTO mailto message whose address, subject and text come from the Email16917 string resources.
 */
package com.fennetro.quran.FaresAbbad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Test
    public void drawerListsTheEntriesAndTheEmailEntryOpensAMessage() {
        Host host = new Host();
        Podcast11316 list = Screens.startList(host);
        DrawerLayout drawer = (DrawerLayout) list.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        ListView entries = (ListView) list.findViewById(R.id.drawer_list);
        assertTrue(entries.getParent() instanceof ScrimInsetsFrameLayout);
        ListAdapter adapter = entries.getAdapter();
        String[] titles = list.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(titles.length, adapter.getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], adapter.getItem(i));

        // The row to click is found by the position of Email16917 in the activity_000_classes
        // array, so that array and the titles array must stay aligned index for index; indexOf
        // gives -1 if the entry is absent, and the click would then miss.
        int email = java.util.Arrays.asList(list.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Email16917");
        entries.performItemClick(entries.getChildAt(email), email, email);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:" + list.getString(R.string.Email16917_address), intent.getDataString());
        assertEquals(list.getString(R.string.Email16917_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(list.getString(R.string.Email16917_text), intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
