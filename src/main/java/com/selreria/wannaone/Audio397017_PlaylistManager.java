/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. A cancel request is caught on the main thread in
 * onStartCommand and reaches running work through volatile fields that the worker thread checks.
 * Every status change is kept in memory and committed to shared preferences, so other components
 * can query progress through the static helpers without binding. The current playlist lives in a
 * static field: a load sets it, an expand reads and then replaces it, and a save writes it out, so
 * an expand or save needs a prior successful load or setCurrentPlaylist.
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

public class Audio397017_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives each service instance, which is destroyed once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	public Audio397017_PlaylistManager() {
		super("Audio397017_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every branch of onHandleIntent ends in
		// a broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than on the worker thread, so it reaches work already in progress.
		if (intent != null) {
			String prefix = Audio397017_PlaylistManager.getActionPrefix();
			String action = intent.getAction();
			if ((prefix+"action.CANCEL").equals(action)) {
				// The worker thread reads this flag after loadPlaylist returns and before building
				// an expanded playlist.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String prefix = getActionPrefix();
			final String action = intent.getAction();
			if ((prefix+"action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.jdoe.wannaone.PlaylistManager.extra.FILENAME" );
				// With the extra absent the default is one day, 1000*60*60*24 = 86,400,000 ms,
				// which fits in an int before widening; createLoadIntent passes 0 instead.
				long maxAgeMillis = (long)intent.getLongExtra("com.jdoe.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loaded = loadPlaylist(filename, maxAgeMillis);
				// A load only counts as done if no cancel source tripped; otherwise it reports
				// CANCELLED_LOADING even when a playlist came back.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (loaded != null) {
						// success
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so a receiver
						// calling getCurrentPlaylist sees the new one.
						currentPlaylist = loaded;
						broadcastIntent.putExtra("com.jdoe.wannaone.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.jdoe.wannaone.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
						broadcastManager.sendBroadcast(broadcastIntent);				
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader was cancelled or failed.
						broadcastIntent.putExtra("com.jdoe.wannaone.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.jdoe.wannaone.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);				
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if ((prefix+"action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a concurrent setCurrentPlaylist cannot change the base in the
				// middle of the expansion.
				Playlist basePlaylist = currentPlaylist;
				String basePlaylistId;
				Playlist expandedPlaylist = null;
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					// All four resource ids default to 0, so callers must supply each one;
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					int filesResId = intent.getIntExtra("com.jdoe.wannaone.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.jdoe.wannaone.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.jdoe.wannaone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.jdoe.wannaone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.jdoe.wannaone.PlaylistManager.extra.FILENAME");
					// With an empty filename the save flag is ignored; a null filename still reads
					// the flag, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) ? intent.getBooleanExtra("com.jdoe.wannaone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = basePlaylist.description;
								expander.category = basePlaylist.category;
								expander.artwork = basePlaylist.artwork;
								expander.tags = basePlaylist.tags;
								// The four arrays are passed to addTracks as parallel lists, one
								// entry per track.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the success branch, because a cancel from the main thread can
					// land while build is running.
					if (expander != null && expander.isCancelled()) {
						// By here the playlist builder is cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, basePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the base playlist here, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(basePlaylist);
						if (expandedPlaylist != null) {
							// success
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.jdoe.wannaone.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);				
						}
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, null);
				}
			} else if ((prefix+"action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.jdoe.wannaone.PlaylistManager.extra.FILENAME"));
			} else if ((prefix+"action.CANCEL").equals(action)) {
				// Handled in onStartCommand instead
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns; mode 0 is MODE_PRIVATE.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences mPrefs = getSharedPreferences("com.jdoe.wannaone.Audio397017.PlaylistManager", 0);
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;	
		SharedPreferences mPrefs = context.getSharedPreferences("com.jdoe.wannaone.Audio397017.PlaylistManager", 0);
		if (mPrefs != null && mPrefs.contains("STATUS")) {
			String statusName = mPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * The broadcast carries the current status, so every caller sets the status first; a null
	 * filename or id leaves that extra out.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix()+"broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.jdoe.wannaone.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.jdoe.wannaone.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.jdoe.wannaone.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);				
	}

	/**
	 * Returns null on cancel, on failure, on a stale file or on an I/O error, and each case except
	 * the first two sets its own status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return result;
				} else {
					long age = now - loader.timestamp;
					// For example, with a maxAge of 86,400,000 and a timestamp 90,000,000 ms
					// before now, age exceeds the limit and the file is STALE; a timestamp in the
					// future gives a negative age and is also stale; a maxAge of 0 skips the
					// check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
				}
				result = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only about a fresh, fully created playlist.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				result = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Succeeds only with a playlist and a non-empty filename; invalid input and an IOException
	 * both fall through to ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist newPlaylist, final String savedFilename) {
		if (newPlaylist != null && savedFilename != null && !"".equals(savedFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader means a later cancel or onDestroy targets the save
			// loader.
			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader == null)
				return;
			try {
				loader.save(this, savedFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio397017_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.jdoe.wannaone.PlaylistManager.extra.FILENAME", savedFilename);
				broadcastManager.sendBroadcast(broadcastIntent);				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savedFilename, null);
	}

	@Override
	public void onDestroy() {
		// A running loader is left alone while the status is SAVING, so a save in progress is not
		// cut off.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Both actions and broadcasts are this prefix plus "action.X" or "broadcast.X", so receivers
	 * must filter on the full string.
	 */
	public static String getActionPrefix() {
		return "com.jdoe.wannaone.Audio397017.PlaylistManager.";
	}

	// A max age of 0 skips the staleness check when loading.
	static Intent createLoadIntent(final Context context, final String filename) {
		// An explicit intent aimed at this class, so only this service handles the load.
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio397017_PlaylistManager.class);
		intent.putExtra("com.jdoe.wannaone.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.jdoe.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last status written even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

 	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
}
