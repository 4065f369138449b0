/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A load reads a
 * stored playlist through a Playlist.PlaylistLoader, an expand rebuilds the current playlist with
 * tracks taken from string-array resources, and a save writes the current playlist to a file. The
 * current playlist lives in a static field shared across intents and service instances. Each
 * status change is also committed to shared preferences, so static queries such as isLoading can
 * read it from other components. Cancel intents are acted on in onStartCommand, on the main
 * thread, by flagging the active loader or builder.
 */
package com.selreria.wannaone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio356697_PlaylistManager extends IntentService {

    /**
     * Ends with a dot. The shared preferences file name is this prefix with that trailing dot
     * removed.
     */
    private static final
    String ACTION_PREFIX = "com.example.wannaone.Audio356697.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_PREFIX = "com.example.wannaone.PlaylistManager.extra.";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Written by a successful load or expand and by setLoadedPlaylist. Expand and save both read
     * it, so a load or setLoadedPlaylist must come first.
     */
    private static Playlist loadedPlaylist = null;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because onDestroy reads it on the main thread while setStatus writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel intent and never reset in this class, so every later load or expand in the
	 * same instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader playlistStore;
	
	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Audio356697_PlaylistManager() {
		super("Audio356697_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context appContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, appContext, Audio356697_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	
	/**
	 * Returns a playlist only if the loader was neither cancelled nor failed and the stored
	 * timestamp is within maxAgeMillis. For example, with the default limit of 86400000 and a file
	 * written 90000000 ms ago, the age exceeds the limit, so the status becomes STALE and null is
	 * returned. If the load is cancelled or fails without throwing, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the load, so the time spent reading is not counted in the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (! playlistStore.isCancelled() && ! playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// A timestamp later than now gives a negative age, which is rejected whenever
					// a positive limit is set.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when setStatus has never stored a value. valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save that is in progress is not marked cancelled. A running or pending load is marked
	 * cancelled, and a pending or running expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Null or empty input, or an IOException from save, sets ERROR_SAVING and broadcasts
	 * ACTION_ERROR. Success sets SAVED and broadcasts ACTION_PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistStore lets onDestroy and the cancel handling see this save.
		playlistStore = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistStore == null)
			return;
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory( Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			this.broadcaster.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status extra is taken from the current field, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default of 86400000 ms applies only when the extra is absent.
				// createLoadIntent always sets it to 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist result = loadPlaylist(filename, maxAge);
				// Checked after the load returns, so a cancel that arrives during the load yields
				// CANCELLED_LOADING with no playlist broadcast.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (result != null) {
					
					if (result != null) {
						
						Intent loaded = new Intent();
						loaded.setAction(ACTION_PLAYLIST_LOADED);
						loaded.addCategory( Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers that call getLoadedPlaylist get
						// this result.
						loadedPlaylist = result;
						loaded.putExtra(EXTRA_FILENAME, filename);
						loaded.putExtra(EXTRA_PLAYLIST_ID, result.id);
						this.broadcaster.sendBroadcast(loaded);
					}
				} else {
					// The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the loader was cancelled or failed without an exception.
					Intent notLoaded = new Intent();
					notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory( Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(notLoaded);
				}
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field, which is why the static one is named
				// explicitly further down.
				Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				String loadedPlaylistId = loadedPlaylist.id;
				Playlist result = null;
				// Each id is passed to getStringArray, so each one must name a string-array
				// resource.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// A null filename passes this test, so the save flag is still read, and
				// savePlaylist then rejects the null name with ERROR_SAVING.
				if (!"".equals(filename))
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The new playlist keeps the id, name and metadata of the loaded one, but
						// its tracks come only from the four resource arrays.
						this.playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
						if (this.playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							this.playlistExpander.description = loadedPlaylist.description;
							this.playlistExpander.author = loadedPlaylist.author;
							this.playlistExpander.category = loadedPlaylist.category;
							this.playlistExpander.artwork = loadedPlaylist.artwork;
							result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Catches a cancel that arrived while addTracks or build was running.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, loadedPlaylistId);
					return;
				}
				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, because the
					// static field is only replaced below.
					AudioService.onPlaylistExpanded(loadedPlaylist);
					
					if (result != null) {
						
						Intent expanded = new Intent();
						expanded.setAction(ACTION_PLAYLIST_EXPANDED);
						expanded.addCategory( Intent.CATEGORY_DEFAULT);
						Audio356697_PlaylistManager.loadedPlaylist = result;
						expanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
						this.broadcaster.sendBroadcast(expanded);
					}
					// The save runs after the EXPANDED broadcast and moves the status on to
					// SAVING, then to SAVED or ERROR_SAVING.
					if (save)
						savePlaylist(result, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, loadedPlaylistId);
				}
				return;
			}
			
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last load or expand left. If there is none,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlistToSave = getLoadedPlaylist();
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
				return;
			}
			
			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				return;
			}
		}	
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * that is already running on the worker thread. The cancel intent is still passed to super,
	 * and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
