/*
 * Pins down the cache rules that the download jobs rest on. Two tests drive an AudioCacheMap
 * directly: eviction past its bound, which spares retained entries, and merging a newer map into a
 * saved one. The rest start real downloads from the episode list against the local Episodes
 * server, with Host.runUntil delivering service starts. They check that a refused or failed
 * download leaves no file, status or notification behind, and that a cancel acts only on its own
 * URI and only when it was issued after the download began.
 */
package com.fennetro.quran.FaresAbbad;

import static com.fennetro.quran.FaresAbbad.Episodes.openList;
import static com.fennetro.quran.FaresAbbad.Episodes.pick;
import static com.fennetro.quran.FaresAbbad.Episodes.rowStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The rules the download jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {
    @Test
    public void boundedCacheEvictsTheLeastRecentlyUsedEntryButNeverARetainedOne() throws IOException {
        // getFilePath has to resolve inside the app's files directory, so that the test can create
        // the file for "old" and then see it deleted on eviction.
        AudioCacheMap.cacheDirectory = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        List<String> deleted = new ArrayList<>();
        // A bound of three entries. The listener records each eviction as "key result", which
        // shows both which entry went and what its delete returned.
        AudioCacheMap map = new AudioCacheMap(3, (key, path, result) -> deleted.add(key + " " + result));
        map.setStatus("kept", CacheItem.CacheStatus.DOWNLOADED);
        map.setRetained("kept", true);
        map.setIndex("used", 1000);
        map.setStatus("old", CacheItem.CacheStatus.CANCELLED);
        File oldFile = new File(map.getFilePath("old"));
        assertTrue(oldFile.createNewFile());
        // Reading "used" makes it more recent than "old". With "kept" retained, "old" is now the
        // least recently used entry that can go.
        map.getIndex("used");

        // The fourth key passes the bound of three, so one entry is evicted: "kept" is skipped as
        // retained, and "old" goes along with its file.
        map.setStatus("new", CacheItem.CacheStatus.QUEUED);
        assertFalse(map.isTracked("old"));
        assertFalse(oldFile.exists());
        assertEquals("[old true]", deleted.toString());
        assertTrue(map.isDownloaded("kept") && map.isTracked("used") && map.isTracked("new"));

        // With only retained entries left to evict, the map grows past its bound.
        map.setRetained("used", true);
        map.setRetained("new", true);
        // All three tracked entries are retained now, so this insert leaves four entries instead
        // of evicting one.
        map.setStatus("more", CacheItem.CacheStatus.QUEUED);
        assertTrue(map.isTracked("kept") && map.isTracked("used") && map.isTracked("new") && map.isTracked("more"));
    }

    @Test
    public void mergeTakesTheNewerStateAndKeepsWhatItLacks() {
        AudioCacheMap saved = new AudioCacheMap(3, null);
        saved.setIndexAndStatus("a", 5000, CacheItem.CacheStatus.DOWNLOADED);
        saved.setRetained("a", true);
        saved.setIndexAndStatus("b", 1000, CacheItem.CacheStatus.STOPPED);
        saved.setStatus("gone", CacheItem.CacheStatus.STOPPED);
        // Before the merge the least recently used entry is "b". The merge touches "a" and "b" and
        // adds "c", which leaves "gone" as the entry to evict.
        saved.getIndex("a");
        AudioCacheMap newer = new AudioCacheMap(3, null);
        newer.setStatus("a", CacheItem.CacheStatus.PLAYING);
        newer.setIndexAndStatus("b", 2000, CacheItem.CacheStatus.PAUSED);
        newer.setStatus("c", CacheItem.CacheStatus.QUEUED);

        // Expected per key: the status comes from newer; the index comes from newer only where
        // newer set one (b becomes 2000, a keeps 5000); and the downloaded flag of "a" survives
        // although newer never set it.
        saved.mergeFrom(newer);
        assertEquals(CacheItem.CacheStatus.PLAYING, saved.getStatus("a"));
        assertEquals(5000, saved.getIndex("a"));
        assertTrue(saved.isDownloaded("a"));
        assertEquals(CacheItem.CacheStatus.PAUSED, saved.getStatus("b"));
        assertEquals(2000, saved.getIndex("b"));
        assertEquals(CacheItem.CacheStatus.QUEUED, saved.getStatus("c"));
        // Four entries in a bound of three: the one the newer state did not touch goes.
        assertFalse(saved.isTracked("gone"));
    }

    @Test
    public void aDownloadThatCannotGoAheadLeavesNothingBehind() throws IOException {
        try (Episodes episodes = new Episodes()) {
            Host host = new Host();
            // The ".html" name makes the server answer with a Content-Type of "Text/HTML;
            // charset=UTF-8", mixed case and with a parameter.
            String url = episodes.save(host, "episode.html")[0];
            Podcast11316 activity = openList(host, url).get();
            AudioCacheService cache = host.service(AudioCacheService.class);
            NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

            // No storage: the request is refused at once.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            pick(activity, 0, R.string.audio_context_menu_download);
            // With a zero time limit runUntil makes one pass: it delivers queued service starts,
            // idles the main looper, destroys self-stopped services and returns.
            host.runUntil(() -> true, 0);
            // NONE rather than ERROR: the refused request was never tracked, and no notification
            // was posted.
            assertEquals(CacheItem.CacheStatus.NONE, cache.getStatus(url));
            assertEquals(0, shadowOf(notifications).size());

            // The server answers with a web page, in any case and with parameters.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            pick(activity, 0, R.string.audio_context_menu_download);
            assertTrue(host.runUntil(() -> cache.getStatus(url) == CacheItem.CacheStatus.ERROR, 10000));
            assertFalse(cache.isDownloaded(url));
            // Neither the finished file nor the ".part" transfer file may remain once the web page
            // is turned away.
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertFalse(new File(cache.getFilePath(url) + ".part").exists());
            assertEquals("Error", rowStatus(activity, 0));
            assertEquals(0, shadowOf(notifications).size());
        }
    }

    @Test
    public void cancelStopsOnlyTheRunningUriAndOnlyFromItsStart() throws IOException {
        try (Episodes episodes = new Episodes()) {
            Host host = new Host();
            // Only slow1 is fetched. The server holds its bytes until permits are released, so the
            // download stays in DOWNLOADING for as long as the test needs.
            String[] urls = episodes.save(host, "slow1.mp3", "ep2.mp3");
            Podcast11316 activity = openList(host, urls[0]).get();
            AudioCacheService cache = host.service(AudioCacheService.class);
            pick(activity, 0, R.string.audio_context_menu_download);
            assertTrue(host.runUntil(() -> cache.getStatus(urls[0]) == CacheItem.CacheStatus.DOWNLOADING, 5000));

            // A cancel for another episode, and one issued before this download began.
            cancel(host, urls[1], System.currentTimeMillis());
            // A timestamp of 1 ms is long before this download started, so this cancel must be
            // ignored even though its URI matches.
            cancel(host, urls[0], 1);
            host.runUntil(() -> true, 0);
            assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getStatus(urls[0]));
            // Two permits let both parts through, 2 MiB and then 1 MiB.
            episodes.parts.release(2);
            // Host destroys FileDownloader once it has stopped itself and is not bound, so
            // isRunning turning false marks the end of the job.
            assertTrue(host.runUntil(() -> !host.isRunning(FileDownloader.class), 10000));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(urls[0]));
            assertEquals(Episodes.SIZE, new File(cache.getFilePath(urls[0])).length());
        }
    }

    @Test
    public void aDownloadCancelledAfterTheCacheFileChangedLeavesNoNotification() throws IOException {
        try (Episodes episodes = new Episodes()) {
            Host host = new Host();
            String url = episodes.save(host, "slow1.mp3")[0];
            Podcast11316 activity = openList(host, url).get();
            AudioCacheService cache = host.service(AudioCacheService.class);
            NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            pick(activity, 0, R.string.audio_context_menu_download);
            assertTrue(host.runUntil(() -> cache.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING, 5000));

            // The service now points at a different cache file from the one this download started
            // under.
            cache.setCurrentFile("other_cache.dat");
            cancel(host, url, System.currentTimeMillis());
            episodes.parts.release(2);
            // The saving of the cache file left shows its own notification for a moment.
            assertTrue(host.runUntil(() -> !host.isRunning(FileDownloader.class) && shadowOf(notifications).size() == 0, 10000));
            assertFalse(cache.isPending(url));
        }
    }

    /**
     * Builds the cancel intent that FileDownloader takes. Here startService only queues it, and
     * the next Host.runUntil passes it to onStartCommand.
     */
    static void cancel(Host host, String url, long timestamp) {
        Intent intent = new Intent("com.fennetro.quran.FaresAbbad.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", url);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.TIMESTAMP", timestamp);
        host.app.startService(intent);
    }
}
