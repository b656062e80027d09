package com.fennetro.quran.FaresAbbad;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would: the manifest's MAIN/LAUNCHER activity, with the host running
 * the main looper and the services. Prints the toolbar title and the list's rows and writes
 * target/screen.png. Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Resolved from the manifest's MAIN/LAUNCHER entry. It is null when there is none, and the
        // next line then fails.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list fills later through the host's looper and services, so the test waits until it
        // has rows or the limit of 20000 passes.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
        // Lays out the activity, so the rows exist as child views before they are read.
        Host.layOut(activity);
        System.out.println(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // Only rows laid out on screen are printed, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.row_title) + " | " + text(row, R.id.row_date) + " | " + text(row, R.id.row_status));
        }
        Host.screenshot(activity, "target/screen.png");
        System.out.println("screen: target/screen.png");
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
