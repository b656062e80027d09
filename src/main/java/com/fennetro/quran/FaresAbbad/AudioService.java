/*
 * Plays the tracks of the current Playlist with a fresh MediaPlayer per track and reports state,
 * track, title, position and errors as local broadcasts. onStartCommand sends each action to a
 * handler. A PLAY for a list other than the one held is parked, and its PendingIntent asks the
 * playlist manager to load that list. The loaded list comes back through the static
 * onPlaylistLoaded or onPlaylistExpanded and runningInstance, and is adopted on the main handler.
 * Each player callback first checks that it comes from the current player. setState is the one
 * place state changes: it copies the state into the playlist, writes the track's status to the
 * shared audio cache map and broadcasts.
 */
package com.fennetro.quran.FaresAbbad;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a Playlist with MediaPlayer. Clients bind to query it and send the action
 * intents through startService; state, track and position changes go out as local broadcasts.
 * All player work happens on the main thread.
 */
public class AudioService extends Service {
    /**
     * The constant's name() is the STATE extra of the state broadcast, so renaming a constant
     * changes what receivers get; the same value is also copied into playlist.state.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * onStartCommand compares the incoming action with these strings; ACTION_START only updates
     * playerType and never starts playback.
     */
    private static final String ACTION_START = "com.fennetro.quran.FaresAbbad.audio.action.START";
    private static final String ACTION_PLAY = "com.fennetro.quran.FaresAbbad.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.fennetro.quran.FaresAbbad.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.fennetro.quran.FaresAbbad.audio.action.STOP";
    private static final String ACTION_PREV = "com.fennetro.quran.FaresAbbad.audio.action.PREV";
    private static final String ACTION_NEXT = "com.fennetro.quran.FaresAbbad.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.fennetro.quran.FaresAbbad.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.fennetro.quran.FaresAbbad.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.fennetro.quran.FaresAbbad.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "com.fennetro.quran.FaresAbbad.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.fennetro.quran.FaresAbbad.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fennetro.quran.FaresAbbad.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.fennetro.quran.FaresAbbad.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.fennetro.quran.FaresAbbad.extra.CURRENT_ITEM";
    private static final String EXTRA_FILE = "com.fennetro.quran.FaresAbbad.extra.FILE";
    private static final String EXTRA_SEEK_POSITION = "com.fennetro.quran.FaresAbbad.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.fennetro.quran.FaresAbbad.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.fennetro.quran.FaresAbbad.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.fennetro.quran.FaresAbbad.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.fennetro.quran.FaresAbbad.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fennetro.quran.FaresAbbad.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.fennetro.quran.FaresAbbad.broadcast.ERROR";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Interval in ms between position broadcasts while a track plays.
     */
    private static final long POSITION_INTERVAL_MS = 1000L;

    /**
     * The running instance, so the playlist manager's worker thread can hand it a loaded list.
     */
    private static volatile WeakReference<AudioService> runningInstance = new WeakReference<>(null);

    /**
     * Taken from EXTRA_PLAYER_TYPE by START or PLAY, and only when the extra is present; it is
     * sent back in every state broadcast.
     */
    public int playerType;
    /**
     * Index in the current playlist of the track held, -1 when none; setPlaylist re-derives it
     * from the new list by url.
     */
    public int currentTrack = -1;

    /**
     * Bound to the main looper, so position ticks and playlist deliveries from the manager's
     * worker thread all run on the thread that drives the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    // A repeat mode set while there is no playlist; applied to the next one.
    private Playlist.RepeatMode pendingRepeatMode;
    // On from the start: the screens' plain PLAY requests (download-and-play, a downloaded
    // episode) rely on the downloaded copy being played without enabling it first.
    private boolean cacheEnabled = true;
    private boolean autoPlay = true;
    /**
     * True only between onPrepared and releasePlayer; seekTo, getCurrentPosition, getDuration and
     * the position ticks all require it.
     */
    private boolean prepared;
    /**
     * Read in onPrepared to choose between starting and settling as Paused; resume sets it and a
     * pause during preparation clears it.
     */
    private boolean playWhenPrepared;
    /**
     * Set by setDataSource and cleared for each new or selected track; streaming selects the
     * STREAMING status in writeCacheStatus.
     */
    private boolean streaming;
    private boolean playingFromCache;
    /**
     * Milliseconds to seek to once prepared, -1 for none; onPrepared applies only values above 0.
     */
    private int pendingSeek = -1;
    // Target of a seek the player has not finished yet (-1 none); reported as the position.
    private int seekingTo = -1;
    /**
     * The last non-null EXTRA_TITLE of a PLAY request; getNowPlayingText uses it when the current
     * item has no title.
     */
    private String requestTitle;
    /**
     * Passed to stopSelf(int), which stops the service only if no later start request has arrived
     * since.
     */
    private int lastStartId;
    // The track whose playback status was last written to the audio cache (null none).
    private String markedUrl;
    // A PLAY request waiting for its playlist to be loaded by the playlist manager.
    private Intent pendingRequest;
    /**
     * Matched with sameId, so a null id matches a list whose id is null.
     */
    private String pendingPlaylistId;

    /**
     * Re-posts itself each second only while Playing and prepared; the first tick that finds
     * another state ends the chain without posting again.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing && prepared) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Callbacks of a player that was already replaced are ignored.
            if (mp != player) {
                return;
            }
            prepared = true;
            // A pending 0 is not applied because a freshly prepared player already starts at 0.
            // seekingTo makes the position read as the target until onSeekComplete clears it.
            if (pendingSeek > 0) {
                mp.seekTo(pendingSeek);
                seekingTo = pendingSeek;
            }
            pendingSeek = -1;
            if (playWhenPrepared) {
                // startPlayer sets Playing and starts the position ticks.
                startPlayer();
            } else {
                // Paused while preparing: stays paused at the prepared position.
                setState(PlaybackState.Paused);
                broadcastPosition();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == player) {
                // Only the current player's completion moves the playlist on.
                advanceAfterCompletion();
            }
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mp == player) {
                seekingTo = -1;
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                // fail releases the player, sets Stopped and broadcasts the error prefixed with
                // the now-playing text.
                fail("MediaPlayer error " + what + " (" + extra + ")");
            }
            // Handled, so onCompletion is not called as well.
            return true;
        }
    };

    // --------------------------------------------------------------------------------
    // Service
    // --------------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Held weakly, so the static field does not keep a destroyed service in memory.
        runningInstance = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        // Queued ticks and posted playlist deliveries are dropped first, so none runs on the
        // destroyed service.
        handler.removeCallbacksAndMessages(null);
        cancelPendingRequest();
        releasePlayer();
        // setState also marks the held track STOPPED in the audio cache, so this runs before the
        // service goes.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // Cleared only if it still names this service, since a newer instance may already have
        // replaced it.
        if (runningInstance.get() == this) {
            runningInstance = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before the action check, so stopSelf later uses the newest start id even when
        // that start carried no action.
        lastStartId = startId;
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        final String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            skip(false);
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_START.equals(action)) {
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            }
        }
        // START_NOT_STICKY on every path: a killed service is not restarted with a null intent. An
        // unknown action is ignored.
        return START_NOT_STICKY;
    }

    // --------------------------------------------------------------------------------
    // Playlist hand-over from the playlist manager
    // --------------------------------------------------------------------------------

    public static void onPlaylistLoaded(Playlist loaded) {
        // Both entry points share one path; a list is adopted only when a parked request waits for
        // its id.
        deliverPlaylist(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    // Called on the manager's worker thread; the list is handed over on the main thread.
    private static void deliverPlaylist(final Playlist list) {
        // The list is dropped when no service is running or the list is null; on the main thread
        // it is adopted at once, otherwise it is posted to the service's handler.
        final AudioService service = runningInstance.get();
        if (service == null || list == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            service.adoptRequestedPlaylist(list);
        } else {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptRequestedPlaylist(list);
                }
            });
        }
    }

    private void adoptRequestedPlaylist(Playlist list) {
        // A list no request waits for is ignored, and the parked request keeps waiting. For
        // example, with "b" pending, a list "a" leaves it parked.
        if (pendingRequest == null || !sameId(pendingPlaylistId, list.playlistId)) {
            return;
        }
        final Intent request = pendingRequest;
        // Cleared before handlePlay runs again; the replayed request now finds its id equal to the
        // adopted list's and plays instead of parking.
        cancelPendingRequest();
        setPlaylist(list);
        handlePlay(request);
    }

    // Parks a PLAY request and asks the playlist manager to load its list.
    private void requestPlaylist(Intent request, String playlistId) {
        // Without a load intent the list can't be fetched. Only one request waits: a newer one
        // replaces an older one.
        final PendingIntent loadIntent = request.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        cancelPendingRequest();
        pendingRequest = request;
        pendingPlaylistId = playlistId;
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // The load intent is no longer usable, so nothing will deliver the list; the parked
            // request is dropped.
            cancelPendingRequest();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void cancelPendingRequest() {
        pendingRequest = null;
        pendingPlaylistId = null;
    }

    // --------------------------------------------------------------------------------
    // Actions
    // --------------------------------------------------------------------------------

    public String getPlayAction() {
        // Bound clients read these to build the intents they pass to startService.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    private void handlePlay(Intent intent) {
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        final String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            requestTitle = title;
        }
        // A request for another list waits until the manager has loaded that list.
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request without a playlist id always plays from the list already held.
        if (playlistId != null && (playlist == null || !sameId(playlistId, playlist.playlistId))) {
            requestPlaylist(intent, playlistId);
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // With no index extra, the playlist's current index is used, else 0. A current index of 3
        // plays track 3; a current index of -1 plays track 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index < 0) {
            index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0;
        }
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.no_track));
            return;
        }
        // -1, the default, means no seek.
        final int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // The same track already held resumes at its position; anything else builds a new player.
        if (isLoaded(index)) {
            resume(seekTo);
        } else {
            playTrack(index, seekTo);
        }
    }

    // True when the player already holds the given track of the current list.
    private boolean isLoaded(int index) {
        // Both index and url must match, so a reordered list whose index now names another track
        // loads that track fresh.
        return player != null && state != PlaybackState.Stopped && currentTrack == index
                && AudioItem.areSame(currentItem, playlist.getItem(index));
    }

    private void resume(int seekTo) {
        // A Paused track starts again here, and a Playing one only seeks.
        if (prepared) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state != PlaybackState.Playing) {
                startPlayer();
            }
        } else {
            // Still preparing: the seek and start happen in onPrepared.
            if (seekTo >= 0) {
                pendingSeek = seekTo;
            }
            playWhenPrepared = true;
            // A track paused while preparing goes back to Preparing, so listeners see it is on its
            // way to playing.
            if (state != PlaybackState.Preparing) {
                setState(PlaybackState.Preparing);
            }
        }
    }

    private void pause() {
        // Paused and Stopped are left as they are. A failing pause goes through fail, so the
        // service ends up Stopped.
        if (state == PlaybackState.Playing && player != null) {
            try {
                player.pause();
            } catch (IllegalStateException e) {
                fail(e.getMessage());
                return;
            }
            stopPositionUpdates();
            setState(PlaybackState.Paused);
            // Sent after the state change, so listeners see where playback halted.
            broadcastPosition();
        } else if (state == PlaybackState.Preparing) {
            // onPrepared will then settle as Paused instead of starting.
            playWhenPrepared = false;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // A parked PLAY is dropped too, so a list loaded later won't restart playback.
        cancelPendingRequest();
        stopPositionUpdates();
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // setState has already marked the held track STOPPED in the cache before the service is
        // asked to stop.
        stopSelf(lastStartId);
    }

    // Moves to the next or previous track; playback goes on only if it was running.
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        alignPlaylistIndex();
        // Captured before next or previous moves the playlist index.
        final boolean running = state == PlaybackState.Playing || state == PlaybackState.Preparing;
        final int index = forward ? playlist.next(Playlist.PlaylistAdvanceMode.MANUAL) : playlist.previous();
        if (!playlist.isValidIndex(index)) {
            // Already at the end of the list.
            return;
        }
        if (running) {
            playTrack(index, -1);
        } else {
            // A paused track is released, and the new one is only selected, with the state set to
            // Stopped.
            stopPositionUpdates();
            releasePlayer();
            selectTrack(index);
            if (state != PlaybackState.Stopped) {
                setState(PlaybackState.Stopped);
            }
        }
    }

    private void advanceAfterCompletion() {
        // The finished player is released before the next one is chosen; an empty list ends the
        // service.
        stopPositionUpdates();
        releasePlayer();
        if (playlist == null || playlist.size() == 0) {
            setState(PlaybackState.Stopped);
            stopSelf(lastStartId);
            return;
        }
        alignPlaylistIndex();
        // The repeat mode decides: OFF ends at the last track, ONE_TRACK repeats, ALL_TRACKS wraps.
        final int next = playlist.next(Playlist.PlaylistAdvanceMode.AUTOMATIC);
        if (!playlist.isValidIndex(next)) {
            setState(PlaybackState.Stopped);
            stopSelf(lastStartId);
            return;
        }
        if (autoPlay) {
            playTrack(next, -1);
        } else {
            // With autoplay off, the next track becomes current and the state goes to Stopped.
            selectTrack(next);
            setState(PlaybackState.Stopped);
        }
    }

    // Points the playlist back at the track the player holds before it is advanced.
    private void alignPlaylistIndex() {
        // Applied only while that index still names the held url, so next and previous count from
        // the track being played even if a client moved the index.
        if (playlist.isValidIndex(currentTrack) && AudioItem.areSame(currentItem, playlist.getItem(currentTrack))) {
            playlist.setCurrentIndex(currentTrack);
        }
    }

    // Makes a track current without playing it.
    private void selectTrack(int index) {
        // No player holds the track, so both source flags are cleared; the state broadcast is left
        // to the caller.
        currentTrack = index;
        currentItem = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        streaming = false;
        playingFromCache = false;
        broadcastTrackChanged();
        broadcastNowPlayingText();
    }

    // --------------------------------------------------------------------------------
    // Player
    // --------------------------------------------------------------------------------

    private void playTrack(int index, int seekTo) {
        final AudioItem item = playlist.getItem(index);
        // A missing item leaves the old player untouched and only reports the error.
        if (item == null) {
            broadcastError(getString(R.string.no_track));
            return;
        }
        stopPositionUpdates();
        releasePlayer();
        currentTrack = index;
        currentItem = item;
        playlist.setCurrentIndex(index);
        pendingSeek = seekTo;
        playWhenPrepared = true;
        streaming = false;
        playingFromCache = false;
        broadcastTrackChanged();
        broadcastNowPlayingText();

        final MediaPlayer mp = new MediaPlayer();
        // Assigned before the listeners are set, so the mp == player checks accept this player's
        // callbacks.
        player = mp;
        try {
            setAudioType(mp);
            mp.setOnPreparedListener(preparedListener);
            mp.setOnCompletionListener(completionListener);
            mp.setOnSeekCompleteListener(seekCompleteListener);
            mp.setOnErrorListener(errorListener);
            setDataSource(mp, item);
            // Set after setDataSource, so a source that can't be opened goes to fail without a
            // Preparing broadcast; errors during preparation arrive later through errorListener.
            setState(PlaybackState.Preparing);
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(e.getMessage());
        }
    }

    /**
     * API 21 and above use AudioAttributes for media playback; older versions fall back to the
     * music stream type.
     */
    @SuppressWarnings("deprecation")
    private static void setAudioType(MediaPlayer mp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
        } else {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        // The ASSET source is checked first; past that, the url scheme and not the Source value
        // decides between the remote path and a direct path.
        if (item.isAsset()) {
            setAssetSource(mp, item.url);
            return;
        }
        if (item.isRemote()) {
            final boolean live = item.source != null && item.source.isLiveStream();
            // A downloaded copy wins over streaming; live streams are never cached.
            final String cached = live ? null : findCachedFile(item.url);
            if (cached != null) {
                mp.setDataSource(cached);
                playingFromCache = true;
            } else {
                mp.setDataSource(item.url);
                streaming = true;
            }
            return;
        }
        // Local files: MediaPlayer takes plain paths and file:// urls alike.
        mp.setDataSource(item.url);
    }

    private void setAssetSource(MediaPlayer mp, String url) throws IOException {
        final String folder = playlist != null ? playlist.folder : null;
        // The asset path is the playlist folder joined to the url: folder "a" and url "b.mp3" give
        // "a/b.mp3"; with no folder the url is used as it is.
        final String path = (folder != null && !folder.isEmpty()) ? folder + "/" + url : url;
        // openFd throws IOException when the asset can't be opened this way, and playTrack turns
        // that into fail.
        final AssetFileDescriptor afd = getAssets().openFd(path);
        try {
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // Closed once MediaPlayer has taken the descriptor.
            afd.close();
        }
    }

    // The downloaded copy of a url in the audio cache, or null when there is none to play.
    private String findCachedFile(String url) {
        if (!cacheEnabled || url == null) {
            return null;
        }
        // Uses the map registered with AudioCacheService under audio_cache.dat; when none is
        // registered, the track streams.
        final AudioCacheMap map = AudioCacheService.getCache(CACHE_FILENAME);
        if (map == null || !map.isDownloaded(url)) {
            return null;
        }
        final String path = map.getFilePath(url);
        if (path == null || path.isEmpty()) {
            return null;
        }
        // The map gives absolute paths; a bare name is taken as relative to the files dir.
        final File file = new File(path).isAbsolute() ? new File(path) : new File(getFilesDir(), path);
        // A deleted file makes the track stream instead of failing.
        return file.exists() ? file.getPath() : null;
    }

    private void startPlayer() {
        // Expects a prepared current player; a start that fails goes through fail.
        try {
            player.start();
        } catch (IllegalStateException e) {
            fail(e.getMessage());
            return;
        }
        setState(PlaybackState.Playing);
        broadcastPosition();
        // Removed before posting, so only one chain of ticks runs.
        handler.removeCallbacks(positionUpdater);
        handler.postDelayed(positionUpdater, POSITION_INTERVAL_MS);
    }

    private void releasePlayer() {
        // Neither the state nor any broadcast changes here; each caller does that afterwards.
        final MediaPlayer mp = player;
        // Cleared first, so late callbacks from this player are ignored.
        player = null;
        prepared = false;
        pendingSeek = -1;
        seekingTo = -1;
        if (mp != null) {
            try {
                // reset is tried before release.
                mp.reset();
            } catch (IllegalStateException e) {
                // Released below either way.
            }
            mp.release();
        }
    }

    private void fail(String message) {
        stopPositionUpdates();
        releasePlayer();
        setState(PlaybackState.Stopped);
        final String title = getNowPlayingText();
        // A message m gives "title: m", and a null or empty message gives just the title; the
        // title falls back to the no_track text.
        broadcastError(message != null && !message.isEmpty() ? title + ": " + message : title);
    }

    private void stopPositionUpdates() {
        handler.removeCallbacks(positionUpdater);
    }

    // Changes the state, keeps the playlist's copy in step and tells the listeners.
    private void setState(PlaybackState newState) {
        // Stored first because writeCacheStatus reads it. Even an unchanged state is written and
        // broadcast, so callers check before calling to avoid duplicate broadcasts.
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        writeCacheStatus();
        broadcastState();
    }

    /**
     * The screens show each track's playback status from the audio cache: the track held is marked
     * playing, streaming or paused, and a track left or stopped is marked stopped.
     */
    private void writeCacheStatus() {
        // Nothing is written, and markedUrl stays as it is, while no map is registered.
        final AudioCacheMap map = AudioCacheService.getCache(CACHE_FILENAME);
        if (map == null) {
            return;
        }
        final String url = currentItem != null ? currentItem.url : null;
        // Trace: A is marked PLAYING, then playTrack(B) sets Preparing. A is marked STOPPED, and B
        // stays unmarked until startPlayer sets Playing, which marks B PLAYING or STREAMING. While
        // Preparing, the mark of the same url is left alone.
        if (markedUrl != null && (!markedUrl.equals(url) || state == PlaybackState.Stopped)) {
            map.setStatus(markedUrl, CacheItem.CacheStatus.STOPPED);
            markedUrl = null;
        }
        if (url != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            map.setStatus(url, state == PlaybackState.Paused ? CacheItem.CacheStatus.PAUSED
                    : streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            markedUrl = url;
        }
    }

    // --------------------------------------------------------------------------------
    // Broadcasts
    // --------------------------------------------------------------------------------

    private void broadcastState() {
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The empty item stands in when there is no track, so the extra is always present.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        intent.putExtra(EXTRA_TRACK_INDEX, currentTrack);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition() {
        final int position = getCurrentPosition();
        // Nothing is sent while the position is -1, that is, before the track is prepared.
        if (position >= 0) {
            broadcastPosition(position);
        }
    }

    private void broadcastPosition(int position) {
        if (currentItem == null) {
            return;
        }
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Keyed by the track's url, not its index.
        intent.putExtra(EXTRA_FILE, currentItem.url);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        final Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, currentTrack);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TITLE, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    // --------------------------------------------------------------------------------
    // Accessors
    // --------------------------------------------------------------------------------

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list. When the playing track is in the new list too, playback goes on and the
     * new list's index and state follow it; otherwise playback stops.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The same instance is a no-op. The old list is marked Stopped, so anyone holding it does
        // not see it playing.
        if (newPlaylist == playlist) {
            return;
        }
        final Playlist old = playlist;
        playlist = newPlaylist;
        if (old != null) {
            old.state = PlaybackState.Stopped;
        }
        // A repeat mode set with no playlist held is applied once, to this list.
        if (newPlaylist != null && pendingRepeatMode != null) {
            newPlaylist.repeatMode = pendingRepeatMode;
            pendingRepeatMode = null;
        }
        final int index = indexOfCurrentItem(newPlaylist);
        // When stopped, only the index is re-derived, which may be -1; no state is broadcast.
        if (state == PlaybackState.Stopped) {
            currentTrack = index;
            if (newPlaylist != null) {
                newPlaylist.state = PlaybackState.Stopped;
            }
        } else if (index == -1) {
            stopPositionUpdates();
            releasePlayer();
            currentTrack = -1;
            setState(PlaybackState.Stopped);
        } else {
            currentTrack = index;
            newPlaylist.setCurrentIndex(index);
            newPlaylist.state = state;
        }
    }

    private int indexOfCurrentItem(Playlist list) {
        if (list == null || currentItem == null) {
            return -1;
        }
        // The current index is checked first; failing that, a url lookup follows the track to its
        // new position, e.g. from 4 in the old list to 2 in the new one.
        if (list.isValidIndex(currentTrack) && currentItem.isSameAs(list.getItem(currentTrack))) {
            return currentTrack;
        }
        return list.indexOfUrl(currentItem.url);
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * When on, remote tracks with a downloaded copy in the audio cache play from that copy.
     * Applies from the next track that is loaded.
     */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    /**
     * When off, a finished track only moves the current track on; the next one is not started.
     */
    public void setAutoPlay(boolean enabled) {
        autoPlay = enabled;
    }

    /**
     * Without a playlist, the mode waits in pendingRepeatMode for the next setPlaylist.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        } else {
            pendingRepeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        if (playlist != null && playlist.order != null) {
            return playlist.order;
        }
        // SEQUENTIAL when there is no playlist or it has no order.
        return Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * Seeks now when prepared, or once prepared while a track is still preparing.
     */
    public void seekTo(int ms) {
        // Negative targets are clamped to 0.
        final int target = Math.max(0, ms);
        if (prepared && player != null) {
            try {
                player.seekTo(target);
            } catch (IllegalStateException e) {
                // A failed seek is dropped without a broadcast.
                return;
            }
            seekingTo = target;
            // The target is broadcast at once, before the seek completes.
            broadcastPosition(target);
        } else if (player != null && state != PlaybackState.Stopped) {
            // With no player or in the Stopped state, the seek is ignored.
            pendingSeek = target;
        }
    }

    public int getCurrentPosition() {
        if (!prepared || player == null) {
            return -1;
        }
        if (seekingTo >= 0) {
            // The target is reported until onSeekComplete, so the position doesn't read the old
            // value mid-seek.
            return seekingTo;
        }
        try {
            return player.getCurrentPosition();
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    public int getDuration() {
        if (!prepared || player == null) {
            return -1;
        }
        try {
            return player.getDuration();
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * The track the player holds (or held last); the empty item when there is none.
     */
    public AudioItem getCurrentItem() {
        // A new empty item is made on each call with no track.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        if (currentItem != null) {
            if (currentItem.title != null && !currentItem.title.isEmpty()) {
                return currentItem.title;
            }
            // The request title is used only when a track is held; with none, the no_track text is
            // returned.
            if (requestTitle != null && !requestTitle.isEmpty()) {
                return requestTitle;
            }
        }
        return getString(R.string.no_track);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    /**
     * True when the loaded track comes straight from the network.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * True when the loaded track is the downloaded copy from the audio cache.
     */
    public boolean isPlayingFromCache() {
        return playingFromCache;
    }

    private static boolean sameId(String a, String b) {
        // Null-safe equality; two nulls count as the same id.
        return a == null ? b == null : a.equals(b);
    }
}
