package com.selreria.wannaone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one intent at a time on a single worker thread. Status is
 * also written to shared preferences so other components can read it through getStoredStatus.
 */
public class Audio397005_PlaylistManager extends IntentService
{
	
	// =============================================================================================
	// Member variables
	
	private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives this service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These are volatile because onStartCommand and onDestroy write them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// =============================================================================================
	// Constructor

	/** 
	 * <p>A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.</p>
	 */
	public Audio397005_PlaylistManager()
	{
		super("Audio397005_PlaylistManager");

	}

    // =============================================================================================
	// Private methods

    /**
     * Creates an intent for starting this service to load the playlist specified
     * by the given filename. The intent also specifies that the playlist will
     * always be loaded, regardless of how old it is.
     * 
     * @param context the current Context
     * @param filename the name of the file to load the playlist from
     * @return the intent
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
    	// The action string must match the LOAD check in onHandleIntent exactly.
    	Intent intent = new Intent("com.example.wannaone.Audio397005.PlaylistManager.action.LOAD", null, context, Audio397005_PlaylistManager.class);
		intent.putExtra("com.example.wannaone.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 means the age is not checked
		intent.putExtra("com.example.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
    }

    /**
     * Loads a playlist from the given filename.
     * 
     * @param filename the name of the file to load
     * @param maxAgeMSecs the maximum age of the playlist, or 0 or less to not check the age
     * @return the playlist, or null if not found, or if there was an error, or if cancelled, or if expired
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMSecs)
    {
    	Playlist playlist = null;
    	
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
	    	try
	    	{
	    		// The time is taken before the file is read, so the read time does not count
	    		// toward the playlist's age.
	    		long now = System.currentTimeMillis();
	    		
	    		loader.load(this, filename);
	    		
	    		// If the read was cancelled or failed, the playlist stays null and the status is
	    		// left as the caller set it.
	    		if (!loader.isCancelled() && !loader.hasFailed())
	    		{
					long delta = now - loader.timestamp;
					// Example: with maxAgeMSecs 86400000 and a timestamp 1000 ms before now, delta
					// is 1000 and the playlist is accepted. A timestamp later than now gives a
					// negative delta, which is rejected unless maxAgeMSecs <= 0.
					boolean ageOK = maxAgeMSecs <= 0 || (delta >= 0 && delta <= maxAgeMSecs);

					if (ageOK)
					{
			    		playlist = loader.createPlaylist(this);
			    		
			    		setStatus(PlaylistStatus.FRESH);
			    		
			    		// AudioService is notified here, before onHandleIntent stores the playlist
			    		// in currentPlaylist.
			    		AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// The playlist has expired
						
						setStatus(PlaylistStatus.STALE);
					}
	    		}
	    	}
	    	catch (FileNotFoundException e)
	    	{
	    		// FileNotFoundException is a subclass of IOException, so it must be caught first
	    		// or this branch is unreachable.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException e)
	    	{
	    		e.printStackTrace();
	    		
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
		
		return playlist;
    }

	/**
	 * Sets status
	 * 
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// The preference file name must match the one read in getStoredStatus.
		SharedPreferences preferences = getSharedPreferences("com.example.wannaone.Audio397005.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor prefEditor = preferences.edit();
			
			if (prefEditor != null)
			{
				// Set the status preference
				
				prefEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// any broadcast that follows.
				prefEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error (either loading, expanding, or saving)
	 * 
	 * @param filename filename or null
	 * @param playlistID playlist ID or null
	 */
	private void broadcastError(String filename, String playlistID)
	{
		
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.example.wannaone.Audio397005.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status the caller set just before, so set the status before calling this
		// method.
		broadcastIntent.putExtra("com.example.wannaone.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra("com.example.wannaone.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistID != null)
		{
			broadcastIntent.putExtra("com.example.wannaone.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		
		// A local broadcast only reaches receivers registered in this process.
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
    
    /**
	 * Saves the given playlist to the given filename
	 * 
	 * @param playlist the playlist to save
	 * @param filename filename to save playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Starts true so a null playlist, a null or empty filename, or a failed write all end in
		// the error branch below.
		boolean error = true;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// While the status is SAVING, onDestroy does not cancel the loader.
			setStatus(PlaylistStatus.SAVING);

			// This replaces any previous loader, so CANCEL and onDestroy now act on this write.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
		    		loader.save(this, filename);

					// Cleared only after writeToFile returns without throwing.
					error = false; 
					
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast saved message
					
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction("com.example.wannaone.Audio397005.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.wannaone.PlaylistManager.extra.FILENAME", filename);
					
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// The filename may be null here; broadcastError then leaves it out.
			broadcastError(filename, null);
		}
	}
	
	// =============================================================================================
	// Static methods
	
	/**
	 * Gets the prefix of this service's actions
	 * 
	 * @return the action prefix
	 */
    public static String getActionPrefix()
    {
    	// Actions and broadcasts share this prefix.
    	return "com.example.wannaone.Audio397005.PlaylistManager.";
    }
    
    /**
     * Gets the currently loaded playlist
     * 
     * @return the currently loaded playlist, or null if not loaded yet
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * Gets the stored status
     * 
     * @param contextWrapper the context wrapper object (e.g. the activity)
     * @return status
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.example.wannaone.Audio397005.PlaylistManager", Context.MODE_PRIVATE);
        
        if (preferences != null)
        {
        	// If STATUS was never written, the result stays UNKNOWN.
        	if (preferences.contains("STATUS"))
        	{
        		// valueOf throws IllegalArgumentException if the stored name is not a
        		// PlaylistStatus constant.
        		storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
        
        return storedStatus;
    }
    
    /**
     * Is the current playlist expanding?
     * 
     * @param contextWrapper the context wrapper object (e.g. the activity)
     * @return true if is expanding, false if not
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	// This reads the stored status, not the in-memory field of a running service.
    	return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Is the current playlist being loaded or expanded?  Both of these operations
     * run in PlaylistManager in the background.
     * 
     * @param contextWrapper the context wrapper object (e.g. the activity)
     * @return true if either loading or expanding, false if neither
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
    	PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
    	
    	return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Is the current playlist being saved or expanded?  Both of these operations
     * run in PlaylistManager in the background.
     * 
     * @param contextWrapper the context wrapper object (e.g. the activity)
     * @return true if either saving or expanding, false if neither
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
    	
    	return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }
	
    /**
     * Sets the currently loaded playlist
     * 
     * @param playlistToReturn playlist To Return
     */
    static void setCurrentPlaylist(Playlist playlistToReturn)
    {
    	currentPlaylist = playlistToReturn;
    }
	
	// =============================================================================================
	// Methods

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Obtained before any intent is handled, so every broadcast in onHandleIntent can use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** 
	 * <p>Stops PlaylistManager service.  Cancels a running load (unless saving)
	 * and a running expansion before destroying the service.</p>
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is allowed to finish when the service is destroyed.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel loader
			
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel expander
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/** 
	 * <p>Handles the Intent passed in, performing the desired function:
	 * loading, expanding or saving a playlist.</p>
	 * 
	 * @param intent intent to use
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The system may pass a null intent when it restarts the service.
		if (intent != null)
		{
			final String action = intent.getAction();
			Playlist playlistToReturn = null;
			String filename;
			Intent broadcastIntent;
			
			if ("com.example.wannaone.Audio397005.PlaylistManager.action.LOAD".equals(action))
			{
				// Note: loadPlaylist assigns playlistToReturn if the playlist is
				// fresh enough or there is no expiration date.  It can be null
				// if something goes wrong or if the playlist is expired.
				
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.example.wannaone.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAge = intent.getLongExtra("com.example.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A null or empty filename fails without any attempt to read.
				boolean error = filename == null || "".equals(filename);
				
				if (!error)
				{
					playlistToReturn = loadPlaylist(filename, maxAge);
					
					// cancelled is set by CANCEL in onStartCommand and is never cleared here. Once
					// set, every later LOAD handled by this instance reports CANCELLED_LOADING.
					error = cancelled ||
							loader != null && loader.isCancelled() ||
							expander != null && expander.isCancelled();
					
					if (error)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				// There are three outcomes: an error broadcast, PLAYLIST_LOADED, or
				// PLAYLIST_NOT_LOADED. NOT_LOADED covers a stale file, a missing file, an I/O
				// error, or a failed read.
				if (error)
				{
					broadcastError(filename, null);
				}
				else if (playlistToReturn != null)
				{
					if (playlistToReturn != null)
					{
						broadcastIntent = new Intent();
						
						broadcastIntent.setAction("com.example.wannaone.Audio397005.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
			        	// Set value returned to caller
			        	
			    		currentPlaylist = playlistToReturn;
			    		
						broadcastIntent.putExtra("com.example.wannaone.PlaylistManager.extra.FILENAME", filename);
						// Only the ID is broadcast; receivers fetch the playlist through
						// getCurrentPlaylist.
						broadcastIntent.putExtra("com.example.wannaone.PlaylistManager.extra.PLAYLIST_ID", playlistToReturn.id);
						
						// Broadcast local intent to receiver who is listening
						
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					broadcastIntent = new Intent();
					
					broadcastIntent.setAction("com.example.wannaone.Audio397005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells the receiver why nothing was loaded, for example STALE or
					// NOT_FOUND.
					broadcastIntent.putExtra("com.example.wannaone.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.example.wannaone.PlaylistManager.extra.FILENAME", filename);
					
					// Broadcast local intent to receiver who is listening
					
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if ("com.example.wannaone.Audio397005.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy keeps the base playlist fixed even if currentPlaylist changes
				// during expansion.
				Playlist basePlaylist = currentPlaylist;
				
				if (basePlaylist != null)
				{
					String playlistID = basePlaylist.id;
					
					// All four resource IDs must be supplied. 0 is never a valid resource ID, so
					// getStringArray would throw.
					int files_res_id = intent.getIntExtra("com.example.wannaone.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.example.wannaone.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.example.wannaone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = intent.getIntExtra("com.example.wannaone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = intent.getStringExtra("com.example.wannaone.PlaylistManager.extra.FILENAME");
					
					// A missing filename passes this test; savePlaylist then rejects it and
					// broadcasts a save error.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.example.wannaone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, basePlaylist.id);
						playlistToReturn = null;
						return;
					}
					else if (basePlaylist != null)
					{
						Resources resources = getResources();
			
						if (resources != null)
						{
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							
							if (expander != null)
							{
				            	String[] files = resources.getStringArray(files_res_id);
				            	String[] titles = resources.getStringArray(titles_res_id);			            	
				            	String[] descriptions = resources.getStringArray(descriptions_res_id);
				            	String[] track_types = resources.getStringArray(track_types_res_id);
				            	
								expander.author = basePlaylist.author;
								expander.description = basePlaylist.description;
								expander.artwork = basePlaylist.artwork;
								expander.category = basePlaylist.category;
							
								playlistToReturn = expander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}
						
					// Cancellation is checked first, so a cancel during expansion wins even if
					// build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistID);
					}
					else if (playlistToReturn != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notify AudioService that the base playlist has been expanded
						
						AudioService.onPlaylistExpanded(basePlaylist);
						
						if (playlistToReturn != null)
						{
							broadcastIntent = new Intent();
							
							broadcastIntent.setAction("com.example.wannaone.Audio397005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
				        	// Set value returned to caller
				        	
				    		currentPlaylist = playlistToReturn;
				    		
							broadcastIntent.putExtra("com.example.wannaone.PlaylistManager.extra.PLAYLIST_ID", playlistToReturn.id);
							
							// Broadcast local intent to receiver who is listening
							
							localBroadcastManager.sendBroadcast(broadcastIntent);
							
							// Save playlist after broadcasting, if set to do so
							
							if (saveAfterExpanding)
							{
								// The save runs after the EXPANDED broadcast, so receivers see
								// EXPANDED before the status moves to SAVING.
								savePlaylist(playlistToReturn, filename);
							}
						}
					}					
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistID);
					}
				}
				else // no playlist loaded
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if ("com.example.wannaone.Audio397005.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// This saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.example.wannaone.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.example.wannaone.Audio397005.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing to do here - this action is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action;
		
		if (intent != null)
		{
			action = intent.getAction();

			// CANCEL is handled here on the calling thread because onHandleIntent would only reach
			// it after the running job finished.
			if ("com.example.wannaone.Audio397005.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				// Cancel loader
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// Cancel expander
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stopping the service also runs onDestroy, which cancels again and discards
				// intents still queued.
				stopSelf();
			}
		}
		
		// super queues every intent, CANCEL included, for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent,flags,startId);
	}

}
