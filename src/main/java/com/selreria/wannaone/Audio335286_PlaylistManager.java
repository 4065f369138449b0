/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request at a
 * time, and reports each result through local broadcasts. The playlist being worked on sits in a
 * static field shared by all instances: EXPAND and SAVE read it, and a successful LOAD or EXPAND
 * replaces it. Progress is kept as a PlaylistStatus in a volatile field and also in private shared
 * preferences, so other components can poll it through the static status queries without a running
 * instance. CANCEL is acted on in onStartCommand on the main thread, so it can flag the loader or
 * builder in use while onHandleIntent is still busy.
 */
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
 * This should be used to load and expand playlists in the background and to save them when done
 * Actions accepted are:
 *   LOAD - builds a Playlist from a file (other parameters are specified in Intent Extras)
 *   EXPAND - expands a Playlist created by the builder (other parameters are specified in Intent Extras)
 *   SAVE - saves a Playlist into a file (other parameters are specified in Intent Extras)
 * 
 * If EXPAND is received, the current Playlist is used. If none is available, no expansion is done. 
 * When a full Playlist object is required this is obtained from the current one
 * 
 */
public class Audio335286_PlaylistManager extends IntentService {
	
	public Audio335286_PlaylistManager() {
		super("Audio335286_PlaylistManager");
	}

	/**
	 * Builds a LOAD request for the given file; its max age of 0 makes loadPlaylist accept the
	 * file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context c, String fileName) {
		// NOTE: not giving the Intent a data URI
		Intent intent = new Intent(Audio335286_PlaylistManager.Action.LOAD, null, c, Audio335286_PlaylistManager.class);
		intent.putExtra(extra.FILENAME, fileName);
		intent.putExtra(extra.MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the file through a new PlaylistLoader kept in a field, so onStartCommand and onDestroy
	 * can cancel it mid-read. Returns null when the load is cancelled, failed, stale, missing or
	 * unreadable; the last three cases also set the matching status. On success it sets FRESH,
	 * notifies AudioService and returns the playlist.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist newPlaylist = null;
		loader = null;
		loader = new Playlist.PlaylistLoader();
				
		if (loader != null) {
			try {
				// Captured before the read, so the age is measured against when loading started.
				long now = System.currentTimeMillis();
				
				loader.load(this, fileName); // IO Operation
				
				if (loader.isCancelled() || loader.hasFailed()) return newPlaylist;
				
				long loadAge = now - loader.timestamp; 
				// With max age 1000, a timestamp 400 ms before now is accepted and one 1500 ms
				// before is STALE; a timestamp later than now gives a negative age, which a
				// positive max age rejects.
				if (maxAgeMillis <= 0L || (loadAge >= 0L && loadAge <= maxAgeMillis)) {
					newPlaylist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(newPlaylist);
				} else {
					setStatus(PlaylistStatus.STALE);
					return newPlaylist;
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}

	/**
	 * The Action and Broadcast names below begin with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix() {
		return "com.selreria.wannaone.Audio335286.PlaylistManager.";
	}
	
	/** Items for constructing Intent Actions */
	static class Action {
		/**
		 * Requests handled in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
		 */
		static final String LOAD = "com.selreria.wannaone.Audio335286.PlaylistManager.action.LOAD";
		static final String EXPAND = "com.selreria.wannaone.Audio335286.PlaylistManager.action.EXPAND";
		static final String SAVE = "com.selreria.wannaone.Audio335286.PlaylistManager.action.SAVE";
		static final String CANCEL = "com.selreria.wannaone.Audio335286.PlaylistManager.action.CANCEL";
	}
	
	/** Items for constructing broadcast Actions */
	static class Broadcast {
		/**
		 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this
		 * process get them.
		 */
		static final String PLAYLIST_LOADED = "com.selreria.wannaone.Audio335286.PlaylistManager.broadcast.PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED = "com.selreria.wannaone.Audio335286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_EXPANDED = "com.selreria.wannaone.Audio335286.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		static final String PLAYLIST_SAVED = "com.selreria.wannaone.Audio335286.PlaylistManager.broadcast.PLAYLIST_SAVED";
		static final String ERROR = "com.selreria.wannaone.Audio335286.PlaylistManager.broadcast.ERROR";
	}
	
	/** Items for putting data in Intent Extras or finding data in Intent Extras */
	static class extra {
		/**
		 * Keys for EXPAND: ids of string-array resources giving the files, titles, descriptions
		 * and track types passed to addTracks.
		 */
		static final String FILES_RES_ID = "com.selreria.wannaone.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = "com.selreria.wannaone.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = "com.selreria.wannaone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = "com.selreria.wannaone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String FILENAME = "com.selreria.wannaone.PlaylistManager.extra.FILENAME";
		static final String MAX_AGE_MILLISECS = "com.selreria.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String PLAYLIST_ID = "com.selreria.wannaone.PlaylistManager.extra.PLAYLIST_ID";
		/**
		 * Carries a PlaylistStatus name in PLAYLIST_NOT_LOADED and ERROR broadcasts.
		 */
		static final String STATUS = "com.selreria.wannaone.PlaylistManager.extra.STATUS";
		static final String SAVE_AFTER_EXPANDING = "com.selreria.wannaone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}
	
	/**
	 * Static, so it outlives each service instance and is shared with callers through the
	 * accessors below.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * commit writes synchronously, so a getStatus call after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		// Write to Preferences
		SharedPreferences prefs = this.getSharedPreferences("com.example.wannaone.Audio335286.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when no status has ever been written; any stored name goes through
	 * PlaylistStatus.valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.example.wannaone.Audio335286.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, since an expansion can end by saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by CANCEL and never reset in this instance, so any LOAD or EXPAND handled by the same
	 * instance afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running or pending load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the request is queued; CANCEL still passes to super, so
		// it is queued too and onHandleIntent then does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
			if (Action.CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent == null) return;
		String action = intent.getAction();
		
		if (Action.LOAD.equals(action)) {
			// Update State
			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra(extra.FILENAME);
			// This default applies only when the extra is absent; createLoadIntent always puts 0.
			long maxAgeMillis = intent.getLongExtra(
					extra.MAX_AGE_MILLISECS,
					86400000L
					);
			
			// Verify Parameters
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			
			// A cancel that lands after loadPlaylist returned still discards the result here, even
			// though FRESH was set and AudioService was already notified.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			// Broadcast Status
			if (playlist != null) {
				if (playlist != null) {
					// Broadcast within Application
					Intent newIntent = new Intent();
					newIntent.setAction(Broadcast.PLAYLIST_LOADED);
				    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    
				    // copy data obtained into new Intent
				    Audio335286_PlaylistManager.setCurrentPlaylist(playlist);
				    newIntent.putExtra(extra.FILENAME, fileName);
				    newIntent.putExtra(extra.PLAYLIST_ID, playlist.id);
				    
				    broadcastManager.sendBroadcast(newIntent);
				}
			} else {
				// Broadcast within Application
				Intent newIntent = new Intent();
				newIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
			    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    
			    // copy data obtained into new Intent
			    newIntent.putExtra(extra.STATUS, status.name());
			    newIntent.putExtra(extra.FILENAME, fileName);
			    
			    broadcastManager.sendBroadcast(newIntent);
			}
		} else if (Action.EXPAND.equals(action)) {
			// Update State
			setStatus(PlaylistStatus.EXPANDING);

			// Stays empty unless a current playlist exists; it is used as the id in error
			// broadcasts.
			String currentID = "";
			Playlist oldPlaylist = Audio335286_PlaylistManager.getCurrentPlaylist();
			if (oldPlaylist != null) {
				currentID = oldPlaylist.id;
				
				int resIdFiles = intent.getIntExtra(extra.FILES_RES_ID, 0);
				int resIdTitles = intent.getIntExtra(extra.TITLES_RES_ID, 0);
				int resIdDescriptions = intent.getIntExtra(extra.DESCRIPTIONS_RES_ID, 0);
				int resIdTrackTypes = intent.getIntExtra(extra.TRACK_TYPES_RES_ID, 0);
				
				String fileName = intent.getStringExtra(extra.FILENAME);
				// A null file name passes this check, and the later savePlaylist call then ends
				// with ERROR_SAVING after EXPANDED was reported.
				boolean saveAfterExpanding = !"".equals(fileName) ? intent.getBooleanExtra(extra.SAVE_AFTER_EXPANDING, false) : false;

				Playlist newPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources res = this.getResources();
					if (res != null) {
						expander = null;
						// The new builder keeps the old id and name and copies its metadata, then
						// adds the tracks from the resource arrays; it is kept in a field so
						// CANCEL can stop it.
						expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(resIdFiles);
							String[] titles = res.getStringArray(resIdTitles);
							String[] descriptions = res.getStringArray(resIdDescriptions);
							String[] trackTypes = res.getStringArray(resIdTrackTypes);
							
							expander.description = oldPlaylist.description;
							expander.author = oldPlaylist.author;
							expander.category = oldPlaylist.category;
							expander.artwork = oldPlaylist.artwork;
							
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked before the result, so a cancelled build is never published even if build
				// returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentID);
					return;
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the old playlist; the current playlist is switched to the
					// new one just below.
					AudioService.onPlaylistExpanded(oldPlaylist);
					
					// Broadcast within Application
					if (newPlaylist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
					    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    
					    // copy data obtained into new Intent
					    Audio335286_PlaylistManager.setCurrentPlaylist(newPlaylist);
					    newIntent.putExtra(extra.PLAYLIST_ID, newPlaylist.id);
					    
					    broadcastManager.sendBroadcast(newIntent);
					}
					
					// Runs on the same worker thread after the EXPANDED broadcast, so the status
					// moves on to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentID);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		} else if (Action.SAVE.equals(action)) {
			// Update State
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever playlist is current; if it is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = Audio335286_PlaylistManager.getCurrentPlaylist();
			String filename = intent.getStringExtra(extra.FILENAME);
			
			// Save File
			savePlaylist(playlist, filename);
		} else if (Action.CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}

	/**
	 * Checks its inputs, writes through a PlaylistLoader wrapping the playlist, and reports the
	 * result by status and broadcast. Replacing the loader field means a later CANCEL targets this
	 * saver, while onDestroy skips cancelling it during SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean fail = playlist == null || filename == null || "".equals(filename);
		
		// Verify Paramaters
		if (fail) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Update State
		setStatus(PlaylistStatus.SAVING);

		// Save File
		loader = null;
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename); // IO Operation
			} catch (IOException e) {
				e.printStackTrace();
				fail = true;
			}
		}
		
		if (fail) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Update State
		setStatus(PlaylistStatus.SAVED);
		
		// Broadcast within Application
		Intent newIntent = new Intent();
		newIntent.setAction(Broadcast.PLAYLIST_SAVED);
	    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    // copy data obtained into new Intent
	    newIntent.putExtra(extra.FILENAME, filename);
	    
	    broadcastManager.sendBroadcast(newIntent);
	}
	
	/**
	 * Sends ERROR with the current status name; the file name and playlist id are added only when
	 * non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Broadcast.ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(extra.STATUS, status.name());
	    if (fileName != null) intent.putExtra(extra.FILENAME, fileName);
	    if (playlistId != null) intent.putExtra(extra.PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(intent);
	}
}
