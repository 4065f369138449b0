/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each stage is also persisted as a PlaylistStatus
 * in shared preferences, so other components can poll progress through the static helpers. A load
 * reads a file through PlaylistLoader, rejects it when it is older than a maximum age, and keeps
 * the result in the static currentPlaylist. Expand rebuilds that playlist with tracks from four
 * string-array resources and can then save it, so expand and save need a prior load or
 * setCurrentPlaylist. Cancel requests are acted on in onStartCommand on the main thread, where
 * they set a volatile flag and cancel the active loader or builder.
 */
package com.selreria.wannaone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.selreria.wannaone.Playlist.PlaylistBuilder;
import com.selreria.wannaone.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio397049_PlaylistManager extends IntentService {
   /**
    * Preferences file name shared by getStatus and setStatus; both must use the same name or
    * pollers would never see the status the worker writes.
    */
   private static final String PREFS_NAME_PREFIX =
         "com.example.wannaone.Audio397049.PlaylistManager";

   public static final String ACTION_LOAD =
         "com.selreria.wannaone.Audio397049.PlaylistManager.action.LOAD";
   public static final String ACTION_EXPAND =
         "com.selreria.wannaone.Audio397049.PlaylistManager.action.EXPAND";
   public static final String ACTION_SAVE =
         "com.selreria.wannaone.Audio397049.PlaylistManager.action.SAVE";
   public static final String ACTION_CANCEL =
         "com.selreria.wannaone.Audio397049.PlaylistManager.action.CANCEL";

   public static final String BROADCAST_PLAYLIST_LOADED =
         "com.selreria.wannaone.Audio397049.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED =
         "com.selreria.wannaone.Audio397049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED =
         "com.selreria.wannaone.Audio397049.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED =
         "com.selreria.wannaone.Audio397049.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR =
         "com.selreria.wannaone.Audio397049.PlaylistManager.broadcast.ERROR";

   public static final String EXTRA_MAX_AGE_MILLISECS =
         "com.selreria.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_FILENAME =
         "com.selreria.wannaone.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_FILES_RES_ID =
         "com.selreria.wannaone.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID =
         "com.selreria.wannaone.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID =
         "com.selreria.wannaone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID =
         "com.selreria.wannaone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING =
         "com.selreria.wannaone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_PLAYLIST_ID =
         "com.selreria.wannaone.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_STATUS =
         "com.selreria.wannaone.PlaylistManager.extra.STATUS";

   private static final String PREFKEY_STATUS = "STATUS";

   /**
    * 24 * 60 * 60 * 1000 = 86,400,000 ms, the maximum age used when a load intent carries no
    * max-age extra.
    */
   private static final long ONE_DAY_MILLISECS = (long) 1000 * 60 * 60 * 24;
   /**
    * Zero switches off the staleness check in loadPlaylist, because that check runs only for a
    * positive maximum age.
    */
   private static final long ZERO = 0;

   /**
    * Static so it outlives the service instance, which IntentService stops once its queue is
    * empty; callers reach it through getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;

   /**
    * These fields are volatile because the worker thread writes them while onStartCommand and
    * onDestroy read them on the main thread; status mirrors the persisted value, and
    * broadcastError reports it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile boolean cancelled;
   private volatile PlaylistLoader loader;
   private volatile PlaylistBuilder expander;
   private LocalBroadcastManager broadcaster;

   public Audio397049_PlaylistManager() {
      super("Audio397049_PlaylistManager");
   }

   /**
    * Builds an explicit load intent with a maximum age of zero, so the file is accepted however
    * old it is.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio397049_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, ZERO);
      return intent;
   }

   /**
    * Returns null on cancel, failure, staleness or an I/O exception; only a successful load sets
    * FRESH and notifies AudioService. For example, with a max age of 86,400,000 and a file
    * timestamp 90,000,000 ms before now, age exceeds the limit and the result is STALE with null.
    */
   private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
      Playlist playlist = null;

      loader = new PlaylistLoader();
      if (loader != null) {
         try {
            // The time is taken before load() runs, so age is measured from when the request
            // started rather than after a slow read.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // On cancel or failure the status is left as the LOADING set by onHandleIntent, which
            // then decides whether to report cancellation or a failed load.
            if (loader.isCancelled() || (loader.hasFailed())) {
               return playlist;
            }
            long age = now - loader.timestamp;
            // A negative age, meaning a timestamp later than now, is also treated as stale.
            if (maxAgeInMillisecs > 0
                  && (age < 0 || age > maxAgeInMillisecs)) {
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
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
    * Reads the persisted status, so it works without a running service; UNKNOWN is returned only
    * when no status was ever stored, and valueOf throws for a stored string that is not a constant
    * name.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences settings = context.getSharedPreferences(PREFS_NAME_PREFIX, 0);
      if (settings != null && settings.contains(PREFKEY_STATUS)) {
         status = PlaylistStatus.valueOf(
               settings.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * The ACTION_ and BROADCAST_ constants begin with this string; the EXTRA_ keys do not.
    */
   public static String getActionPrefix() {
      return "com.selreria.wannaone.Audio397049.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null or empty filename, or an IOException, ends in ERROR_SAVING and an error broadcast; the
    * return after the success broadcast keeps that path from also running.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && ! "".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         loader = new PlaylistLoader(playlist);
         if (loader == null) {
            return;
         }
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Uses commit rather than apply so the write finishes before returning, and a getStatus call
    * made right after sees the new value.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences settings = getSharedPreferences(PREFS_NAME_PREFIX, 0);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(PREFKEY_STATUS, status.name());
            editor.commit();
         }
      }
   }

   /**
    * Carries the current status name so receivers can tell which stage failed; the filename and id
    * extras are added only when they are non-null.
    */
   private void broadcastError(String filename, String id) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcast.putExtra(EXTRA_FILENAME, filename);
      }
      if (id != null) {
         broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
      }
      broadcaster.sendBroadcast(broadcast);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * This helper and the two below read the persisted status, not the instance field, so any
    * context can call them.
    */
   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // onCreate runs before any onHandleIntent call, so the broadcaster exists for every send.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While saving, the loader is left running so the write is not cut short; in any other state
      // a pending or running loader is marked cancelled.
      if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isPending() || loader.isRunning())) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null
            && (expander.isPending() || expander.isRunning())) {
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
         // LOADING is persisted before the filename is checked so pollers see work in progress at
         // once.
         setStatus(PlaylistStatus.LOADING);
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

         if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
         } else {
            Playlist loaded = loadPlaylist(filename, maxAgeInMillisecs);

            // Cancellation can arrive on the main thread while loading, so the flag, loader and
            // builder are all checked after the load returns; any one of them leads to
            // CANCELLED_LOADING.
            if (! cancelled
                  && (loader == null || ! loader.isCancelled())
                  && (   expander == null
                        || ! expander.isCancelled())) {
               if (loaded != null) {
                  if (loaded != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is replaced only by a load that succeeded and was not
                     // cancelled.
                     currentPlaylist = loaded;
                     broadcast.putExtra(EXTRA_FILENAME, filename);
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                     broadcaster.sendBroadcast(broadcast);
                  }
               } else {
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                  // the loader reported failure.
                  broadcast.putExtra(EXTRA_STATUS, status.name());
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  broadcaster.sendBroadcast(broadcast);
               }
            } else {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
         }
      } else if (ACTION_EXPAND.equals(action)) {
         setStatus(PlaylistStatus.EXPANDING);
         // Expansion works on the static current playlist; when there is none, the outer else
         // reports ERROR_EXPANDING with no id.
         Playlist loadedPlaylist = currentPlaylist;
         Playlist expandedPlaylist = null;
         if (loadedPlaylist != null) {
            String loadedPlaylistId = loadedPlaylist.id;
            // The four resource extras are required, since getStringArray throws
            // Resources.NotFoundException for id 0.
            int filesResId =
                  intent.getIntExtra(Audio397049_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId =
                  intent.getIntExtra(Audio397049_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId =
                  intent.getIntExtra(Audio397049_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId =
                  intent.getIntExtra(Audio397049_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving is done only when the flag is set and the filename is not empty; a null
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding =
                  !("".equals(filename))
                  && intent.getBooleanExtra(Audio397049_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, loadedPlaylist.id);
               return;
            } else if (loadedPlaylist != null) {
               Resources resources = getResources();
               if (resources != null) {
                  // The builder takes the loaded playlist's id and name, and its metadata is
                  // copied below.
                  expander = new PlaylistBuilder(
                        loadedPlaylist.id, loadedPlaylist.name);
                  if (expander != null) {
                     String[] fileArray = resources.getStringArray(filesResId);
                     String[] titleArray = resources.getStringArray(titlesResId);
                     String[] descriptionArray = resources.getStringArray(descriptionsResId);
                     String[] trackTypeArray = resources.getStringArray(trackTypesResId);

                     // Carry the loaded playlist's properties over to the expanded one
                     expander.description = loadedPlaylist.description;
                     expander.artwork = loadedPlaylist.artwork;
                     expander.author = loadedPlaylist.author;
                     expander.genre = loadedPlaylist.genre;
                     expandedPlaylist =
                           expander
                           .addTracks(fileArray, titleArray, descriptionArray, trackTypeArray)
                           .build();
                  }
               }
            }
            // Checked after build because a cancel can arrive while addTracks is running.
            if (expander != null && expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, loadedPlaylistId);
            } else if (expandedPlaylist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService is given the loaded playlist, before currentPlaylist is replaced by
               // the expanded one.
               AudioService.onPlaylistExpanded(loadedPlaylist);
               if (expandedPlaylist != null) {
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = expandedPlaylist;
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                  broadcaster.sendBroadcast(broadcast);
               }
               // The save runs after the EXPANDED broadcast, so receivers learn of the expansion
               // before the save result.
               if (saveAfterExpanding) {
                  savePlaylist(expandedPlaylist, filename);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, loadedPlaylistId);
            }
         } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
         }
      } else if (ACTION_SAVE.equals(action)) {
         setStatus(PlaylistStatus.SAVING);
         // savePlaylist sets SAVING again and handles a null current playlist or filename as
         // ERROR_SAVING.
         savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
         // Cancelling is handled in onStartCommand
      }
   }

   /**
    * Runs on the main thread even while the worker is busy, so a cancel takes effect at once
    * instead of waiting in the queue; the intent still goes to super and later reaches
    * onHandleIntent, whose CANCEL branch does nothing.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      final String action = intent != null ? intent.getAction() : null;
      if (action != null) {
         if (ACTION_CANCEL.equals(action)) {
            // Never reset in this class, so every later load or expand in this instance reports as
            // cancelled.
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            // Stopping the service also runs onDestroy, which repeats the loader and builder
            // cancellation.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
