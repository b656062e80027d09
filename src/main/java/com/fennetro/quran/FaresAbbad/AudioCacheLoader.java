/*
 * An IntentService that reads one cache file per request on its worker thread, in the order the
 * requests arrive. Each request ends with exactly one local broadcast. A successful read stores
 * the map through AudioCacheService.registerCache before announcing it, so a receiver of LOADED
 * can fetch the map at once. The MERGE_AND_DELETE flag is never acted on here and is simply passed
 * back in the broadcast.
 */
package com.fennetro.quran.FaresAbbad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files dir and registers the map under that name
 * (AudioCacheService.registerCache). Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, each
 * echoing FILENAME and MERGE_AND_DELETE; what to do with the map is left to AudioCacheService.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String BROADCAST_LOADED = "com.fennetro.quran.FaresAbbad.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.fennetro.quran.FaresAbbad.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.fennetro.quran.FaresAbbad.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.fennetro.quran.FaresAbbad.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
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
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.fennetro.quran.FaresAbbad.extra.MERGE_AND_DELETE", false);
        if (filename == null || filename.length() == 0)
        {
            // With no usable name, the broadcast carries an empty FILENAME, so a receiver cannot
            // tie it to a request.
            broadcast(BROADCAST_ERROR, "", mergeAndDelete, getString(R.string.status_error));
            return;
        }
        try
        {
            File file = getFileStreamPath(filename);
            if (!file.isFile())
            {
                // A missing file is reported on its own, not as ERROR, and carries no message.
                broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete, null);
                return;
            }
            // readFrom throws IOException on a wrong magic, version or negative count, and that
            // ends in ERROR below.
            AudioCacheMap map = readFile(file);
            // A stopped service hands nothing over.
            if (cancelled)
            {
                broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete, null);
                return;
            }
            AudioCacheService.registerCache(filename, map);
            broadcast(BROADCAST_LOADED, filename, mergeAndDelete, null);
        }
        catch (IOException | IllegalArgumentException e)
        {
            // IllegalArgumentException: a file name with a path separator.
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete, e.getMessage());
        }
    }

    /**
     * The map gets the service's default size and no delete listener; once loaded, evictions still
     * delete files but tell no one.
     */
    static AudioCacheMap readFile(File file) throws IOException
    {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try
        {
            return AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize(), null);
        }
        finally
        {
            // readFrom leaves the stream open, so it is closed here even when reading throws.
            in.close();
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(action);
        // IntentFilter matching includes categories, so a receiver's filter must accept
        // CATEGORY_DEFAULT to get these.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME", filename);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.MERGE_AND_DELETE", mergeAndDelete);
        if (errorMessage != null)
            intent.putExtra("com.fennetro.quran.FaresAbbad.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
}
