/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step is recorded by setStatus, both in
 * a volatile field and in private shared preferences, so other components can poll it with the
 * static readers. A load reads a file through a PlaylistLoader and, if its timestamp is recent
 * enough, keeps the Playlist in a static field. An expand rebuilds that static playlist with
 * tracks from four string-array resources and may save it, while a save writes the static playlist
 * to a file. Cancel requests act in onStartCommand on the main thread, so they can reach work
 * already running on the worker thread.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a
 * service on a separate handler thread.
 */
public class Audio335446_PlaylistManager extends IntentService {
    
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; its
     * name is sent as EXTRA_STATUS, so it must be set before a broadcast goes out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set by a cancel request and never cleared in this class, so every later request handled by
     * the same service instance sees it as cancelled.
     */
    private volatile boolean cancelRequested;
    
    /**
     * Replaced by each loadPlaylist and savePlaylist call, so a cancel request or onDestroy only
     * reaches the loader of the most recent load or save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    
    /**
     * Kept in a field so that a cancel request or onDestroy on the main thread can stop a build
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Static because an IntentService stops itself once its queue is empty, and the playlist must
     * survive for later expand and save requests and for getLoadedPlaylist callers.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * Only receivers registered with LocalBroadcastManager in the same process get these
     * broadcasts.
     */
    private LocalBroadcastManager broadcaster;
    
    private static final String ACTION_PREFIX = "com.demodev.wannaone.Audio335446.PlaylistManager.";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    private static final String BROADCAST_ACTION_PREFIX = "com.demodev.wannaone.Audio335446.PlaylistManager.broadcast.";
    
    private static final String EXTRA_PREFIX = "com.demodev.wannaone.PlaylistManager.extra.";
    
    /**
     * Name of the preferences file that setStatus writes and readStatus reads, both under
     * PREFERENCES_KEY_STATUS.
     */
    private static final String PREFERENCES_NAME = "com.demodev.wannaone.Audio335446.PlaylistManager";
    
    public static final String BROADCAST_ACTION_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    
    public static final String BROADCAST_ACTION_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_ACTION_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_ACTION_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    
    /**
     * Error broadcasts always carry EXTRA_STATUS, and carry the filename or playlist id only when
     * broadcastError was given one.
     */
    static final String BROADCAST_ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";
    
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    
    /**
     * Acted on in onStartCommand rather than in onHandleIntent, because queued work would only see
     * it after the current request had finished.
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    
    static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    
    /**
     * Private, so only createLoadIntent sets it. A value of 0 or less turns off the age check in
     * loadPlaylist, and when it is absent onHandleIntent uses 86400000.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    public static final String PREFERENCES_KEY_STATUS =
            "STATUS";
    
    /**
     * Builds an explicit intent for startService; the max age of 0 makes the load accept a file
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio335446_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio335446_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio335446_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any request runs, because every branch of onHandleIntent may broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so an in-progress save is not cut short; a load
        // is cancelled by setting the loader's state directly.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Stored before the filename is checked, so pollers see isLoading as true from the
            // start of the request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
            // The expander check also catches a builder left cancelled by an earlier expand on
            // this instance.
            if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Status here is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or still
            // LOADING if the loader reported failure without throwing; receivers tell them apart
            // by EXTRA_STATUS.
            if (loadedPlaylist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            if (loadedPlaylist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting, so a receiver can fetch it at once through
                // getLoadedPlaylist.
                Audio335446_PlaylistManager.loadedPlaylist = loadedPlaylist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expansion works only on the static playlist from an earlier load or
            // setLoadedPlaylist; without one the error carries neither filename nor id.
            final Playlist pl = Audio335446_PlaylistManager.loadedPlaylist;
            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = pl.id;
            
            // Callers must supply all four ids: getStringArray throws Resources.NotFoundException
            // for an id of 0, and nothing here catches it.
            final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check, for example flag true and filename null gives
            // true, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                    && !"".equals(filename);
            
            final Playlist expandedPlaylist;
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                expandedPlaylist = null;
                return;
            } else {
                if (pl == null) {
                    expandedPlaylist = null;
                } else {
                    final Resources res = getResources();
                    if (res == null) {
                        expandedPlaylist = null;
                    } else {
                        // The builder copies id and name here, then timestamp, version, location
                        // and url from the loaded playlist before the tracks are added.
                        expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
                        if (expander == null) {
                            expandedPlaylist = null;
                        } else {
                            final String[] files = res.getStringArray(playlistFilesResId);
                            final String[] titles = res.getStringArray(playlistTitlesResId);
                            final String[] descriptions = res.getStringArray(playlistDescriptionsResId);
                            final String[] trackTypes = res.getStringArray(playlistTrackTypesResId);
                            final Playlist.PlaylistBuilder builder = expander;
                            builder.timestamp = pl.timestamp;
                            builder.version = pl.version;
                            builder.location = pl.location;
                            builder.url = pl.url;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            
            // A cancel during the build wins even if build returned a playlist, and the static
            // playlist then stays the unexpanded one.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives pl, the playlist as it was before expansion.
                    AudioService.onPlaylistExpanded(pl);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio335446_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread, so the next queued request waits
                    // until it ends.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static playlist holds, so a null playlist gives ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        final String action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            cancelRequested = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Creates a fresh loader each call so cancellation targets this load. The time is read before
     * load, so load time does not count towards age. For example, with maxAgeMsecs 86400000 and a
     * timestamp 90000000 ms before now, age exceeds the limit and the status is STALE with a null
     * result. A timestamp in the future, giving a negative age, is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        Playlist loadedPlaylist = null;
        if ((playlistStore = new Playlist.PlaylistLoader()) != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or failed loader returns null without changing the status, leaving
                // onHandleIntent's checks to sort it out.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long age = now - playlistStore.timestamp;
                    if (maxAgeMsecs > 0L && (age < 0L || age > maxAgeMsecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    /**
     * Uses commit, a blocking write on the worker thread, so the stored status is in place before
     * the matching broadcast is sent.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor statusEditor = prefs.edit();
            if (statusEditor != null) {
                statusEditor.putString(PREFERENCES_KEY_STATUS, s.name());
                statusEditor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_KEY_STATUS)) {
            s = PlaylistStatus.valueOf(
                    prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }
    
    /**
     * Also true while expanding, so callers polling for a load also wait out an expand.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        // Also true during EXPANDING, whether or not that expand will end in a save.
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reports the current status field as the reason, so callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Sets SAVING here as well, so an expand that saves shows SAVING, and onDestroy leaves the new
     * loader alone during the write.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(pl);
        if (playlistStore == null) {
            return;
        }
        try {
        	playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Null until a load, an expand or setLoadedPlaylist in this process stores a playlist.
     */
    static Playlist getLoadedPlaylist() {
        return Audio335446_PlaylistManager.loadedPlaylist;
    }
    
    /**
     * Lets callers provide the playlist that a later expand or save request will use, without a
     * load.
     */
    static void setLoadedPlaylist(Playlist pl) {
        Audio335446_PlaylistManager.loadedPlaylist = pl;
    }

}
