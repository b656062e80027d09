package com.fennetro.quran.FaresAbbad;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A podcast server on 127.0.0.1 for the download tests, and the episode list as a user works it.
 * Every episode is 3 MiB of audio/mpeg; a "slow" one sends its two parts (2 MiB, then 1 MiB) only
 * as the test lets each through; a ".html" one is answered as a web page.
 */
class Episodes implements AutoCloseable {
    /**
     * SIZE is 3,145,728 bytes and FIRST_PART 2,097,152, so the second part is 1,048,576.
     */
    static final int SIZE = 3 * 1024 * 1024, FIRST_PART = 2 * 1024 * 1024;
    /**
     * It starts with no permits: each slow part waits for one release, and release(2) lets a whole
     * slow episode through.
     */
    final Semaphore parts = new Semaphore(0);
    private final HttpServer server;
    private final String base;

    Episodes() throws IOException {
        // Port 0 takes any free port; the server listens on loopback only.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The mixed-case type with a parameter checks that the app's web-page test ignores
            // case and parameters.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "Text/HTML; charset=UTF-8" : "audio/mpeg");
            // The length is declared up front, so the app knows the total size before any byte
            // arrives.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int part : new int[]{FIRST_PART, SIZE - FIRST_PART}) {
                    if (path.contains("slow"))
                        parts.tryAcquire(30, TimeUnit.SECONDS);
                    out.write(new byte[part]);
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                // The app hung up.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        // Frees any handler still waiting on a part, so that it does not keep its thread for up to
        // 30 seconds.
        parts.release(100);
        server.stop(0);
    }

    /** Saves the episodes as the app's own fresh saved playlist, which its start loads. */
    String[] save(Host host, String... names) throws IOException {
        String[] urls = new String[names.length], types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            urls[i] = base + names[i];
            // Every episode is saved with the type "remote".
            types[i] = "remote";
        }
        Playlist.ExpandTask task = new Playlist.ExpandTask(null, Podcast11316.class.getName());
        task.playlistPath = "Podcast11316/podcast_playlist_0";
        task.itemClassName = Podcast11316_Episode.class.getName();
        new Playlist.LoadTask(task.withArrays(urls, names, null, types).build()).save(host.app, "Podcast11316_playlist.json");
        return urls;
    }

    /** Starts the episode list; waits until it shows the saved list and offers cache actions. */
    static ActivityController<Podcast11316> openList(Host host, String firstUrl) {
        ActivityController<Podcast11316> controller = Robolectric.buildActivity(Podcast11316.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // The url check rejects a list from an earlier save, and more than one menu item means the
        // cache actions are offered.
        assertTrue(host.runUntil(() -> list.getAdapter() != null
                && firstUrl.equals(((PodcastEpisodeAdapter) list.getAdapter()).getItem(0).url)
                && rowMenu(controller.get(), 0).size() > 1, 20000));
        return controller;
    }

    /** Opens a row's episode screen by tapping the row. */
    static Podcast11316_Episode openEpisode(Host host, Podcast11316 activity, int row) {
        row(activity, row).performClick();
        host.runUntil(() -> true, 0);
        Podcast11316_Episode episode = Robolectric.buildActivity(Podcast11316_Episode.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        host.runUntil(() -> true, 0);
        return episode;
    }

    /** The row's long-press menu, built as a long press builds it. */
    static ContextMenuBuilder rowMenu(Podcast11316 activity, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, row).createContextMenu(menu);
        return menu;
    }

    /** The row's long-press menu item with the given title, or null when the menu lacks it. */
    static MenuItem rowMenuItem(Podcast11316 activity, int row, int titleId) {
        ContextMenuBuilder menu = rowMenu(activity, row);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(activity.getString(titleId)))
                return menu.getItem(i);
        return null;
    }

    static void pick(Podcast11316 activity, int row, int titleId) {
        MenuItem item = rowMenuItem(activity, row, titleId);
        // On failure, the message names the title that is missing.
        assertNotNull(activity.getString(titleId), item);
        activity.onContextItemSelected(item);
    }

    static String rowStatus(Podcast11316 activity, int row) {
        return ((TextView) row(activity, row).findViewById(R.id.row_status)).getText().toString();
    }

    private static View row(Podcast11316 activity, int row) {
        // Without a layout the recycler has no view holder for the row.
        Host.layOut(activity);
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView;
    }
}
