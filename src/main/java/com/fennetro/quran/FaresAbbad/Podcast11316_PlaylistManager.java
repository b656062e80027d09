/*
 * Runs playlist work on the IntentService worker thread, one intent at a time, and reports each
 * outcome with local broadcasts. onHandleIntent dispatches on the action. Load reads a file
 * through Playlist.LoadTask. Expand builds a larger playlist from the current one plus four
 * string-array resources through Playlist.ExpandTask. Save writes the current playlist. Each
 * branch records a PlaylistManagerStatus in a field and in private SharedPreferences, so the
 * static helpers can report progress to other components. The static currentPlaylist holds the
 * last loaded or expanded playlist and is the input of expand and save, while a cancel intent is
 * caught earlier in onStartCommand on the main thread.
 */
package com.fennetro.quran.FaresAbbad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11316_PlaylistManager extends IntentService {
    /**
     * The action, broadcast and preference names start with the prefix that getActionPrefix
     * returns; the extra keys use a shorter prefix without the podcast segment.
     */
    private static final String ACTION_LOAD = "com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = "com.fennetro.quran.FaresAbbad.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fennetro.quran.FaresAbbad.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.fennetro.quran.FaresAbbad.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fennetro.quran.FaresAbbad.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.fennetro.quran.FaresAbbad.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fennetro.quran.FaresAbbad.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennetro.quran.FaresAbbad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennetro.quran.FaresAbbad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennetro.quran.FaresAbbad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms, one day; it applies only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so it outlives each service instance: the service stops once its queue is empty, and
     * a later expand or save intent still finds the playlist loaded earlier.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.LoadTask loader;
    private volatile Playlist.ExpandTask expander;
    /**
     * Holds the same value setStatus last wrote to preferences; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand; the load branch checks it after loading, and
     * the expand branch checks it before expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Podcast11316_PlaylistManager() {
        super("Podcast11316_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness test in loadPlaylist, so the file is used however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11316_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist, or null when the load throws, is cancelled, ends FAILED or finds
     * the file stale; the reason is left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        this.loader = new Playlist.LoadTask();

        Playlist playlist = null;
        Playlist.LoadTask lt = this.loader;
        if (lt != null) {
            try {
                // The clock is read before load so the time spent reading does not count toward
                // the file's age.
                long loadStartTime = System.currentTimeMillis();
                // load can also end cancelled or FAILED without throwing; then nothing is built
                // and status stays as onHandleIntent set it, LOADING.
                this.loader.load(this, filename);
                /* if the task was cancelled or an error was encountered, don't do anything */
                if (!this.loader.isCancelled() && this.loader.state != Playlist.LoadTask.LoadState.FAILED) {

                    /* check if the file is old enough for us to rebuild */
                    long ageMs = loadStartTime - this.loader.timestamp;
                    // Example: maxAgeMs 86400000 and a timestamp 90000000 ms before the start give
                    // ageMs 90000000 > max, so STALE. A timestamp later than the start gives a
                    // negative age and is also treated as stale.
                    if ((maxAgeMs>0) && (ageMs < 0 || ageMs > maxAgeMs)){
                        setStatus(PlaylistManagerStatus.STALE);
                        // playlist is still null here, so a stale file yields no playlist.
                        return playlist;
                    }

                    /* loaded successfully, so build it */
                    playlist = new Playlist(this.loader, this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    // The audio service hears of the playlist before onHandleIntent makes it
                    // current and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);

                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own NOT_FOUND status; every other IOException becomes
                // ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so a caller needs only a Context and no running service; it
     * gives UNKNOWN when nothing was ever stored. A stored name that is no PlaylistManagerStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper cw) {
        PlaylistManagerStatus s = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            s = PlaylistManagerStatus.valueOf(
                    prefs.getString(PREFS_STATUS_KEY,
                            PlaylistManagerStatus.UNKNOWN.name()));
        }
        return s;
    }

    public static String getActionPrefix() {
        return "com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or an empty filename fails at once with ERROR_SAVING and an error broadcast.
     * Otherwise the outcome is SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING when save
     * throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistManagerStatus.SAVING);

        // Wraps the playlist in a LoadTask so its save method can write it. This also replaces the
        // loader field, so a cancel arriving now reaches this task.
        this.loader = new Playlist.LoadTask(playlist);
        if (null == this.loader)
            return;
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistManagerStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first because callers read it right after, in broadcastError, for the
     * broadcast's status extra.
     */
    private void setStatus(PlaylistManagerStatus s) {
        status = s;
        putStatus(PREFS_STATUS_KEY, s);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so the status is on disk before the next broadcast goes out,
     * and a receiver calling readStatus sees it.
     */
    private void putStatus(String key, PlaylistManagerStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra tells receivers which step failed; the filename and playlist id extras are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so they reflect the last value written
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistManagerStatus status = readStatus(cw);
        return (status == PlaylistManagerStatus.LOADING ||
                status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistManagerStatus status = readStatus(cw);
        return (status == PlaylistManagerStatus.SAVING ||
                status == PlaylistManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onStartCommand or onHandleIntent, so the
        // broadcast manager is always set when they use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked CANCELLED unless status is SAVING, so a save, which
        // also runs through a LoadTask, is not cut off. A pending or running expand is cancelled
        // in the same way.
        if (this.status != PlaylistManagerStatus.SAVING && this.loader != null &&
                (this.loader.state == Playlist.LoadTask.LoadState.PENDING ||
                        this.loader.state == Playlist.LoadTask.LoadState.RUNNING)) {
            this.loader.state = Playlist.LoadTask.LoadState.CANCELLED;
        }
        if (null != this.expander &&
                (this.expander.state == Playlist.ExpandTask.ExpandState.PENDING ||
                        this.expander.state == Playlist.ExpandTask.ExpandState.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true at once.
            setStatus(PlaylistManagerStatus.LOADING);

            /* Load the specified playlist */
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the one-day default applies; intents from createLoadIntent carry
            // 0, which disables the check.
            long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMs);

            // A cancel may have arrived while the load ran. In that case the error is reported,
            // and a playlist built meanwhile is not made current.
            if (cancelled || (null != this.loader && this.loader.isCancelled()) || (null != this.expander && this.expander.isCancelled())) {
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (null != playlist) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast goes out, so receivers
                    // calling getCurrentPlaylist get the new one.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                // when the task ended FAILED without throwing.
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion always starts from the current playlist, so a load or an earlier expand
            // must have succeeded first.
            setStatus(PlaylistManagerStatus.EXPANDING);
            /* Expand the playlist in conjunction with the specified arrays */
            Playlist current = getCurrentPlaylist();

            if (null == current) {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept from the input playlist for the cancel and error broadcasts below.
            String playlistId = current.playlistId;

            Resources res = getResources();
            Playlist expandedPlaylist = null;

            // Each id names a string-array resource and defaults to 0 when the extra is absent;
            // all four are read with getStringArray below.
            int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test when the flag is true; savePlaylist then rejects it
            // with ERROR_SAVING.
            boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel that arrived before this intent was handled stops the expansion before any
            // work is done.
            if (this.cancelled) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.playlistId);
                return;
            } else if (null != current && null != res) {
                // The expander takes the input's id and owner, then its base name, image,
                // description, thumbnail and source path, so the expanded playlist keeps them.
                this.expander = new Playlist.ExpandTask(current.playlistId, current.owner);
                if (null != this.expander) {
                    String[] files = res.getStringArray(filesArrayId);
                    String[] titles = res.getStringArray(titlesArrayId);
                    String[] descriptions = res.getStringArray(descriptionsArrayId);
                    String[] trackTypes = res.getStringArray(trackTypesArrayId);
                    this.expander.baseName = current.baseName;
                    this.expander.imageUrl = current.imageUrl;
                    this.expander.description = current.description;
                    this.expander.thumbnailUrl = current.thumbnailUrl;
                    // The bundled playlist file adds each track's details (artist, date, duration).
                    this.expander.playlistPath = current.sourcePath;
                    // loadFromAssets takes this service as its Context and the four arrays are
                    // handed over together. A null from build is reported below as
                    // ERROR_EXPANDING.
                    expandedPlaylist = this.expander.loadFromAssets(this).withArrays(files, titles, descriptions, trackTypes).build();
                }
            }

            /* check if this process was cancelled */
            if (null != this.expander && this.expander.isCancelled()) {
                // onStartCommand or onDestroy may cancel the expander while it builds; the result
                // is then dropped.
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (null != expandedPlaylist) {
                setStatus(PlaylistManagerStatus.EXPANDED);
                // The audio service gets the expanded playlist, which becomes the current one below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (null != expandedPlaylist) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Made current before the broadcast, so receivers see the expanded playlist.
                    setCurrentPlaylist(expandedPlaylist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                    broadcastManager.sendBroadcast(broadcast);
                }
                if (save) {
                    // Moves status on to SAVING and then to SAVED or ERROR_SAVING, each step with
                    // its own broadcast.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // With no current playlist, savePlaylist changes this to ERROR_SAVING and sends an
            // error broadcast.
            setStatus(PlaylistManagerStatus.SAVING);
            /* Save the currently loaded playlist in the specified location */
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            /* Cancellation is handled in onStartCommand */
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while a load or expand is still running on the worker. The cancel intent is still
     * queued by super and later does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set before the tasks are marked, so the worker sees it at its next
                // check even if no task object exists yet.
                this.cancelled = true;
                if (null != this.loader) {
                    this.loader.state = Playlist.LoadTask.LoadState.CANCELLED;
                }
                if (null != this.expander) {
                    this.expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
