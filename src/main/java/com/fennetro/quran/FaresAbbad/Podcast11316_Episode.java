/*
 * Shows one track of a podcast Playlist, with play, pause and seek controls, download and cache
 * actions, and share and navigation menus. During onStart the activity takes the playlist from
 * Podcast11316_PlaylistManager, loads the track index from saved state or the Intent, and binds to
 * AudioService and AudioCacheService; onStop releases both. Commands go to the services either as
 * direct calls on the bound instances or as startService Intents carrying action strings. Results
 * come back as local broadcasts handled by three receivers. The playlist, trackIndex and the two
 * service references are shared by all of these paths, and loadTrack is the step that fills the
 * views and then refreshes status, seek bar, menus and buttons.
 */
package com.fennetro.quran.FaresAbbad;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennetro.quran.FaresAbbad.AudioService.PlaybackState;

import java.util.Date;

/**
 * Overrides AndromoActivity hooks for layout, toolbar colours, analytics names and ads. Its views
 * are cached in fields declared further down and looked up lazily with findViewById, so most view
 * helpers check for null before use.
 */
public class Podcast11316_Episode extends AndromoActivity {

	/**
	 * Set to false to disable download features.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * Holds -1 until onCreate finds this activity's class name in the parent class array, and -1
	 * again if no entry matches.
	 */
	int parentClassIndex = -1;
	/**
	 * Non-null only between a successful audioConnection.onServiceConnected and either
	 * onServiceDisconnected or onStop, so every use is guarded by a null check or by a helper that
	 * checks it.
	 */
	private AudioService audioService = null;
	/**
	 * audioBound becomes true only once the connection delivers a non-null service.
	 * audioBindRequested is set before bindService so that onStop can unbind a bind that has not
	 * connected yet.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * Set from cacheConnection and cleared in onStop. A null value makes the cache helpers below
	 * return NONE or false, and the menu handlers fall back to startService Intents.
	 */
	private AudioCacheService audioCacheService = null;
	/**
	 * Unlike the audio pair, cacheBound is set as soon as the connection arrives, even if the
	 * service reference turns out to be null.
	 */
	private boolean cacheBound = false;
	private boolean cacheBindRequested = false;
	/**
	 * Cached by onToolbarSwatchReady and used only there, as the background of the controls and
	 * header layouts.
	 */
	private int toolbarColor;
	/**
	 * Flipped on each blinker tick, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Either the manager's current playlist or, when its items match, the instance AudioService
	 * already holds. Once the two are the same object, the service's current index is read
	 * straight from this field.
	 */
	private Playlist playlist;
	/**
	 * Index into playlist of the track on screen. It is -1 until loadTrack accepts an index whose
	 * item exists. It is saved and restored under the key "Track".
	 */
	private int trackIndex = -1;
    /**
     * Read only by onCreateOptionsMenu: true pins the share action to the toolbar with its icon,
     * false removes it from the menu.
     */
    private boolean shareVisible = true;
    /**
     * Overwritten on every onStart from PodcastPreferences. The play button and the context menu
     * Play entry pass it to startPlayback, while the Stream entry always passes STREAM.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Created with the activity, so runnables posted here run on the thread that built it. The
     * DELETED handler uses it for its delayed status refresh.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreate before onStart can use it. Receivers registered through it see only
     * broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A null receiver means it is not registered. onStart registers only when the field is null,
     * and onStop unregisters it and sets it back to null, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * These four are cached from onCreateOptionsMenu and stay null until the menu is created,
     * which is why each user checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    // ServiceConnection listener.
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // The binder is cast to ServiceBinder and its service reference is read with get(). A null
        // result returns early, leaving audioBound false while audioBindRequested stays true, so
        // onStop still unbinds.
        @Override
        public void onServiceConnected(ComponentName service, IBinder binder) 
        {
            audioService = (AudioService) ((ServiceBinder<?>) binder).service.get();
            
            if (audioService == null)
            	return;

            audioBound = true;
            
            // Set up the SeekBar and buttons.
            setupSeekBar();
            
            // Branch for an activity that already holds a playlist: it reconciles that playlist
            // with whatever the service has loaded.
            if (playlist != null)
            {
	            // If we already know about a Playlist, compare it with the one the AudioService has loaded.
	            Playlist existingPlaylist = audioService.getPlaylist();
	            // An empty or missing service playlist is replaced at once, and playerType is set
	            // to 2, the same value sent as the PLAYER_TYPE extra everywhere else in this
	            // class.
	            if (existingPlaylist == null || existingPlaylist.size() == 0)
	            {
	            	// The service has no Playlist loaded. Load the one the user is looking at.
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 2;
	            }
	            else if (playlist.hasSameItems(existingPlaylist))
	            {
	            	// The existing playlist has the same tracks; use the Service's playlist.
	            	playlist = existingPlaylist;
	            }
	            else
	            {
            		// The playlists differ. Replace the service's playlist only if it is not
	            	// Preparing, Playing or Paused.
	            	if (existingPlaylist.state != PlaybackState.Preparing && existingPlaylist.state != PlaybackState.Playing 
	            			&& existingPlaylist.state != PlaybackState.Paused)
	            	{
	            		// A service that is Preparing, Playing or Paused keeps its own playlist,
	            		// so opening a different episode list does not interrupt playback. A
	            		// Stopped service, for example, gets this playlist.
	            		audioService.setPlaylist(playlist);
	            		audioService.playerType = 2;
	            	}
	            }
	            	
	            // Update the options menu.
	            supportInvalidateOptionsMenu();
	            
	            // If the current local track is the one playing but it has a Paused status, then
	            // turn off the blinking timer.
	            if (audioService != null)
	            {
	            	// All three tests must pass before blinking stops: the playlist's current
	            	// index equals the shown track, the service is Paused, and the service's
	            	// current item isSameAs the playlist's. With shown track 2 and current index 2
	            	// while paused, the time text stops blinking.
	            	if (playlist.getCurrentIndex() == trackIndex && audioService.getState() == PlaybackState.Paused)
	            	{
	            		AudioItem item = playlist.getCurrentItem();
	            		if (item != null)
	            		{
	            			if (item.isSameAs(audioService.getCurrentItem()))
	            			{
	            				stopBlinking();
	            			}
	            		}
	            	}
	            }
            }
            else
            {
                // We don't have a Playlist loaded. Get the AudioService's playlist.
                Playlist existingPlaylist = audioService.getPlaylist();
            	// Neither side has a playlist, so the seek bar set up above stays at its default
            	// and the method returns.
            	if (existingPlaylist == null || existingPlaylist.size() <= 0)
            	{
            		// AudioService has no playlist either. Nothing more to do.
            		return;
            	}
            	
            	// If the service uses this player type, check whether its playlist belongs to this Activity.
            	if (audioService.getPlayerType() == 2)
            	{
            		// Only a service playlist owned by this activity is adopted. The owner is
            		// matched either by the exact class name or by the class name containing
            		// ownerName.
            		String className = Podcast11316_Episode.this.getClass().getName();
	            	if (className.equals(existingPlaylist.ownerClassName) ||
	            		className.contains(existingPlaylist.ownerName))
	            	{
	            		// Adopting the service's playlist and loading its current index makes the
	            		// screen show whatever the service is on, for example track 4 when the
	            		// activity was reopened with no saved index.
	            		playlist = existingPlaylist;
	            		loadTrack(playlist.getCurrentIndex());
	            	}            		
            	}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        	// audioBindRequested is not cleared here, so onStop still calls unbindService for this
        	// connection.
        	audioBound = false;
        	audioService = null;
        }
    };
    
    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName service, IBinder binder) 
        {
            // Gets the service the same way as the audio connection. The cast fails with
            // ClassCastException if the binder is not a ServiceBinder.
            audioCacheService = (AudioCacheService) ((ServiceBinder<?>) binder).service.get();
            cacheBound = true;

            if (audioCacheService != null)
            {
	            // The same two file names are set again in onStart when the service is already
	            // bound, and the LOADED broadcast handler refreshes menus only for these names.
	            audioCacheService.setCurrentFile("audio_cache.dat");
	            audioCacheService.preloadFile("Podcast11316_cache.dat");

	            if (playlist != null)
	            {
	            	AudioItem item = playlist.getItem(trackIndex);
	            	if (item != null)
	            	{
	            		refreshCacheState(item.url);
	            		
		            	// Only restore the saved seek position if the AudioService is not
		            	// playing this track.
		            	boolean isPlaylistPlaying = false;
		            	if (audioService != null)
		            	{
		            		// The service counts as playing this track when it holds the same
		            		// items and its currentTrack equals trackIndex. In that case the live
		            		// position from setupSeekBar is left alone.
		            		if (playlist.hasSameItems(audioService.getPlaylist()) && audioService.currentTrack == trackIndex)
		            		{
		            			isPlaylistPlaying = true;
		            		}
		            	}
		            	if (!isPlaylistPlaying)
		            	{
		            		// Otherwise the seek bar shows the position last saved in the cache
		            		// for this URL, so a track reopened at 95000 resumes its bar there.
		            		restoreSeekProgress(item.url);
		            	}
	            	}
	            	// Runs even when trackIndex has no item. In that case refreshMenuItems hides
	            	// the download, cancel and delete entries.
	            	refreshMenuItems();
	            }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        	cacheBound = false;
        	audioCacheService = null;
        }
    };

    // Static navigation helper.
    private static AndromoActivity.ParentResolver navigationHelper = new AndromoActivity.ParentResolver();

    /**
     * Marks this screen as a detail screen for AndromoActivity.
     */
    @Override
    protected boolean isDetailActivity() 
    {
        return true;
    }

    @Override
	protected boolean isParentReachable()
    {
        // Asks the static ParentResolver whether a parent screen can be reached, passing the key
        // "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The same array resource that onCreate searches to find parentClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor)
    {
    	// A color of -1 means no toolbar color was supplied, so the backgrounds stay as they are
    	// and only the accent is reapplied.
    	if (color != -1)
    	{
    		// The Toolbar color has changed. Cache the new color.
    		toolbarColor = color;
    		
    		// Update Controls if they are present.
    		LinearLayout audioLayout = (LinearLayout) findViewById(R.id.music_controls);
    		if (audioLayout != null)
    		{
    			audioLayout.setBackgroundColor(toolbarColor);
    		}
    		LinearLayout episodeLayout = (LinearLayout) findViewById(R.id.episode_header);
    		if (episodeLayout != null)
    		{
    			episodeLayout.setBackgroundColor(toolbarColor);
    		}
    	}

    	// Update play/pause button colors and other accent-colored elements.
		applyColors(accentColor);
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain the ViewStub with id music_controls that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast11316_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Must run before onStart, which registers the three receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11316_activity_title);

        // The stub is replaced by episode_controls. Passing NO_ID to setInflatedId lets the
        // inflated root keep its own id instead of taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
        	stub.setLayoutResource(R.layout.episode_controls);
        	stub.setInflatedId(View.NO_ID);
        	// inflate returns the new view. If it is null, the stub is hidden so it takes no
        	// space.
        	if (stub.inflate() == null)
        	{
        		stub.setVisibility(View.GONE);
        	}
        }
        
        // On a fresh instance these fields are null, so each view is looked up here, given its
        // click listener and registered for the long-press menu built by onCreateContextMenu.
        if (playButton == null)
        {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
        	playButton.setOnClickListener(playClickListener);
        	registerForContextMenu(playButton);
        }
        
        if (pauseButton == null)
        {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(pauseClickListener);
        	registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
        	buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
        	registerForContextMenu(buttonsView);
        }
        
        // The search runs once per instance and leaves the first matching array position in
        // parentClassIndex.
        if (parentClassIndex == -1)
        {
            // Find this Activity's index in the parent class array.
            int parentResId = R.array.activity_000_classes;
            int[] parentClassesArrayIds = {parentResId, };
            // The match works on the package plus each array entry. For example, the entry
            // "Podcast11316" with package "com.fennetro.quran.FaresAbbad" gives this exact name.
            // If nothing matches, parentClassIndex stays -1.
            String ownClassName = "com.fennetro.quran.FaresAbbad.Podcast11316";
            
            // The outer loop also ends as soon as a match has been found, so later arrays are
            // never searched.
            for(int i = 0; parentClassIndex == -1 && i < parentClassesArrayIds.length; i++)
            {
            	String[] classArray = getResources().getStringArray(parentClassesArrayIds[i]);
                // Entries in the array are class names relative to the application package, so the
                // prefix and a dot are prepended before comparing.
                String packageName = getPackageName() + ".";
                
                for(int classIndex = 0; classIndex < classArray.length; classIndex++)
                {
                	// Test if this classname is the same as our own.
                    if (ownClassName.equals((packageName + classArray[classIndex])))
                    {
                    	parentClassIndex = classIndex;
                    	break;
                    }
                }
            }
        }
        
        if (savedInstanceState != null)
        {
        	// onSaveInstanceState always writes this key, so a saved -1 means no track had been
        	// loaded. onStart passes this index to loadTrack before it looks at the Intent.
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1)
        	{
        		loadTrack(trackIndex);
        	}
        }

        // If a playlist is set but no track yet, check the Intent the Activity was started with.
        if (playlist != null && trackIndex == -1)
        {
	        // A TRACK_INDEX extra missing from the Intent yields -1, which loadTrack ignores when
	        // the playlist has no item at that index.
	        Intent i = getIntent();
	        if (i != null)
	        {
		        int index = i.getIntExtra("TRACK_INDEX", -1);
		        playlist = Podcast11316_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
	        }
        }
        
        // Attempt to load ad.
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // Set the stream so that music volume buttons are used instead of input volume buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the default colors to the controls.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Repeats the banner load that onCreate attempted, when the base class signals a delayed
        // ad load.
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
        super.onSaveInstanceState(savedInstanceState);
        // Persists the shown index so that a recreated activity reopens the same track through
        // onCreate and then onStart.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
        	// Save the intent that was passed in so that if any Activity methods are called later
        	// they have the latest Intent (rather than the one the Activity was first created with).
        	setIntent(intent);
        	
        	// Check if we can get an updated playlist.
        	Playlist updatedPlaylist = Podcast11316_PlaylistManager.getCurrentPlaylist();
        	// If the manager has no playlist, the current one is kept, so a new Intent never
        	// leaves the screen without a playlist it already had.
        	if (updatedPlaylist != null)
        	{
        		playlist = updatedPlaylist;
        	}
        	
        	// Update the track.
	        int index = intent.getIntExtra("TRACK_INDEX", -1);
	        // A missing index (-1) keeps the current track on screen rather than clearing it.
	        if (index != -1)
	        {
	        	loadTrack(index);
	        }
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu,v,menuInfo);

    	// The header title is set first, so a menu without a cache service or playlist shows only
    	// its title.
    	if (menu == null)
    		return;
    	
    	menu.setHeaderTitle(R.string.audio_context_menu_title);

    	if (audioCacheService == null || playlist == null)
        	return;
        
    	// The first branch covers items that need no download: a missing item, a local item, or
    	// one already downloaded. The second branch offers download and stream actions for remote
    	// items not yet cached.
    	AudioItem item = playlist.getItem(trackIndex);
        if (item == null || !item.isRemote() || audioCacheService.isDownloaded(getCurrentFile()))
        {	
    		if (this.audioService == null)
    		{
    			// With no audio service, isCurrentTrackPlaying is false, so the condition
    			// short-circuits before audioService is touched and Play is always added.
    			if (!isCurrentTrackPlaying() || !audioService.isPlaying())
        		{
    				addContextMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
    			}
    		}
    		else
    		{
        		// Play appears unless this track is the service's current one and is playing.
        		// Pause appears only in that case. Stop also appears when the track is paused.
        		if (!isCurrentTrackPlaying() || !audioService.isPlaying())
        		{
        			addContextMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
        		}
    		
	        	if (isCurrentTrackPlaying() && audioService.isPlaying())
	        	{
	        		addContextMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
	        	}
	        	if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
	        	{
	        		addContextMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
	        	}
	        }
        }
        else
        {
        	// Download choices require downloadEnabled and a status other than QUEUED,
        	// DOWNLOADING, DOWNLOADED or PLAYING.
        	if (downloadEnabled && isDownloadable(getCurrentFile()))
            {
        		addContextMenuItem(menu, CONTEXT_MENU_ID_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
        		addContextMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
            }

    		// Cancel is offered only while the item is QUEUED or DOWNLOADING.
    		if (isQueuedOrDownloading(getCurrentFile()))
    		{
    			addContextMenuItem(menu, CONTEXT_MENU_ID_CANCEL, R.string.audio_context_menu_cancel_download);
    		}

    		
        	CacheItem.CacheStatus status = getCacheState(getCurrentFile());
    		// Streaming is offered for any status outside the five listed. For example, NONE or
    		// CANCELLED shows Stream, while DOWNLOADING hides it.
    		boolean showStream =
    			(status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
    			 status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING &&
    			 status != CacheItem.CacheStatus.PAUSED);
    		
    		if (showStream)
    		{
    			addContextMenuItem(menu, CONTEXT_MENU_ID_STREAM, R.string.audio_context_menu_stream);
    		}

        	// isCurrentTrackPlaying checks audioService for null before these isPlaying and
        	// isPaused calls run.
        	if (isCurrentTrackPlaying() && audioService.isPlaying())
        	{
        		addContextMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
        	}
        	if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
        	{
        		addContextMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
        	}
        }
        
        // Rewind appears only once the bar has moved past zero.
        if (seekBar != null)
        {
        	if (seekBar.getProgress() > 0)
        	{
        		addContextMenuItem(menu, CONTEXT_MENU_ID_REWIND, R.string.audio_context_menu_rewind);
        	}
        }
        
        // audioCacheService is known to be non-null here because of the early return above.
        if (audioCacheService.isDownloaded(getCurrentFile()))
        {
        	addContextMenuItem(menu, CONTEXT_MENU_ID_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	// Cases that return directly report the item as handled. Cases that break fall through to
    	// the final return, and only the default case passes the item to the superclass.
    	boolean activityHandled = true;
    	
    	switch (item.getItemId())
	    {
	        case CONTEXT_MENU_ID_PLAY:
	        	// Play uses the preferred mode from playerType, while Stream forces streaming even
	        	// when the preference says otherwise.
	        	startPlayback(playerType);
	        	break;
	        case CONTEXT_MENU_ID_PAUSE:
	        	// Pause is sent only when the service is on this track, so a pause request never
	        	// reaches another track that is playing.
	        	if (isCurrentTrackPlaying())
	        	{
	        		pausePlayback();
	        	}
	        	return true;
	        case CONTEXT_MENU_ID_STREAM:
	        	startPlayback(PlayMode.STREAM);
	        	break;
	        case CONTEXT_MENU_ID_STOP:
	        	// Stop is sent whenever the service holds this playlist, even if it is on a
	        	// different track of it.
	        	if (isPlaylistPlaying())
	        	{
	                Intent i = new Intent(
	        			"com.fennetro.quran.FaresAbbad.audio.action.STOP",
	        	        null,
	        	        getApplicationContext(),
	        	        AudioService.class);
                	startService(i);
	        	}
	        	return true;
	        case CONTEXT_MENU_ID_REWIND:
	        	if (isPlaylistPlaying())
	        	{
	        		// Restarting at zero also resets the cached index, so a later restore does not
	        		// jump back. The on-screen bar is reset only when the service's current track
	        		// is the one shown.
	        		audioService.seekTo(0);
	        		if (audioCacheService != null)
	        		{
	        			if (playlist != null)
	        			{
	        				AudioItem audioItem = playlist.getCurrentItem();
	        				if (audioItem != null)
	        				{
			            		audioCacheService.setIndex(audioItem.url, 0);
	        				}
	        			}
	        		}
                	if (getSeekBar() != null)
                	{
                		if (isCurrentTrackPlaying())
                		{
	                		seekBar.setProgress(0);
	            			setCurrentTimeText("0:00"); 
                		}
                	}
	        	}
	        	return true;
	        case CONTEXT_MENU_ID_DOWNLOAD:
                if (audioCacheService != null)
                {
                	// When bound, the download starts through a direct call. Otherwise the same
                	// request is sent as a DOWNLOAD Intent that starts the cache service.
                	audioCacheService.downloadFile(getCurrentFile(), false);
                }
                else
                {
		            Intent i = new Intent("com.fennetro.quran.FaresAbbad.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		            i.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", getCurrentFile());
		            i.putExtra("com.fennetro.quran.FaresAbbad.extra.AUTOPLAY", false);
		            startService(i);
                }
	        	return true;
	        case CONTEXT_MENU_ID_PLAY_AND_DOWNLOAD:
	        	if (playlist != null)
	        	{
	        		AudioItem audioItem = playlist.getItem(trackIndex);
	        		if (audioItem != null)
	        		{
		        		// A fresh request code keeps this PendingIntent distinct from earlier ones
		        		// built from an equal Intent, so a previous autoplay request is not reused
		        		// or overwritten.
		        		int requestCode = RequestCodes.next();
		        		PendingIntent autoPlayIntent = Podcast11316.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
		                if (audioCacheService != null)
		                {
			                audioCacheService.downloadFile(getCurrentFile(), false, true, autoPlayIntent);
		                }
		                else
		                {
				            Intent i = new Intent("com.fennetro.quran.FaresAbbad.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            i.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", getCurrentFile());
				            i.putExtra("com.fennetro.quran.FaresAbbad.extra.AUTOPLAY", true);
				            i.putExtra("com.fennetro.quran.FaresAbbad.extra.AUTOPLAY_INTENT", autoPlayIntent);
				            startService(i);
		                }
		                // This break leaves the switch, so the method returns true from the final
		                // return. A missing playlist or item reaches the return below and also
		                // reports true.
		                break;
	        		}
	        	}
	        	return true;
	        case CONTEXT_MENU_ID_CANCEL:
	        	if (audioCacheService != null)
	        	{
		        	audioCacheService.cancelDownload(getCurrentFile());
	        	}
	        	return true;
	        case CONTEXT_MENU_ID_DELETE:
	        	if (audioCacheService != null)
	        	{
		        	audioCacheService.deleteCacheFile(getCurrentFile());
	        	}
	        	else
	        	{
	        		Intent i = new Intent("com.fennetro.quran.FaresAbbad.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	        		i.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", getCurrentFile());
	        		startService(i);
	        	}
	        	return true;
	        default:
	        	// Only unknown ids reach the superclass.
	        	activityHandled = false;
	        	break;
	    }
	        
	    // If activity did not handle it, call on to superclass.
	    if (!activityHandled)
	    {
	    	activityHandled = super.onContextItemSelected(item);
	    }
	    return activityHandled;
    }

    /**
     * Returns the bar's current progress, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition()
    {
    	int seekTo = 0;
        if (getSeekBar() != null)
        {
        	seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    /**
     * There are four outcomes: play a local or asset item at once, play a remote item from the
     * cache, stream it, or download it with autoplay. Live streams and invalid indexes do nothing.
     */
    private void startPlayback(PlayMode playMode)
    {
		if (playlist != null && playlist.isValidIndex(trackIndex))
        {
                	if (audioService != null)
                	{
                		// Configure AudioService.
                        audioService.setPlaylist(playlist);
                        // Loads this playlist into the service before the PLAY Intent is sent, so
                        // the TRACK_INDEX extra refers to these items.
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                	}

	            	AudioItem audioItem = playlist.getItem(trackIndex);
	                if (audioItem != null)
	                {
	                	if (audioItem.isStoredLocally() || audioItem.isAsset())
	                	{
	    	                Intent i = new Intent("com.fennetro.quran.FaresAbbad.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	                		i.putExtra("com.fennetro.quran.FaresAbbad.extra.TRACK_INDEX", trackIndex);
	                		i.putExtra("com.fennetro.quran.FaresAbbad.extra.PLAYER_TYPE", 2);
	                		
	    	            	// The current bar position travels as SEEK_TO and is stored in the
	    	            	// cache, so starting at 42000 resumes there and reopening later
	    	            	// restores it.
	    	            	int seekTo = getSeekPosition();
	    	                i.putExtra("com.fennetro.quran.FaresAbbad.extra.SEEK_TO", seekTo);
	    	                if (audioCacheService != null)
	    	                {
	    	                	audioCacheService.setIndex(audioItem.url, seekTo);
	    	                }
	    	                // The status is shown as PLAYING before any broadcast arrives. Later
	    	                // STATE_CHANGED broadcasts overwrite it.
	    	                showCacheStatus(CacheItem.CacheStatus.PLAYING);
	    	                startAndBindAudio(i);
	                	}
	                	else if (!audioItem.source.isLiveStream() && audioItem.isRemote())
	                	{
	                		// Live-stream items skip the remote branch, so they are not started by
	                		// this method.
	                		CacheItem.CacheStatus newStatus;
	                		
	                		// Everything in this branch needs the cache service. Without it the
	                		// user only sees the cache error toast.
	                		if (audioCacheService != null)
	                		{	
	                			// Already cached: play the local copy.
	                			if (audioCacheService.isDownloaded(audioItem.url))
	                			{
	            	                Intent i = new Intent("com.fennetro.quran.FaresAbbad.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	                        		i.putExtra("com.fennetro.quran.FaresAbbad.extra.TRACK_INDEX", trackIndex);
	                        		i.putExtra("com.fennetro.quran.FaresAbbad.extra.PLAYER_TYPE", 2);
	                        		
	            	            	int seekTo = getSeekPosition();
	            	                i.putExtra("com.fennetro.quran.FaresAbbad.extra.SEEK_TO", seekTo);
	            	                audioCacheService.setIndex(audioItem.url, seekTo);
	            	                
	            	                newStatus = CacheItem.CacheStatus.PLAYING;
	            	                // If the service is already on this URL and reports that it is
	            	                // streaming, the status says STREAMING instead of PLAYING.
	            	                if (audioService != null)
	            	                {
	            	                	if (isCurrentFile(audioService.getCurrentItem().url))
	            	                	{
	            	                		if (audioService.isStreaming())
	            	                		{
	            	                			newStatus = CacheItem.CacheStatus.STREAMING;
	            	                		}
	            	                	}
	            	                }
	            	                showCacheStatus(newStatus);
	            	                startAndBindAudio(i);
	        	                    return;
	                			}
	            	        	if (playMode == PlayMode.STREAM)
				        		{
		    	                	Intent i = new Intent("com.fennetro.quran.FaresAbbad.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		            	            i.putExtra("com.fennetro.quran.FaresAbbad.extra.TRACK_INDEX", trackIndex);
		            	            i.putExtra("com.fennetro.quran.FaresAbbad.extra.PLAYER_TYPE", 2);
							        
		        	            	int seekTo = getSeekPosition();
		        	                i.putExtra("com.fennetro.quran.FaresAbbad.extra.SEEK_TO", seekTo);
		        	                audioCacheService.setIndex(audioItem.url, seekTo);
		        	                
		        	                // This is the mirror case: streaming is assumed unless the
		        	                // service is on this URL and plays from the cache.
		        	                newStatus = CacheItem.CacheStatus.STREAMING;
		                            if (audioService != null)
		                            {
		                            	if (isCurrentFile(audioService.getCurrentItem().url))
		                            	{
		                            		if (audioService.isPlayingFromCache())
		                            		{
		                            			newStatus = CacheItem.CacheStatus.PLAYING;
		                            		}
		                            	}
		                            }
		                            showCacheStatus(newStatus);
		                            
				                    startAndBindAudio(i);
		    	                    return;
				        		}
		    	                else if (!isDownloadable(audioItem.url))
		    	                {
		    	                	// In download mode, an item that is already queued,
		    	                	// downloading, downloaded or playing starts nothing new.
		    	                	return;
		    	                }

		                		// An empty URL starts nothing. Otherwise the current position is
		                		// saved first, so playback after the download can begin where the
		                		// bar stands.
		                		String fromUri = audioItem.url;
		                        if (fromUri != null && fromUri.length() > 0)
		                        {
		                        	if (ConnectionPolicy.isAllowed())
		                            {
			                        	audioCacheService.setIndex(audioItem.url, getSeekPosition());
			                            // The second argument is the flag the menu Download entry
			                            // passes as false. A false return reports that the
			                            // download could not start.
			                            if (!audioCacheService.downloadFile(fromUri, true))
			                            {
			                            	Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();		    	                    
			                            }
		                            }
		    	            		else
		    	        			{
			    	            		// ConnectionPolicy refusing the download shows the
			    	            		// external-storage message.
			    	            		Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();		    	                    
		    	        			}
		                        }
	                		}
	                		else
	                		{
	                			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
	                		}
	                	}
	                }
        }
    }

    /**
     * Pauses only when the service holds the same items and is on the shown track. The cache entry
     * is marked PAUSED before the PAUSE Intent is sent.
     */
    private void pausePlayback()
    {
    	if (audioService != null && playlist != null && 
			(playlist.hasSameItems(audioService.getPlaylist()) && audioService.currentTrack == trackIndex))
    	{
    		if (audioCacheService != null)
    		{
    			audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
    		}
    		
            Intent i = new Intent(
    			"com.fennetro.quran.FaresAbbad.audio.action.PAUSE",
    	        null,
    	        getApplicationContext(),
    	        AudioService.class);
        	startService(i);
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// The four items are cached so that later broadcasts can change their visibility without
    	// waiting for the menu to be rebuilt.
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);
    	if (shareVisible)
    	{
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null)
    		{
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			shareItem.setIcon(R.drawable.ic_share_black_24dp);
    		}
    	}
    	else
    	{
    		menu.removeItem(R.id.share);
    	}
        // The inflater and a true flag are handed to the base class overload, whose result is
        // returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	if (gotoCurrentItem != null)
    	{
    		// The go-to entry is shown only when the service holds these items, the playlist has a
    		// current index and it differs from the shown one. For example, current 3 and shown 1
    		// shows it, while current 1 and shown 1 hides it.
    		if (playlist != null && audioService != null)
    		{
    			boolean serviceHoldsPlaylist = playlist.hasSameItems(audioService.getPlaylist());
    			int currentlyPlaying = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(
					serviceHoldsPlaylist &&
					currentlyPlaying != -1 && 
					currentlyPlaying != trackIndex);
    		}
    		else
    		{
				gotoCurrentItem.setVisible(false);
    		}
    	}
    	
        // Download, cancel and delete are decided only with downloads enabled, a bound cache
        // service and a playlist. Otherwise all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null)
    	{
        	String cacheKey = getCurrentFile();
        	
    		AudioItem audioItem = playlist.getItem(trackIndex);
    		// downloadable means a remote item that is not yet cached. Delete needs the opposite,
    		// a remote item that is already cached.
    		boolean downloadable = audioItem != null &&
    			audioItem.isRemote() &&
    			!audioCacheService.isDownloaded(cacheKey);
    		
    		if (downloadItem != null)
    		{
    			downloadItem.setVisible(downloadable && isDownloadable(cacheKey));	
    		}

    		if (cancelDownloadItem != null)
    		{
    			cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(cacheKey));	
    		}

    		if (deleteItem != null)
    		{
    			deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(cacheKey));	
    		}
    	}
        else
        {
            if (downloadItem != null)
            {
            	downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
            	cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
            	deleteItem.setVisible(false);
            }
        }
    	
    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent i = null;
        
        switch (item.getItemId())
        {
	        case R.id.goto_current_track:
	        {
	        	// Stays 0 only on the success path, which breaks before the toast. Every path that
	        	// reaches the toast sets a string id.
	        	int message = 0;
	        	if (playlist != null)
	        	{
	        		int currentTrack = playlist.getCurrentIndex();
	        		if (currentTrack != -1)
	        		{
	        			loadTrack(currentTrack);
	        			break;
	        		}
	        		else
	        		{
	        			message = R.string.no_current_track;
	        		}
	        	}
	        	else
	        	{
	        		message = R.string.error_no_playlist;
	        	}
	        	
	        	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	        	break;
	        }
	        // Builds a share line as title, then an optional parenthesised part, then the URL. For
	        // example, an item "Ep" with artist "A", album "P" and date d becomes "Ep (A, P, d) u"
	        // for URL u; without an artist it becomes "Ep (P, d) u".
	        case R.id.share:
	        {
	        	String link = "";
	        	String title = getTitle().toString();
	        	if (playlist != null)
	        	{
		        	AudioItem audioItem = playlist.getItem(trackIndex);
		        	if (audioItem != null)
		        	{
		        		title = audioItem.title;
		        		String author = audioItem.artist;
		        		String producer = audioItem.album;
		        		String originalDate = audioItem.date;
		        		boolean hasAuthor = (author != null && author.length() > 0);
		        		boolean hasProducer = (producer != null && producer.length() > 0);
		        		boolean hasDate = (originalDate != null && originalDate.length() > 0);
		        		// Within the parentheses, artist leads, then album, then the date
		        		// formatted as an abbreviated date. A date that DateParser cannot parse is
		        		// left out.
		        		if (hasAuthor || hasProducer || hasDate)
		        		{
		        			title += " (";
		        			if (hasAuthor)
		        			{
		        				title += author;
		        				if (hasProducer)
		        				{
		        					title += (", " + producer);
		        				}
		
		        				if (hasDate)
		        				{
		        					Date d = DateParser.parse(originalDate);
		        					if (d != null)
		        					{
		        						title += (", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
		        					}
		        				}
		        			}
		        			else if (hasProducer)
		        			{
		        				title += producer;
		        				if (hasDate)
		        				{
		        					Date d = DateParser.parse(originalDate);
		        					if (d != null)
		        					{
		        						title += (", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
		        					}
		        				}
		        			}
		        			else if (hasDate)
		        			{
		        				Date d = DateParser.parse(originalDate);
		        				if (d != null)
		        				{
		        					title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		        				}
		        			}
		        			
		        			title += ")";
		        		}
		        		title += " ";
	        			title += audioItem.url;
	        			link = title;
	        		}
		        	// With a playlist but no item at trackIndex, link is still empty, so the share
		        	// text is built from an empty title rather than the activity title.
		        	title = link;
	        	}
	        	
	        	i = new Intent(Intent.ACTION_SEND);
	        	i.setType("text/plain");
	        	// The built line is inserted into the listening_to string and sent as plain text
	        	// with ACTION_SEND.
	        	i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
	        	startActivity(i);	        	
	        	break;
	        }
	        case R.id.preferences:
	            // Display the preferences activity.
	            i = new Intent(this, PodcastPreferences.class);
	            startActivity(i);        	
	            break;
	        case R.id.rewind:
	        {	
	        	// Same steps as the context menu Rewind.
	        	if (isPlaylistPlaying())
	        	{
	        		audioService.seekTo(0);
	        		if (audioCacheService != null)
	        		{
	        			if (playlist != null)
	        			{
	        				AudioItem audioItem = playlist.getCurrentItem();
	        				if (audioItem != null)
	        				{
			            		audioCacheService.setIndex(audioItem.url, 0);
	        				}
	        			}
	        		}
                	if (getSeekBar() != null)
                	{
                		if (isCurrentTrackPlaying())
                		{
	                		seekBar.setProgress(0);
	            			setCurrentTimeText("0:00"); 
                		}
                	}
	        	}
	        	
	        	break;
	        }
	        case R.id.stop:
	        {
	            // Stop is sent only when the service holds these items.
	            if (isPlaylistPlaying())
	            {
	                i = new Intent("com.fennetro.quran.FaresAbbad.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	                startService(i);
	            }
	        	break;
	        }
	        case R.id.download:
	        {
                // Same choice as the context menu Download: a direct call when bound, otherwise an
                // Intent without autoplay.
                if (audioCacheService != null)
                {
                	audioCacheService.downloadFile(getCurrentFile(), false);
                }
                else
                {
		            i = new Intent("com.fennetro.quran.FaresAbbad.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		            i.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", getCurrentFile());
		            i.putExtra("com.fennetro.quran.FaresAbbad.extra.AUTOPLAY", false);
		            startService(i);
                }
	        	break;
	        }
	        case R.id.cancel_download:
	        {
	        	if (audioCacheService != null)
	        	{
		        	audioCacheService.cancelDownload(getCurrentFile());
	        	}
	        	break;
	        }
	        case R.id.delete:
	        	if (audioCacheService != null)
	        	{
		        	audioCacheService.deleteCacheFile(getCurrentFile());
	        	}
	        	else
	        	{
	        		i = new Intent("com.fennetro.quran.FaresAbbad.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	        		i.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", getCurrentFile());
	        		startService(i);
	        	}
	        	break;
	        default:
	        	// Unknown ids go to the superclass. Every case above reaches the final return and
	        	// reports true.
	        	return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() 
    {
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    }

    @Override
    public void onStart() 
    {
        // The order matters: choose the playlist and track first, then bind the services. Their
        // connection callbacks compare the service's playlist with this.playlist, and a null
        // playlist there leads to adopting the service's one.
        super.onStart();
        
        if (playlist == null)
        {
        	playlist = Podcast11316_PlaylistManager.getCurrentPlaylist();
        }
        
        if (playlist != null)
        {
        	// Try to load the track from the Activities instance data.
	        int index = trackIndex;
	        // A trackIndex kept from saved state or an earlier loadTrack wins over the Intent's
	        // TRACK_INDEX.
	        if (index != -1)
	        {
	    		loadTrack(index);
	        }
	        else
	        {
	        	// If that didn't work, then check the Intent for a track index.
		        Intent i = getIntent();
		        if (i != null)
		        {
			        index = i.getIntExtra("TRACK_INDEX", -1);
			        if (index != -1)
			        {
			        	loadTrack(index);
			        }
		        }
	        }
        }

        // Read on every start, so a change made in PodcastPreferences applies when the user
        // returns to this screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBindRequested)
        {
        	// The flag is set before bindService so a second onStart before the connection arrives
        	// does not bind twice. onStop unbinds and clears it.
        	audioBindRequested = true;
	        // The audio service is only bound here, with action START. Playback itself starts
	        // later through startService PLAY Intents from startPlayback.
	        Intent i = new Intent("com.fennetro.quran.FaresAbbad.audio.action.START", null, getApplicationContext(), AudioService.class);
	        i.putExtra("com.fennetro.quran.FaresAbbad.extra.PLAYER_TYPE", 2);
	        bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheBound && !cacheBindRequested)
        {
        	cacheBindRequested = true;
        	
	        Intent i = new Intent("com.fennetro.quran.FaresAbbad.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        // Starting the cache service before binding keeps it running as a started service
	        // after onStop unbinds, so downloads can continue in the background.
	        startService(i);
	        bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
        	// Reapplies the same file names that cacheConnection sets when it connects.
        	if (audioCacheService != null)
        	{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast11316_cache.dat");
        	}
        }
        
        // Each receiver is created and registered only when its field is null, which onStop
        // restores. The filters list every action the matching onReceive tests for.
        if (audioReceiver == null)
        {
            // Register the broadcast receiver.
            IntentFilter serviceFilter = new IntentFilter("com.fennetro.quran.FaresAbbad.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.fennetro.quran.FaresAbbad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.fennetro.quran.FaresAbbad.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.fennetro.quran.FaresAbbad.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.fennetro.quran.FaresAbbad.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
            	broadcastManager.registerReceiver(audioReceiver, serviceFilter); 
            }
        }

        if (downloaderReceiver == null)
        {
            // Register the broadcast receiver.
            IntentFilter serviceFilter = new IntentFilter("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.DOWNLOADED");
            serviceFilter.addAction("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.PROGRESS");
            serviceFilter.addAction("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.CANCELLED");
            serviceFilter.addAction("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
            	broadcastManager.registerReceiver(downloaderReceiver, serviceFilter); 
            }
        }
        
        if (audioCacheReceiver == null)
        {
            // Register the broadcast receiver.
            IntentFilter serviceFilter = new IntentFilter("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.DOWNLOADED");
            serviceFilter.addAction("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.STATUS_CHANGE");
            serviceFilter.addAction("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.ALREADY_IN_CACHE");
            serviceFilter.addAction("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.LOADED");
            serviceFilter.addAction("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.DOWNLOADING");
            serviceFilter.addAction("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.DELETED");
            serviceFilter.addAction("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.CANCELLED");
            serviceFilter.addAction("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
            	broadcastManager.registerReceiver(audioCacheReceiver, serviceFilter); 
            }
        }
        
        // Looks up seekBar again, since onStop nulls it. Before the audio service connects, only
        // the lookup happens.
        setupSeekBar();
    }

    @Override
    public void onStop() 
    {
        // The cache save is requested before the reference is cleared below, and is given the
        // current audioCacheService, which may already be null.
        super.onStop();

        // Request a save of the cache.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        
        // A bind that is still connecting, or that yielded no service, is released as well.
        if (audioBound || audioBindRequested)
        {
            // Remove audio service connection.
            unbindService(audioConnection);
            // All three are cleared together, so the next onStart binds again.
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        
        if (cacheBound || cacheBindRequested)
        {
            // Remove cache service connection.
            unbindService(cacheConnection);
            // Clearing cacheBindRequested lets the next onStart start and bind the cache service
            // again.
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        
        if (audioReceiver != null)
        {
        	broadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        
        if (downloaderReceiver != null)
        {
        	broadcastManager.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
        
        if (audioCacheReceiver != null)
        {
        	broadcastManager.unregisterReceiver(audioCacheReceiver);
        	audioCacheReceiver = null;
        }
        
        // Only these two views are dropped. They are found again lazily by showStatusText,
        // showCacheStatus, getSeekBar or setupSeekBar. Nulling seekBar also ends the
        // progressUpdater loop at its next run.
        statusText = null;
        seekBar = null;
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
    
    @Override
    public void onBackPressed()
    {
    	finish();
        super.onBackPressed();
    }
    
    
	
	// ---------------------------------------------------------------------------------------------------------------------------------
    //
	//  Audio Service Code
	//
    // ---------------------------------------------------------------------------------------------------------------------------------
	private static final int CONTEXT_MENU_ID_PLAY = 15;
	/**
	 * The context ids 15–19 here and 11–14 below are all distinct, which addContextMenuItem relies
	 * on when it checks for existing entries with findItem.
	 */
	private static final int CONTEXT_MENU_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_ID_STOP = 17;
	private static final int CONTEXT_MENU_ID_REWIND = 18;
	private static final int CONTEXT_MENU_ID_DELETE = 19;

	/**
	 * Reads playerType at click time, so a preference change picked up in onStart applies to the
	 * next tap.
	 */
	final class PlayClickListener implements View.OnClickListener
    {
    	@Override
    	public void onClick(View v)
    	{            	
			startPlayback(playerType);
    	}
    }

	final class PauseClickListener implements View.OnClickListener
    {
    	@Override
    	public void onClick(View v)
    	{
    		pausePlayback();
    	}
    }
    
    // Play/pause click listeners.
    private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * buttonsView switches between these two listeners in updatePlayPauseButtons, so tapping the
	 * button area toggles play and pause.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Applies the audio service's broadcasts to the screen. STATE_CHANGED drives buttons, blinking
     * and status, POSITION_CHANGED drives the bar, TRACK_CHANGED follows the service to another
     * track, and ERROR shows an error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {   
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	if ("com.fennetro.quran.FaresAbbad.broadcast.STATE_CHANGED".equals(action))
        	{
        		String stateName = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.STATE");
        		int servicePlayerType = intent.getIntExtra("com.fennetro.quran.FaresAbbad.extra.PLAYER_TYPE", 0);
        		AudioItem item = intent.getParcelableExtra("com.fennetro.quran.FaresAbbad.extra.CURRENT_ITEM");
        		// The state is applied only when the broadcast has player type 2, the playlist's
        		// current index is the shown track, and the broadcast item isSameAs the playlist's
        		// current item. Any other state change resets this screen to idle.
        		if (servicePlayerType == 2 && playlist != null && 
        				item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
        		{
        			// stateName must be the name of a PlaybackState constant. Enum valueOf throws
        			// for an unknown name.
        			PlaybackState state = PlaybackState.valueOf(stateName);
                    
        			updatePlayPauseButtons(state == PlaybackState.Playing);
       			
        			if (state == PlaybackState.Playing)
                    {
                    	setupSeekBar();
                    	startBlinking();
                		// Prefers the cache's own status, such as STREAMING or DOWNLOADED, and
                		// falls back to PLAYING only when the cache reports NONE.
                		CacheItem.CacheStatus newStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                		showCacheStatus(newStatus);
                    }
                    else if (state == PlaybackState.Paused)
                    {
                    	stopBlinking();
                		showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (state == PlaybackState.Stopped)
                    {
                    	// A stopped track goes back to zero but keeps blinking, the same indicator
                    	// used while Playing and Preparing.
                    	resetSeekBar();
                    	startBlinking();
                		CacheItem.CacheStatus newStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                		showCacheStatus(newStatus);
                    }
                    else if (state == PlaybackState.Preparing)
                    {
                    	startBlinking();
                    	if (playlist != null)
                    	{
                    		AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    		if (currentAudioItem != null)
                    		{
                    			// Buffering is shown only for remote items that are not in the
                    			// cache, or when the cache service is not bound.
                    			if (currentAudioItem.isRemote() && 
                    				(	audioCacheService == null ||
                    					!audioCacheService.isDownloaded(currentAudioItem.url)))
                    			{
                    				showStatusText(getString(R.string.buffering));
                    			}
                    		}
                    	}
                    }

                    // Refresh the goto item while playing.
                    if (state == PlaybackState.Playing)
                    {
                    	// Playing on the shown track can change whether "go to current" applies,
                    	// so its visibility is recomputed.
                    	updateGotoItem();
                    }
        		}
        		else
        		{
                	// The shown track is not the service's current one, so the controls show it as
                	// stopped at 0:00 with the play button visible.
                	resetSeekBar();
                	updatePlayPauseButtons(false);
                	startBlinking();
        		}
        	}
        	else if ("com.fennetro.quran.FaresAbbad.broadcast.POSITION_CHANGED".equals(action))
        	{
        		String filename = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FILE");
        		// Ignores positions for other files. isCurrentFile also rejects null or empty
        		// names.
        		if (isCurrentFile(filename))
        		{
	            	// The position both moves the bar and is stored as the cache index, so a
	            	// position of 61000 is restored there after the screen is reopened.
	            	int seekTo = intent.getIntExtra("com.fennetro.quran.FaresAbbad.extra.SEEK_POSITION", 0);
	                if (getSeekBar() != null)
	                {
	        			seekBar.setProgress(seekTo);
	            		setCurrentTimeText(FormatUtils.formatTime(seekTo));
	                }
	                
	                if (audioCacheService != null)
	                {
	                	audioCacheService.setIndex(filename, seekTo);
	                }
        		}
        	}
        	else if ("com.fennetro.quran.FaresAbbad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        	{
        	}
        	else if ("com.fennetro.quran.FaresAbbad.broadcast.TRACK_CHANGED".equals(action)) 
        	{
        		int position = intent.getIntExtra("com.fennetro.quran.FaresAbbad.extra.TRACK_INDEX",  -1);
        		// Loads the track the service moved to, unless it is already shown.
        		if (position != trackIndex)
        		{
        			loadTrack(position);
        		}
        	}
       		else if ("com.fennetro.quran.FaresAbbad.broadcast.ERROR".equals(action))
        	{
        		// Only shown while bound, so an error arriving after onStop has cleared
        		// audioService changes nothing.
        		if (audioService != null)
        		{
                	showCacheStatus(CacheItem.CacheStatus.ERROR);
        		}
        	}
        }
    }

    /**
     * Reports download progress, cancellation and errors for the shown file only. Broadcasts about
     * other URLs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	if ("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.PROGRESS".equals(action))
        	{
        		String fromUri = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0)
                {
            		if (fromUri.equals(getCurrentFile()))
            		{
		        		long bytesRead = intent.getLongExtra("com.fennetro.quran.FaresAbbad.extra.PROGRESS_BYTES", 0);
		        		long totalBytes = intent.getLongExtra("com.fennetro.quran.FaresAbbad.extra.TOTAL_BYTES", 0);
		                // A known total gives "x of y" text and a determinate bar. An unknown
		                // total (0 or less) shows only the downloaded size.
		                if (totalBytes > 0)
		        		{
                    		showStatusText(FormatUtils.formatDownloadProgress(context, bytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

		                    // Both values go through the same toProgressValue conversion, so the
		                    // bar's ratio follows bytesRead to totalBytes.
		                    int currentValue = FormatUtils.toProgressValue(bytesRead); 
		                    int maxValue = FormatUtils.toProgressValue(totalBytes);
		                    
		                    if (downloadProgressBar == null)
		                    {
		                    	downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		                    }
		                    if (downloadProgressBar != null)
		                    {
		                    	downloadProgressBar.setMax(maxValue);
		                    	downloadProgressBar.setProgress(currentValue);
		                    	// The bar is hidden once the converted current value reaches the
		                    	// maximum, for example 1000 of 1000, and shown while below it.
		                    	downloadProgressBar.setVisibility(currentValue < maxValue ? View.VISIBLE : View.GONE);
		                    }
		        		}
		        		else
		        		{
		        			String text = FormatUtils.formatDownloadedSize(context, bytesRead, context.getString(R.string.downloading_x_bytesize));
	                    	showStatusText(text);
		        		}
		        		// A running download changes which download, cancel and delete entries
		        		// apply.
		        		refreshMenuItems();
            		}
            	}
        	}
        	else if ("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.CANCELLED".equals(action) ||
        		 "com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.ERROR".equals(action))
        	{
        		String fromUri = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0)
                {
            		if (fromUri.equals(getCurrentFile()))
            		{
	                	if ("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.CANCELLED".equals(action))
	                	{
                    		showCacheStatus(CacheItem.CacheStatus.CANCELLED);
	                	}
	                	else
	                	{
	                		// A non-empty error message is shown inside the error_message string.
	                		// Otherwise the generic ERROR status text is used.
	                		String errorString = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.ERROR_MESSAGE");
		                    if (errorString != null && errorString.length() > 0)
		                    {
		                    	showStatusText(context.getString(R.string.error_message, errorString));
		                    }
		                    else
		                    {
                        		showCacheStatus(CacheItem.CacheStatus.ERROR);
		                    }
	                	}
	                	
	                	hideDownloadProgress();
                        refreshMenuItems();
            		}
                }
        	}
        }
    }

    /**
     * Reacts to cache service broadcasts: file loads, download start and finish, deletion,
     * cancellation, errors and status changes, each filtered to the shown file except LOADED.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	if ("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.LOADED".equals(action))
        	{
        		String filename = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FILENAME");
        		// Only the two cache files set in cacheConnection trigger a menu refresh.
        		if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11316_cache.dat")))
        		{
        			refreshMenuItems();
        		}
        	}
        	else if ("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.DOWNLOADING".equals(action))
        	{
            	String fromUri = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0)
                {
            		if (fromUri.equals(getCurrentFile()))
            		{
                		refreshMenuItems();
            		}
                }
        	}
        	else if ("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.fennetro.quran.FaresAbbad.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        	{
            	// ALREADY_IN_CACHE is handled like a finished download, so requesting an already
            	// cached file still updates the status and menus.
            	String fromUri = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0)
                {
            		if (fromUri.equals(getCurrentFile()))
            		{
                    	hideDownloadProgress();
                    	refreshMenuItems();
                        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                        if (audioCacheService != null && playlist != null)
                        {
                        	// -1 stands for "no audio service". In that case only the status is
                        	// recorded; otherwise the service's current position is stored
                        	// together with DOWNLOADED.
                        	int seekPos = audioService != null ? audioService.getCurrentPosition() : -1;
                        	if (seekPos != -1)
                        	{
                            	audioCacheService.setIndexAndStatus(fromUri, seekPos, CacheItem.CacheStatus.DOWNLOADED);
                        	}
                        	else
                        	{
                        		audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        	}
                        }
            		}
                }
        	}
        	else if ("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.DELETED".equals(action))
        	{
            	String deletedFile = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI");
            	if (deletedFile != null && deletedFile.length() > 0)
            	{
            		if (deletedFile.equals(getCurrentFile()))
            		{
		            	// The deleted message stays for 4.5 seconds. After that the runnable
		            	// replaces it with the playback state or the cache status.
		            	showStatusText(context.getString(R.string.status_deleted));
		            	if (handler != null)
		            	{
		            		handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									// A bound audio service that is playing or paused decides the
									// status. Otherwise the cache's status for the shown file is
									// displayed.
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											showCacheStatus(CacheItem.CacheStatus.PLAYING);
										}
						            	else if (audioService.isPaused())
										{
						            		showCacheStatus(CacheItem.CacheStatus.PAUSED);
						            	}
						            	else
						            	{
											if (audioCacheService != null)
											{
												showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
											}
						            	}
									}
									else if (audioCacheService != null)
									{
										showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
									}
									
									// Update the Menu if needed.
									refreshMenuItems();
								}
							}, 4500);
		            	}
		            	// The toast appears at once, alongside the status text, and is independent
		            	// of the delayed refresh.
		            	Toast.makeText(Podcast11316_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            		}
            	}
        	}
        	else if ("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.CANCELLED".equals(action))
        	{
            	String fromUri = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0)
                {
            		if (fromUri.equals(getCurrentFile()))
            		{
                    	showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        refreshMenuItems();
            		}
                }
        	}
        	else if ("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.ERROR".equals(action))
        	{
            	String fromUri = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0)
                {
            		if (fromUri.equals(getCurrentFile()))
            		{
            			// Same message rule as the downloader ERROR case: a non-empty message is
            			// shown inside error_message, otherwise the generic ERROR status.
            			String errorMessage = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.ERROR_MESSAGE");
                    	if (errorMessage != null && errorMessage.length() > 0)
                    	{
                    		showStatusText(context.getString(R.string.error_message, errorMessage));
                    	}
                    	else
                    	{
                    		showCacheStatus(CacheItem.CacheStatus.ERROR);
                    	}

                        refreshMenuItems();
            		}
                }
        	}
        	else if ("com.fennetro.quran.FaresAbbad.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        	{
            	String filename = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FILE");
            	if (filename != null && filename.length() > 0)
            	{
            		if (filename.equals(getCurrentFile()))
            		{	
	            		String statusString = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.STATUS");
	            		if (statusString != null)
	            		{
	            			// statusString must name a CacheStatus constant, or valueOf throws.
	            			CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
	            			
	                    	showCacheStatus(status);
	                        refreshMenuItems();
	            		}
            		}
               }
        	}
        }
    }
    
    
    
	// ---------------------------------------------------------------------------------------------------------------------------------
    //
	//  Common Code
	//
    // ---------------------------------------------------------------------------------------------------------------------------------
	
    private static final int CONTEXT_MENU_ID_PLAY_AND_DOWNLOAD = 11;
	/**
	 * Download-related context ids, kept distinct from the playback ids 15–19.
	 */
	private static final int CONTEXT_MENU_ID_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ID_CANCEL = 13;
	private static final int CONTEXT_MENU_ID_STREAM = 14;

	/**
	 * True whenever the service holds the same items and its currentTrack equals trackIndex,
	 * whatever its playback state. Callers add isPlaying or isPaused where the state matters.
	 */
	private boolean isCurrentTrackPlaying()
    {
    	if (audioService != null && playlist != null &&
			playlist.hasSameItems(audioService.getPlaylist()) && audioService.currentTrack == trackIndex)
		{
			return true;
		}
    	
    	return false;
    }

	/**
	 * Compares against the playlist's own current index, without asking the service.
	 */
	private boolean isCurrentPlaylistTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
    
	/**
	 * Adds an entry only if the menu has none with that id, so the Pause and Stop entries added
	 * from both branches never appear twice.
	 */
	private static void addContextMenuItem(ContextMenu menu, int menuId, int stringId)
	{
		MenuItem mi = menu.findItem(menuId);
		if (mi == null)
		{
    		menu.add(Menu.NONE, menuId, Menu.NONE, stringId);
		}
	}
    
	/**
	 * Checks only that the service holds the same items, not which track it is on. That is why
	 * Stop and Rewind act even when another track of this playlist is the one playing.
	 */
	private boolean isPlaylistPlaying()
    {
		return audioService != null && playlist != null && playlist.hasSameItems(audioService.getPlaylist());
    }
    
    /**
     * Returns the shown item's URL, which serves as the cache key and file id in broadcasts. It
     * returns an empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFile()
    {
    	String currentFile = "";
    	if (playlist != null)
    	{
        	AudioItem audioItem = playlist.getItem(trackIndex);
        	if (audioItem != null)
        	{
        		currentFile = audioItem.url;
        	}
    	}
    	return currentFile;
    }

	/**
	 * Null or empty names never match, so a missing extra cannot equal an empty current file.
	 */
	private boolean isCurrentFile(String filename)
	{
		String currentFile = getCurrentFile();
		return (filename != null && filename.length() > 0 && filename.equals(currentFile));
	}
    
	/**
	 * NONE doubles as the result when no cache service is bound.
	 */
	private CacheItem.CacheStatus getCacheState(String filename)
	{
    	if (audioCacheService != null)
    	{
			CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
			return status;
		}
    	return CacheItem.CacheStatus.NONE;
	}
	/**
	 * For example, a cache status of NONE with a default of PLAYING yields PLAYING, while
	 * STREAMING stays STREAMING.
	 */
	private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus defaultState)
	{
    	CacheItem.CacheStatus newStatus = getCacheState(filename);
		if (newStatus == CacheItem.CacheStatus.NONE)
		{
			newStatus = defaultState;
		}
		return newStatus;
	}

	/**
	 * False without a cache service. Otherwise true for any status except QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING, so NONE, ERROR or CANCELLED allow a new download.
	 */
	private boolean isDownloadable(String filename)
	{
		if (audioCacheService == null)
    	{
    		return false;
    	}
		
		CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
		return !(	status == CacheItem.CacheStatus.QUEUED || 
					status == CacheItem.CacheStatus.DOWNLOADING ||
					status == CacheItem.CacheStatus.DOWNLOADED ||
					status == CacheItem.CacheStatus.PLAYING);  
	}
	
	/**
	 * True only for QUEUED or DOWNLOADING, and false when no cache service is bound.
	 */
	private boolean isQueuedOrDownloading(String filename)
	{
		if (audioCacheService == null)
    	{
    		return false;
    	}
		
		CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
		return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);  
	}
	
	/**
	 * Narrower than isQueuedOrDownloading: a QUEUED item returns false here.
	 */
	private boolean isDownloading(String filename)
	{
		if (audioCacheService == null)
    	{
    		return false;
    	}
		
		CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Polls the service once a second while it plays and moves the bar when the service is on the
	 * shown track. The loop ends when playback pauses or stops, or when seekBar or audioService
	 * becomes null.
	 */
	private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar == null || audioService == null)
            {
            	return;
            }

            // Update the Progressbar.
            if (audioService.isPlaying() || audioService.isPaused())
            {
            	boolean serviceOnShownTrack = (playlist != null && playlist.hasSameItems(audioService.getPlaylist()) && audioService.currentTrack == trackIndex);
            	if (serviceOnShownTrack)
            	{
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of 0 or less shows 0:00, and larger values are formatted, for
                    // example 75000 through formatTime.
                    if (seekPosition > 0)
                    {
                    	seekBar.setProgress(seekPosition);
                		setCurrentTimeText(FormatUtils.formatTime(seekPosition));
                    }
                    else
                    {
                    	seekBar.setProgress(0);
        				setCurrentTimeText("0:00");                   	
                    }
            	}
            }
            
            // It reschedules only while playing, so pausing ends the loop after one last update.
            // setupSeekBar starts it again.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

	/**
	 * Redraws the controls from the service's current state, with the same state-to-status rules
	 * as the STATE_CHANGED receiver. loadTrack calls it after switching tracks. It does not check
	 * which track the service is on.
	 */
	private void refreshPlaybackUi()
	{
        if (audioService == null) {
            return;
        }
        updatePlayPauseButtons(audioService.isPlaying());
        PlaybackState state = audioService.getState();
        if (state == PlaybackState.Playing)
        {
        	setupSeekBar();
        	startBlinking();
        	
    		CacheItem.CacheStatus newStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
    		showCacheStatus(newStatus);
        }
        else if (state == PlaybackState.Preparing)
        {
        	startBlinking();
        	
        	if (playlist != null)
        	{
        		AudioItem audioItem = playlist.getItem(trackIndex);
        		if (audioItem != null)
        		{
        			if (audioItem.isRemote())
        			{
    	            	if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.url))
    	            	{
        					showStatusText(getString(R.string.buffering));
    	            	}
        			}
        		}
        	}
        }
        else if (state == PlaybackState.Stopped)
        {
        	resetSeekBar();
        	startBlinking();
        	
    		CacheItem.CacheStatus newStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
    		showCacheStatus(newStatus);
        }
        else if (state == PlaybackState.Paused)
        {
        	stopBlinking();
    		showCacheStatus(CacheItem.CacheStatus.PAUSED);
        }
	}

    // ---------------------------------------------------------------------------------------------------------------------------------
    //
    //  Common Audio View Elements
    //
    // ---------------------------------------------------------------------------------------------------------------------------------
	
	// Layouts.
	private View buttonsView;
    
    // Text Views.
    private TextView statusText;
    /**
     * Looked up lazily by setCurrentTimeText and not cleared in onStop, so the blinker keeps a
     * reference once found.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
    /**
     * Each tick toggles the current-time text's visibility. The BlinkController decides when ticks
     * happen.
     */
    private BlinkController blinker = new BlinkController(new Runnable() // create the blink controller and supply the blink code.
    {
        @Override
        public void run()
        {
        	if (currentTimeText != null)
            {
		        if (blinkVisible)
		        {
		        	currentTimeText.setVisibility(View.VISIBLE);
		        }
		        else
		        {
		        	currentTimeText.setVisibility(View.INVISIBLE);
		        }
		        blinkVisible = !blinkVisible;
            }
        }
    });
    
	/**
	 * Only halts the ticks. The time text keeps whatever visibility the last tick left.
	 */
	private void stopBlinking()
    {
    	if (blinker != null)
    	{
    		blinker.stop();
    	}
    }
    
    /**
     * Always sends the Intent with startService, so the PLAY command is delivered even while
     * bound. When not bound it also binds, so the connection can set up the seek bar and playlist.
     */
    private void startAndBindAudio(Intent intent)
    {
    	// Start the service.
    	startService(intent);
    	
    	// Bind the service.
		if (!audioBound)
		{
			// Setting the flag before binding lets onStop release this bind even if the connection
			// never arrives.
			audioBindRequested = true;
		    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
	    	// Already bound: refresh the seek bar.
	    	setupSeekBar();
		}
    }
    
    /**
     * Needs currentTimeText to have been found already. The text is made visible when blinking
     * starts.
     */
    private void startBlinking()
    {
    	if (blinker != null && currentTimeText != null)
    	{
    	    // Start blinking the indicator.
    		blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Reads one of two sources. When the service is prepared and on the shown track, it uses the
     * live duration and position. Otherwise it uses the position saved in the cache for the item's
     * URL. Without a bound service it only looks up the bar.
     */
    private void setupSeekBar()
    {
        // Set up the seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        boolean seekBarEnabled = (seekBar != null && audioService != null);
        if (seekBarEnabled)
        {
        	boolean serviceOnShownTrack = ((playlist != null && playlist.hasSameItems(audioService.getPlaylist())) && audioService.currentTrack == trackIndex);

    		if (audioService.isPrepared() && serviceOnShownTrack)
            {
            	// The service's duration sets the bar's scale, so positions from POSITION_CHANGED
            	// and getCurrentPosition map onto it directly.
            	int duration = audioService.getDuration();
	            seekBar.setMax(duration);
	            int seekPosition = audioService.getCurrentPosition();
	            if (seekPosition > 0)
	            {
            		seekBar.setProgress(seekPosition);
                    setCurrentTimeText(FormatUtils.formatTime(seekPosition));
	            }
	            else
	            {
            		seekBar.setProgress(0);
            		setCurrentTimeText("0:00");                	
	            }
	            int totalTime = audioService.getDuration();
	            setTotalTimeText((totalTime > 0 ? FormatUtils.formatTime(totalTime) : "0:00"));

                // Starts the once-a-second progressUpdater only while playing.
                if (audioService.isPlaying())
    			{
        	        seekBar.postDelayed(progressUpdater, 1000);
    			}
            }
            else
            {
        		AudioItem item = null;
        		if (playlist != null)
        		{
        			item = playlist.getItem(trackIndex);
        		}
        		if (audioCacheService != null && item != null)
        		{
        			String filename = item.url;
            		// The saved cache index shows where a paused or not-yet-started track would
            		// resume, for example 30000 shows 0:30 as formatted by formatTime.
            		int seekPosition = audioCacheService.getIndex(filename);
            		if (seekPosition > 0)
            		{
                		seekBar.setProgress(seekPosition);
                    	setCurrentTimeText(FormatUtils.formatTime(seekPosition));
            		}	
            		else
            		{
            			seekBar.setProgress(0);
            			setCurrentTimeText("0:00");
            		}
        		}
        		else
        		{
        			// With no cache service or item the bar is zeroed, but the time text is left
        			// as it was.
        			seekBar.setProgress(0);
        		}
            }

    		// The listener is replaced on each call, so only one is attached at a time.
    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
                {
                    // fromUser keeps programmatic setProgress calls from seeking the service or
                    // writing the cache index back.
                    if (fromUser && audioService != null)
                    {
                    	// Only the shown track can be seeked in the service. For other tracks the
                    	// drag just updates the saved index and the time text.
                    	boolean serviceOnShownTrack = (playlist != null && playlist.hasSameItems(audioService.getPlaylist())) && audioService.currentTrack == trackIndex;
                    	if (serviceOnShownTrack)
                    	{
                		    audioService.seekTo(progress);
                    	}
                		setCurrentTimeText(FormatUtils.formatTime(progress));
                		if (audioCacheService != null)
                		{
                			audioCacheService.setIndex(getCurrentFile(), progress);
                		}
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb)
                {
                }
            });
    	
    		// The pause button shows only when the service is playing the shown track of this
    		// playlist.
    		updatePlayPauseButtons(audioService.isPlaying() &&
    			(playlist != null && 
    			 playlist.hasSameItems(audioService.getPlaylist()) && 
    			 audioService.currentTrack == trackIndex ));
        }
    }

    /**
     * Resets to zero even if the bar had not been found yet, and always writes 0:00.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
        	seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        
        if (seekBar != null)
        {
    		seekBar.setProgress(0);
        }

    	setCurrentTimeText("0:00"); 
    }
    
	/**
	 * true shows pause and hides play, and also points buttonsView's click at pause. false does
	 * the reverse.
	 */
	private void updatePlayPauseButtons(boolean playing)
    {
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener((playing ? pauseClickListener : playClickListener));
		}
		if (playButton != null)
		{
	        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
	        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
    }
	
	/**
	 * Keeps the download, cancel and delete entries in line with the cache state between menu
	 * rebuilds. It calls supportInvalidateOptionsMenu only when a visibility actually changed.
	 */
	private void refreshMenuItems()
    {
    	// Without a cache service or playlist, every visible entry among the three is hidden.
    	if (audioCacheService == null || playlist == null)
    	{
    		boolean menusDirty = false;
    		if (downloadItem != null && downloadItem.isVisible())
    		{
        		downloadItem.setVisible(false);
        		menusDirty = true;
    		}
    		if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
    		{
        		cancelDownloadItem.setVisible(false);
        		menusDirty = true;
    		}
    		if (deleteItem != null && deleteItem.isVisible())
    		{
        		deleteItem.setVisible(false);
        		menusDirty = true;
    		}
    		if (menusDirty)
    		{
    			supportInvalidateOptionsMenu();
    		}
    		return;
    	}
		
    	String cacheKey = getCurrentFile();
		AudioItem audioItem = playlist.getItem(trackIndex);
		boolean downloadable = audioItem != null &&
			audioItem.isRemote() &&
			!audioCacheService.isDownloaded(cacheKey);

    	boolean menusDirty = false;
    	if (downloadItem != null)
    	{
    		boolean visible = downloadItem.isVisible();
			// Download needs a remote, uncached item whose status still allows a download. An item
			// already QUEUED, for example, does not show Download.
			boolean newVisible = (downloadable && isDownloadable(cacheKey));
			if (visible != newVisible)
			{
				downloadItem.setVisible(newVisible);	
				menusDirty = true;
			}
    	}

    	if (cancelDownloadItem != null)
    	{
    		boolean visible = cancelDownloadItem.isVisible();
			// Cancel follows isDownloading here, so it appears only while bytes are actually being
			// fetched.
			boolean newVisible = (downloadable && isDownloading(cacheKey));
			if (visible != newVisible)
			{
				cancelDownloadItem.setVisible(newVisible);	
				menusDirty = true;
			}
    	}

    	if (deleteItem != null)
    	{
    		boolean visible = deleteItem.isVisible();
    		boolean newVisible = (audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(cacheKey));
    		if (visible != newVisible)
    		{
    			deleteItem.setVisible(newVisible);
    			menusDirty = true;
    		}
    	}

    	if (menusDirty)
    	{
			supportInvalidateOptionsMenu();
    	}
    }

	/**
	 * Shows "go to current" only when the service holds this playlist, a track is shown, and the
	 * playlist's current index differs from it. It rebuilds the menu only when the visibility
	 * flips.
	 */
	private void updateGotoItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean visible = gotoCurrentItem.isVisible();
			boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentPlaylistTrack());
			if (visible != newVisible)
			{
				gotoCurrentItem.setVisible(newVisible);
	    		supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * The bar is looked up lazily, so calling this before any progress broadcast still finds and
	 * hides it.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgressBar == null)
		{
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null)
		{
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a saved position above 0 changes the bar. A 0 leaves whatever is already shown.
	 */
	private void restoreSeekProgress(String filename)
	{
    	if (audioCacheService != null)
    	{
			int seekProgress = audioCacheService.getIndex(filename);
			if (seekProgress > 0)
        	{
            	if (getSeekBar() != null)
            	{
        			seekBar.setProgress(seekProgress);
            		setCurrentTimeText(FormatUtils.formatTime(seekProgress));
            	}
        	}
    	}
	}

	/**
	 * Lazy lookup that refills seekBar after onStop nulled it. It returns null if the layout has
	 * no seekbar view.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Without a cache service the status text is left unchanged.
	 */
	private void refreshCacheState(String filename)
	{
    	if (audioCacheService != null)
    	{
			CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
			showCacheStatus(status);
    	}
	}

	/**
	 * Found on first use and reused afterwards. Unlike seekBar, onStop does not clear it.
	 */
	private ProgressBar downloadProgressBar;
	/**
	 * Writes raw text, such as progress or error messages, that showCacheStatus later overwrites.
	 */
	private void showStatusText(String text)
    {
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
        
        if (statusText != null)
        {
        	statusText.setText(text);
        }
    }
	
	private void showCacheStatus(CacheItem.CacheStatus status)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
        
        if (statusText != null)
        {
        	String text = "";

    		// STOPPED and READY clear the text. Every other status shows its display text.
    		if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
    		{
    			text = "";
    		}
    		else
    		{
            	text = status.getDisplayText(this);
    		}
    		
    		statusText.setText(text);
        }
	}
	
	private void setCurrentTimeText(String text)
    {
		if (currentTimeText == null)
		{
            currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
    		currentTimeText.setText(text);
		}
    }

	private void setTotalTimeText(String text)
    {
		if (totalTimeText == null)
		{
            totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
        	totalTimeText.setText(text);
		}
    }

	/**
	 * -1 asks for the accent colour of the current toolbar theme. A theme attribute of 0 leaves
	 * accentColor at its previous value. The result tints the play and pause icons and colours the
	 * time, status, track and date texts.
	 */
	private void applyColors(int color)
	{
		if (color == -1)
		{
			// The caller is asking to use the accent color of the current toolbar theme.
        	int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        	if (toolbarTheme != 0)
        	{
        		int toolbarSwatchResId = ThemeUtils.getSwatch(this, toolbarTheme);
        		color = ThemeUtils.getAccentColor(toolbarSwatchResId);
        		
        		// Cache the new accent color.
        		accentColor = color;
        	}
		}
		else
		{
    		// Cache the new accent color.
    		accentColor = color;
		}
		
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}
	
	/**
	 * Starts at this fixed value and changes only in applyColors.
	 */
	private int accentColor = 0xDFFFFFFF;

	/**
	 * Shows the item at index and makes it the current track. An index with no item leaves
	 * trackIndex and all views unchanged. After filling title, position, date and description, it
	 * refreshes cache status, seek bar, menus and playback controls in that order.
	 */
	private void loadTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
	    		// trackIndex changes before anything else, because getCurrentFile and the refresh
	    		// helpers below read it.
	    		trackIndex = index;
	        	
	        	String title = audioItem.title;
	    		String description = audioItem.description;
	    		String date = "";
	    		if (audioItem.date != null && audioItem.date.length() > 0)
	    		{
	    			Date d = DateParser.parse(audioItem.date);
	    			Date currentDate = new Date();
	    			if (d != null)
	    			{
	    				// Gives a relative time such as "2 days ago", measured from now with
	    				// minute resolution and abbreviated.
	    				CharSequence result = DateUtils.getRelativeTimeSpanString(d.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
		    			date = result.toString();
	    			}
	    			else
	    			{
	    				// A date that cannot be parsed is shown as its raw text.
	    				date = audioItem.date;
	    			}
	    		}

	    		TextView textView = (TextView) findViewById(R.id.title_text);
	    		if (textView != null)
	    		{
		    		textView.setText(title);
	    		}
	    		
	        	CharSequence trackText = "";
	            if (trackIndex != -1 && playlist != null)
	            {
	            	// The label is one-based. For example, trackIndex 0 in a playlist of 12 passes
	            	// 1 and 12 to x_of_y.
	            	trackText = getString(R.string.x_of_y, trackIndex+1, playlist.size());
	            }
	            
	            textView = (TextView) findViewById(R.id.track_text);
	            if (trackText != null && trackText.length() > 0)
	            {
	            	if (textView != null)
	            	{
		    			textView.setText(trackText);
		    			textView.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (textView != null)
	            	{
	    				textView.setVisibility(View.GONE);
	            	}
	            }
	            
	            textView = (TextView) findViewById(R.id.date_text);
	    		if (date != null && date.length() > 0)
	    		{
	    			if (textView != null)
	    			{
			    		textView.setText(date);
			    		textView.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (textView != null)
	    			{
	    				textView.setVisibility(View.GONE);
	    			}
	    		}

	    		textView = (TextView) findViewById(R.id.description_text);
	    		if (textView != null)
	    		{
            		// A null description shows the no_description text instead.
            		textView.setText(description != null ? description : getString(R.string.no_description));
	    		}

	        	TextView txtArtistHeading = (TextView) findViewById(R.id.artist_heading);
	        	View lineArtist = findViewById(R.id.artist_line);
	        	TextView txtArtist = (TextView) findViewById(R.id.artist_text);

	        	String artist = "";
	        	if (artist.length() > 0)
	        	{
	    			if (txtArtistHeading != null)
	    			{
	    				txtArtistHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (lineArtist != null)
	    			{
	    				lineArtist.setVisibility(View.VISIBLE);
	    			}
	    			if (txtArtist != null)
	    			{
	    				txtArtist.setText(artist);
	    				txtArtist.setVisibility(View.VISIBLE);
	    			}
	        	}
	        	else
	        	{
	    			if (txtArtistHeading != null)
	    			{
	    				txtArtistHeading.setVisibility(View.GONE);
	    			}
	    			if (lineArtist != null)
	    			{
	    				lineArtist.setVisibility(View.GONE);
	    			}
	    			if (txtArtist != null)
	    			{
	    				txtArtist.setVisibility(View.GONE);
	    			}
	        	}

	        	refreshCacheState(audioItem.url);
				// The download bar stays visible only if this item is currently DOWNLOADING.
				// Switching tracks mid-download of another file hides it.
				if (getCacheState(audioItem.url) != CacheItem.CacheStatus.DOWNLOADING)
				{
					hideDownloadProgress();
				}
	        	
	        	// Shows the saved position before any live position arrives. refreshPlaybackUi may
	        	// replace it through setupSeekBar when the service is playing.
	        	restoreSeekProgress(audioItem.url);
	        	
	        	// A duration above 0 sets the total time and a bar maximum of duration × 1000, so
	        	// 90 gives a maximum of 90000.
	        	if (audioItem.duration > 0)
				{
	        		setTotalTimeText(FormatUtils.formatDuration(audioItem.duration));	

	        		if (getSeekBar() != null)
	        		{
		            	seekBar.setMax(audioItem.duration*1000);
	        		}
				}
	        	
	        	// These run last, so menus and controls see the new trackIndex and the views
	        	// already filled.
	        	updateGotoItem();
	        	refreshMenuItems();
				refreshPlaybackUi();
			}
		}
	}
}
