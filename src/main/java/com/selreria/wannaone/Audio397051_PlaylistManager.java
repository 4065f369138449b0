/*
 * Runs playlist loading, expansion and saving as queued background work on the service's single
 * worker thread, and reports each outcome to the app through local broadcasts. Every step records
 * a PlaylistStatus both in a field and in a private preferences file, so static helpers such as
 * readStatus and isLoadingOrExpanding can check progress from any component. A loaded or expanded
 * playlist is kept in the static sharedPlaylist, which EXPAND and SAVE then work on, so a playlist
 * must be loaded or set before either is useful. CANCEL is acted on in onStartCommand, ahead of
 * the queue, by flagging and cancelling the current loader and builder.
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

public class Audio397051_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread by onStartCommand and read by the worker thread, hence volatile;
	 * set only by CANCEL and never cleared in this service instance, so later LOAD and EXPAND
	 * intents in the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the last status set; broadcasts read it for their STATUS extra, while
	 * other components read the persisted copy through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	// the most recently loaded or expanded playlist
	private static Playlist sharedPlaylist;
	
	public Audio397051_PlaylistManager() {
		super("Audio397051_PlaylistManager");
	}
	
	/**
	 * Builds an intent whose action equals ACTION_LOAD and whose extra keys equal EXTRA_FILENAME
	 * and EXTRA_MAX_AGE; a max age of 0 turns off the staleness check in loadPlaylist, whereas
	 * omitting the extra gives one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final String ACTION = "com.selreria.wannaone.Audio397051.PlaylistManager.action.LOAD";
		Intent intent = new Intent(ACTION, null, context, Audio397051_PlaylistManager.class);
		intent.putExtra(Audio397051_PlaylistManager.KEY_PREFIX + "extra.FILENAME", fileName);
		intent.putExtra(Audio397051_PlaylistManager.KEY_PREFIX + "extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	// Returns null if the playlist could not be loaded or is older than maxAgeInMillisecs (when positive)
	private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
		playlistStore = new Playlist.PlaylistLoader();
		Playlist pl = null;
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				// A cancelled or failed load returns null without changing status, so status stays
				// LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed())
					return pl;
				long lastModify = playlistStore.timestamp;
				long age = now - lastModify;
				// With a max age of 86,400,000 (one day) and a file stamped two days ago, age is
				// 172,800,000 and the playlist is reported STALE; a timestamp later than now gives
				// a negative age and is also stale.
				if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					pl = playlistStore.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(pl);
					return pl;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must stay first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN ;
		// The preferences file is named by PREFIX without its trailing dot, matching setStatus; a
		// stored name that matches no constant makes valueOf throw IllegalArgumentException.
		SharedPreferences prefs = c.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE) ;
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) ;
		return status ;
	}

	/**
	 * Receivers append names such as broadcast.PLAYLIST_LOADED or broadcast.ERROR to this prefix
	 * to match the actions sent here.
	 */
	public static String getActionPrefix() { return PREFIX ; }

	static void setSharedPlaylist(Playlist pl) {
		sharedPlaylist = pl;
	}

	private void savePlaylist(Playlist toSave, String fileName) {
		// A null playlist or a null or empty file name skips saving and falls through to the
		// ERROR_SAVING path below, as does an IOException from save.
		if (toSave != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(toSave);
			if (playlistStore == null)
				return;
			try {
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio397051_PlaylistManager.KEY_PREFIX + "extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE) ;
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit() ;
			if (editor != null) {
				editor.putString("STATUS", newStatus.name()) ;
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit() ;
			}
		}
	}

	/**
	 * Carries the current status field, so callers set the failure status first, as each call site
	 * here does.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio397051_PlaylistManager.KEY_PREFIX + "extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra(Audio397051_PlaylistManager.KEY_PREFIX + "extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra(Audio397051_PlaylistManager.KEY_PREFIX + "extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any component
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context) ;
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context) ;
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unless a save is under way, a loader that is still running or pending is marked
		// cancelled; a busy builder is cancelled regardless.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()) )
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()) )
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before any check so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long max = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist pl = loadPlaylist(fileName, max);
					// Cancellation is checked after loading because CANCEL arrives on another
					// thread and may have set the flag or the loader state mid-load; a builder
					// still cancelled from an earlier EXPAND also counts.
					boolean storeStopped = (playlistStore != null && playlistStore.isCancelled());
					boolean expanderStopped = (expander != null && expander.isCancelled());
					if (cancelled || storeStopped || expanderStopped) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else
						if (pl != null) {
							if (pl != null) {
								Intent loaded = new Intent();
								loaded.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so a receiver calling
								// getSharedPlaylist sees the new playlist.
								sharedPlaylist = pl;
								loaded.putExtra(Audio397051_PlaylistManager.KEY_PREFIX + "extra.FILENAME", fileName);
								loaded.putExtra(Audio397051_PlaylistManager.KEY_PREFIX + "extra.PLAYLIST_ID", pl.id);
								broadcastManager.sendBroadcast(loaded);
							}
						} else {
							// The STATUS extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or
							// still LOADING when the loader failed or was cancelled without
							// throwing.
							Intent loaded = new Intent();
							loaded.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							loaded.putExtra(Audio397051_PlaylistManager.KEY_PREFIX + "extra.STATUS", status.name());
							loaded.putExtra(Audio397051_PlaylistManager.KEY_PREFIX + "extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(loaded);
						}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist toExpand = sharedPlaylist;
				if (toExpand != null) {
					String expandedId = toExpand.id;
					Playlist expanded = null;
					// Each ID must name a string-array resource; the default 0 names none, and
					// getStringArray then throws Resources.NotFoundException.
					int filesId = intent.getIntExtra(Audio397051_PlaylistManager.KEY_PREFIX + "extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra(Audio397051_PlaylistManager.KEY_PREFIX + "extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra(Audio397051_PlaylistManager.KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra(Audio397051_PlaylistManager.KEY_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
					String defaultFileName = intent.getStringExtra(Audio397051_PlaylistManager.KEY_PREFIX + "extra.FILENAME");
					// Only an empty name blocks the save here; a missing name still reaches
					// savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterLoading = !"".equals(defaultFileName) && intent.getBooleanExtra(Audio397051_PlaylistManager.KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else if (toExpand != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								// Shuffle, repeat, current track and position carry over from the
								// playlist being expanded.
								expander.shuffleMode = toExpand.shuffleMode;
								expander.repeatMode = toExpand.repeatMode;
								expander.currentTrack = toExpand.currentTrack;
								expander.currentPosition = toExpand.currentPosition;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					boolean stopped = expander != null && expander.isCancelled();
					if (stopped) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the playlist from before expansion, while
						// sharedPlaylist and the broadcast below take the expanded one.
						AudioService.onPlaylistExpanded(toExpand);
						if (expanded != null) {
							Intent loaded = new Intent();
							loaded.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expanded;
							loaded.putExtra(Audio397051_PlaylistManager.KEY_PREFIX + "extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(loaded);
						}
						// Saving runs after the EXPANDED broadcast, so its SAVED or ERROR_SAVING
						// status replaces EXPANDED in preferences.
						if (saveAfterLoading)
							savePlaylist(expanded, defaultFileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null sharedPlaylist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches a
		// load or expansion already running on the worker.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// The CANCEL intent is still handed to super below and queued, where onHandleIntent
			// does nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Prefix of actions and broadcasts; without its final dot it also names the preferences file
	 * holding the status.
	 */
	private final static String PREFIX = "com.selreria.wannaone.Audio397051.PlaylistManager." ;
	// prefix of the intent extra keys
	private final static String KEY_PREFIX = "com.selreria.wannaone.PlaylistManager." ;
	/**
	 * One day: 1000*60*60*24 = 86,400,000 ms, used when a LOAD intent has no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE = 1000*60*60*24;
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	static final String EXTRA_FILENAME = KEY_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE = KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
}
