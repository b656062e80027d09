package com.fennetro.quran.FaresAbbad;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. SET_DOWNLOADED marks
 * KEY as DOWNLOADED and retained in the map of AUDIO_CACHE_FILENAME (the registered map, else the
 * file on disk, else a new map), saves that file, and broadcasts SAVED, CANCELLED or ERROR echoing
 * AUDIO_CACHE_FILENAME, KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String ACTION_SET_DOWNLOADED = "com.fennetro.quran.FaresAbbad.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.fennetro.quran.FaresAbbad.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.fennetro.quran.FaresAbbad.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.fennetro.quran.FaresAbbad.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_CACHE_FILENAME = "com.fennetro.quran.FaresAbbad.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.fennetro.quran.FaresAbbad.extra.KEY";
    private static final String EXTRA_PATH = "com.fennetro.quran.FaresAbbad.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.fennetro.quran.FaresAbbad.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.fennetro.quran.FaresAbbad.extra.AUTOPLAY_INTENT";

    // Its own id, so stopping this foreground state never removes the download notification.
    private static final int NOTIFICATION_ID = 0x0ac50002;

    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Started with startForegroundService, so every start is matched by startForeground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this, R.string.status_downloaded));
        // The finally undoes startForeground on every path, including the early returns for a null
        // or invalid intent.
        try
        {
            if (intent == null)
                return;
            String cacheFile = intent.getStringExtra(EXTRA_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);
            // A wrong action, or any missing or empty extra, refuses the whole request; the ERROR
            // broadcast still echoes whatever extras the intent had.
            if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())
                    || cacheFile == null || cacheFile.length() == 0
                    || key == null || key.length() == 0
                    || path == null || path.length() == 0)
            {
                broadcast(BROADCAST_ERROR, intent, getString(R.string.status_error));
                return;
            }
            if (cancelled)
            {
                broadcast(BROADCAST_CANCELLED, intent, null);
                return;
            }
            try
            {
                // The registered map is preferred, so the change also shows in the copy held in
                // memory; the file is read only when no map is registered.
                AudioCacheMap map = AudioCacheService.getCache(cacheFile);
                if (map == null)
                    map = readFile(cacheFile);
                // Retained before the status change, as AudioCacheService does it.
                map.setRetained(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // Checked again after the change: a service destroyed meanwhile skips the write,
                // though a registered map already holds the new status.
                if (cancelled)
                {
                    broadcast(BROADCAST_CANCELLED, intent, null);
                    return;
                }
                AudioCacheSaver.writeFile(this, map, cacheFile);
                broadcast(BROADCAST_SAVED, intent, null);
            }
            catch (IOException | IllegalArgumentException e)
            {
                // IllegalArgumentException: a file name with a path separator.
                e.printStackTrace();
                // getMessage may be null, and then the ERROR broadcast carries no message extra.
                broadcast(BROADCAST_ERROR, intent, e.getMessage());
            }
        }
        finally
        {
            stopForeground(true);
        }
    }

    // The saved map of cacheFile, or a new empty one when there is no such file yet.
    private AudioCacheMap readFile(String cacheFile) throws IOException
    {
        File file = getFileStreamPath(cacheFile);
        // Only a missing file, or a path that is not a plain file, gives a new map; a read failure
        // on an existing file is thrown and reported as ERROR.
        if (!file.isFile())
            return new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        return AudioCacheLoader.readFile(file);
    }

    /**
     * Echoes the request so receivers can match the reply to it. AUTOPLAY defaults to false;
     * AUTOPLAY_INTENT and the error message are added only when present.
     */
    private void broadcast(String action, Intent source, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_CACHE_FILENAME, source.getStringExtra(EXTRA_CACHE_FILENAME));
        intent.putExtra(EXTRA_KEY, source.getStringExtra(EXTRA_KEY));
        intent.putExtra(EXTRA_PATH, source.getStringExtra(EXTRA_PATH));
        intent.putExtra(EXTRA_AUTOPLAY, source.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = source.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null)
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        if (errorMessage != null)
            intent.putExtra("com.fennetro.quran.FaresAbbad.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
}
