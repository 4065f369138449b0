/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Load, expand and save requests each first
 * record a PlaylistStatus, both in a volatile field and in private SharedPreferences, so the
 * static query helpers can read the latest status from any context. Loading goes through a
 * Playlist.PlaylistLoader and keeps the result only if it is recent enough. Expanding builds a new
 * playlist from four string-array resources on top of the static current playlist and can save it
 * afterwards, while saving writes the current playlist. Cancel requests are handled in
 * onStartCommand by flagging the live loader and builder.
 */
package com.selreria.wannaone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio396945_PlaylistManager extends IntentService {

    public Audio396945_PlaylistManager() {
    	super("Audio396945_PlaylistManager");
    }

    /**
     * Mirrors the persisted status for this instance. It is volatile because onDestroy and
     * onStartCommand read it on the main thread while onHandleIntent writes it on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request. Nothing here clears it, so it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds whichever loader ran last: each load and each save replaces it. Cancel and onDestroy
     * reach the running work through this field and the builder field below.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static so it outlives a service instance. broadcastLoaded, broadcastExpanded and
     * setCurrentPlaylist write it, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    private static final String ACTION_PREFIX = "com.selreria.wannaone.Audio396945.PlaylistManager.";
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * This preferences file holds a single key, "STATUS", whose value is a PlaylistStatus constant
     * name.
     */
    private static final String PREFERENCES_NAME = "com.example.wannaone.Audio396945.PlaylistManager";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = "com.selreria.wannaone.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Used only when a load intent lacks the max-age extra. createLoadIntent always supplies 0,
	 * which switches the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio396945_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when the key has never been written. Otherwise the stored name is turned
	 * back into the enum constant written by setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
    			Context.MODE_PRIVATE);
    	if (preferences != null && preferences.contains("STATUS")) {
    		String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }

	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING)
		{
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING)
		{
			isSavingOrExpanding = true;
		}
		return isSavingOrExpanding;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// a save in progress is left to finish
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    			if (loader.isRunning() || loader.isPending()) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}

    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
        				DEFAULT_MAX_AGE_MILLISECS);
            	Playlist playlist = null;
            	// A missing or empty filename skips loading and reports ERROR_LOADING, with a null
            	// filename extra when the name was missing.
            	if (filename != null && !"".equals(filename)) {
            		playlist = loadPlaylist(filename, maxAgeMillisecs);
            		// This is checked after loading returns, so a cancel wins even if a playlist
            		// was produced. Because && binds tighter than ||, a builder cancelled by an
            		// earlier expand in this instance also marks the load as cancelled.
            		if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                	}
            		else {
            			if (playlist != null) {
                    		broadcastLoaded(playlist, filename);
                    	}
                    	else {
                    		// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
                    		// or ERROR_LOADING. If the loader failed without throwing, it is still
                    		// LOADING.
                    		Intent notLoaded = new Intent();
                    		notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    		notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    		notLoaded.putExtra(EXTRA_STATUS, status.name());
                    		notLoaded.putExtra(EXTRA_FILENAME, filename);
                    		localBroadcastManager.sendBroadcast(notLoaded);
                    	}
            		}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }

            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Takes a snapshot of the static field, so the expansion works on one playlist
            	// even if the field is replaced meanwhile.
            	final Playlist originalPlaylist = currentPlaylist;

            	String playlistId = null;
            	Playlist expandedPlaylist = null;

            	if (originalPlaylist != null) {
            		playlistId = originalPlaylist.id;

            		// Any resource id missing from the intent defaults to 0.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename passes this test. With the flag set, the save step then
                	// rejects it and reports ERROR_SAVING.
                	final boolean saveAfterExpanding = !"".equals(filename)
                    		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                	}
                	else if (originalPlaylist != null) {
                		Resources resources = getResources();
                		if (resources != null) {
                			expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                			if (expander != null) {
                				String[] files = resources
                						.getStringArray(filesResId);
                				String[] titles = resources
                						.getStringArray(titlesResId);
                				String[] descriptions = resources
                						.getStringArray(descriptionsResId);
                				String[] trackTypes = resources
                						.getStringArray(trackTypesResId);

                				expander.description = originalPlaylist.description;
                				expander.artwork = originalPlaylist.artwork;
                				expander.author = originalPlaylist.author;
                				expander.language = originalPlaylist.language;

                				// Copies the descriptive fields from the original onto the
                				// builder. The tracks come only from the four resource arrays.
                				expandedPlaylist = expander
                						.addTracks(files, titles, descriptions, trackTypes)
                						.build();
                			}
                		}
                	}

                	// A cancel that arrives while the tracks are added or built wins over a
                	// non-null result.
                	if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                	}
                	else {
                		if (expandedPlaylist != null) {
                			setStatus(PlaylistStatus.EXPANDED);
                			// AudioService is told about the original playlist. broadcastExpanded
                			// then replaces the current playlist with the expanded one.
                			AudioService.onPlaylistExpanded(originalPlaylist);
                			broadcastExpanded(expandedPlaylist);
                			if (saveAfterExpanding) {
                				// Status moves from EXPANDED to SAVING and then to SAVED or
                				// ERROR_SAVING, so listeners get the expanded broadcast before the
                				// save outcome.
                				savePlaylist(expandedPlaylist, filename);
                			}
                		}
                		else {
                			setStatus(PlaylistStatus.ERROR_EXPANDING);
                			broadcastError(null, playlistId);
                		}
                	}
                }
                else {
                	// Reached when there was no current playlist, so the error carries no playlist
                	// id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
        		}
            }

            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
            	savePlaylist(currentPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
            	// done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	stopSelf();
            }
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is updated first, then the status is committed synchronously, so getStatus calls
     * from other components see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
    			Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor edit = preferences.edit();
    		if (edit != null) {
    			edit.putString("STATUS", newStatus.name());
    			edit.commit();
    		}
    	}
    }

    /**
     * The status extra is always sent. The filename and playlist id extras are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Age is the request time minus loader.timestamp. With a one-day limit, a timestamp 2 hours
     * old gives FRESH, and one 30 hours old gives STALE. A timestamp later than the request gives
     * a negative age, which is STALE unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			final long requestTimeMillis = System.currentTimeMillis();
    			loader.load(this, filename);
    			// When the loader was cancelled or failed, this leaves the status at LOADING and
    			// returns null.
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				final long resultTimeMillis = loader.timestamp;
        			final long ageMillisecs = requestTimeMillis - resultTimeMillis;
    				if (maxAgeMillisecs <= 0 || ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) {
    					playlist = loader.createPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					// AudioService hears about the playlist before any broadcast goes out and
    					// before it becomes the current playlist.
    					AudioService.onPlaylistLoaded(playlist);
    				}
    				else {
    					setStatus(PlaylistStatus.STALE);
    				}
    			}
    		} catch (FileNotFoundException e) {
    			// FileNotFoundException is a subclass of IOException, so it must be caught first
    			// to get its own status.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the loader field with one wrapping this playlist, so a cancel during the
    		// save targets this loader.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
    				loader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				broadcastSaved(filename);
    				// The return skips the shared error path below. Every rejected argument and
    				// every IOException falls through to ERROR_SAVING.
    				return;
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	if (playlist != null) {
    		// The loaded playlist becomes the current one only here. A null playlist sends
    		// nothing.
    		currentPlaylist = playlist;
    		intent.putExtra(EXTRA_FILENAME, filename);
    		if (playlist != null) {
    			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		}
    		localBroadcastManager.sendBroadcast(intent);
    	}
    }

    private void broadcastExpanded(Playlist playlist) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			// Unlike the load broadcast, this is sent even with a null playlist, just without an
			// id.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}
		localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries only the filename. Listeners get the playlist itself from getCurrentPlaylist.
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
    }

}
