/*
 * Runs playlist work on a background worker: loading a playlist from a file, expanding it with
 * tracks from string-array resources, saving it to a file, and cancelling. Each request arrives as
 * an intent, and onHandleIntent handles these one at a time, while CANCEL is caught earlier in
 * onStartCommand on the main thread and flags the running loader or builder. Results go out as
 * local broadcasts, and every status change is also written to shared preferences so readStatus
 * and the isX helpers can answer without reaching the service. The static last playlist passes
 * work between steps: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out.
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

import static com.selreria.wannaone.PlaylistStatus.*;

public class Audio361285_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; a playlist loaded by one run can be
     * expanded or saved by a later one, and getLastPlaylist and setLastPlaylist reach it from
     * outside.
     */
    private static Playlist lastPlaylist;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing shown resets it, so once set it stays true for this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader created by the latest load or save, so that CANCEL and onDestroy can reach
     * it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the builder created by the latest EXPAND, for the same reason as the loader.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the status; setStatus keeps it in step with the stored preference, and the
     * broadcasts read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio361285_PlaylistManager() {
        super("Audio361285_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the playlist stored
     * under the given file name. A maximum age of 0 accepts a playlist of any age.
     * @param c the context that sends the intent
     * @param playlistFilename the playlist's file name
     * @return the load intent
     */
    static Intent createLoadIntent(Context c, String playlistFilename) {
        Intent loadIntent = new Intent(
                "com.example.wannaone.Audio361285.PlaylistManager.action.LOAD", null, c,
                Audio361285_PlaylistManager.class);

        loadIntent.putExtra("com.example.wannaone.PlaylistManager.extra.FILENAME", playlistFilename);
        // A value of 0 replaces the 86400000 default that onHandleIntent would otherwise use, so a
        // load built from this intent skips the age check.
        loadIntent.putExtra("com.example.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Attempts to read a playlist from the named file.
     * @param playlistFilename the playlist's file name
     * @param maxAgeMillisecs the maximum allowable age of the loaded playlist,
     * based on its file's modification time. If not positive, any age is acceptable.
     * @return the loaded playlist, or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        // Stored in the field before loading starts so that a CANCEL arriving meanwhile can mark
        // this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        } else {
            long now = 0, age;
            try {
                Playlist playlist = null;
                now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // On cancel or failure null is returned and the status is left as the caller set
                // it; onHandleIntent then checks the loader itself to detect cancellation.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // Age is measured from the time taken just before loading. Example: now 10000,
                // timestamp 9000 and maximum 500 give age 1000 > 500, so STALE; a timestamp later
                // than now gives a negative age, also STALE; a maximum of 0 skips the check.
                age = now - loader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(FRESH);
                // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
            return null;
        }
    }

    /**
     * Returns the playlist manager status previously saved in the playlist manager's
     * shared preferences.
     * @param contextWrapper
     * @return the status, which could be {@link PlaylistStatus#UNKNOWN UNKNOWN}
     * if the status was never set.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        // Uses the same preferences file and STATUS key that setStatus writes, so any component
        // with a context can poll progress.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.example.wannaone.Audio361285.PlaylistManager", MODE_PRIVATE
        );
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // Enum.valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus name.
                status = PlaylistStatus.valueOf(
                        preferences.getString("STATUS", UNKNOWN.name())
                );
            }
        }
        return status;
    }

    /**
     * Returns the prefix of this service's action names.
     * @return the action prefix
     */
    public static String getActionPrefix() {
        return "com.example.wannaone.Audio361285.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Writes specified playlist to the specified file.
     * @param playlist
     * @param dataFileName
     */
    private void savePlaylist(Playlist playlist, String dataFileName) {
        // A missing playlist, or a null or empty file name, is reported as ERROR_SAVING, with the
        // name (possibly null) in the error broadcast.
        if (playlist == null || dataFileName == null || "".equals(dataFileName)) {
            setStatus(ERROR_SAVING);
            broadcastError(dataFileName, null);
        } else {
            setStatus(SAVING);
            // The loader field is reused for writing; while the status is SAVING, onDestroy leaves
            // it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, dataFileName);
                setStatus(SAVED);
                Intent saved = new Intent();
                saved.setAction("com.example.wannaone.Audio361285.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.example.wannaone.PlaylistManager.extra.FILENAME", dataFileName);
                // The success broadcast carries only the file name, not the playlist ID.
                broadcastManager.sendBroadcast(saved);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(dataFileName, null);
            }
        }
    }

    /**
     * Sets the status of this playlist manager and saves the status in this
     * service's shared preferences so that it can be read later.
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                "com.example.wannaone.Audio361285.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an ERROR action to other components, using this manager's
     * current status and the filename or playlist ID it was given, indicating the
     * filename or playlist ID of interest.
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.example.wannaone.Audio361285.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is read at send time, so callers must call setStatus before broadcastError.
        error.putExtra("com.example.wannaone.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            error.putExtra("com.example.wannaone.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            error.putExtra("com.example.wannaone.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(error);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both helpers report true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    // ==========================================================================
    // BEGIN SERVICE LIFECYCLE CODE BELOW
    // ==========================================================================

    /** Called when the service is first created. Only the broadcast manager
     * is obtained at this point. */
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast on the worker thread
        // finds this set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a load or build that is running or pending
        // is marked cancelled.
        if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so nothing is done.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.example.wannaone.Audio361285.PlaylistManager.action.LOAD".equals(action)) {  // ============ LOAD
            // LOADING is stored first so that pollers see progress even when the file name check
            // fails just after.
            setStatus(LOADING);
            String filename = intent.getStringExtra("com.example.wannaone.PlaylistManager.extra.FILENAME");
            // The default of 86400000 milliseconds (24 hours) applies only when the extra is
            // absent.
            long maxAgeMillisecs = intent.getLongExtra("com.example.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000);
            if (filename == null || "".equals(filename)) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                // This local shadows the static field; the static one is assigned only on success
                // below.
                Playlist lastPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation takes precedence over the result: even a loaded playlist is dropped
                // and CANCELLED_LOADING is broadcast.
                if (cancelled || loader != null && loader.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    // The broadcast status is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed without an exception.
                    if (lastPlaylist == null) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.wannaone.Audio361285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.wannaone.PlaylistManager.extra.STATUS", status.name());
                        errorIntent.putExtra("com.example.wannaone.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        Intent loaded = new Intent();
                        loaded.setAction("com.example.wannaone.Audio361285.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio361285_PlaylistManager.lastPlaylist = lastPlaylist;
                        loaded.putExtra("com.example.wannaone.PlaylistManager.extra.FILENAME", filename);
                        loaded.putExtra("com.example.wannaone.PlaylistManager.extra.PLAYLIST_ID", lastPlaylist.id);
                        broadcastManager.sendBroadcast(loaded);
                    }
                }
            }
        } else if ("com.example.wannaone.Audio361285.PlaylistManager.action.EXPAND".equals(action)) {  // ==== EXPAND
            setStatus(EXPANDING);
            // This reads the static playlist set by an earlier LOAD, EXPAND or setLastPlaylist; if
            // there is none, ERROR_EXPANDING is broadcast with no file name or ID.
            Playlist toExpand = lastPlaylist;
            Playlist expanded = null;
            if (toExpand == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {  // list wasn't null
                String sourceId = toExpand.id;
                Resources resources = null;
                // Each ID defaults to 0 and must name a string array, because getStringArray is
                // called on all four below.
                int filesResId = intent.getIntExtra("com.example.wannaone.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.example.wannaone.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descResId = intent.getIntExtra("com.example.wannaone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.example.wannaone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.example.wannaone.PlaylistManager.extra.FILENAME");
                boolean savePlaylist = false;
                // An empty name turns saving off, but a null name with the flag set leaves it on,
                // and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(
                        "com.example.wannaone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    savePlaylist = true;
                }
                // Cancellation is checked here before the build and again after it.
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                } else {
                    if (toExpand == null) {
                        // expanded stays null
                    } else {
                        resources = getResources();
                        if (resources == null) {
                            // expanded stays null
                        } else {
                            expander = new Playlist.PlaylistBuilder(sourceId,
                                    toExpand.name);
                            if (expander == null) {
                                // expanded stays null
                            } else {
                                // The four arrays go to addTracks in this order, and the source's
                                // location fields are copied so the expanded playlist keeps them.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions= resources.getStringArray(descResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                expander.sourceUri = toExpand.sourceUri;
                                expander.tracksFile = toExpand.tracksFile;
                                expander.cacheDir = toExpand.cacheDir;
                                expander.dataDir = toExpand.dataDir;
                                expanded = expander.addTracks(files, titles,
                                        descriptions, types).build();
                            }
                        }
                    }
                }
                // A builder cancelled during the build gives CANCELLED_EXPANDING even if a
                // playlist was returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                } else {
                    if (expanded == null) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    } else {
                        setStatus(EXPANDED);
                        // AudioService is passed the source playlist, before lastPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(toExpand);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.example.wannaone.Audio361285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expanded;
                            expandedIntent.putExtra("com.example.wannaone.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expanded, filename);
                        }
                    }
                }
            }
        } else if ("com.example.wannaone.Audio361285.PlaylistManager.action.SAVE".equals(action)) {  // ====== SAVE
            // SAVE writes whatever the static last playlist holds; if it is null, savePlaylist
            // reports ERROR_SAVING.
            setStatus(SAVING);
            String filename = intent.getStringExtra("com.example.wannaone.PlaylistManager.extra.FILENAME");
            Playlist toSave = lastPlaylist;
            savePlaylist(toSave, filename);
        } else if ("com.example.wannaone.Audio361285.PlaylistManager.action.CANCEL".equals(action)) {  // == CANCEL
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Sets this service's {@link #cancelled} field to true when it receives
     * an intent to cancel. Any loading or expanding in progress is cancelled.
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before the intent is
        // queued, so CANCEL takes effect while an earlier intent is still being handled.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.wannaone.Audio361285.PlaylistManager.action.CANCEL".equals(action)) {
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
        // The CANCEL intent is still passed to super, so it is queued and later reaches
        // onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
