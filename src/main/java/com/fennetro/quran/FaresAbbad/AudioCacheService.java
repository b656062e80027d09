/*
 * Keeps the app's audio cache: an AudioCacheMap of download entries keyed by URI, bound to a named
 * cache file (currentFile). Downloads, cache loads, cache saves and updates to other cache files
 * are each handed to a separate started service (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater). Their results come back as local broadcasts to the four
 * inner receivers, which update the map and re-broadcast the outcome to app components. A set of
 * pending URIs and an activeDownloads counter keep the service in the foreground, with a progress
 * notification, while downloads run. A static registry (cacheMaps) holds maps by file name, so a
 * map can outlive one service instance.
 */
package com.fennetro.quran.FaresAbbad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AdapterDataSource
{
    /**
     * Every broadcast this class sends or receives goes through this in-process manager, so
     * nothing leaves the app; it is set in onCreate and must exist before any broadcast helper
     * runs.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Stamped when the saver confirms a save of savingFile; compared with lastChangeTime to decide
     * whether a save is needed.
     */
    private long lastSaveTime;
    /**
     * Stamped by statusCallback on every status change and by the loader receiver after a load;
     * both stamps start at zero, so no save counts as pending until something changes.
     */
    private long lastChangeTime;
    /**
     * URIs whose download this instance has counted and not yet released; null instead of empty,
     * see removePending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification: raised in
     * showForegroundNotification, lowered in finishDownload.
     */
    private int activeDownloads;

    /**
     * Built once and reused, so progress updates change the same notification; the channel id
     * "audio_cache" must match the channel created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * One call per download that actually starts; each must be balanced by one finishDownload, or
     * the service stays in the foreground.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Called when a download has ended; leaves the foreground once none are left.
    private void finishDownload()
    {
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            // Resets to zero so an extra end signal cannot leave the counter negative and cause
            // the next download to skip stopForeground.
            activeDownloads = 0;
            // Saves before leaving the foreground, so statuses changed by the finished downloads
            // are written out.
            saveIfChanged();
            // true also removes the notification.
            stopForeground(true);
        }
    }

    /**
     * Example: a status change at 5000 ms after a save stamped at 4000 ms gives 5000 > 4000, so a
     * save is due; after the next SAVED stamps a later time it is false again.
     */
    private boolean hasPendingChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged()
    {
        if (hasPendingChanges())
        {
            // Saves under currentFile; startSave returns at once if no cache file is chosen yet.
            startSave(currentFile, cacheMap);
        }
    }

    // Saves the cache through the running service, or starts the service to do it.
    static void requestSaveCache(Context context, AudioCacheService service)
    {
        if (service != null)
        {
            service.saveIfChanged();
            return;
        }
        // No FILENAME extra is added, so onStartCommand falls back to currentFile, and
        // ONLY_IF_CHANGED makes it save only when hasPendingChanges holds.
        Intent intent = new Intent("com.fennetro.quran.FaresAbbad.AudioCache.action.SAVE_CACHE", null,
                context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }

    private void saveCache(String filename)
    {
        startSave(filename, cacheMap);
    }

    /**
     * Empty names and a null map are ignored, and a save of the same file already running blocks a
     * second one until the saver reports back and clears savingFile.
     */
    private void startSave(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() == 0 || map == null)
            return;
        if (filename.equals(savingFile))
            return;
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // Puts the map in the static registry under the file name before the saver starts, so
        // getCache(filename) returns it.
        registerCache(filename, map);
        saveIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME", filename);
        savingFile = filename;
        // ContextCompat starts the saver as a foreground service on Android O and later, and as a
        // plain service before that.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    // --------------------------------------------------------------------------------
    // Service
    // --------------------------------------------------------------------------------

    /**
     * Called when a client binds to the service.
     *
     * @param intent The Intent that was used to bind to this service.
     * @return Return a IBinder through which clients can call on to the service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns a binder around this instance; bound clients call the public methods directly
        // rather than through intents.
        return new ServiceBinder<>(this);
    }

    /**
     * Called when a client unbinds.
     *
     * @param intent The Intent that was used to unbind from this service.
     * @return Return true if you would like to have the service's
     * {@link #onRebind} method later called when new clients bind to it.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this low-importance channel has no
        // sound, lights, vibration or badge, and hides the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The static directory is set before any map is created here, so maps built afterwards see
        // the app's files dir.
        AudioCacheMap.cacheDirectory = getFilesDir().getAbsolutePath();
        // Ensure we always have a usable cacheMap.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        // statusCallback is declared after the cacheMap field initializer, so the map built there
        // cannot get it; it is attached here instead.
        cacheMap.statusCallback = statusCallback;
        // Each receiver is registered once and set back to null in onDestroy; the null checks keep
        // a receiver from being registered twice.
        if (downloaderReceiver == null) {
            downloaderReceiver = new FileDownloaderReceiver();
            IntentFilter filter = new IntentFilter("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            saverReceiver = new AudioCacheSaverReceiver();
            IntentFilter filter = new IntentFilter("com.fennetro.quran.FaresAbbad.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fennetro.quran.FaresAbbad.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fennetro.quran.FaresAbbad.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Reset with each registration so no save counts as running when the receiver starts
            // listening; loadingFile below works the same way.
            savingFile = "";
        }
        if (loaderReceiver == null) {
            loaderReceiver = new AudioCacheLoaderReceiver();
            IntentFilter filter = new IntentFilter("com.fennetro.quran.FaresAbbad.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fennetro.quran.FaresAbbad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fennetro.quran.FaresAbbad.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fennetro.quran.FaresAbbad.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            updaterReceiver = new AudioCacheUpdaterReceiver();
            IntentFilter filter = new IntentFilter("com.fennetro.quran.FaresAbbad.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fennetro.quran.FaresAbbad.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fennetro.quran.FaresAbbad.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first so no late broadcast reaches this instance while it is
        // being torn down.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after savingFile was cleared above, so a save left running cannot block this last
        // save of the current file.
        saveIfChanged();
        if (cacheMap != null)
        {
            // The map may still be held in the static cacheMaps registry, so its callbacks are
            // detached to stop it calling back into this dead instance.
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        // From here on every delegating method returns its default: -1, NONE, false, an empty
        // string or CacheItem.empty().
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * This is called if the service is currently running and the user has removed a task that comes
     * from the service's application.
     *
     * @param rootIntent The original root Intent that was used to launch the task that is being
     *                   removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the intent action; the START and SET_ITEM branches are empty, so such
        // intents only get the service created and running.
        String action = intent.getAction();
        if (action.equals("com.fennetro.quran.FaresAbbad.AudioCache.action.START"))
        {

        }
        else if (action.equals("com.fennetro.quran.FaresAbbad.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME");
            // An intent without a file name uses currentFile; if both are empty, saveCache reaches
            // startSave, which ignores the empty name.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.fennetro.quran.FaresAbbad.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE intent saves even without
            // changes.
            if (!onlyIfChanged || hasPendingChanges())
                saveCache(filename);
        }
        else if (action.equals("com.fennetro.quran.FaresAbbad.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            loadFile(filename);
        }
        else if (action.equals("com.fennetro.quran.FaresAbbad.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals("com.fennetro.quran.FaresAbbad.AudioCache.action.DOWNLOAD"))
        {
            // OVERWRITE and AUTOPLAY default to false; a missing FROM_URI gives null, which
            // downloadFile rejects by returning false.
            downloadFile(
                    intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI"),
                    intent.getBooleanExtra("com.fennetro.quran.FaresAbbad.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.fennetro.quran.FaresAbbad.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.fennetro.quran.FaresAbbad.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.fennetro.quran.FaresAbbad.AudioCache.action.DELETE"))
        {
            deleteCacheFile(intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI"));
        }
        // The system will not recreate the service after killing it unless intents are still
        // waiting to be delivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    // Cache map
    private static final int AUDIO_CACHE_DEFAULT_SIZE = 1024;
    /**
     * Declared before cacheMap so it is already set when the cacheMap initializer passes it in;
     * AudioCacheMap calls it with the key, the file path and whether deleting the file succeeded.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDelete(String key, String filePath, boolean result)
        {
            if (result)
                broadcastDeleted(key, filePath);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Each instance starts with a map of the default size; onCreate replaces it only if it is null
     * or AudioCacheMap.EMPTY_MAP.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(AUDIO_CACHE_DEFAULT_SIZE, deleteListener);

    private CacheStatusListener statusListener;
    /**
     * Each status change stamps lastChangeTime, which makes hasPendingChanges true, then
     * broadcasts STATUS_CHANGE with the status name and the key under the FILE extra, and finally
     * tells statusListener when one is set.
     */
    private CacheStatusListener statusCallback = new CacheStatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fennetro.quran.FaresAbbad.extra.STATUS", status.name());
            intent.putExtra("com.fennetro.quran.FaresAbbad.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    private String currentFile = "";

    /**
     * file must not be null; an empty name is ignored, and the current name again is a no-op.
     */
    public void setCurrentFile(String file)
    {
        if (file.length() > 0)
        {
            if (cacheMap != null)
            {
                if (file.equals(currentFile))
                    return;

                // With no current file yet, the existing map, such as entries from downloads made
                // before any file was chosen, is merged into a registered map of that name, if one
                // exists.
                if (currentFile == null || currentFile.length() <= 0)
                {
                    selectCache(file, true);
                    return;
                }
                // Switching away from a named file: its map is registered and saved under the old
                // name before the new one is selected without merging, so the old entries stay
                // with the old file.
                registerCache(currentFile, cacheMap);
                saveCache(currentFile);
            }
            // Also reached when cacheMap is null, which skips saving the old map.
            selectCache(file, false);
        }
    }

    /**
     * Actions re-broadcast to app components; LOADED, CANCELLED and SAVED carry FILENAME, download
     * actions carry FROM_URI and TO_PATH, and ERROR and STATUS_CHANGE carry FILE.
     */
    public static final String BROADCAST_LOADED = "com.fennetro.quran.FaresAbbad.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.fennetro.quran.FaresAbbad.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.fennetro.quran.FaresAbbad.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.fennetro.quran.FaresAbbad.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.fennetro.quran.FaresAbbad.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED = "com.fennetro.quran.FaresAbbad.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.fennetro.quran.FaresAbbad.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_SAVED = "com.fennetro.quran.FaresAbbad.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS = "com.fennetro.quran.FaresAbbad.AudioCache.broadcast.STATUS_CHANGE";

    void broadcastCancelled(String file)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String file)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, for failures not tied to a given entry.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when a file cannot be deleted; carries the key and the message text.
     */
    void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String file, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", file);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String file, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", file);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String file, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", file);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String file, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", file);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // Hands a download made for another cache file over to AudioCacheUpdater.
    private void forwardToUpdater(String cacheFile, String key, String path, Intent source)
    {
        // All three values must be non-empty; otherwise nothing is forwarded, for example when a
        // download broadcast names no cache file.
        if (cacheFile != null && !cacheFile.isEmpty() &&
                key != null && !key.isEmpty() &&
                path != null && !path.isEmpty())
        {
            Intent updaterIntent = new Intent("com.fennetro.quran.FaresAbbad.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            // All extras of the downloader's broadcast are copied first, so AUTOPLAY and
            // AUTOPLAY_INTENT travel along; the three puts below then overwrite any same-named
            // extras.
            if (source != null)
                updaterIntent.putExtras(source.getExtras());
            updaterIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.AUDIO_CACHE_FILENAME", cacheFile);
            updaterIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.KEY", key);
            updaterIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.PATH", path);
            // Started as a foreground service on Android O and later, because the target cache
            // file is not the one this instance holds in memory.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Example: "/files/audio/x.mp3" gives "x.mp3"; "dir\\y.mp3" has no '/', so the backslash
     * splits it to "y.mp3"; a name with neither is returned unchanged, and null gives "".
     */
    private static String getFileName(String path)
    {
        if (path == null)
            return "";
        int separator = path.lastIndexOf('/');
        if (separator < 0)
            separator = path.lastIndexOf('\\');
        if (separator >= 0)
            path = path.substring(separator + 1);
        return path;
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles FileDownloader broadcasts; a broadcast counts for this instance when its cache file
     * name is currentFile or when the URI is tracked by the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String file = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes the AUDIO_CACHE_FILENAME that downloadFile sent, which was
            // currentFile when the download was requested.
            boolean isMainFile = (file != null && file.equals(currentFile));
            if ("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // Downloads for another cache file with an untracked URI are ignored here.
                if (!isMainFile && !cacheMap.isTracked(fromUri))
                    return;
                String path = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                // Adding a URI already added by downloadFile changes nothing, since the pending
                // store is a set.
                addPending(fromUri);
                broadcastDownloading(fromUri, path);
            }
            if ("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // Only downloads for the current file or tracked URIs update the in-memory map.
                if (isMainFile || cacheMap.isTracked(fromUri))
                {
                    String path = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.TO_PATH");
                    // Marks the finished entry retained before the DOWNLOADED status is set.
                    cacheMap.setRetained(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    boolean isAutoplay = intent.getBooleanExtra("com.fennetro.quran.FaresAbbad.extra.AUTOPLAY", false);
                    if (isAutoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.fennetro.quran.FaresAbbad.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                // Fires the caller's autoplay action; a CanceledException means
                                // that PendingIntent was cancelled and is ignored.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }
                    // Read before removePending, because removing first would make isPending false
                    // and the counter would never be released for a non-main download.
                    boolean shouldProcess = isMainFile || isPending(fromUri);
                    removePending(fromUri);
                    broadcastDownloaded(fromUri, path);
                    if (shouldProcess)
                        finishDownload();
                }
                else if (isPending(fromUri))
                {
                    // Counted by this instance under a cache file that is no longer current.
                    removePending(fromUri);
                    finishDownload();
                }
                // Every download for another cache file is also forwarded, tracked or not, so the
                // updater can record it in that file.
                if (!isMainFile)
                {
                    String path = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.TO_PATH");
                    forwardToUpdater(file, fromUri, path, intent);
                }
                return;
            }
            if ("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (!isMainFile && !cacheMap.isTracked(fromUri))
                    return;
                // Update notification
                long progressBytes = intent.getLongExtra("com.fennetro.quran.FaresAbbad.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.fennetro.quran.FaresAbbad.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.TO_PATH");
                String name = path != null ? getFileName(path) : "";
                // Reuses the builder and the foreground notification id, so the running
                // notification is updated in place; setOnlyAlertOnce keeps each update silent.
                // Example: 500 of 2000 bytes fills a quarter of the bar.
                Notification notification =
                        getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            if ("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // Status is set only for entries this map owns; releasing the counter below
                // follows its own rule.
                if (isMainFile || cacheMap.isTracked(fromUri))
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                // The same rule as for DOWNLOADED: the foreground counter is only released for
                // downloads this instance counted, also under a cache file no longer current.
                if (isMainFile || isPending(fromUri))
                {
                    removePending(fromUri);
                    finishDownload();
                }
                return;
            }
            if ("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // The error broadcast carries the downloader's message when it has one, otherwise
                // a plain error via broadcastError.
                if (isMainFile || cacheMap.isTracked(fromUri))
                {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String error = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.FILE", error);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                }
                // Released even when the map did not own the entry, so a failed download never
                // keeps the service in the foreground.
                if (isMainFile || isPending(fromUri))
                {
                    removePending(fromUri);
                    finishDownload();
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles AudioCacheSaver broadcasts; broadcasts for any file other than savingFile are
     * ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fennetro.quran.FaresAbbad.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // Stamping the save time makes hasPendingChanges false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Each of the three outcomes clears savingFile; otherwise startSave would
                    // refuse every later save of that file.
                    savingFile = "";
                    // A load in pendingFile is started only after the save ends, in any of the
                    // three outcomes.
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if ("com.fennetro.quran.FaresAbbad.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if ("com.fennetro.quran.FaresAbbad.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    private String savingFile;

    void broadcastSaved(String file)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }


    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheLoader broadcasts for plain loads (tracked by loadingFile) and for
     * preloads sent with MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fennetro.quran.FaresAbbad.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.fennetro.quran.FaresAbbad.extra.MERGE_AND_DELETE", false);
                // Preload result. Example: currentFile "a", preloaded "b": the current map is
                // merged into b's map, that map becomes current and is registered under "a", "b"
                // is deleted from disk, flagged not found and dropped from the registry.
                if (mergeAndDelete)
                {
                    boolean foundFile = false;
                    // A cache was loaded from another file: merge the current cache into it,
                    // use it as the current cache and delete that file.
                    if (!filename.equals(currentFile))
                    {
                        AudioCacheMap sourceCacheMap = getCache(filename);
                        if (sourceCacheMap != null)
                        {
                            sourceCacheMap.deleteListener = deleteListener;
                            sourceCacheMap.statusCallback = statusCallback;

                            // No merge when the loaded map is already current, since that would
                            // merge a map into itself.
                            if (sourceCacheMap != cacheMap && cacheMap != null)
                                sourceCacheMap.mergeFrom(cacheMap);
                            cacheMap = sourceCacheMap;
                            // Registered under currentFile, not under the loaded name;
                            // registerCache ignores an empty currentFile.
                            registerCache(currentFile, cacheMap);
                            File file = getFileStreamPath(filename);
                            String absolutePath = file.getAbsolutePath();
                            // The delete runs in the background and its result is not used.
                            if (file.exists())
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                {
                                    @Override
                                    public void onFileDeleted(boolean success)
                                    {
                                    }
                                }).execute(absolutePath);
                            // Flagged so preloadFile will not request this file again.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null)
                            {
                                cacheMaps.remove(filename);
                            }
                            foundFile = true;
                        }
                    }
                    if (foundFile) {
                        // Stamping the change time makes the merged map count as unsaved, so the
                        // next save writes it under currentFile.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(currentFile))
                {
                    // A plain load of the current file: the loaded map is selected, with entries
                    // gathered meanwhile in the current map merged into it, unless it is that same
                    // map.
                    selectCache(filename, true);
                    if (filename.equals(pendingFile))
                        pendingFile = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Cleared so loadFile will accept this file again.
                    loadingFile = "";
                }
            }
            if ("com.fennetro.quran.FaresAbbad.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME");
                // Only a load started through loadFile is reported; preloads never set
                // loadingFile.
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            if ("com.fennetro.quran.FaresAbbad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fennetro.quran.FaresAbbad.extra.MERGE_AND_DELETE", false);
                // A missing preload file is flagged so it is not requested again; a missing plain
                // load is reported as an error.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            if ("com.fennetro.quran.FaresAbbad.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fennetro.quran.FaresAbbad.extra.MERGE_AND_DELETE", false);
                // Preload errors are dropped without any broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    private String loadingFile;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles AudioCacheUpdater results for downloads forwarded to another cache file, firing
     * autoplay and releasing the counter when this instance counted the download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fennetro.quran.FaresAbbad.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.PATH");
                    // Fires autoplay when the updater's broadcast has the AUTOPLAY flag set.
                    if (intent.getBooleanExtra("com.fennetro.quran.FaresAbbad.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.fennetro.quran.FaresAbbad.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }
                    // Counted downloads are released here; uncounted ones are still reported as
                    // downloaded below.
                    if (isPending(key))
                    {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                        return;
                    }
                    broadcastDownloaded(key, path);
                }
                return;
            }
            if ("com.fennetro.quran.FaresAbbad.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.KEY");
                // Cancel and error only release a counted download; nothing is broadcast to app
                // components.
                if (key != null && key.length() > 0 && isPending(key))
                {
                    removePending(key);
                    finishDownload();
                }
                return;
            }
            if ("com.fennetro.quran.FaresAbbad.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    removePending(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Mark a file as not found in the SharedPreferences
     * so that a later preload of it is skipped.
     *
     * @param context  used to obtain the SharedPreferences
     * @param filename the file to mark
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putBoolean("notfound_" + filename, true);
                // apply writes the flag in the background; preloadFile reads the same preferences
                // file and "notfound_" key.
                preferencesEditor.apply();
            }
        }
    }

    /**
     * Empty names are ignored, and a load of the file already loading is not repeated.
     */
    final void loadFile(String filename)
    {
        if (filename == null || filename.length() <= 0)
            return;
        if (filename.equals(loadingFile))
            return;
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME", filename);
        // Set before the loader starts; the loader receiver matches CANCELLED, FILE_NOT_FOUND and
        // ERROR against it.
        loadingFile = filename;
        startService(loadIntent);
        if (filename.equals(pendingFile))
            pendingFile = "";
    }

    /**
     * filename must not be null; the request is skipped for empty names, files flagged not found
     * and the current file, since merging the current file into itself makes no sense.
     */
    public void preloadFile(String filename)
    {
        if (filename.length() <= 0)
            return;
        boolean notFound = false;
        SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null)
            notFound = preferences.getBoolean("notfound_" + filename, false);
        if (notFound)
            return;
        if (filename.equals(currentFile))
            return;
        Intent preloadIntent = new Intent(this, AudioCacheLoader.class);
        preloadIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME", filename);
        // MERGE_AND_DELETE sends the result down the merge path of the loader receiver;
        // loadingFile is not set, so plain loads are not blocked.
        preloadIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.MERGE_AND_DELETE", true);
        startService(preloadIntent);
    }

    /**
     * Delegates to the current map; -1 means there is no map, as after onDestroy.
     */
    @Override
    public int getIndex(String key)
    {
        if (cacheMap != null)
            return cacheMap.getIndex(key);
        else
            return -1;
    }

    public void setIndex(String key, int index)
    {
        if (cacheMap != null)
            cacheMap.setIndex(key, index);
    }

    /**
     * Makes file current: a registered map is reused, with the old map merged in when
     * saveRetainedMerge is true; otherwise a new empty map is registered and filled by an
     * asynchronous load.
     */
    private void selectCache(String file, boolean saveRetainedMerge)
    {
        AudioCacheMap selectedCacheMap = getCache(file);
        if (selectedCacheMap == null)
        {
            // The previous map is replaced without merging in this branch; the LOADED handler
            // later merges the interim map into the loaded one.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusCallback = statusCallback;
            registerCache(file, cacheMap);
            loadFile(file);
        }
        else
        {
            // Callbacks are set again because a registered map may still carry those of another
            // service instance.
            selectedCacheMap.deleteListener = deleteListener;
            selectedCacheMap.statusCallback = statusCallback;

            // Skipped when the selected map is the current one, so a map is never merged into
            // itself.
            if (saveRetainedMerge && cacheMap != null && selectedCacheMap != cacheMap)
            {
                // A cache already exists.
                selectedCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = selectedCacheMap;
        }
        // Set after the load request; the LOADED broadcast arrives later, and its handler compares
        // against this value.
        currentFile = file;
    }

    static int getDefaultCacheSize()
    {
        return AUDIO_CACHE_DEFAULT_SIZE;
    }

    /**
     * Static, so maps stay registered across service instances in the same process; a
     * ConcurrentHashMap created on first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    public static AudioCacheMap getCache(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * Empty or null names are ignored, and a null map removes the name from the registry.
     */
    public static void registerCache(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (map != null)
                cacheMaps.put(filename, map);
            else
                cacheMaps.remove(filename);
        }
    }

    public void setIndexAndStatus(String key, int index, CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
            cacheMap.setIndexAndStatus(key, index, status);
    }

    public void setStatus(String key, CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * Shorthand for a download that does not overwrite and has no autoplay PendingIntent.
     */
    public boolean downloadFile(String uri, boolean autoplay)
    {
        return downloadFile(uri, false, autoplay, null);
    }

    public boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI already pending counts as success without a second request, even before cacheMap
        // is checked.
        if (isPending(uri)) return true;

        if (cacheMap == null || uri == null || uri.length() <= 0)
            return false;
        // Already downloaded and still on disk: nothing to fetch.
        if (!overwrite && cacheMap.isDownloaded(uri))
        {
            String filePath = cacheMap.getFilePath(uri);
            File file = new File(filePath);
            // An entry marked downloaded whose file is missing falls through and is downloaded
            // again.
            if (file.exists())
            {
                cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(uri, filePath);
                return true;
            }
        }
        // Returns false without any request when ConnectionPolicy does not allow downloads.
        if (ConnectionPolicy.isAllowed())
        {
            // Shown only for a download that starts, since only its end calls finishDownload().
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            showForegroundNotification(notification);
            // Set QUEUED before the request; the downloader's DOWNLOADING broadcast moves it on.
            cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
            // Ensure the cache path exists.
            File cachePath = new File(cacheMap.getCacheDirectory());
            cachePath.mkdirs();

            // The partial path is stored in the entry, while the request's TO_PATH is the final
            // file path.
            String partialPath = cacheMap.createPartialPath(uri);
            cacheMap.setPartialPath(uri, partialPath);
            Intent downloadIntent = new Intent(this, FileDownloader.class);

            downloadIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", uri);
            downloadIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.TO_PATH", cacheMap.getFilePath(uri));
            downloadIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.AUTOPLAY", autoplay);
            // The receivers use this echoed name to tell downloads for the current file from ones
            // to forward to the updater.
            downloadIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.AUDIO_CACHE_FILENAME", currentFile);
            downloadIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                downloadIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.AUTOPLAY_INTENT", autoplayIntent);
            downloadIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.OVERWRITE", overwrite);

            // Reject HTML error pages.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.fennetro.quran.FaresAbbad.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // Marked pending after the request is sent; the receivers release the counter only for
            // pending or current-file downloads.
            startService(downloadIntent);
            addPending(uri);
            return true;
        }
        return false;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String filename)
    {
        if (cacheMap != null)
            return cacheMap.getStatus(filename);
        return CacheItem.CacheStatus.NONE;
    }

    public String getCacheDirectory()
    {
        if (cacheMap != null)
            return cacheMap.getCacheDirectory();
        return "";
    }


    public void setRetained(String filename, boolean retained)
    {
        if (cacheMap != null)
            cacheMap.setRetained(filename, retained);
    }

    /**
     * Sends a cancel request only for QUEUED or DOWNLOADING entries; the counter is released when
     * the receiver's CANCELLED branch runs.
     */
    public void cancelDownload(String file)
    {
        if (cacheMap == null || file == null || file.length() <= 0)
            return;
        CacheItem.CacheStatus status = cacheMap.getStatus(file);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
        {
            Intent cancelIntent = new Intent("com.fennetro.quran.FaresAbbad.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", file);
            cancelIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(cancelIntent);
        }
    }

    /**
     * Also requires ConnectionPolicy.isAllowed and a downloaded entry; true means the delete was
     * handled, and its outcome arrives later as DELETED or ERROR.
     */
    public boolean deleteCacheFile(String file)
    {
        if (cacheMap != null && file != null && file.length() > 0 && ConnectionPolicy.isAllowed() && cacheMap.isDownloaded(file))
        {
            final String key = file;
            final String filePath = cacheMap.getFilePath(file);
            if (filePath != null && filePath.length() > 0)
            {
                if (new File(filePath).exists())
                {
                    // Delete the file in the background.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onFileDeleted(boolean success)
                        {
                            if (success)
                            {
                                // After a successful delete the entry is no longer retained and
                                // goes back to READY.
                                cacheMap.setRetained(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                broadcastDeleted(key, filePath);
                            }
                            else
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(filePath);
                }
                else
                {
                    // The file is already gone; only update the cache entry.
                    cacheMap.setRetained(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This and the following accessors delegate to the current map and return an empty value when
     * there is none.
     */
    public CacheItem getItem(String file)
    {
        return cacheMap != null ? cacheMap.getItem(file) : CacheItem.empty();
    }

    public boolean isTracked(String file)
    {
        return cacheMap != null && cacheMap.isTracked(file);
    }

    public boolean isDownloaded(String file)
    {
        return cacheMap != null && cacheMap.isDownloaded(file);
    }


    public String getFilePath(String key)
    {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    // Resolves a CacheItem's filePath, a file name in the files dir, to its absolute path.
    public String getFullPath(String filePath)
    {
        // getFileStreamPath throws IllegalArgumentException when the name contains a path
        // separator, so only plain file names are accepted.
        return getFileStreamPath(filePath).getAbsolutePath();
    }

    public String getPartialPath(String key)
    {
        return cacheMap != null ? cacheMap.getPartialPath(key) : "";
    }

    /**
     * Null-safe: a null URI or a set that does not exist is never pending.
     */
    final boolean isPending(String file)
    {
        return pendingDownloads != null && file != null && pendingDownloads.contains(file);
    }

    private void addPending(String file)
    {
        // Created only when the first download is added.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(file);
    }

    private void removePending(String file)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(file);
            // Dropped when empty, so isPending also handles the null set.
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    /**
     * A file name whose load waits until the running save ends; loadFile and the LOADED handler
     * clear it once it is loaded.
     */
    private String pendingFile = "";

}
