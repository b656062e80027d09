/*
 * An IntentService that writes one registered cache map to disk per request while running in the
 * foreground. Each request ends with exactly one local broadcast. The map is fetched with
 * AudioCacheService.getCache at handling time, so the file holds its state as of that moment.
 * writeFile writes a temporary file and renames it over the target, leaving the old file whole if
 * writing fails. buildNotification is static and package-visible and takes its title as a
 * parameter, so another service can use the same notification on the same channel.
 */
package com.fennetro.quran.FaresAbbad;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to that file in the
 * app's files dir, and broadcasts SAVED, CANCELLED (nothing registered, or the service is
 * stopping) or ERROR, each with the FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String BROADCAST_SAVED = "com.fennetro.quran.FaresAbbad.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.fennetro.quran.FaresAbbad.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.fennetro.quran.FaresAbbad.AudioCacheSaver.broadcast.ERROR";

    /**
     * Same id buildNotification uses for the channel it creates when missing.
     */
    private static final String CHANNEL_ID = "audio_cache";
    // Its own id, so stopping this foreground state never removes the download notification.
    private static final int NOTIFICATION_ID = 0x0ac50001;

    /**
     * Written in onDestroy on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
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
        // Covers a stop while a request is mid-run; stopping the foreground state twice does no
        // harm.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Started with startForegroundService, so every start is matched by startForeground.
        startForeground(NOTIFICATION_ID, buildNotification(this, R.string.audio_manager_notification_channel));
        try
        {
            String filename = intent != null ? intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME") : null;
            if (filename == null || filename.length() == 0)
            {
                broadcast(BROADCAST_ERROR, "", getString(R.string.status_error));
                return;
            }
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A name with no registered map is not an error: nothing is written and CANCELLED is
            // sent.
            if (map == null || cancelled)
            {
                broadcast(BROADCAST_CANCELLED, filename, null);
                return;
            }
            try
            {
                writeFile(this, map, filename);
                broadcast(BROADCAST_SAVED, filename, null);
            }
            catch (IOException | IllegalArgumentException e)
            {
                // IllegalArgumentException: a file name with a path separator.
                e.printStackTrace();
                broadcast(BROADCAST_ERROR, filename, e.getMessage());
            }
        }
        finally
        {
            // Runs on every path, early returns included, so the notification never outlives a
            // request.
            stopForeground(true);
        }
    }

    // Writes a temporary file beside the target and renames it, so a reader never sees half a file.
    static void writeFile(Context context, AudioCacheMap map, String filename) throws IOException
    {
        File target = context.getFileStreamPath(filename);
        // The "save_" prefix keeps the prefix at three or more characters, which createTempFile
        // requires. Placing the file in the files dir keeps the rename within one directory.
        File temp = File.createTempFile("save_" + filename, ".tmp", context.getFilesDir());
        try
        {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
            try
            {
                map.writeTo(out);
            }
            finally
            {
                // Closed before the rename, so the buffered bytes are in the temp file when it
                // becomes the target.
                out.close();
            }
            if (!temp.renameTo(target))
            {
                // Fallback for a rename that fails while the target exists: remove the old file,
                // then try once more.
                if (target.exists() && !target.delete())
                    throw new IOException("Unable to replace " + target.getAbsolutePath());
                if (!temp.renameTo(target))
                    throw new IOException("Unable to write " + target.getAbsolutePath());
            }
        }
        finally
        {
            // After a successful rename the temp name no longer exists, so this only removes what
            // a failed write left behind.
            if (temp.exists())
                temp.delete();
        }
    }

    private void broadcast(String action, String filename, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME", filename);
        if (errorMessage != null)
            intent.putExtra("com.fennetro.quran.FaresAbbad.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    // The notification of a saver or updater run; the channel is the download notification's.
    static Notification buildNotification(Context context, int titleRes)
    {
        // Channels exist only from Android O on; older systems ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Normally AudioCacheService has made the channel already; creating it again is harmless.
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null)
            {
                // IMPORTANCE_LOW shows the notification without sound.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        // The application context keeps the notification from holding on to the service.
        return new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID)
                .setContentTitle(context.getString(titleRes))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
