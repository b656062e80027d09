/*
 * Drives downloads end to end from the episode list's long-press menu and the episode screen. The
 * local Episodes server holds "slow" transfers until the test releases their parts, which gives
 * fixed points to check progress, cancel, notifications and row status. Several tests make the URL
 * itself unplayable in the MediaPlayer shadow, so that playback succeeding proves it came from the
 * cached file. The last test writes and reads cache files directly to check that state is saved,
 * merged once from the list's own old file, and loaded by later service instances.
 */
package com.fennetro.quran.FaresAbbad;

import static com.fennetro.quran.FaresAbbad.Episodes.openEpisode;
import static com.fennetro.quran.FaresAbbad.Episodes.openList;
import static com.fennetro.quran.FaresAbbad.Episodes.pick;
import static com.fennetro.quran.FaresAbbad.Episodes.rowMenuItem;
import static com.fennetro.quran.FaresAbbad.Episodes.rowStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

/** The download jobs, from the episode list's long-press menu, against {@link Episodes}. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * A fresh server for each test, so semaphore permits and ports never carry over between tests.
     */
    Episodes episodes;

    @Before
    public void startServer() throws IOException {
        episodes = new Episodes();
    }

    @After
    public void stopServer() {
        // close releases 100 permits, which frees any slow transfer still waiting, and then stops
        // the server.
        episodes.close();
    }

    /** The device cannot reach the url itself, so only a downloaded copy can play. */
    static void urlUnplayable(String url) {
        // The MediaPlayer shadow now throws for this URL as a data source, so only a local copy
        // can start playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no network"));
    }

    @Test
    public void downloadFollowsProgressAndPlaysFromTheCache() throws IOException {
        Host host = new Host();
        String[] urls = episodes.save(host, "slow1.mp3", "ep2.mp3");
        Podcast11316 activity = openList(host, urls[0]).get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The episode screen is opened before the download starts, so that its progress bar and
        // status text can be watched as they change.
        Podcast11316_Episode episode = openEpisode(host, activity, 0);
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        TextView status = (TextView) episode.findViewById(R.id.status_text);

        pick(activity, 0, R.string.audio_context_menu_download);
        // slow1 holds back its first part, so "Downloading" shows before any byte has arrived.
        assertTrue(host.runUntil(() -> "Downloading".equals(status.getText().toString()), 5000));
        // One permit lets the first 2 MiB through, and the server then waits again.
        episodes.parts.release();
        assertTrue(host.runUntil(() -> bar.getProgress() > 0, 10000));
        // 2,097,152 and 3,145,728 bytes read as 2.1 and 3.1, so the expected text counts megabytes
        // of 1,000,000 bytes, rounded to one decimal.
        assertEquals("Downloading 2.1 MB of 3.1 MB", status.getText().toString());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Checks that progress is two thirds of max without dividing. For example, a max of 300
        // needs a progress of 200.
        assertEquals(2 * bar.getMax(), 3 * bar.getProgress());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The notification counts progress in bytes: 2 MiB of 3 MiB at this point.
        assertEquals(Episodes.FIRST_PART, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(Episodes.SIZE, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // The second permit sends the last 1 MiB.
        episodes.parts.release();
        assertTrue(host.runUntil(() -> cache.getStatus(urls[0]) == CacheItem.CacheStatus.DOWNLOADED, 10000));
        File file = new File(cache.getFilePath(urls[0]));
        assertEquals(host.app.getFilesDir(), file.getParentFile());
        assertEquals(Episodes.SIZE, file.length());
        // A download asked for from the menu ends as a retained entry.
        assertTrue(cache.getItem(urls[0]).retained);
        assertEquals("Downloaded", rowStatus(activity, 0));
        assertEquals("Downloaded", status.getText().toString());
        assertEquals(View.GONE, bar.getVisibility());
        // Once the download is done, no notification is left, the progress one included.
        assertEquals(0, shadowOf(notifications).size());

        urlUnplayable(urls[0]);
        pick(activity, 0, R.string.audio_context_menu_play);
        AudioService audio = host.service(AudioService.class);
        assertTrue(host.runUntil(audio::isPlaying, 5000));
        assertTrue(audio.isPlayingFromCache());
    }

    @Test
    public void downloadAndPlayStartsPlaybackWhenTheDownloadEnds() throws IOException {
        Host host = new Host();
        String[] urls = episodes.save(host, "ep1.mp3", "slow2.mp3");
        Podcast11316 activity = openList(host, urls[0]).get();
        AudioService audio = host.service(AudioService.class);
        // The URL itself cannot play, so playback has to wait for the downloaded copy.
        urlUnplayable(urls[1]);

        pick(activity, 1, R.string.audio_context_menu_download_and_play);
        assertTrue(host.runUntil(() -> host.service(AudioCacheService.class).getStatus(urls[1]) == CacheItem.CacheStatus.DOWNLOADING, 5000));
        // The player stays inactive while the transfer is blocked mid-way.
        assertFalse(audio.isActive());
        episodes.parts.release(2);
        assertTrue(host.runUntil(audio::isPlaying, 10000));
        // Track index 1 is the second episode, the one that was downloaded.
        assertEquals(1, audio.currentTrack);
        assertTrue(audio.isPlayingFromCache());
    }

    @Test
    public void cancelDuringASlowTransferEndsCancelled() throws IOException {
        Host host = new Host();
        String[] urls = episodes.save(host, "slow1.mp3");
        Podcast11316 activity = openList(host, urls[0]).get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        Podcast11316_Episode episode = openEpisode(host, activity, 0);
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        pick(activity, 0, R.string.audio_context_menu_download);
        // Only the first part is released, so the cancel lands in the middle of the transfer.
        episodes.parts.release();
        assertTrue(host.runUntil(() -> bar.getProgress() > 0, 10000));

        pick(activity, 0, R.string.audio_context_menu_cancel_download);
        // The status changes to CANCELLED while the server still holds back the second part.
        assertTrue(host.runUntil(() -> cache.getStatus(urls[0]) == CacheItem.CacheStatus.CANCELLED, 5000));
        // The rest arrives; the transfer stops there and drops what it has.
        episodes.parts.release();
        File part = new File(cache.getFilePath(urls[0]) + ".part");
        // The ".part" file disappears only after the blocked write resumes and the transfer
        // notices the cancel.
        assertTrue(host.runUntil(() -> !part.exists(), 10000));
        // One more pass, so that any late status update would show before the checks below.
        host.runUntil(() -> true, 0);
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(urls[0]));
        assertFalse(cache.isDownloaded(urls[0]));
        assertFalse(new File(cache.getFilePath(urls[0])).exists());
        assertEquals("Download cancelled", rowStatus(activity, 0));
        assertEquals("Download cancelled", ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
    }

    @Test
    public void aDownloadAskedToOverwriteReplacesTheFileAndDeleteRemovesIt() throws IOException {
        Host host = new Host();
        String[] urls = episodes.save(host, "ep1.mp3");
        Podcast11316 activity = openList(host, urls[0]).get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        pick(activity, 0, R.string.audio_context_menu_download);
        assertTrue(host.runUntil(() -> cache.isDownloaded(urls[0]), 10000));
        File file = new File(cache.getFilePath(urls[0]));
        assertTrue(file.exists());
        // Replacing the downloaded file with 10 zero bytes makes the re-download visible through
        // the file length.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[10]);
        }
        // The OVERWRITE extra asks the cache service to fetch the episode again although it is
        // already downloaded.
        Intent intent = new Intent("com.fennetro.quran.FaresAbbad.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", urls[0]);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.OVERWRITE", true);
        host.app.startService(intent);
        // Done only when the file is back to full size and FileDownloader has stopped itself and
        // been destroyed.
        assertTrue(host.runUntil(() -> file.length() == Episodes.SIZE && cache.isDownloaded(urls[0]) && !host.isRunning(FileDownloader.class), 10000));

        pick(activity, 0, R.string.audio_context_menu_delete);
        assertTrue(host.runUntil(() -> !file.exists() && ShadowToast.shownToastCount() > 0, 5000));
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(cache.isDownloaded(urls[0]));
        // After a delete the row shows no status, and its menu offers download again.
        assertEquals("", rowStatus(activity, 0));
        assertNotNull(rowMenuItem(activity, 0, R.string.audio_context_menu_download));
    }

    @Test
    public void theEpisodeMenuDeletesADownloadedEpisode() throws IOException {
        Host host = new Host();
        String[] urls = episodes.save(host, "ep1.mp3");
        Podcast11316 activity = openList(host, urls[0]).get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        Podcast11316_Episode episode = openEpisode(host, activity, 0);
        Screens.pick(episode, R.id.download);
        assertTrue(host.runUntil(() -> cache.isDownloaded(urls[0]), 10000));
        // A screen opened on a downloaded episode offers delete too.
        assertTrue(shadowOf(openEpisode(host, activity, 0)).getOptionsMenu().findItem(R.id.delete).isVisible());

        File file = new File(cache.getFilePath(urls[0]));
        Screens.pick(episode, R.id.delete);
        assertTrue(host.runUntil(() -> !file.exists() && !cache.isDownloaded(urls[0]), 5000));
    }

    @Test
    public void rewindResetsTheSavedResumePosition() throws IOException {
        Host host = new Host();
        String[] urls = episodes.save(host, "ep1.mp3", "ep2.mp3");
        Podcast11316 activity = openList(host, urls[0]).get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        openEpisode(host, activity, 1);
        pick(activity, 1, R.string.audio_context_menu_stream);
        assertTrue(host.runUntil(host.service(AudioService.class)::isPlaying, 5000));
        // Advances the main looper's clock by 5 s, which also moves the shadow player's position
        // to 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        pick(activity, 1, R.string.audio_context_menu_stop);
        host.runUntil(() -> true, 0);
        // Stopping saves the playback position as the resume index, 5000 ms, which the row shows
        // as 0:05.
        assertEquals(5000, cache.getIndex(urls[1]));
        assertEquals("Stopped 0:05", rowStatus(activity, 1));

        pick(activity, 1, R.string.audio_context_menu_rewind);
        // Rewind resets the index at once, without a runUntil pass, and the row drops the time.
        assertEquals(0, cache.getIndex(urls[1]));
        assertEquals("Stopped", rowStatus(activity, 1));
    }

    @Test
    public void cacheStateIsSavedAndLoadedByTheNextServiceInstance() throws IOException {
        Host host = new Host();
        String[] urls = episodes.save(host, "ep1.mp3", "ep2.mp3", "slow3.mp3");
        // Writes the list's own older cache file, with the second episode stopped at 42 s.
        writeCache(host, "Podcast11316_cache.dat", urls[1], 42000);
        ActivityController<Podcast11316> controller = openList(host, urls[0]);
        Podcast11316 activity = controller.get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The list's own old cache file is merged into the shared one and deleted.
        assertTrue(host.runUntil(() -> cache.getIndex(urls[1]) == 42000, 5000));
        assertFalse(host.app.getFileStreamPath("Podcast11316_cache.dat").exists());
        pick(activity, 0, R.string.audio_context_menu_download);
        // ep1 completes quickly, while slow3 blocks with no parts released and stays DOWNLOADING.
        pick(activity, 2, R.string.audio_context_menu_download);
        assertTrue(host.runUntil(() -> cache.isDownloaded(urls[0]) && cache.getStatus(urls[2]) == CacheItem.CacheStatus.DOWNLOADING, 10000));

        // Tearing down the activity is what leads to audio_cache.dat being written; the test waits
        // for the file to appear.
        controller.pause().stop().destroy();
        File saved = host.app.getFileStreamPath("audio_cache.dat");
        assertTrue(host.runUntil(saved::exists, 5000));
        // The service ends while slow3 is still downloading; a new instance takes over.
        cache.onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        // A fresh copy of the old file, with a new key, to check that a second merge does not
        // happen.
        writeCache(host, "Podcast11316_cache.dat", urls[1] + "#again", 7000);
        // Host(false) leaves the static state in place, as in the same process, but creates new
        // service instances.
        Host next = new Host(false);
        // Lets slow3's two parts through now that the first service instance is gone.
        episodes.parts.release(2);
        // It finished for the cache file it was started for, which the updater records there.
        assertTrue(next.runUntil(() -> readCache(next, "audio_cache.dat").isDownloaded(urls[2]), 10000));

        Podcast11316 restarted = openList(next, urls[0]).get();
        AudioCacheService loaded = next.service(AudioCacheService.class);
        // Done when the new instance shows ep1 as downloaded and AudioCacheLoader has stopped.
        assertTrue(next.runUntil(() -> loaded.isDownloaded(urls[0]) && !next.isRunning(AudioCacheLoader.class), 5000));
        assertEquals("Downloaded", rowStatus(restarted, 0));
        // 42000 ms shows as 0:42, from the old file merged before the restart.
        assertEquals("Stopped 0:42", rowStatus(restarted, 1));
        assertEquals("Downloaded", rowStatus(restarted, 2));
        // The old file is merged once only: a copy that turns up again is not read.
        assertFalse(loaded.isTracked(urls[1] + "#again"));
        assertTrue(next.app.getFileStreamPath("Podcast11316_cache.dat").exists());
    }

    /**
     * Writes a one-entry STOPPED map in the map's own format into a private app file, as the app
     * saves one.
     */
    static void writeCache(Host host, String name, String url, int resumeAt) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setIndexAndStatus(url, resumeAt, CacheItem.CacheStatus.STOPPED);
        try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    /**
     * Reads a cache file with a bound of 10 entries.
     */
    static AudioCacheMap readCache(Host host, String name) {
        try (FileInputStream in = host.app.openFileInput(name)) {
            return AudioCacheMap.readFrom(in, 10, null);
        } catch (IOException e) {
            // A missing or unreadable file gives the empty map, so polling in runUntil goes on
            // instead of throwing.
            return AudioCacheMap.EMPTY_MAP;
        }
    }
}
