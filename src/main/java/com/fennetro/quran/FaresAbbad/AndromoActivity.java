/*
 * The shared base of the app's screens. Its onCreate calls the subclass's setContentView first, so
 * the toolbar and drawer views exist before they are looked up. The toolbar is then installed as
 * the action bar. A detail screen gets an Up arrow, while any other screen builds a drawer from
 * two parallel string arrays. onPostCreate passes the theme's primary and accent colours to the
 * subclass through onToolbarSwatchReady. Each onResume posts onDelayedAdLoad one second ahead, and
 * onPause cancels that post, so the call only happens on a screen that has stayed in front.
 */
package com.fennetro.quran.FaresAbbad;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of the app's screens: sets up the toolbar, hands the theme's colours to the screen, and
 * provides the navigation. A detail screen shows Up, which returns to its parent; a top screen has
 * a navigation drawer listing the activity_000 entries.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's Up parent, as the manifest declares it, can be opened.
     */
    public static class ParentResolver {
        public boolean isReachable(Activity activity, String theme) {
            // The parent comes from the manifest's parent declaration; if no activity answers that
            // class name, Up is not offered.
            String parent = NavUtils.getParentActivityName(activity);
            return parent != null && activity.getPackageManager()
                    .resolveActivity(new Intent().setClassName(activity, parent), 0) != null;
        }
    }

    // The banner is loaded once the screen has settled, not during start-up.
    private static final long AD_LOAD_DELAY_MS = 1000;

    protected Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private final Handler adHandler = new Handler();
    /**
     * One Runnable instance, so removeCallbacks in onPause and onDelayedAdLoad can find and cancel
     * the pending post.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int color, int accentColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // Finding the toolbar before setUpDrawer matters, because the drawer toggle is built
            // around this field and falls back to the action bar when it is null.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        // Read after setSupportActionBar, so when a toolbar exists this is the toolbar-backed bar.
        ActionBar actionBar = getSupportActionBar();
        if (isDetailActivity()) {
            if (actionBar != null && isParentReachable())
                actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            setUpDrawer();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The colours go to the screen after its own onCreate, once its views are in place.
        TypedArray colors = obtainStyledAttributes(new int[]{
                android.support.v7.appcompat.R.attr.colorPrimary,
                android.support.v7.appcompat.R.attr.colorAccent,
                android.support.v7.appcompat.R.attr.colorPrimaryDark});
        // -1 is what comes back when the theme lacks the attribute, which is opaque white
        // (0xFFFFFFFF).
        int primary = colors.getColor(0, -1);
        int accent = colors.getColor(1, -1);
        if (getHandleCustomWindowColor())
            getWindow().setStatusBarColor(colors.getColor(2, primary));
        // Recycled before the subclass callback, which receives only the plain ints.
        colors.recycle();
        onToolbarSwatchReady(primary, accent);
        // syncState runs after any restored drawer state, so the toggle icon matches whether the
        // drawer is open.
        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    private void setUpDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView list = (ListView) findViewById(R.id.drawer_list);
        // A layout without the drawer views leaves drawerToggle null, and the other methods check
        // for that.
        if (drawerLayout == null || list == null)
            return;
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // The click position indexes the classes array, so activity_000_classes needs at
                // least as many entries as activity_000_titles.
                openEntry(classes[position]);
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Opens a navigation entry: the email entry sends its email, any other entry is an activity of
     * this package.
     */
    private void openEntry(String className) {
        // For example, package "p" and entry "Main" give "p.Main"; choosing the current screen's
        // own entry starts nothing.
        String name = getPackageName() + "." + className;
        if (name.equals(Email16917.class.getName()))
            new Email16917().runIntent(this);
        else if (!name.equals(getClass().getName()))
            startActivity(new Intent().setClassName(this, name));
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleRes);
        else
            setTitle(titleRes);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // Returning false hides the menu, so showMenu false suppresses it whatever the base class
        // returns.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle is asked first, so the home button on a drawer screen opens the drawer
        // instead of being treated as Up.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
            return true;
        if (item.getItemId() == android.R.id.home && isDetailActivity() && isParentReachable()) {
            // Started with CLEAR_TOP rather than through navigateUpTo, which a host without an
            // activity task manager (Robolectric) ignores, leaving this screen open.
            startActivity(NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // finish removes this screen, so Back from the parent does not return here.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume; if the screen stays resumed for AD_LOAD_DELAY_MS,
        // onDelayedAdLoad runs on the main thread.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause, so a screen that is leaving never runs the delayed load.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    public void onDelayedAdLoad() {
        // Subclasses can override this; the base only clears any pending repost.
        adHandler.removeCallbacks(delayedAdLoad);
    }
}
