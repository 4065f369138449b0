/*
 * Runs an Android service that keeps a map of audio downloads keyed by source URI, stores one such
 * map per cache file name, and reports every change as a local broadcast. Bound clients call the
 * AudioCache methods, and start intents reach onStartCommand; both change the current
 * AudioCacheMap directly or start worker services. FileDownloader fetches files, AudioCacheSaver
 * and AudioCacheLoader write and read maps, and AudioCacheUpdater records finished downloads in a
 * map that is not the current one. Four inner receivers take those workers' broadcasts and update
 * shared state: the current map, the static registry of maps by name, the loading, saving and
 * pending names, the active-download count that holds the foreground notification, and the change
 * and save times that decide whether a save is needed. The receivers are registered in onCreate
 * and removed in onDestroy, and calls that broadcast need onCreate to have run first, because the
 * broadcast manager is set there.
 */
package com.selreria.wannaone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.selreria.wannaone.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the AudioCache operations from the field cacheMap, which points at the map of the
 * selected cache file. Most accessors return a neutral value, such as an empty string, an empty
 * item or false, when that field is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCache {

    // region AudioCache Interface API

    // callbacks to track state of the loaded/cache
    private StatusListener listener;

    /**
     * Set the current cache item's status to DOWNLOADING, DOWNLOADED, READY, etc.
     */
    public final void setStatus(String key, CacheState state) {
        // The map carries this service's statusListener, attached in onCreate and switchCache, so
        // a status change it reports is stamped in lastChangedTime and broadcast; with the map
        // released the call does nothing.
        if (this.cacheMap != null) this.cacheMap.setStatus(key, state);
    }

    /**
     * Set the current cache item's download completion status.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        // Records whether the file for key is complete; like the other accessors here, it does
        // nothing once onDestroy has released the map.
        if (this.cacheMap != null) this.cacheMap.setDownloaded(key, downloaded);
    }

    /**
     * Get the full filesystem path to where the current cache item/download is.
     */
    public final String getFilePath(String key) {
        // Returns the path the map stored for key, which download() sets through setPath before
        // the downloader starts; an empty string stands for no map.
        return (this.cacheMap != null) ? this.cacheMap.getPath(key) : "";
    }

    /**
     * Get the cache item of the key, or an empty item if there is no cache map.
     */
    public final CacheItem getItem(String key) {
        // CacheItem.empty() spares callers a null check after the map has been released.
        return (this.cacheMap != null) ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * Set the download progress of the cache item.
     */
    public final void setProgress(String key, int percent) {
        // The percent is passed to the map unchanged; no range check happens here.
        if (this.cacheMap != null) this.cacheMap.setProgress(key, percent);
    }

    public final boolean hasEntry(String key) {
        // Asks whether the map holds any record for key, whatever its state; the downloader
        // receiver uses the same check to accept replies for keys of the current map.
        return (this.cacheMap != null) ? this.cacheMap.hasEntry(key) : false;
    }

    public final boolean isInCache(String key) {
        // Unlike hasEntry, this asks the map whether the key counts as cached; download() and
        // deleteCachedFile() rely on this check before they touch the file.
        return (this.cacheMap != null) ? this.cacheMap.isCached(key) : false;
    }

    public final boolean queueDownload(String key) {
        // Queues without overwrite or autoplay and returns what download() returns, so the result
        // is also true for a key already pending or already on disk.
        return download(key, false, false, null);
    }

    /**
     * Returns false only when there is nothing to act on: no map, an empty key, caching switched
     * off, or a key that is not cached. Otherwise it returns true, even though the deletion
     * finishes later in FileDeleteTask and its outcome arrives only as a DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        // is the item in the cache at all?
        if (null == this.cacheMap || (null == key || 0 >= key.length()) ||
            !CacheSettings.isCachingEnabled() || !this.cacheMap.isCached(key)) return false;

        // translate the key to the full filesystem path
        final String path = this.cacheMap.getPath(key);
        // A cached entry with no stored path has no file to remove, so the call counts as done and
        // the entry is left as it is.
        if (path == null || path.length() <= 0) return true;
        // The file is already gone from disk, so the entry is reset at once to not downloaded and
        // READY, to be fetched again, and neither the task nor a broadcast is used.
        if (!(new File(path)).exists()) {
            this.cacheMap.setDownloaded(key, false);
            this.cacheMap.setStatus(key, CacheState.READY);
            return true;
        }

        // Deletion runs in a task off the calling thread; the entry is reset only after the file
        // was actually deleted, in this map even if the service is destroyed by then.
        final AudioCacheMap map = this.cacheMap;
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean deleted) {
                if (deleted) {
                    map.setDownloaded(key, false);
                    map.setStatus(key, CacheState.READY);
                    // DELETED carries the key and the removed path in the same extras that
                    // DOWNLOADED uses for the downloaded path.
                    broadcastDeleted(key, path);
                } else {
                    // On failure the entry keeps its downloaded flag and status; only an ERROR
                    // broadcast goes out, with the path in its message.
                    broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(path);

        return true;
    }

    /**
     * Asks AudioCacheLoader to read the map file named key with the merge flag set.
     * AudioCacheLoaderReceiver folds the LOADED reply into the current map, deletes the file and
     * marks the name not found. Names already marked not found are skipped, and so is the current
     * file name, so this path never merges the current map into itself.
     */
    public final void mergeAndDelete(String key) {
        if (key.length() > 0 && !this.isNotFound(key) &&
            // only merge&delete if it's other than the loaded one
            key.equals(this.currentFileName) == false)
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, key);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            this.startService(intent);
        }
    }

    /**
     * Stores one flag per name in this service's private preferences under the prefix plus the
     * name; for example, the name mycache gives notfound_mycache. apply() writes the change
     * asynchronously. The method is static so the loader receiver can call it with the service as
     * context.
     */
    private static void markNotFound(Context context, String key) {
        if (null == key || key.length() <= 0) return;
        SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = (settings != null) ? settings.edit() : null;
        if (editor != null) {
            editor.putBoolean(PREF_NOT_FOUND_ID_PREFIX + key, true);
            editor.apply();
        }
    }

    /**
     * Reads the flag that markNotFound set; a null or empty name is never reported as not found.
     */
    private boolean isNotFound(String key) {
        if (key == null || key.length() <= 0) return false;
        SharedPreferences settings = this.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return (settings != null) ? settings.getBoolean(PREF_NOT_FOUND_ID_PREFIX + key, false) : false;
    }

    /**
     * Request to cancel a queued or running download of the given key.
     */
    public final void cancelDownload(String key) {
        if (null == this.cacheMap || null == key || key.length() <= 0) return;

        CacheState status = this.cacheMap.getStatus(key);
        // Only QUEUED or DOWNLOADING items have a downloader job to stop; for any other status the
        // call has no effect.
        if (status != CacheState.QUEUED && status != CacheState.DOWNLOADING) return;

        // The cancel request goes to FileDownloader as a service intent; its CANCELLED reply later
        // sets the CANCELLED status and lowers the active count in FileDownloaderReceiver.
        Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
                getApplicationContext(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        // The current cache file name travels with the request so the reply can be matched to the
        // current map.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);

        this.startService(intent);
    }

    /**
     * Also used as the name of the preferences file that holds the not-found flags.
     */
    private static final String TAG = "AudioCacheService";
    private static final String PREF_NOT_FOUND_ID_PREFIX = "notfound_";
    /**
     * Id of the channel that onCreate creates on API 26 and later, and that the download
     * notification builder uses.
     */
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Accept header handed to FileDownloader with every download.
     */
    private static final String AUDIO_CONTENT_HEADER_ACCEPT = "audio/*";

    /**
     * Read by ACTION_SAVE_CACHE: when it is true, the save happens only if isModified() returns
     * true.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.selreria.wannaone.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FILENAME = "com.selreria.wannaone.extra.FILENAME";

    /**
     * Local broadcasts this service sends, each with CATEGORY_DEFAULT. The key is in EXTRA_FILE
     * for status changes and errors, in EXTRA_FILENAME for saved, loaded and cancelled, and in
     * EXTRA_FROM_URI for download and delete events.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.selreria.wannaone.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS = "com.selreria.wannaone.extra.STATUS";
    public static final String EXTRA_FILE = "com.selreria.wannaone.extra.FILE";
    public static final String BROADCAST_CANCELLED = "com.selreria.wannaone.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.selreria.wannaone.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.selreria.wannaone.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.selreria.wannaone.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED = "com.selreria.wannaone.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.selreria.wannaone.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.selreria.wannaone.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.selreria.wannaone.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String EXTRA_FROM_URI = "com.selreria.wannaone.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.selreria.wannaone.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.selreria.wannaone.extra.ERROR_MESSAGE";


    /**
     * Set by mergeAndDelete on intents to AudioCacheLoader and read back from the loader's
     * replies, to tell a merge load from a normal one.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.selreria.wannaone.extra.MERGE_AND_DELETE";

    /**
     * Start-command actions handled in onStartCommand; ACTION_START and ACTION_SET_ITEM do nothing
     * beyond starting the service.
     */
    public static final String ACTION_START = "com.selreria.wannaone.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.selreria.wannaone.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.selreria.wannaone.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.selreria.wannaone.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.selreria.wannaone.AudioCache.action.DOWNLOAD";
    public static final String EXTRA_OVERWRITE = "com.selreria.wannaone.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.selreria.wannaone.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.selreria.wannaone.extra.AUTOPLAY_INTENT";
    private static final String ACTION_DELETE = "com.selreria.wannaone.AudioCache.action.DELETE";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.selreria.wannaone.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.selreria.wannaone.extra.KEY";
    private static final String EXTRA_PATH = "com.selreria.wannaone.extra.PATH";
    private static final String EXTRA_TIMESTAMP = "com.selreria.wannaone.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.selreria.wannaone.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.selreria.wannaone.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.selreria.wannaone.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.selreria.wannaone.extra.TOTAL_BYTES";

    /**
     * Sent to FileDownloader by cancelDownload.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.selreria.wannaone.FileDownloader.action.CANCEL";
    /**
     * Broadcasts from FileDownloader, all handled by FileDownloaderReceiver.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.selreria.wannaone.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.selreria.wannaone.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.selreria.wannaone.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.selreria.wannaone.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.selreria.wannaone.FileDownloader.broadcast.ERROR";

    /**
     * Broadcasts from AudioCacheSaver, handled by AudioCacheSaverReceiver.
     */
    private static final String SAVER_BROADCAST_SAVED = "com.selreria.wannaone.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.selreria.wannaone.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.selreria.wannaone.AudioCacheSaver.broadcast.ERROR";

    /**
     * Broadcasts from AudioCacheLoader, handled by AudioCacheLoaderReceiver.
     */
    private static final String LOADER_BROADCAST_LOADED = "com.selreria.wannaone.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.selreria.wannaone.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.selreria.wannaone.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.selreria.wannaone.AudioCacheLoader.broadcast.ERROR";

    /**
     * Sent to AudioCacheUpdater for finished downloads whose map is not the current one; the three
     * broadcasts after it come back to AudioCacheUpdaterReceiver.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.selreria.wannaone.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED = "com.selreria.wannaone.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.selreria.wannaone.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.selreria.wannaone.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Keeps a map in the static registry under its cache file name, or removes the name when
     * cacheMap is null; empty names are ignored. ConcurrentHashMap does not accept null values, so
     * a null map is turned into a removal.
     */
    public static void putCacheMap(String key, AudioCacheMap cacheMap) {
        if (key == null || key.length() <= 0) return;
        if (AudioCacheService.cacheMaps == null) {
            AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
        }
        if (AudioCacheService.cacheMaps != null) {
            if (cacheMap != null) AudioCacheService.cacheMaps.put(key, cacheMap);
            else AudioCacheService.cacheMaps.remove(key);
        }
    }

    /**
     * Looks up a map by file name; the result is null for an empty name, before the first put, or
     * for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String key) {
        return (key != null && key.length() > 0 && AudioCacheService.cacheMaps != null) ?
            AudioCacheService.cacheMaps.get(key) : null;
    }

    /**
     * Shared by every instance in the process and keyed by cache file name. startSaver puts a map
     * here before it passes only the name to AudioCacheSaver, and maps stay here after this
     * service is destroyed.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the file AudioCacheLoader is reading, or empty; while it is set, startLoader will
     * not start a second load of the same name.
     */
    private String loadingFileName;
    /**
     * Name of the file AudioCacheSaver is writing, or empty; while it is set, startSaver will not
     * start a second save of the same name.
     */
    private String savingFileName;
    /**
     * Name of the cache file whose map is in cacheMap; empty until selectCache runs, and empty is
     * what lets the first selection carry the map over.
     */
    private String currentFileName = "";
    /**
     * Name of a load that waits for a save to end; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR.
     */
    private String nextFileName = "";

    /**
     * Given to every map this service owns, so deletions done by a map produce the same DELETED or
     * ERROR broadcasts as deleteCachedFile.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * The statusListener field is declared further down and is still null when this initializer
     * runs, so onCreate attaches it to the map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Builds the download notification once and then reuses it. download() sets empty text before
     * each build, and the progress handler sets the file name and progress. The ongoing and
     * alert-once flags keep the notification from being swiped away or sounding on every update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        return null != this.notificationBuilder ? this.notificationBuilder :
            (this.notificationBuilder =
            new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false)
    );}

    @Override
    public final void selectCache(String key) {
        if (key.length() <= 0) return; // no cache for an empty name

        if (this.cacheMap != null) {
            if (key.equals(this.currentFileName)) return; // no change, no reload needed

            // nothing selected yet: carry the current map over to the requested one
            if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                this.switchCache(key, true);
                return;
            }

            // keep the current cache map in memory and save it to its file
            AudioCacheService.putCacheMap(this.currentFileName, this.cacheMap);
            this.saveCache(this.currentFileName);
        }

        // switch `this.cacheMap` to the requested cache map, requesting the loader if needed
        this.switchCache(key, false);
    }

    /**
     * Points cacheMap at the map for key and makes key the current name. A map already in the
     * registry gets this service's listeners and replaces the current one; when
     * transferStatusListener is set, merge is first called on it with the current map. A name with
     * no map in memory gets a fresh map, or the current map itself when transferring; that map is
     * registered under key while the loader is asked to read the file.
     */
    private void switchCache(String key, boolean transferStatusListener) {
        AudioCacheMap cacheMap = key != null ? AudioCacheService.getCacheMap(key) : null;
        if (cacheMap == null) {
            // No map in memory for this key: an empty map, or the carried-over current one, takes
            // its place right away and is filled by the loader; its LOADED broadcast is handled in
            // AudioCacheLoaderReceiver.
            if (!transferStatusListener || this.cacheMap == null) this.cacheMap = new AudioCacheMap(this.deleteListener);
            // The listener is set in both cases, so changes on a reused map and on a new map are
            // stamped and broadcast alike.
            this.cacheMap.statusListener = this.statusListener;
            AudioCacheService.putCacheMap(key, this.cacheMap);
            this.startLoader(key);
        } else {
            if (cacheMap != null) {
                // Both listeners are attached again because onDestroy clears them on the map it
                // held, and that map can still be in the registry.
                cacheMap.deleteListener = deleteListener;
                cacheMap.statusListener = statusListener;
                if (     transferStatusListener
                    &&   this.cacheMap != null
                    &&   cacheMap != this.cacheMap
                ) {
                    // The identity check keeps a map from being merged into itself when the
                    // registry already holds the current map under key.
                    cacheMap.merge(this.cacheMap);
                }
                this.cacheMap = cacheMap;
            }
        }
        // Set in both branches, so AudioCacheLoaderReceiver recognizes the loader's reply for key
        // as belonging to the current file.
        this.currentFileName = key;
    }

    private boolean isModified() {
        // True when a status change, a load or a merge came after the last successful save. Both
        // times start at 0, so a fresh service counts as unmodified.
        return this.lastChangedTime > this.lastSavedTime;
    }

    /**
     * Stamped only by AudioCacheSaverReceiver when SAVED arrives for the name being saved.
     */
    private long lastSavedTime;
    /**
     * Stamped on every status change and whenever a loaded or merged map is applied.
     */
    private long lastChangedTime;

    /**
     * Attached to every map this service owns. Each change updates lastChangedTime, so a later
     * saveIfChanged writes the map, and is then sent as a STATUS_CHANGE broadcast and passed to
     * the outside listener.
     */
    private AudioCache.StatusListener statusListener = new AudioCache.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState state) {
            lastChangedTime = System.currentTimeMillis();

            broadcastStatusChange(key, state);
            if (listener != null) listener.onStatusChanged(key, state);
        }
    };

    /**
     * Sends the status by its enum name, such as READY, and the key in EXTRA_FILE through the
     * local broadcast manager, so only receivers inside this app see it.
     */
    private void broadcastStatusChange(String filename, CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the current cache map to the file of the given name.
     */
    private void saveCache(String filename) {
        // Goes through startSaver, which ignores an empty name and a save of a name that is
        // already being saved.
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * Registers the map under key before starting AudioCacheSaver with only the name, so the saver
     * can find the map in the registry. savingFileName blocks a second save of the same name until
     * the saver reports back. The saver is started as a foreground service, which on API 26 and
     * later must call startForeground soon after it starts.
     */
    private void startSaver(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0 && cacheMap != null && !key.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(key, cacheMap);
            intent.putExtra(EXTRA_FILENAME, key);
            this.savingFileName = key;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(String key) {
        // Starts AudioCacheLoader unless that name is already loading; the loader receiver clears
        // loadingFileName when the load ends.
        if (key != null && key.length() > 0 && !key.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, key);
            this.loadingFileName = key;
            this.startService(intent);
            // Without this, the saver receiver would start the same load a second time once the
            // save ends.
            if (key.equals(this.nextFileName)) { // the pending load is being done now
                this.nextFileName = "";
            }
        }
    }

    /**
     * Tells clients that the saver finished; the name is in EXTRA_FILENAME.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both after a normal load of the current file and after a merge load, with nothing in
     * the intent to tell the two apart.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic ERROR with an empty file name and no message; used for failed loads and saves and
     * for download errors that have no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the current name only when isModified() is true. startSaver
     * skips an empty current name, so nothing is saved before selectCache has run.
     */
    private void saveIfChanged() {
        if (this.isModified()) {
            final long now = System.currentTimeMillis();

            this.startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Puts the key in EXTRA_FROM_URI and the local file in EXTRA_TO_PATH, the same pair the
     * downloader was started with.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by deleteCachedFile's task and by the map's delete listener.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError(), this ERROR names the key in EXTRA_FILE and carries a readable
     * message.
     */
    final void broadcastFileError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, key);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keys queued or running in FileDownloader. The receivers set the field back to null once the
     * last key is removed. ArraySet keeps each key once, so adding a key again does not change the
     * set.
     */
    private Set<String> pendingDownloads;

    /**
     * The set is created on first use.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * download() returns early for a key found here, so a key is not queued twice until its
     * DOWNLOADED, CANCELLED or ERROR reply removes it.
     */
    final boolean isPendingDownload(String key) {
        return      this.pendingDownloads != null
            &&      key != null
            && this.pendingDownloads.contains(key);
    }

    /**
     * Queues fromUri for download into the current map. It returns true when the download is
     * queued, already pending or already on disk, and false when there is no map, the key is
     * empty, or caching is disabled.
     */
    public final boolean download(String fromUri,
                                  boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        // is this key already queued for download? report it done
        if (this.isPendingDownload(fromUri)) return true;

        // without a cache map or a key there is nothing to download
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;

        // check if a file was already downloaded or in the cache
        // unless the caller requests to overwrite it with a redownload
        if (!overwrite && this.cacheMap.isCached(fromUri)) {
            // the existing (local) file path for the cached media item
            final String path = this.cacheMap.getPath(fromUri);
            // A cached entry whose file has been removed from disk falls through here and is
            // downloaded again.
            if ((new File(path)).exists()) {
                // mark it ready and report it already in the cache
                this.cacheMap.setStatus(fromUri, CacheState.READY);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, path);
                this.broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        // don't download if the cache is disabled
        if (!CacheSettings.isCachingEnabled()) return false;

        // enter this service in the foreground
        Notification notification = this.getNotificationBuilder()
            .setContentText("") // changes with the download progress
            .build();

        // Every download that is queued is counted and puts the service in the foreground. The
        // receivers count down on downloaded, cancelled or error, and at zero save the map if
        // changed and leave the foreground.
        this.activeDownloads++;
        // Every download calls startForeground with the same id that the progress updates use, so
        // one notification serves all downloads.
        this.startForeground(R.id.audio_download_notification, notification);

        // mark the download as queued
        this.cacheMap.setStatus(fromUri, CacheState.QUEUED);

        // ensure the directory exists before downloading the file
        (new File(this.cacheMap.getDirectory())).mkdirs();
    
        // determine the local filesystem path for the file when it's fully downloaded
        final String pathname = this.cacheMap.generatePath(fromUri);
        this.cacheMap.setPath(fromUri, pathname); // set the path now, before download starts

        // queue the download by starting the downloader service
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, this.cacheMap.getPath(fromUri));
        intent.putExtra(EXTRA_ACCEPT_HEADER, AUDIO_CONTENT_HEADER_ACCEPT);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The downloader echoes this name in its broadcasts; FileDownloaderReceiver compares it
        // with currentFileName to tell whether a reply belongs to the map now in use.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        // The PendingIntent travels with the download and is sent by a receiver once the file is
        // complete and autoplay is set.
        if (autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

        // the downloader doesn't overwrite an existing file
        intent.putExtra(EXTRA_OVERWRITE, false);

        // download audio files, reject HTML responses such as error pages
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

        this.startService(intent);

        // remember this download being queued for error/cancel/completed status
        this.addPendingDownload(fromUri);
        // Added after the downloader has been started; the DOWNLOADING broadcast adds the key
        // again, and the set ignores the duplicate.
        return true;
    }

    /**
     * Handles AudioCacheLoader replies. A LOADED reply is either a merge load started by
     * mergeAndDelete, or a normal load that is applied only while its name is still the current
     * file. Cancelled, not-found and error replies clear loadingFileName only when they match the
     * name being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // merge the loaded cache map into the current one, delete its file
                        // and mark it as not found so it won't be merged more than once

                        boolean merged = false;

                        AudioCacheService service = AudioCacheService.this;
                        // Excluding the current file name keeps the current map from being merged
                        // into itself and its own file from being deleted.
                        if (key != null && key.length() > 0 && !key.equals(service.currentFileName)) {
                            // A null result means the registry has no map under that name, so
                            // nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(key);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = service.deleteListener;
                                cacheMap.statusListener = service.statusListener;
                                if (cacheMap != service.cacheMap && service.cacheMap != null) {
                                    // merge is called on the loaded map with the current map as
                                    // its argument, and the loaded map then takes the current
                                    // map's place.
                                    cacheMap.merge(service.cacheMap);
                                }
                                service.cacheMap = cacheMap;

                                // Registered under the current name, so the next save writes the
                                // merged map to the current file.
                                putCacheMap(service.currentFileName, service.cacheMap);
                                // getFileStreamPath resolves key as a file inside the app's
                                // private files directory.
                                File file = service.getFileStreamPath(key);
                                String path = file.getAbsolutePath();
                                // The delete runs in FileDeleteTask and its result is not used;
                                // the not-found flag below is what stops a second merge.
                                if (file.exists()) {
                                    // delete the merged file
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {}
                                    }).execute(path);
                                }
                                // The name is marked even when its file was already gone, so
                                // mergeAndDelete skips it from now on.
                                markNotFound(service, key);
                                if (key != null && key.length() > 0) {
                                    // drop the merged cache map from memory
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(key);
                                    }
                                }
                                merged = true;
                            }
                        }

                        // inform listeners that merging and deleting the file has been completed, too
                        if (merged) {
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // merged map.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else {
                        // Only a load of the name that is still current is applied; a load that
                        // finishes after another file was selected is ignored.
                        if (key.equals(currentFileName)) {
                            // With transfer set, switchCache takes the loaded map from the
                            // registry and merges the map used during the load into it.
                            switchCache(key, true);
                            if (key.equals(nextFileName)) {
                                nextFileName = "";
                            }
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                            // Cleared last, after the map is applied, so a later load of the same
                            // name can start again.
                            loadingFileName = "";
                        }
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service is waiting for is reported; other cancel replies are
                // ignored.
                if (key != null && key.equals(loadingFileName)) {
                    broadcastCancelled(key);
                    loadingFileName = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                // A merge source that no longer exists is marked, so mergeAndDelete stops asking
                // for it; no error is reported for it.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, key);
                } else {
                    if (key != null && key.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads stay silent; only the normal load being waited for
                // reports ERROR.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (key != null && key.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheSaver replies for the name in savingFileName. Whatever the outcome, the
     * guard is cleared and a load waiting in nextFileName is started next, while only SAVED moves
     * lastSavedTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                // A reply for a name that is not being saved is ignored, so an old reply cannot
                // clear the guard of a newer save.
                if (key == null || !key.equals(savingFileName)) {
                    return;
                }

                // Once this time is past lastChangedTime, isModified() returns false and
                // saveIfChanged skips the next save.
                lastSavedTime = System.currentTimeMillis();
                broadcastSaved(key);
                savingFileName = "";

                // load the cache map that waited for this save
                if (nextFileName != null && nextFileName.length() > 0) {
                    startLoader(nextFileName);
                    nextFileName = "";
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key == null || !key.equals(savingFileName)) {
                    return;
                }

                broadcastCancelled(key);
                savingFileName = "";
                if (nextFileName != null && nextFileName.length() > 0) {
                    startLoader(nextFileName);
                    nextFileName = "";
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key == null || !key.equals(savingFileName)) {
                    return;
                }

                broadcastError();
                savingFileName = "";
                if (nextFileName != null && nextFileName.length() > 0) {
                    startLoader(nextFileName);
                    nextFileName = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A reply applies to the current map when its cache file
     * name is the current one or the current map has an entry for the key; a DOWNLOADED reply for
     * another map is also passed to AudioCacheUpdater. DOWNLOADED, CANCELLED and ERROR each remove
     * the key from the pending set and, when it counted, lower activeDownloads; at zero the map is
     * saved if it changed and the foreground notification is removed.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Compares the cache file name the download was queued for, as echoed by the
            // downloader, with the one selected now.
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);

            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // The key must belong to the current map, by file name or by entry, before its
                // status is touched.
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.hasEntry(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(key, CacheState.DOWNLOADING);
                    // Adding the key again is harmless, because the set keeps each key once.
                    addPendingDownload(key);

                    // forward the downloader's broadcast, so listeners know
                    // which file is being downloaded
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, key);
                    broadcast.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.hasEntry(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // The entry is marked complete and DOWNLOADED before the autoplay intent is
                    // sent, so whatever that intent starts finds the entry finished.
                    cacheMap.setDownloaded(key, true);
                    cacheMap.setStatus(key, CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent playPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playPendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as done.
                                playPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // Read before the key is removed below, because isPendingDownload would return
                    // false afterwards.
                    boolean isPending = isCurrent || isPendingDownload(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);
                    // Only counted downloads lower the count, and it is held at 0. For example,
                    // two queued downloads give 2; the first DOWNLOADED gives 1, and the second
                    // gives 0, which saves the map and leaves the foreground.
                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            // Passing true also removes the progress notification.
                            stopForeground(true);
                        }
                    }
                }

                // a download for another cache map: let the updater record it in that map
                if (!isCurrent) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Without a cache file name, a key and a path, the updater could not place the
                    // entry, so nothing is sent.
                    if ((cacheFileName == null || cacheFileName.isEmpty()) ||
                        (key == null || key.isEmpty()) ||
                        (toPath == null || toPath.isEmpty())) {
                        return;
                    }

                    Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    // The downloader's extras are copied first, so the autoplay flag and intent
                    // reach the updater; the explicit extras put after them take precedence.
                    if (intent != null) updaterIntent.putExtras(intent.getExtras());
                    updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
                    updaterIntent.putExtra(EXTRA_KEY, key);
                    updaterIntent.putExtra(EXTRA_PATH, toPath);
                    // The updater is started with startForegroundService, so on API 26 and later
                    // it has to call startForeground itself.
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }

            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.hasEntry(key))) {
                    // Missing byte counts default to 0.
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String filename = "";
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // The notification shows only the last path segment; for example,
                    // /data/files/audio_cache/a.mp3 gives a.mp3, and a path with no separator is
                    // shown whole.
                    if (path != null) {
                        filename = path;
                        int index = path.lastIndexOf('/');
                        if (index < 0) index = path.lastIndexOf('\\');
                        if (index >= 0) filename = filename.substring(index + 1);
                    }

                    // setProgress takes int values for maximum and progress, so the long byte
                    // counts are cast.
                    Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                    // Calling notify with the id passed to startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // Cancelled downloads are also accepted for keys that are only in the pending set,
                // so a key queued for another map is still counted down.
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.hasEntry(key) || isPendingDownload(key))) {
                    // The status is set only when the key belongs to the current map, by file name
                    // or by entry.
                    if (isCurrent || cacheMap.hasEntry(key)) cacheMap.setStatus(key, CacheState.CANCELLED);

                    boolean isPending = isCurrent || isPendingDownload(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.hasEntry(key) || isPendingDownload(key))) {
                    if (isCurrent || cacheMap.hasEntry(key)) cacheMap.setStatus(key, CacheState.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A message from the downloader is forwarded together with the key; without
                    // one, only the generic ERROR goes out, with no key.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILE, key);
                        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    boolean isPending = isCurrent || isPendingDownload(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in a map other than the current
     * one. Only keys still in the pending set lower activeDownloads. SAVED sends DOWNLOADED and
     * the autoplay intent whether or not the key is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    // Here the autoplay intent passed along from the downloader is sent once the
                    // other map has recorded the file.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // A key still pending here was not counted down by FileDownloaderReceiver,
                    // which skips keys outside the current map, so it is counted down now.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        // A key that is no longer pending still gets its DOWNLOADED broadcast, and
                        // the count is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Cancel and error replies from the updater only release the pending key and
                    // the count; no status change or broadcast is sent.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // endregion

    // region Service and Receiver

    LocalBroadcastManager broadcastManager;
    /**
     * Used to update the foreground notification as progress arrives.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every download.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of queued downloads that have not finished; while it is above 0, the service holds
     * its foreground notification.
     */
    private int activeDownloads;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and set to null in onDestroy, so each one is registered once per instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    // binding
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stores the audio_cache folder inside the app's private files directory as the static
        // AudioCacheMap directory, before any download can run.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)
        this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // notification channels are new in API level 26 (Android O).
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance keeps the notification silent; the channel is also hidden on the lock
            // screen and shows no badge, lights or vibration.
            NotificationChannel channel = new NotificationChannel(
                AUDIO_CACHE_NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared EMPTY map, is replaced by a new one, so status changes are
        // not written into the shared EMPTY instance.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) this.cacheMap = new AudioCacheMap(this.deleteListener);
        this.cacheMap.statusListener = this.statusListener;

        if (this.downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                // Registered with the local broadcast manager, so only broadcasts sent inside this
                // app reach it.
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            final IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Because START_NOT_STICKY is returned below, the system does not restart this service
        // with a null intent after killing it.
        final String action = intent.getAction();

        if (ACTION_START.equals(action)) {
            // only starts the service
        } else if (ACTION_SAVE_CACHE.equals(action)) {
            String key = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to the current file name; for example, ACTION_SAVE_CACHE
            // without the extra after selectCache("a") saves "a".
            if ((key == null || key.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                key = this.currentFileName;
            }

            // With the flag unset, the save always starts, subject to startSaver's checks.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || this.isModified()) {
                this.saveCache(key);
            }
        } else if (ACTION_LOAD_CACHE.equals(action)) {
            String key = intent.getStringExtra(EXTRA_FILENAME);
            if ((key == null || key.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                key = this.currentFileName;
            }
            // The loader's LOADED reply is applied only if this name is still the current one.
            this.startLoader(key);
        } else if (ACTION_SET_ITEM.equals(action)) {
            // nothing to do
        } else if (ACTION_DOWNLOAD.equals(action)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            // The result of download() is not reported back to the sender.
            this.download(key, overwrite, autoplay, autoplayIntent);
        } else if (ACTION_DELETE.equals(action)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // The deletion runs asynchronously, and its outcome arrives as a DELETED or ERROR
            // broadcast.
            this.deleteCachedFile(key);
        }

        // don't restart the service if it gets killed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so worker replies no longer change this instance's state
        // while it shuts down.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Starts a final save if anything changed since the last one; savingFileName was cleared
        // above, so a save of the same name still in progress does not block it, and its reply
        // finds no receiver here.
        this.saveIfChanged();

        if (this.cacheMap != null) {
            // The map can stay in the static registry after this service is gone, so its listeners
            // are detached here; switchCache attaches them again when the map is reused.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        // From here on, the accessors return their neutral values.
        this.cacheMap = null; // release the map
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // endregion
}
