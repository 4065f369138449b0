/*
 * An IntentService that loads, expands and saves a playlist, one request at a time on its worker
 * thread, and reports each outcome as a local broadcast. Requests arrive as intents whose action
 * names and extras are built from the prefixes declared below. Each step writes a PlaylistStatus
 * to SharedPreferences, so other components can query progress through the static getStatus
 * helpers. The last loaded or expanded playlist is kept in a static field that other components
 * can read and replace. Cancellation is handled on the main thread in onStartCommand, which sets
 * flags that the worker checks after loading or building.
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

public class Audio396905_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "action.";
	private static final String BROADCAST_PREFIX = "broadcast.";
	private static final String EXTRA_PREFIX = "extra.";
	private static final String ASTERISK_CP = "com.selreria.wannaone";
	private static final String ASTERISK_APP = "Audio396905";
	
	private static final String PLAYLIST_MANAGER_ACTION = ASTERISK_CP + "." + ASTERISK_APP + ".PlaylistManager.";
	private static final String PLAYLIST_MANAGER_EXTRA = ASTERISK_CP + ".PlaylistManager.";
	
	/**
	 * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. This is the maximum playlist age
	 * for a load intent that carries no age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;

	public static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION + ACTION_PREFIX + "CANCEL";
	public static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION + ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION + ACTION_PREFIX + "SAVE";
	public static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION + ACTION_PREFIX + "EXPAND";

	public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION + BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION + BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION + BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION + BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION + BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA + EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA + EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA + EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA + EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA + EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA + EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA + EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA + EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA + EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String SP_NAME = ASTERISK_CP + "." + ASTERISK_APP + ".PlaylistManager";
	private static final String SP_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it is shared by every service instance and by the static accessors. It is set
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirror of the last value passed to setStatus. broadcastError and announcePlaylistNotLoaded
	 * read it, so the status must be set before either is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only in onStartCommand on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
	 * Gets the prefix for all intent actions.
	 * @return The action prefix.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION;
	}
	
	public Audio396905_PlaylistManager() {
		super(Audio396905_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Creates an intent for loading a cached playlist regardless of age.
	 * @param filename The name of the file to load.
	 * @return A new intent for loading a cached playlist (regardless of age).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The component class makes this an explicit intent for this service, and the null data
		// URI means only the action and extras matter.
		Intent i = new Intent(ACTION_LOAD, null, context, Audio396905_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 turns off the staleness check in loadPlaylist, so any cached copy is
		// accepted.
		i.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
		return i;
	}
	
	private Playlist loadPlaylist(String filename, long ifNotOlderThanMillis) {
		this.playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		// If the load is cancelled or fails, this returns null without changing the status, so it
		// stays LOADING as set by onHandleIntent.
		if (this.playlistStore == null) return null;
		try {
			long now = System.currentTimeMillis();
			this.playlistStore.load(this, filename);
			if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) return null;
			long latencyMillis;
			// The age check runs only when the limit is positive. A timestamp in the future
			// (negative latency) also counts as stale. Example: limit 86,400,000 and a file saved
			// two days ago gives latency 172,800,000, so the status becomes STALE and null is
			// returned.
			if (ifNotOlderThanMillis > 0 && ((latencyMillis = now-playlistStore.timestamp) < 0 || latencyMillis > ifNotOlderThanMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = this.playlistStore.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified before the caller broadcasts BROADCAST_PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			playlist = null;
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Gets the status of the Playlist Manager.
	 * @param contextWrapper
	 * @return The current status of the Playlist Manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SP_NAME, MODE_PRIVATE);
		// Reads the value that setStatus stores, which is always a PlaylistStatus name. It returns
		// UNKNOWN if nothing has been stored yet.
		return prefs == null || !prefs.contains(SP_KEY_STATUS) ?
				defaultStatus : PlaylistStatus.valueOf(prefs.getString(SP_KEY_STATUS, defaultStatus.name()));
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore == null) return;
			try {
				this.playlistStore.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();							
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				// The broadcast is sent only after save returns without an IOException.
				broadcastManager.sendBroadcast(intent);				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SP_KEY_STATUS, newStatus.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows. Receivers that call getStatus then see the matching value.
				editor.commit();
			}
		}							
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();							
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so the caller must set the failure status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onHandleIntent and the announce helpers all send through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. A cancel request
		// therefore reaches the loader and builder while the worker thread is still busy with an
		// earlier intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistStore != null) {
				// The loader's state is changed directly. The worker thread then sees isCancelled
				// and stops.
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistBuilder != null) {
				this.playlistBuilder.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed to the superclass, so onHandleIntent later receives it
		// and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A running or pending loader is cancelled here unless the status is SAVING, in which case
		// it is left to finish.
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending())) {
				this.playlistBuilder.cancel();					
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename, playlistId;
        int filesResId, trackTypesResId, titlesResId, descriptionsResId;
        Resources resources;
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a bad request moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing age extra falls back to one day. An explicit 0 disables the age check.
                long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    announceError(filename);
                } else {
                    playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
                    // Cancellation takes priority over the load result. Even a playlist that did
                    // load is reported as CANCELLED_LOADING through an error broadcast.
                    if (this.cancelled || this.playlistStore != null && this.playlistStore.isCancelled() || this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        announcePlaylistLoaded(filename, playlist);
                    } else {
                        // This covers STALE, NOT_FOUND and ERROR_LOADING, and also a cancelled or
                        // failed load that left the status at LOADING.
                        announcePlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding;
                // This local variable hides the static field of the same name. The static field is
                // written later through the class name.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = currentPlaylist.id;
                    // A missing resource ID extra defaults to 0. getStringArray rejects 0 with
                    // Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename and the flag. A null filename passes the
                    // first test, so the request reaches savePlaylist, which reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null
                        && (resources = getResources()) != null
                        && (this.playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name)) != null) {
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The new playlist keeps the current playlist's ID, name, format,
                            // source, options and category, and only its tracks come from the
                            // resource arrays.
                            this.playlistBuilder.format = currentPlaylist.format;
                            this.playlistBuilder.source = currentPlaylist.source;
                            this.playlistBuilder.options = currentPlaylist.options;
                            this.playlistBuilder.category = currentPlaylist.category;
                            playlist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A builder cancelled during addTracks gives CANCELLED_EXPANDING even if build
                    // returned a playlist.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist from before expansion. The static
                        // field is swapped to the expanded one just below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio396905_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast and moves the status from
                        // EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid. Setting it here also
                // covers requests that it rejects.
                setStatus(PlaylistStatus.SAVING);
                playlist = getCurrentPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void announcePlaylistLoaded(String filename, Playlist playlist) {
        Intent intent;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before the broadcast, so receivers that call
            // getCurrentPlaylist get the loaded one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void announceError(String filename) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
    }

    private void announcePlaylistNotLoaded(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the status that explains the miss, such as STALE or NOT_FOUND, as
        // set by loadPlaylist.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
