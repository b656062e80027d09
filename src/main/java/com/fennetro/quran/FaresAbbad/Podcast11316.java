/*
 * Shows a list of podcast episodes and drives playback, downloads and ringtone setting for them
 * through services. The playlist either comes from Podcast11316_PlaylistManager, which is asked to
 * load, expand or save it and answers with local broadcasts that PlaylistManagerReceiver reads
 * back through getCurrentPlaylist, or is built from assets in onCreate. onStart binds AudioService
 * and AudioCacheService and registers four receivers, and onStop undoes both. Each service
 * connection hands the playlist or cache source to PodcastEpisodeAdapter and starts a
 * CacheStateUpdateTask. Ringtone requests carry pendingPermissionType and pendingItemIndex across
 * the permission steps, and the trackInfo fields feed dialogs 2 and 3 and survive recreation
 * through the saved bundle.
 */
package com.fennetro.quran.FaresAbbad;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for PodcastEpisodeAdapter, which refreshAdapter builds with this passed
 * for all three listener roles.
 */
public class Podcast11316 extends AndromoActivity implements View.OnClickListener, PodcastEpisodeAdapter.PodcastClickListener, PodcastEpisodeAdapter.PodcastContextMenuListener {
    /**
     * Static switch read in onCreateItemContextMenu: while it is true, remote episodes that are
     * not yet cached can get the download entries (groups 11 and 12).
     */
    private static boolean downloadsEnabled = true;
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    /**
     * Last text given to setTrackTitle. It is saved as "StatusText" in onSaveInstanceState and put
     * back on screen in onCreate.
     */
    private String statusText;
    /**
     * Set in the audio connection's onServiceConnected and cleared only in onDestroy.
     * onServiceDisconnected clears only the bound flag, so most paths below null-check this
     * reference rather than audioServiceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Together with audioCacheConnecting this decides whether onStart binds the cache service and
     * whether onStop unbinds it; a bind that is still in flight counts as bound for the unbind.
     */
    private boolean audioCacheBound;
    private boolean audioCacheConnecting;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the latest pass started by startCacheUpdate; onStop cancels it through this field.
     */
    private CacheStateUpdateTask cacheUpdateTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is 0 for a freshly shown dialog and the saved
     * value after recreation; onPrepareDialog scrolls to it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2. They are set by applyTrackInfo or the tag
     * listener, written to the bundle in onSaveInstanceState and read back in onCreate; an empty
     * or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. While set, onSaveInstanceState stores it as
     * "GettingTrackInfo", so a recreated activity treats the fetch as still pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it;
     * showTrackInfo and the tag listener clear it when a result arrives.
     */
    CancellableTask trackInfoTask;
    /**
     * Url whose stats lookup last came back null, so canFetchStats skips it next time. It is
     * volatile so a write from the thread that runs the stats callback is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the manager's load, expand and save cycle. It is set in
     * onCreate, restored from the bundle, and checked in onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once both the playlist and the audio service exist;
     * autoPlayTrack takes precedence over it in both places that consume it.
     */
    private boolean autoPlayPending;
    private boolean configurationChanging;
    protected RecyclerView episodeList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only while refreshNeeded is true. progressRunning records a spinner
     * request made before this item existed, so onCreateOptionsMenu can apply it later.
     */
    private MenuItem refreshMenuItem;
    private boolean progressRunning;
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be on screen. It is cleared by the dialog's OK and cancel
     * handlers, and a true value makes onCreate request the playlist with max age 0 instead of the
     * one-day value.
     */
    boolean trackInfoShowing;
    private Playlist playlist;
    private AdapterDataSource pendingCacheSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate, or -1 when it
     * is absent. Share text uses it to look up the activity title when no episode text is
     * available.
     */
    int activityIndex;
    /**
     * Both are -1 when no ringtone request is in progress. They are set before any permission
     * step, read back after the system answers, and reset to -1 on every exit path.
     */
    private int pendingPermissionType;
    private int pendingItemIndex;
    private PlayMode playerType;
    /**
     * A single Toast that is reused, so repeated repeat-mode taps replace the shown text instead
     * of queuing several toasts.
     */
    private Toast toast;
    private int primaryColor;
    private int accentColor;
    private boolean audioServiceBound;
    private boolean audioServiceConnecting;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private boolean blinkVisible;
    /**
     * Created in the constructor, which runs on the main thread, so posted runnables change
     * dialogs on that thread even when a fetch callback calls in from elsewhere.
     */
    private final Handler uiHandler;
    private int lastRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, either on service connection or in refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheConnection;
    private BlinkController blinkController;
    private Runnable progressUpdater;

    /**
     * Index fields start at -1, meaning none. activityIndex at -1 makes onCreate resolve it, and
     * pendingPermissionType and pendingItemIndex at -1 mean no ringtone request is open.
     */
    public Podcast11316() {
        this.activityIndex = -1;
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayMode.STREAM;
        this.toast = null;
        this.primaryColor = 0xDFFFFFFF;
        this.accentColor = 0xDFFFFFFF;
        this.audioServiceBound = false;
        this.audioServiceConnecting = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // On connect, the service's playlist wins when it is non-empty and the same as ours: the
        // activity adopts that instance so index and state are shared. When the service has no
        // items, ours is handed over. When it holds a different non-empty playlist, it is left as
        // is. Either way a cache pass runs and any pending autoplay starts.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is a ServiceBinder whose service reference yields the AudioService.
                // The block below checks for null before using the result.
                audioService = (AudioService) ((ServiceBinder) binder).service.get();
                audioServiceBound = true;
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopting the service's instance makes playTrack, the context menu and
                        // the adapter all read the index the service is advancing.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            final PodcastEpisodeAdapter adapter = (PodcastEpisodeAdapter) episodeList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }
                    startCacheUpdate();
                    // A specific track from the intent beats the generic autoplay of track 0.
                    // Unlike refreshAdapter, this path plays without checking whether the service
                    // is already playing.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // goto_current_track visibility depends on the service, so the menu is prepared
                // again now that the service is known.
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared. audioService still refers to the old object until
                // onDestroy, and onStop uses the flag to decide on unbinding.
                audioServiceBound = false;
            }
        };
        // On connect, the cache service is pointed at its data files and the adapter gets it as
        // cache source so rows can show download state. A cache pass then reconciles states for
        // this playlist.
        this.audioCacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                audioCacheBound = true;
                // These two file names are the same ones AudioCacheServiceReceiver accepts in its
                // LOADED broadcast, which starts another cache pass once loading finishes.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11316_cache.dat");
                // The audio service gets caching turned on only when it is playing this same
                // playlist.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setCacheEnabled(true);
                }
                final PodcastEpisodeAdapter adapter = (PodcastEpisodeAdapter) episodeList.getAdapter();
                if (adapter != null) {
                    adapter.setCacheSource(audioCacheService);
                }
                startCacheUpdate();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // The adapter loses its cache source so rows stop asking a service that is gone.
                audioCacheBound = false;
                pendingCacheSource = null;
                final PodcastEpisodeAdapter adapter = (PodcastEpisodeAdapter) episodeList.getAdapter();
                if (adapter != null) {
                    adapter.setCacheSource(null);
                }
            }
        };
        this.blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Toggles the elapsed-time label between VISIBLE and INVISIBLE on each
                // tick. INVISIBLE keeps the layout width, so nearby views do not jump.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Copies the service position to the seek bar and the time label, then schedules itself
        // again 1000 ms later while the service is playing. The chain ends once playback stops or
        // the seek bar is null. A position of -1 is shown as "0:00".
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(FormatUtils.formatTime(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Wraps the play intent in a service PendingIntent. Extras are not part of PendingIntent
     * matching and flag 0 reuses a matching one, so callers pass a fresh request code from
     * RequestCodes.next() to keep each track's intent apart.
     */
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist list, final int trackIndex, final String title, final int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, list, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY command for AudioService with the track index, player type 2, the playlist id
     * when a list is given, the manager's action prefix and a non-empty title. It also carries a
     * nested pending intent that asks the playlist manager to load Podcast11316_playlist.json.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist list, final int trackIndex, final String title) {
        final Intent intent = new Intent("com.fennetro.quran.FaresAbbad.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.PLAYER_TYPE", 2);
        if (list != null) {
            intent.putExtra("com.fennetro.quran.FaresAbbad.extra.PLAYLIST_ID", list.playlistId);
        }
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.PLAYLIST_MANAGER_PREFIX", Podcast11316_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.fennetro.quran.FaresAbbad.extra.TITLE", title);
        }
        final Intent loadIntent = Podcast11316_PlaylistManager.createLoadIntent(context, "Podcast11316_playlist.json");
        intent.putExtra("com.fennetro.quran.FaresAbbad.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share sentence for one episode. With title "Ep 1", artist "A", album "B" and a
     * date, the text is "Ep 1 (A, B, <date>) <url>". With only an album it is "Ep 1 (B) <url>",
     * with only a date "Ep 1 (<date>) <url>", and with no details "Ep 1 <url>". With no title it
     * is just the url, or empty when the url is empty too. The result is then wrapped in the
     * listening_to string.
     */
    private String buildShareText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String date = audioItem.date;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title gets
                // no empty "()".
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    Date parsed;
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            parsed = DateParser.parse(date);
                            // Dates go through DateParser and are formatted as a date with
                            // abbreviated names, in the device's locale.
                            details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            parsed = DateParser.parse(date);
                            details = details + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            parsed = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                // Title and url are joined by a single space.
                text = (title.length() > 0 ? title + " " : title) + audioItem.url;
            } else {
                final String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Records the type and item first, so whichever path finishes the request (the direct branch
     * below or onRequestPermissionsResult) knows what to set. Without the storage permission it
     * asks for it, using the type (1 ringtone, 2 notification, 3 alarm) as the request code. With
     * the permission it sets the sound at once.
     */
    private void requestRingtonePermission(final int type, final int itemIndex) {
        this.pendingPermissionType = type;
        this.pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog comes first when the system says one should be shown. Only the
            // positive button goes on to request the permission, and any other choice drops
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType holds the same value as type here, so the
                                // result arrives under request code 1, 2 or 3, which
                                // onRequestPermissionsResult matches.
                                ActivityCompat.requestPermissions(Podcast11316.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the request goes straight to the system and the answer
            // comes back in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Permission is already granted: request type 1, 2 or 3 maps to the ringtone, notification
        // or alarm slot. Any other value sets nothing.
        switch (type) {
            case 1:
                this.setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is finished, so the pending pair goes back to -1.
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with the given max age. The answer
     * comes back as PLAYLIST_LOADED, which replaces the playlist, or PLAYLIST_NOT_LOADED, which
     * starts expandPlaylist.
     */
    private void requestPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.action.LOAD", null, this, Podcast11316_PlaylistManager.class);
        intent.putExtra("com.fennetro.quran.FaresAbbad.PlaylistManager.extra.FILENAME", "Podcast11316_playlist.json");
        intent.putExtra("com.fennetro.quran.FaresAbbad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ends a stats fetch: the task and pending item are cleared, then the handler swaps the
     * progress dialog for the filled-in track-info dialog. The swap is posted so it runs on the
     * main thread whichever thread delivered the stats.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastStats shoutcastStats) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3, rather than dismissing it, makes the next showDialog(3)
                    // build it again through onCreateDialog.
                    removeDialog(3);
                    applyTrackInfo(audioItem, shoutcastStats);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    Podcast11316.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, then saves it under
     * "REPEAT_MODE", where getRepeatMode and the playlist receivers read it back. commit writes
     * synchronously. A toast appears only for a non-empty message, so the menu items, which pass
     * null, change the mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.fennetro.quran.FaresAbbad.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // Created on first use and then reused, so each new message replaces the one currently
            // shown.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Fills the track-info fields for a stream. With stats, the stream title (when non-empty)
     * follows the item title after a blank line, and the stats text has five lines: online status,
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are cleared
     * so those sections are hidden.
     */
    private void applyTrackInfo(final AudioItem audioItem, final ShoutcastStats shoutcastStats) {
        String shoutcastText;
        // Compared by reference with ShoutcastStats.empty(), the value passed when a url is not
        // looked up again, so that value leads to the plain-title branch.
        if (shoutcastStats != null && shoutcastStats != ShoutcastStats.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = shoutcastStats.getStreamTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + shoutcastStats.getStreamTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(shoutcastStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, shoutcastStats.currentListeners, shoutcastStats.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, shoutcastStats.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, shoutcastStats.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, shoutcastStats.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * tapping outside goes to the cancel listener instead.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Resolves the path through the cache service and checks that the file exists. It is false
     * when the cache service is not bound or the path is null or empty.
     */
    private boolean cachedFileExists(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFullPath(path)).exists();
    }

    // True unless the url is the one whose status page last failed to load.
    private boolean canFetchStats(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * For the write-settings step: after the rationale, the positive button opens the system
     * screen for this package with request code 50. onActivityResult checks that code, rechecks
     * the grant and, if granted, continues with requestRingtonePermission for the same type and
     * item.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        this.pendingPermissionType = type;
        this.pendingItemIndex = itemIndex;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fennetro.quran.FaresAbbad"));
                        Podcast11316.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the current track. If the service
     * already holds a playlist that differs from ours and is not the same as the new one, the
     * method returns and the service is untouched. Otherwise the current index is worked out again
     * on the new list, the service's state is copied onto it, and the new list becomes the
     * service's playlist.
     */
    private void applyPlaylistToService(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                final Playlist current = this.playlist;
                boolean same = true;
                // same stays true when our field is the service's own instance, or when every one
                // of the ten fields below compares equal.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.title, current.title) || !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                                || !ObjectUtils.equal(servicePlaylist.description, current.description) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.order, current.order) || !ObjectUtils.equal(servicePlaylist.type, current.type)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.itemClassName, current.itemClassName)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.sourcePath, current.sourcePath)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // The service is playing some other playlist, so neither it nor the new list
                    // is changed.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item at that index is what the service
                    // is playing. Otherwise the playing item is searched for in the new list,
                    // first by equals and then by url. For example, if it is found at position 4,
                    // the new list's current index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = -1;
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // own index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when the lists matched, so context menus that read
                // playlist.state show the service's state.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for the saved bundle and shows it. The view is looked up again after onStop
     * or playTrack clear the cached reference.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Makes the playlist current at index and sends a PLAY command for that track. A saved
     * position from the cache service travels along as SEEK_TO. Nothing is sent when the adapter
     * has no item there or the audio service is not connected, but the playlist index has already
     * been moved.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PodcastEpisodeAdapter adapter = (PodcastEpisodeAdapter) this.episodeList.getAdapter();
        // Rows map one to one onto playlist indexes, so the adapter item at index is the track
        // being started.
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fennetro.quran.FaresAbbad.extra.TRACK_INDEX", index);
            if (this.audioCacheService != null) {
                // getIndex returns the position remembered for this url. The rewind action resets
                // it to 0, and only values of 0 or more are sent.
                final int position = this.audioCacheService.getIndex(item.url);
                if (position >= 0) {
                    intent.putExtra("com.fennetro.quran.FaresAbbad.extra.SEEK_TO", position);
                }
            }
            // The service is started as well as bound, so it keeps running when onStop unbinds. It
            // is bound only when no binding exists yet.
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle find it again.
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.audioServiceConnecting = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index gives
     * an item, the item is not a live stream and, for the phone ringtone, that the device has
     * telephony. Each failed check shows a toast naming the sound type. If all pass,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A phone ringtone is refused on devices without telephony.
                    // Notification and alarm sounds are still allowed.
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fennetro.quran.FaresAbbad.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fennetro.quran.FaresAbbad.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.fennetro.quran.FaresAbbad.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the repeat mode that setRepeatMode saved, OFF until one is chosen. The repeat
     * indicator and the playlist broadcasts use this value.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws IllegalArgumentException if the stored text is not one of the RepeatMode
        // constant names.
        return Playlist.RepeatMode.valueOf(this.getSharedPreferences("com.fennetro.quran.FaresAbbad.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Maps a RingtoneManager type to its display name: alarm, ringtone or notification sound. Any
     * other type throws, and the only callers pass one of those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Publishes a skeleton playlist built from the asset path into the manager's shared slot, then
     * asks the manager to expand it using the four track resource arrays and to save it
     * afterwards. The refresh spinner starts at once. PLAYLIST_EXPANDED, or an ERROR broadcast
     * with status ERROR_EXPANDING, stops it later.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast11316_PlaylistManager.class);
        final Playlist.ExpandTask expandTask = new Playlist.ExpandTask(this);
        expandTask.playlistPath = "Podcast11316/podcast_playlist_0";
        expandTask.type = Playlist.PlaylistType.MANUAL;
        expandTask.order = this.getShuffleMode();
        expandTask.defaultRepeatMode = Playlist.RepeatMode.OFF;
        expandTask.itemClassName = "com.fennetro.quran.FaresAbbad.Podcast11316_Episode";
        // The shared slot is filled before the request is sent. The PLAYLIST_EXPANDED handler
        // later reads the result back through getCurrentPlaylist.
        Podcast11316_PlaylistManager.setCurrentPlaylist(expandTask.build());
        intent.putExtra("com.fennetro.quran.FaresAbbad.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11316_track_files);
        intent.putExtra("com.fennetro.quran.FaresAbbad.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11316_track_titles);
        intent.putExtra("com.fennetro.quran.FaresAbbad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11316_track_descriptions);
        intent.putExtra("com.fennetro.quran.FaresAbbad.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11316_track_types);
        intent.putExtra("com.fennetro.quran.FaresAbbad.PlaylistManager.extra.FILENAME", "Podcast11316_playlist.json");
        intent.putExtra("com.fennetro.quran.FaresAbbad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshIndicator();
    }

    /**
     * On the first call it creates the adapter, passing this as all three listeners. Later calls
     * swap in the current playlist, and the cache source only when it is bound, so a null does not
     * clear it. The saved scroll position is applied, then any pending autoplay runs once the
     * service exists.
     */
    private void refreshAdapter() {
        if (this.episodeList == null) {
            return;
        }
        if (this.episodeList.getAdapter() == null) {
            this.episodeList.setAdapter(new PodcastEpisodeAdapter(this, this, this, this.playlist, this.audioCacheService));
        } else {
            final PodcastEpisodeAdapter adapter = (PodcastEpisodeAdapter) this.episodeList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCacheSource(this.audioCacheService);
                }
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so a track starts when the service is stopped, or when
                // it is paused on a different playlist. A playing service, or one paused on this
                // playlist, is left alone, and the request is still dropped.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    // No autoplay is pending, so nothing after this point applies.
                    return;
                }
                final boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SEQUENTIAL;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.order;
            } else if (this.audioService != null) {
                order = this.audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Scrolls to the row saved under "listIndex" in this activity's own preferences, or row 0 when
     * nothing is stored.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCurrentTime(final String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), and with a playlist also
     * its state name and current index. It runs from onPause and before a manual refresh, so
     * restoreListPosition returns to the same row.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same as ours. It routes prev and next to the service
     * and gates all AudioServiceReceiver handling.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Starts a new pass each time it is called. execute() queues on AsyncTask's serial executor,
     * so passes started by both service connections and by the LOADED broadcast run one after
     * another.
     */
    private void startCacheUpdate() {
        this.cacheUpdateTask = new CacheStateUpdateTask();
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.execute(new Void[0]);
        }
    }

    /**
     * A device with no TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present, its action view becomes the spinner layout. Without it,
     * progressRunning is set instead, so onCreateOptionsMenu shows the spinner once the menu
     * exists; the flag is also saved as "StartProgressWhenActionReady".
     */
    private void showRefreshIndicator() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressRunning = false;
        } else {
            this.progressRunning = true;
        }
    }

    /**
     * Clears the pending flag too, so a menu built later does not bring the spinner back.
     */
    private void hideRefreshIndicator() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressRunning = false;
    }

    /**
     * Publishes the current playlist into the manager's shared slot, then asks the manager to
     * write it to the same JSON file that requestPlaylistLoad reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.action.SAVE", null, this, Podcast11316_PlaylistManager.class);
        intent.putExtra("com.fennetro.quran.FaresAbbad.PlaylistManager.extra.FILENAME", "Podcast11316_playlist.json");
        Podcast11316_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row. The playlist is shared through the manager's
     * slot and only the index travels in the intent. The launch goes through AdHelper's
     * interstitial, which is handed the intent; negative positions are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast11316_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast11316_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdHelper.showInterstitial(this, new InterstitialAction(this, intent));
    }

    /**
     * Builds the per-row menu. The group id names the action and the item id carries the row
     * position, which onContextItemSelected uses as the playlist index: 4 share, 11 download and
     * play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
     * delete. Except share, entries appear only while the cache service is bound.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                boolean isCurrent = true;
                // Remote episodes that are neither bundled nor cached get the streaming and
                // download entries. Other items take the branch below with play and delete.
                if (item != null && item.isRemote() && !item.isStoredLocally() && !this.audioCacheService.isDownloaded(item.url)) {
                    if (downloadsEnabled) {
                        final CacheItem.CacheStatus status = this.audioCacheService.getStatus(item.url);
                        // Download is offered only when the url is not already queued,
                        // downloading, downloaded or playing.
                        final boolean canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            // Download and play is left out while the url streams, leaving plain
                            // download.
                            if (this.audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.audioCacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    final CacheItem.CacheStatus streamStatus = this.audioCacheService.getStatus(item.url);
                    // Stream is offered unless the url is already streaming, downloading,
                    // downloaded or playing.
                    final boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent means the service is on this playlist and at this row. A null
                    // service short-circuits to false before any call on it.
                    if (this.audioService == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    if (isCurrent && this.audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getIndex(item.url) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (this.audioService == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    // This branch decides from the playlist's own state field, which
                    // applyPlaylistToService copies from the service.
                    final AudioService.PlaybackState state = this.playlist.state;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getIndex(item.url) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for a url the cache service reports as downloaded.
                    if (item != null && this.audioCacheService.isDownloaded(item.url)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share does not depend on the cache service, so it is added for every valid row while
            // shareEnabled is true.
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast11316_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Podcast11316.parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present and a request is pending, the
     * flow continues to the storage permission step; if not, the pending request is dropped. Other
     * codes go only to the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingItemIndex != -1) {
                    this.requestRingtonePermission(this.pendingPermissionType, this.pendingItemIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player buttons. Play hands the playlist to the service and starts the current
     * index, or 0 without a playlist. Pause and stop send their actions. Prev and next go to the
     * service when it is playing this playlist; otherwise they move the local cursor and redraw
     * the list. With no playlist, prev and next show an error toast.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                final int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fennetro.quran.FaresAbbad.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.fennetro.quran.FaresAbbad.extra.PLAYER_TYPE", 2);
                this.startService(intent);
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                // The service is on another playlist or absent, so only the highlighted row moves
                // and nothing is played.
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.PlaylistAdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                this.getString(R.string.audio_shuffle_is_on);
            } else {
                this.getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves on to the next repeat mode.
            switch (getRepeatMode()) {
                // The cycle runs OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each
                // step shows its toast.
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles a row-menu pick. Item id -1 goes to the superclass. Otherwise the item id is the
     * playlist index and the group id picks the action, with the ids set in
     * onCreateItemContextMenu; groups 1 to 3 and 6 are handled here too. Handled picks return true
     * and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6 opens the progress dialog. Its onPrepareDialog starts the fetch for
        // pendingTrackItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                // Each ringtone kind passes two grants in turn. Without write-settings access the
                // rationale and settings screen come first, and onActivityResult then continues to
                // the storage permission.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.buildShareText(item);
                            // An empty share text falls back to "listening to" plus this
                            // activity's title.
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, ShareTextHelper.getActivityTitle(this, this.activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.source.isLiveStream()) {
                        // A fresh request code keeps this pending play intent from matching one
                        // made for another track.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent playPendingIntent = createPlayPendingIntent(this, this.playlist, itemId, item.title, requestCode);
                        if (playPendingIntent != null) {
                            // When bound, the cache service gets the download with the play intent
                            // directly. Otherwise the same url and play intent travel in a
                            // DOWNLOAD intent that also starts the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(item.url, false, true, playPendingIntent);
                            } else {
                                final Intent intent = new Intent("com.fennetro.quran.FaresAbbad.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", item.url);
                                intent.putExtra("com.fennetro.quran.FaresAbbad.extra.AUTOPLAY", true);
                                intent.putExtra("com.fennetro.quran.FaresAbbad.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.source.isLiveStream()) {
                        // Same two routes as above, with AUTOPLAY false and no play intent.
                        if (this.audioCacheService == null) {
                            final Intent intent = new Intent("com.fennetro.quran.FaresAbbad.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", item.url);
                            intent.putExtra("com.fennetro.quran.FaresAbbad.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.downloadFile(item.url, false);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                break;
            }
            case 16: {
                // Pause and stop apply only when the row is the service's current track in this
                // playlist. Otherwise the pick does nothing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    // The current track is rewound in the player and its remembered position set
                    // to 0. Another row has only its remembered position reset, which needs the
                    // cache service. The list redraws only if something was reset.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setIndex(this.playlist.getUrl(itemId), 0);
                        }
                        rewound = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setIndex(this.playlist.getUrl(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        final RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Without a bound cache service the delete is sent as a DELETE intent that
                        // starts the service.
                        if (this.audioCacheService == null) {
                            final Intent intent = new Intent("com.fennetro.quran.FaresAbbad.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", item.url);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.deleteCacheFile(item.url);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the list, finds activityIndex, restores saved fields, reads the autoplay extra and
     * then gets a playlist. When the manager is idle, an expandable playlist is loaded through the
     * manager; otherwise one is built from assets and shown at once. When the manager is busy, its
     * broadcast will deliver the playlist later.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast11316_activity_title);
        this.episodeList = (RecyclerView) this.findViewById(R.id.recycler);
        this.episodeList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.episodeList.setLayoutManager(this.layoutManager);
        // The constructor sets -1, so the lookup runs on every creation. For example, if the
        // array's third entry plus the package prefix equals this class name, activityIndex
        // becomes 2.
        if (this.activityIndex == -1) {
            final String[] stringArray = this.getResources().getStringArray(R.array.activity_000_classes);
            final String name = this.getClass().getName();
            final String prefix = this.getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < stringArray.length; i++) {
                if (name.equals(prefix + stringArray[i])) {
                    index = i;
                    break;
                }
            }
            this.activityIndex = index;
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = restoringTrackInfo;
            // The keys read here are those written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as open track info too, so the load below asks
            // for max age 0.
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayPending = false;
        if (!Podcast11316_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 is 24 × 60 × 60 × 1000, one day in milliseconds. It is sent as the
                // max-age extra unless track info is showing or being restored, in which case 0 is
                // sent.
                this.requestPlaylistLoad(!this.trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.ExpandTask expandTask = new Playlist.ExpandTask(this);
                expandTask.playlistPath = "Podcast11316/podcast_playlist_0";
                // Asset playlists never go through the manager, so no broadcast follows and
                // refreshAdapter runs here directly.
                final Playlist.ExpandTask loaded = expandTask.loadFromAssets(this);
                loaded.type = Playlist.PlaylistType.MANUAL;
                loaded.order = this.getShuffleMode();
                loaded.defaultRepeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClassName = "com.fennetro.quran.FaresAbbad.Podcast11316_Episode";
                this.playlist = loaded.build();
                this.refreshAdapter();
            }
        } else {
            // With a saved bundle these flags were already restored above. Only a fresh start
            // works them out.
            if (bundle == null) {
                this.playlistExpandable = (this.refreshNeeded = Playlist.isExpandable(this));
            }
            if (Podcast11316_PlaylistManager.isExpanding(this)) {
                this.showRefreshIndicator();
            }
        }
        // The volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBannerAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Managed dialogs are built once per id and reused. onPrepareDialog runs on every showDialog,
     * so content and fetches start there, not here. Dialog 2 is the track-info sheet and dialog 3
     * the indeterminate "getting track info" progress.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both the OK button and cancelling clear trackInfoShowing, so the dialog is not
                // restored after recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so a later group 6 pick builds a fresh one.
                        if (Podcast11316.this.trackInfoTask != null) {
                            Podcast11316.this.trackInfoTask.cancel(true);
                            Podcast11316.this.trackInfoTask = null;
                            Podcast11316.this.pendingTrackItem = null;
                            Podcast11316.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar with its icon when enabled and removed otherwise.
     * The refresh item stays only while refreshNeeded is true; it is kept for the spinner, and a
     * spinner requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                this.showRefreshIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBannerAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // An info fetch still running is cancelled so its listener does not run against a
        // destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions. goto_current_track opens the episode screen only when the service plays this
     * playlist and an index is set; otherwise a toast says there is no current track. Refresh
     * saves the scroll row and expands again. The repeat items set their mode silently and fall
     * through to the superclass without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    final boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (same && currentIndex != -1) {
                        final Intent intent = new Intent(this, Podcast11316_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast11316_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            }
            case R.id.refresh: {
                this.savePlaybackPosition();
                this.expandPlaylist();
                return true;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildShareText(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ShareTextHelper.getActivityTitle(this, this.activityIndex)) : text;
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                return true;
            }
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                // Shuffle mode changes are not applied; the item falls through to the default handling.
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            default: {
                break;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the list row and playback index are stored before the activity
        // can be stopped or killed.
        this.savePlaybackPosition();
        this.configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills each section from the track-info fields. Sections with empty values are
        // hidden with GONE and shown with VISIBLE.
        if (id == 2) {
            if (this.trackInfoShowing && this.trackInfoView != null) {
                // An empty or missing title shows the track_has_no_title text, so the title line
                // is never blank.
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it happens after the dialog lays out the
                            // description; trackInfoScrollY is 0 for a new dialog and the saved
                            // offset after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast11316.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that suits the item. A live stream gets a stats lookup
            // unless its url failed last time, when empty stats are shown at once. A bundled asset
            // is read through AssetTrackInfoTask, and anything else through UrlTrackInfoTask on
            // its url. Each result ends in showTrackInfo or the tag listener.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (this.canFetchStats(item.url)) {
                        this.pendingTrackItem = item;
                        final ShoutcastStatsListener statsListener = new ShoutcastStatsListener() {
                            @Override
                            public void onStatsLoaded(final ShoutcastStats shoutcastStats) {
                                // A null result marks this url, so the next request for it skips
                                // the lookup.
                                if (shoutcastStats == null) {
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, shoutcastStats);
                            }
                        };
                        final ShoutcastStatsTask statsTask = new ShoutcastStatsTask(statsListener);
                        this.trackInfoTask = statsTask;
                        statsTask.execute(new String[]{item.url});
                        return;
                    }
                    this.showTrackInfo(item, ShoutcastStats.empty());
                    return;
                }
                this.pendingTrackItem = item;
                final TrackTagsListener tagsListener = new TrackTagsListener() {
                    @Override
                    public void onTagsLoaded(final String title, final String artist, final String album, final String year) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        trackInfoShowing = true;
                        Podcast11316.this.showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagsListener);
                    this.trackInfoTask = assetTask;
                    try {
                        final String url = item.url;
                        final String folder = this.playlist.folder;
                        // With folder "audio" and url "ep1.mp3" the asset path is "audio/ep1.mp3";
                        // an empty or null folder leaves just "ep1.mp3". openFd throws
                        // FileNotFoundException, an IOException, for compressed assets, which the
                        // catch below handles.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.uiHandler != null) {
                            // The removal is posted so it happens after showDialog finishes
                            // preparing dialog 3, not during its own prepare call.
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                final UrlTrackInfoTask urlTask = new UrlTrackInfoTask(tagsListener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.url});
                return;
            }
            // Reached with no pending item, for example when no fetch was saved before recreation,
            // so the progress dialog is taken down.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // goto_current_track is visible under the same rule its handler checks: the service plays
        // this playlist and a current index exists.
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                final boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                if (same && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestRingtonePermission. A granted first result sets the
     * matching sound for the saved item. The pending pair is reset afterwards whatever the
     * outcome, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist the interstitial state is reset and the manager's
        // last status decides the next step. EXPANDED expands again, SAVED reloads with the
        // one-day max age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdHelper.resetInterstitial();
            final PlaylistManagerStatus savedStatus = Podcast11316_PlaylistManager.readStatus(this);
            if (savedStatus == PlaylistManagerStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (savedStatus == PlaylistManagerStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is stored only while a fetch runs; its presence is what onCreate treats as
        // restoring track info.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the last stored value is kept.
        if (this.trackInfoShowing && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the default play mode from the podcast preferences on each start.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The bound and connecting flags prevent a second bind when onStart runs again before the
        // first connection is made. The audio service is only bound here, and playTrack starts it.
        if (!this.audioServiceBound && !this.audioServiceConnecting) {
            this.audioServiceConnecting = true;
            final Intent intent = new Intent("com.fennetro.quran.FaresAbbad.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fennetro.quran.FaresAbbad.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.audioCacheBound && !this.audioCacheConnecting) {
            this.audioCacheConnecting = true;
            // The cache service is started and then bound, so it keeps running after onStop
            // unbinds. If it is already bound, only its data files are selected again.
            final Intent cacheIntent = new Intent("com.fennetro.quran.FaresAbbad.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.audioCacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast11316_cache.dat");
        }
        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // all four, so every start registers each one exactly once.
        if (this.audioCacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheReceiver, intentFilter);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fennetro.quran.FaresAbbad.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fennetro.quran.FaresAbbad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fennetro.quran.FaresAbbad.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fennetro.quran.FaresAbbad.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fennetro.quran.FaresAbbad.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fennetro.quran.FaresAbbad.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fennetro.quran.FaresAbbad.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Podcast11316_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        // A bind that is still connecting is released as well.
        if (this.audioServiceBound || this.audioServiceConnecting) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceConnecting = false;
        }
        final PodcastEpisodeAdapter adapter = (PodcastEpisodeAdapter) this.episodeList.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        // The cache save is requested before audioCacheService is cleared below, so it receives
        // the live service (or null when it was never bound).
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if (this.audioCacheBound || this.audioCacheConnecting) {
            this.unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheConnecting = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so later lookups find them in the current layout, and the
        // spinner is hidden with its pending flag cleared.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatch, final int accentColor) {
        // -1 means no swatch was produced, so the previous value is kept.
        if (toolbarSwatch != -1) {
            this.toolbarSwatch = toolbarSwatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.fennetro.quran.FaresAbbad.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fennetro.quran.FaresAbbad.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED take the manager's current playlist,
     * apply the saved repeat mode and order, reconcile it with the service and rebind the list;
     * LOADED also saves it and EXPANDED hides the spinner. NOT_LOADED starts an expansion, and an
     * ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Worked out before the field is replaced, so it compares the service with the
                // playlist shown until now. It reads as: no service, or a service holding a
                // different playlist, means do not update. A service with no playlist is updated.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Podcast11316_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast11316.this.playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    Podcast11316.this.applyPlaylistToService(Podcast11316.this.playlist);
                    Podcast11316.this.refreshAdapter();
                    Podcast11316.this.savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast11316.this.expandPlaylist();
                return;
            }
            if ("com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Podcast11316_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast11316.this.playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    Podcast11316.this.applyPlaylistToService(Podcast11316.this.playlist);
                    Podcast11316.this.refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                Podcast11316.this.hideRefreshIndicator();
                return;
            }
            // SAVED needs no handling. An ERROR broadcast is read for its status name, and valueOf
            // throws if the name is not a PlaylistManagerStatus constant.
            if (!"com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fennetro.quran.FaresAbbad.Podcast11316.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.fennetro.quran.FaresAbbad.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast11316.this.hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to the cache service. STATUS_CHANGE redraws the rows. DELETED shows a toast when the
     * url belongs to this playlist. LOADED for either of this screen's two cache files starts a
     * cache pass and redraws. ERROR shows its message when it is non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = Podcast11316.this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.fennetro.quran.FaresAbbad.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String url = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null) {
                    playlist.indexOfUrl(url);
                }
            } else if ("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.DELETED".equals(action)) {
                final String url = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null && playlist.indexOfUrl(url) != -1) {
                    Toast.makeText(Podcast11316.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11316_cache.dat"))) {
                    startCacheUpdate();
                    final RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.fennetro.quran.FaresAbbad.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.fennetro.quran.FaresAbbad.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast11316.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to the audio service only while it plays this playlist; broadcasts about any other
     * playlist are dropped. STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar
     * and time label (default 0), and ERROR puts the error text in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Podcast11316.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fennetro.quran.FaresAbbad.broadcast.STATE_CHANGED".equals(action)) {
                final RecyclerView.Adapter adapter = Podcast11316.this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.fennetro.quran.FaresAbbad.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.fennetro.quran.FaresAbbad.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatTime(position));
                }
                return;
            }
            if ("com.fennetro.quran.FaresAbbad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.fennetro.quran.FaresAbbad.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fennetro.quran.FaresAbbad.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache service's per-item status with the files on storage and the current playback.
    final class CacheStateUpdateTask extends AsyncTask {
        public CacheStateUpdateTask() {
        }

        /**
         * Reconciles each row once, stopping early when cancelled. A retained entry whose file is
         * missing loses the retained mark. A DOWNLOADED entry becomes retained if its file exists
         * and drops to NONE if not. Queued downloads start when ConnectionPolicy allows. PLAYING
         * or STREAMING on a row that is not current becomes STOPPED, and the current row takes its
         * status from the player. Without a player only the file checks run. The result says
         * whether anything changed.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            // The fields are read once: onStop and the playlist receiver change them on the UI
            // thread while this pass runs.
            final Playlist currentPlaylist = Podcast11316.this.playlist;
            final AudioCacheService cacheService = Podcast11316.this.audioCacheService;
            final AudioService player = Podcast11316.this.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                final String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount counts as available because the pass only checks that cached
                // files exist.
                final boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                final boolean downloadAllowed = ConnectionPolicy.isAllowed();
                if (player != null) {
                    final boolean playingThisPlaylist = currentPlaylist.isSameAs(player.getPlaylist());
                    // When the service plays another playlist, every row is compared with
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem playingItem = playingThisPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    final int count = currentPlaylist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.url;
                        final boolean isPlayingItem = item.isSameAs(playingItem);
                        if (cacheService.isTracked(url)) {
                            final CacheItem cacheItem = cacheService.getItem(url);
                            if (cacheItem.retained) {
                                if (!(storageAvailable && cachedFileExists(cacheItem.filePath))) {
                                    cacheService.setRetained(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (storageAvailable && cachedFileExists(cacheItem.filePath)) {
                                    cacheService.setRetained(url, true);
                                } else {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                // Only remote, non-live items are downloaded; a queued live stream
                                // stays queued.
                                if (item.isRemote() && !item.source.isLiveStream()) {
                                    cacheService.downloadFile(item.url, false);
                                }
                            } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!playingThisPlaylist || !isPlayingItem)) {
                                cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row's status comes from the player: STREAMING or PLAYING
                        // while it plays, PAUSED while paused. In any other player state the row
                        // is skipped and its status kept.
                        if (playingThisPlaylist && isPlayingItem) {
                            CacheItem.CacheStatus playbackStatus;
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    playbackStatus = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    playbackStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            } else {
                                if (!player.isPaused()) {
                                    continue;
                                }
                                playbackStatus = CacheItem.CacheStatus.PAUSED;
                            }
                            cacheService.setStatus(url, playbackStatus);
                            changed = true;
                        }
                    }
                } else {
                    final int count = currentPlaylist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.url;
                        if (cacheService.isTracked(url)) {
                            final CacheItem cacheItem = cacheService.getItem(url);
                            if (cacheItem.retained) {
                                if (storageAvailable && cachedFileExists(cacheItem.filePath)) {
                                    continue;
                                }
                                cacheService.setRetained(url, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && cachedFileExists(cacheItem.filePath)) {
                                    cacheService.setRetained(url, true);
                                } else {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws only when the pass changed something and was not
         * cancelled; a cancelled task goes to the empty onCancelled instead.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && Podcast11316.this.episodeList != null) {
                final RecyclerView.Adapter adapter = Podcast11316.this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
