/*
 * Runs a screen that lists the tracks of one playlist and drives playback through a bound
 * AudioService, with play, pause, previous and next buttons, a seek bar, a blinking time while
 * paused, and shuffle and repeat indicators. The playlist is either built directly from resource
 * arrays or obtained through the Audio397051_PlaylistManager service, which loads, expands or
 * saves a JSON file and answers with local broadcasts while passing the playlist itself through a
 * static shared slot. onStart binds the audio and cache services and registers the receivers, and
 * onStop saves, cancels, unbinds and unregisters them. Once both services are connected, a
 * background CacheSyncTask reconciles each row's cache state. A per-track context menu sets a
 * track as a ringtone, notification or alarm sound after the needed permissions are granted,
 * shares it, or shows a track-info dialog filled from file tags or stream metadata.
 */
package com.selreria.wannaone;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons, and as the row-click and context-menu
 * listener of the AudioListAdapter that refreshTrackList builds with this activity passed in.
 */
public class Audio397051 extends AndromoActivity implements View.OnClickListener,
  AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  private static boolean enabled = true;

  /**
   * Shared by every instance of the activity; isParentReachable uses it to ask whether the
   * "material" theme is supported.
   */
  private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

  ///////////////////////////
  //  Inner Classes
  ///////////////////////////

  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by startCacheSync before execute. doInBackground reads the activity's playlist and both
     * services through it on a worker thread, and onPostExecute reaches the list adapter through
     * it on the main thread.
     */
    Audio397051 owner;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Set by every branch that writes to the cache service, so onPostExecute redraws the list
      // only when a row could look different.
      boolean updated = false;
      // Without a bound cache service there are no entries to reconcile, so the task returns false
      // and the list is not redrawn.
      if ((owner.playlist != null) && (owner.cacheService != null))
      {
        // Get global cache settings
        boolean cachingEnabled = CacheSettings.isCachingEnabled();
        // Both settings are read once per run, so a settings change made while the loop is running
        // only takes effect on the next sync.
        boolean downloadingEnabled = CacheSettings.isAutoDownloadEnabled();

        // With the audio service bound, the loop also corrects the playing and streaming states.
        // The else branch below only checks downloaded files against the disk.
        if (owner.audioService != null)
        {
          // If we're currently playing this playlist, get the current song
          final boolean playingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
          // When another playlist is playing, a placeholder item stands in for the current song.
          // isCurrentSong is only acted on together with playingPlaylist, so the placeholder's
          // comparison result makes no difference in that case.
          AudioItem currentSong = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

          int numTracks = owner.playlist.size();
          // The cancel check runs before each track, so a cancelled task can leave the later
          // tracks unreconciled until the next sync.
          for (int i = 0; (i < numTracks) && (!isCancelled()); i++)
          {
            AudioItem song = owner.playlist.getItem(i);
            // Null slots in the playlist are skipped rather than ending the loop.
            if (song == null)
              continue;

            String songUri = song.uri;
            boolean isCurrentSong = song.isSame(currentSong);

            // Only tracks that already have a cache entry get their download and queue state
            // reconciled. The current-track block below runs whether or not an entry exists.
            if (owner.cacheService.hasEntry(songUri))
            {
              CacheItem cacheItem = owner.cacheService.getItem(songUri);
              // Example: an entry flagged downloaded whose file was removed from the cache folder,
              // or whose caching has since been switched off, gets its downloaded flag cleared.
              if (cacheItem.downloaded)
              {
                // cachedFileExists also returns false for a null or empty file name, so such
                // entries lose the downloaded flag too.
                if (!(cachingEnabled && owner.cachedFileExists(cacheItem.fileName)))
                {
                  owner.cacheService.setDownloaded(songUri, false);
                  updated = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                // The download may have been deleted outside the app, so reset the cache state if it is gone
                if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName))
                  owner.cacheService.setDownloaded(songUri, true);
                else
                  owner.cacheService.setStatus(songUri, CacheItem.CacheState.NONE);
                // Reached for every entry in the DOWNLOADED state without the flag, whether the
                // flag was restored or the state was reset to NONE.
                updated = true;
              }
              final CacheItem.CacheState cacheState = cacheItem.state;

              // A queued entry is handed to the download queue only when auto-download is on and
              // the track is cacheable and not a live stream; otherwise it stays queued.
              if (downloadingEnabled && (cacheState == CacheItem.CacheState.QUEUED))
              {
                // queueDownload receives the track's URI, the same key used for hasEntry and
                // getItem.
                if (song.isCacheable() && (song.type.isLiveStream() == false))
                  owner.cacheService.queueDownload(song.uri);
              }
              else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((playingPlaylist == false) || (isCurrentSong == false)))
              {
                // Only the current track can be marked "playing" or "streaming"
                owner.cacheService.setStatus(songUri, CacheItem.CacheState.STOPPED);
                // Any entry still marked playing or streaming that is not the current track of the
                // playlist being played is demoted to STOPPED, for example after another playlist
                // has taken over the service.
                updated = true;
              }
            }
            // Only this branch writes a live state, and it does so even for a track with no cache
            // entry yet, so the current row shows playing, streaming or paused.
            if (playingPlaylist && isCurrentSong)
            {
              // Update cache state for current track
              CacheItem.CacheState state;
              // A playing track is marked STREAMING or PLAYING depending on the service. A paused
              // one is marked PAUSED. Any other service state skips the write through continue,
              // which leaves updated unchanged for this track.
              if (owner.audioService.isPlaying())
                state = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
              else if (owner.audioService.isPaused())
                state = CacheItem.CacheState.PAUSED;
              else
                continue;

              // setStatus is keyed by the track URI, the same key the adapter's rows are looked up
              // by in the cache service.
              owner.cacheService.setStatus(songUri, state);
              updated = true;
            }
          }
        }
        else
        {
          // Without the audio service only files are checked; playing and streaming marks are left
          // as they are until a sync runs with the service bound.
          int numTracks = owner.playlist.size();
          for (int i = 0; (i < numTracks) && (!isCancelled()); i++)
          {
            AudioItem song = owner.playlist.getItem(i);
            if (song == null)
              continue;

            String songUri = song.uri;
            if (owner.cacheService.hasEntry(songUri))
            {
              CacheItem cacheItem = owner.cacheService.getItem(songUri);
              if (cacheItem.downloaded)
              {
                // File still present with caching on: nothing to change, so updated is not set for
                // this track.
                if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName))
                  continue;
                owner.cacheService.setDownloaded(songUri, false);
              }
              else
              {
                // Entries that are neither flagged downloaded nor in the DOWNLOADED state are not
                // touched in this branch.
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  continue;
                if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName))
                  owner.cacheService.setDownloaded(songUri, true);
                else
                  owner.cacheService.setStatus(songUri, CacheItem.CacheState.NONE);
              }
              // Reached only after one of the writes above, because every no-change path in this
              // block ends with continue.
              updated = true;
            }
          }
        }
      }
      else if (owner.playlist != null)
      {
        AudioCacheService service = owner.cacheService;
      }
      // The task is a raw AsyncTask, so the result travels as an Object and onPostExecute casts it
      // back to Boolean.
      return new Boolean(updated);
    }

    @Override protected final void onCancelled() { }

    @Override
    protected final void onPostExecute(Object result)
    {
      // Runs on the main thread. The cast is valid because doInBackground returns a Boolean on
      // every path.
      Boolean updated = (Boolean)result;
      // A task cancelled by onStop does not touch the list, and a run that changed nothing skips
      // the full rebind of the rows.
      if ((isCancelled() == false) && (updated) && (owner.recyclerView != null))
      {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Handles replies from the playlist manager service. It is registered in onStart and
   * unregistered in onStop, so replies that arrive while the activity is stopped are not seen
   * here; onRestart asks the manager for its status instead.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // The playlist file was read. The activity adopts the manager's playlist, reapplies the
      // user's saved modes, hands it to the service, redraws, and writes it back to file.
      if ("com.selreria.wannaone.Audio397051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Restart with the new playlist only if the service has no playlist or is using this one
        boolean restartAudio = false;
        // Decided before this.playlist is replaced, so the comparison is against the playlist the
        // screen showed before the load. A service that is busy with another playlist is left
        // alone.
        if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)))
          restartAudio = true;

        // The modes saved by the user win over the ones stored in the loaded file.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        // The manager passes the playlist through a static shared slot rather than through the
        // intent, so a null slot means there is nothing to adopt and the broadcast is ignored.
        Playlist managerPlaylist = Audio397051_PlaylistManager.getSharedPlaylist();
        if (managerPlaylist != null)
        {
          Audio397051.this.playlist = managerPlaylist;
          Audio397051.this.playlist.repeatMode = repeatMode;
          Audio397051.this.playlist.shuffleMode = shuffleMode;

          // Called after this.playlist is replaced, so updateServicePlaylist compares the
          // service's playlist against the new one on both of its checks.
          updateServicePlaylist(Audio397051.this.playlist);

          refreshTrackList();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());

          // Writing the playlist straight back stores the reapplied repeat and shuffle modes in
          // the file.
          savePlaylistFile();

          if (restartAudio)
          {
            // restartAudio is only true when audioService was non-null, so this dereference is
            // covered by that check. Resetting startPosition makes the next play begin at the
            // start of the track.
            audioService.setPlaylist(Audio397051.this.playlist);
            audioService.startPosition = 0;
          }

          updatePlaybackUi();

          // After a reload while paused, the blinking time is restarted because updatePlaybackUi
          // does not start it.
          if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            startTitleBlink();
        }
      }
      else if ("com.selreria.wannaone.Audio397051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // The playlist could not be loaded from file, so expand it here
        expandPlaylist();
      }
      else if ("com.selreria.wannaone.Audio397051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same adoption steps as for a loaded playlist, but without the write to file and without
        // the paused-blink check.
        boolean restartAudio = false;
        if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)))
          restartAudio = true;

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        Playlist managerPlaylist = Audio397051_PlaylistManager.getSharedPlaylist();
        if (managerPlaylist != null)
        {
          Audio397051.this.playlist = managerPlaylist;
          Audio397051.this.playlist.repeatMode = repeatMode;
          Audio397051.this.playlist.shuffleMode = shuffleMode;

          updateServicePlaylist(Audio397051.this.playlist);

          refreshTrackList();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());

          if (restartAudio)
          {
            audioService.setPlaylist(Audio397051.this.playlist);
            audioService.startPosition = 0;
          }
        }
        // Runs outside the null check, so the refresh spinner stops even when the manager left no
        // playlist in the shared slot.
        stopRefreshSpinner();

        // No need to save refreshed playlist to file here.  The playlist manager already did that.
      }
      else if ("com.selreria.wannaone.Audio397051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Not necessary to refresh the UI here
      }
      else if ("com.selreria.wannaone.Audio397051.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The extra names a PlaylistStatus constant. valueOf throws IllegalArgumentException for a
        // name that is not a constant, so the extra must match the enum exactly.
        String statusString = intent.getStringExtra("com.selreria.wannaone.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
            case ERROR_LOADING:
            case ERROR_SAVING:
            {
              break;
            }
            // Of the error statuses, only a failed expansion changes the screen: the spinner
            // started by expandPlaylist is stopped. Load and save errors are ignored.
            case ERROR_EXPANDING:
            {
              stopRefreshSpinner();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Mirrors the audio service's state in the controls. It is registered with the local broadcast
   * manager in onStart and removed in onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Every action is dropped unless the service is playing this activity's playlist, so the
      // controls keep their idle look while another playlist plays.
      String action = intent.getAction();

      // The audio service is not doing anything that concerns us, so just ignore it
      if (isPlayingThisPlaylist() == false)
        return;

      if ("com.selreria.wannaone.broadcast.STATE_CHANGED".equals(action))
      {
        // The state arrives as an enum name. A missing extra makes valueOf throw
        // NullPointerException, and an unknown name makes it throw IllegalArgumentException.
        String stateStr = intent.getStringExtra("com.selreria.wannaone.extra.STATE");
        intent.getIntExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
        switch (state)
        {
          // A new track is loading: the title comes from the service, the buttons show pause, and
          // the seek bar and time are reset to zero until the duration is known.
          case Preparing:
          {
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          }
          case Stopped:
          {
            // resetSeekBar looks the seek bar up again if onStop cleared it.
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopTitleBlink();
            // Example: a title showing a track name is blanked when playback stops, while the
            // no-track message is kept as it is.
            if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
              setTrackTitle("");
            break;
          }
          case Playing:
          {
            // updatePlaybackUi reads the duration and position and starts the once-a-second
            // progress updater again.
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          }
          case Paused:
          {
            updatePlayPauseButtons(false);
            // Paused playback makes the current time blink; the Playing and Preparing cases stop
            // it again.
            startTitleBlink();
            break;
          }
          default:
            break;
        }

        // The rows show per-track playback state, so every state change rebinds them. recyclerView
        // is assumed to be set, which onCreate does.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.selreria.wannaone.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The position falls back to 0 when the extra is missing. It uses the same units as the
          // seek bar maximum that updatePlaybackUi sets from getDuration.
          int pos = intent.getIntExtra("com.selreria.wannaone.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
      }
      else if ("com.selreria.wannaone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Example: while stopped, a non-empty text replaces a title that is not the no-track
        // message with an empty string. An empty or missing text shows the no-track message
        // instead.
        String text = intent.getStringExtra("com.selreria.wannaone.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0))
        {
          if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
            && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
            text = "";
        }
        else
          text = getString(R.string.no_track);
        setTrackTitle(text);
      }
      else if ("com.selreria.wannaone.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.selreria.wannaone.broadcast.ERROR".equals(action))
      {
        // Errors are shown in the title slot. A broadcast without a message leaves the title
        // unchanged.
        String msg = intent.getStringExtra("com.selreria.wannaone.extra.ERROR_MESSAGE");
        if (msg != null)
          setTrackTitle(msg);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.selreria.wannaone.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.selreria.wannaone.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /////////////////////////////
  //  Members
  /////////////////////////////

  int accentColor = -1;

  /**
   * Set in onServiceConnected from the binder. It is null until the first bind completes and again
   * after onDestroy; almost every use checks for null first.
   */
  private AudioService audioService;
  /**
   * serviceBound is true once connected. serviceStarting is set when a bind is requested, so
   * onStart does not request a second bind, and onStop unbinds when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  /**
   * Comes from one of three places: built from resources in onCreate, adopted from the playlist
   * manager's shared slot, or replaced by the service's own copy in onServiceConnected.
   */
  private Playlist playlist;
  private int toolbarColor;

  /**
   * Null until the options menu is created, and kept null when the refresh action is not offered;
   * the spinner methods check it first.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before the menu existed, for example from onCreate.
   * onCreateOptionsMenu reads it, and it is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh item stays in the options menu. It is set when the playlist can be
   * expanded and is saved across recreation.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  /**
   * autoPlayTrackIndex holds a track to start from the launching intent, with -1 meaning none.
   * Both requests are consumed by refreshTrackList or onServiceConnected, whichever first finds a
   * playlist and a service.
   */
  private boolean autoPlayFirstTrack;
  private int autoPlayTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Together with pendingPermissionType, holds a set-sound request while a permission flow is
   * open: request code 1, 2 or 3 and the track position, with -1 meaning no request.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionType = -1;

  /**
   * Inflated in onCreateDialog for dialog 2 and filled from the trackInfo fields in
   * onPrepareDialog each time that dialog is shown.
   */
  private View trackInfoView;
  boolean showingTrackInfo;
  int trackInfoScrollY;
  /**
   * Hold the text of the track-info dialog so it can be saved in the instance state and refilled
   * after recreation.
   */
  String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

  /**
   * URI of the last stream whose metadata fetch returned null. It is written from the fetch
   * listener and read on the main thread, hence volatile, and it is saved across recreation so the
   * same stream is not fetched again.
   */
  volatile String lastFailedHtml;
  /**
   * The track whose info is being fetched. It is saved as a parcelable, so after recreation
   * onCreate treats the track-info dialog as requested.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running info fetch. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed, and cleared once a result is shown.
   */
  InfoTask trackInfoTask;

  /**
   * Set true while the activity hands over a retained instance and reset to false in onPause.
   */
  private boolean retainingInstance;
  /**
   * Created on the first showToast and reused, so a new shuffle or repeat message replaces the
   * text of the same Toast.
   */
  private Toast toast = null;
  /**
   * At most one sync task exists at a time. It stays set after finishing until onStop cancels and
   * clears it, so each start cycle syncs once.
   */
  private CacheSyncTask cacheSyncTask;

  /** Brings the rows' cache states in line once both services are bound. */
  private void startCacheSync()
  {
    // Called from both service connections, so whichever connects second starts the task. The null
    // check keeps a later reconnect in the same start cycle from starting another.
    if (audioService != null && cacheService != null && cacheSyncTask == null)
    {
      cacheSyncTask = new CacheSyncTask();
      // owner has to be set before execute, because doInBackground reads it on the worker thread.
      cacheSyncTask.owner = this;
      cacheSyncTask.execute();
    }
  }
  /**
   * These views are looked up lazily and cached. onStop clears seekBar and trackTitleView, so the
   * next lookup finds the views of the current layout.
   */
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Starting tints that applyThemeColor replaces. The indicators use activeTintColor for an
   * enabled mode and inactiveTintColor otherwise.
   */
  private int activeTintColor = 0xdfffffff,
              inactiveTintColor = 0xdfffffff;
  /**
   * The last text put in the title slot. It is compared against the no-track string to decide
   * whether a new title may replace it, and it is saved across recreation.
   */
  private String statusText;
  /**
   * Flipped on every blink tick, so the time view alternates between visible and invisible.
   */
  private boolean titleBlinkVisible = false;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCache audioCache;
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;

  private ImageButton playButton;
  private ImageButton pauseButton;

  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean showShareAction = true;

  private int displayRotation = -1;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  /**
   * Created while the activity is constructed on the main thread, so work posted to it from the
   * info-fetch listeners runs on the main thread.
   */
  private final Handler handler = new Handler();

  // Blinks the current time while playback is paused
  private PeriodicRunner titleBlinker = new PeriodicRunner(new Runnable()
  {
    @Override
    public void run()
    {
      // Each tick flips the current time between visible and invisible; the tick interval is set
      // inside PeriodicRunner. Nothing happens before the time view has been looked up.
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * Most control handlers gate on this: only when the service holds this activity's playlist do
   * seeks, next and previous go to the service.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Builds the fixed string "audio_event"; it has no inputs.
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_" + "event";
  }

  /**
   * Selects a track and asks the service to play it. The index is set on the playlist first, then
   * the service gets the playlist and a play intent with the index, and a bind is requested if the
   * service is not bound.
   */
  private void playTrackAt(int pos)
  {
    // The selection moves even when no service is available, so the list can still highlight the
    // chosen row.
    if (playlist != null)
      playlist.setCurrentIndex(pos);

    // The item is taken from the adapter rather than the playlist, so a position the adapter
    // cannot resolve starts nothing.
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(pos) : null;
    if ((item != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      // Playback starts from the beginning of the track and does not resume a remembered position.
      audioService.setAutoResume(false);

      // The service supplies its own play action and class, so the intent reaches the same service
      // instance that is bound.
      Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      svcIntent.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", pos);

      // Starting the service as well as binding keeps playback running after onStop unbinds.
      startService(svcIntent);

      // Cleared so the next setTrackTitle looks the title view up again.
      trackTitleView = null;
      // Reached when the connection dropped, for example after onServiceDisconnected. The UI
      // update is left to onServiceConnected once the new bind completes.
      if (serviceBound == false)
      {
        serviceStarting = true;
        bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  private void startTitleBlink()
  {
    if (titleBlinker != null)
      titleBlinker.start();
  }

  private void stopTitleBlink()
  {
    // Stopping also forces the time visible, so it is not left hidden at the point where a blink
    // stopped.
    if ((titleBlinker != null) && (currentTimeView != null))
    {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetSeekBar()
  {
    // Looks the seek bar up again in case onStop cleared it, and still resets the time text if the
    // layout has no seek bar.
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  private void setTrackTitle(String trackTitle)
  {
    // statusText is recorded even when the view cannot be found, so the saved state and the
    // no-track comparisons still see the latest title.
    this.statusText = trackTitle;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);

    if (trackTitleView != null)
      trackTitleView.setText(trackTitle);
  }

  private void setCurrentTimeText(String time)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(time);
  }

  private void setTotalTimeText(String time)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(time);
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays and save it. An
   * empty placeholder with this screen's id, the saved modes and the owner class goes into the
   * shared slot first. The answer arrives as PLAYLIST_EXPANDED or ERROR, and both stop the spinner
   * started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.selreria.wannaone.Audio397051.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio397051_PlaylistManager.class);

    Playlist.PlaylistBuilder p = new Playlist.PlaylistBuilder(this);
    // Same id string as onCreate gives the playlist it builds directly, so both paths produce
    // playlists with the same id.
    p.id = "Audio397051" + "/" + "playlist_813430_702461_397051";
    p.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    p.shuffleMode = getSavedShuffleMode();
    p.repeatMode = getSavedRepeatMode();
    p.ownerClassName = this.getClass().getName();
    // The shared slot has to be filled before startService so the manager finds the placeholder
    // when it handles the intent.
    Audio397051_PlaylistManager.setSharedPlaylist(p.build());
    intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio397051_track_files);
    intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio397051_track_titles);
    intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio397051_track_descriptions);
    intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio397051_track_types);
    intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILENAME", "Audio397051" + "_" + "playlist.json");
    // Asks the manager to write the expanded playlist to the JSON file, so the receiver does not
    // save it again.
    intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshSpinner();
  }

  /**
   * Binds the playlist to the list, scrolls back to the saved position, and may autoplay. The
   * adapter is created on the first call and given the new playlist on later calls.
   */
  private void refreshTrackList()
  {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio397051));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // getPreferences(0) is this activity's private preferences file, the same one
    // savePlaybackState writes listIndex to.
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int i = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(i);
    }

    // Autoplay needs both a playlist and a bound service. Otherwise the requests stay pending for
    // onServiceConnected.
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrackIndex >= 0)
      {
        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Example: with the service paused on another playlist, the requested track starts here.
        // If it is playing anything, or paused on this playlist, nothing starts, but the request
        // is still cleared.
        if ((audioService.isStopped()) || (audioService.isPaused() && !playingPlaylist))
          playTrackAt(autoPlayTrackIndex);
        autoPlayTrackIndex = -1;
      }
      else
      {
        // Returning here skips the final reset, which is harmless because autoPlayFirstTrack is
        // already false on this path.
        if (!autoPlayFirstTrack)
          return;
        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || (audioService.isPaused() && !playingPlaylist))
          playTrackAt(0);
      }
      autoPlayFirstTrack = false;
    }
  }

  private Playlist.RepeatMode getSavedRepeatMode()
  {
    // A mode saved by the user overrides the playlist's own
    Playlist.RepeatMode repeatMode = null;
    // getString falls back to OFF's name, so with a preferences object the mode is never null and
    // the fallback below runs only if getSettingsPrefs returns null. A stored name that is not a
    // constant makes valueOf throw IllegalArgumentException.
    SharedPreferences prefs = getSettingsPrefs();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    // If none saved, then get the value from the playlist or the service
    if (repeatMode == null)
    {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    // A mode saved by the user overrides the playlist's own
    Playlist.ShuffleMode shuffleMode = null;
    // As in the repeat case, SEQUENTIAL is the default name, so the fallback below runs only
    // without a preferences object, and a stored unknown name throws.
    SharedPreferences prefs = getSettingsPrefs();
    if (prefs != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    // If none saved, then get the value from the playlist or the service
    if (shuffleMode == null)
    {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private SharedPreferences getSettingsPrefs()
  {
    // A named file, separate from the activity's own getPreferences file, that holds the
    // REPEAT_MODE and PLAYLIST_MODE choices.
    return getSharedPreferences("com.selreria.wannaone.AudioActivity", MODE_PRIVATE);
  }

  private void savePlaylistFile()
  {
    // The playlist goes into the shared slot before startService so the manager writes this exact
    // object. The manager answers with PLAYLIST_SAVED, which needs no UI work.
    Intent intent = new Intent("com.selreria.wannaone.Audio397051.PlaylistManager.action.SAVE", null, this, Audio397051_PlaylistManager.class);
    intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILENAME", "Audio397051" + "_" + "playlist.json");
    Audio397051_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  /**
   * maxPlaylistAge is in milliseconds and goes to the manager with the file name. A
   * PLAYLIST_NOT_LOADED answer makes the receiver expand the playlist from resources instead.
   */
  private void loadPlaylistFile(long maxPlaylistAge)
  {
    Intent intent = new Intent("com.selreria.wannaone.Audio397051.PlaylistManager.action.LOAD", null, this, Audio397051_PlaylistManager.class);
    intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILENAME", "Audio397051" + "_" + "playlist.json");
    intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
    startService(intent);
  }

  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      // The first fully visible row is saved. -1, which means no row is fully visible, is stored
      // as 0 so refreshTrackList scrolls to the top.
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == -1)
        pos = 0;

      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", pos);
          if (playlist != null)
          {
            // The playback state is stored by enum name along with the current index. commit
            // writes synchronously before onPause returns.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void updatePlaybackUi()
  {
    // The seek bar is looked up again on every call, because onStop clears the cached reference
    // and the layout may have been recreated.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // Only this playlist's playback drives the seek bar. Otherwise the else branch shows the
      // idle state.
      if ((audioService != null) && (isPlayingThisPlaylist()))
      {
        seekBar.setEnabled(true);
        // Duration and position are only read from a prepared player. While preparing, the bar
        // stays at zero.
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          // A title already on screen is kept unless it is the no-track message, so an error or
          // status text is not overwritten by the track name.
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
            setTrackTitle(audioService.getNowPlayingText());

          {
            int pos = audioService.getCurrentPosition();
            int total = audioService.getDuration();

            String posStr = "0:00";
            // -1 from the service means no position is known, which is shown as 0:00 with the bar
            // at zero.
            if (pos != -1)
              posStr = TimeFormatter.format(pos);
            if (pos != -1)
              seekBar.setProgress(pos);
            else
              seekBar.setProgress(0);
            setCurrentTimeText(posStr);

            String totalStr = "0:00";
            if (total != -1)
              totalStr = TimeFormatter.format(total);
            setTotalTimeText(totalStr);

            // Schedules the updater one second ahead; it keeps rescheduling itself while the
            // service reports playing.
            if (audioService.isPlaying()){
              seekBar.postDelayed(progressUpdater, 1000);
            }
          }
        }
        else
          seekBar.setProgress(0);

        // A new listener replaces the old one on each call. Only drags by the user seek, and the
        // time text follows the drag even when another playlist is playing.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null)){
              if (isPlayingThisPlaylist()){
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

        // Shows pause while playing and play otherwise; updatePlayPauseButtons applies the same
        // this-playlist check again.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        // Idle look: the bar is disabled and zeroed, both times read 0:00, and the title shows
        // no-track with any blink stopped.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();

        // The rows are rebound so no row still shows a playing state for this playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  private void startRefreshSpinner()
  {
    if (refreshMenuItem != null)
    {
      // The refresh item's action view becomes the progress layout. Without the menu the request
      // is only recorded, and onCreateOptionsMenu starts the spinner later.
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    }
    else
      startProgressWhenReady = true;
  }

  private void stopRefreshSpinner()
  {
    // Clearing the deferred flag as well keeps a later menu creation from starting a spinner that
    // was already stopped.
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    startProgressWhenReady = false;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE disables the
    // ringtone option.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private boolean canWriteSystemSettings()
  {
    // Below API 23 writing system settings needs no runtime grant, so the result is true. From 23
    // on it depends on Settings.System.canWrite.
    return (((Build.VERSION.SDK_INT >= 23) && (!Settings.System.canWrite(this))) ? false : true);
  }

  /**
   * Maps a RingtoneManager type to the label used in the error toasts. Any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeLabel(int ringtoneType)
  {
    int rid = -1;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE : { rid = R.string.ringtone; break; }
      case RingtoneManager.TYPE_NOTIFICATION : { rid = R.string.notification_sound; break; }
      case RingtoneManager.TYPE_ALARM : { rid = R.string.alarm_sound; break; }
      default: { throw new IllegalArgumentException("Invalid type: " + ringtoneType);}
    }
    return getString(rid);
  }

  /**
   * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
   * gives "Song (A, 1999)", and a remote item then gets " " plus its URI appended before the whole
   * text is placed into the listening_to format.
   */
  private String getNowPlayingText(AudioItem audioItem)
  {
    String text = "";
    if (audioItem != null)
    {
      if ((audioItem.title != null) && (audioItem.title.length() > 0))
      {
        // Format artist, album, and year
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        boolean hasArtist, hasAlbum, hasYear;
        hasArtist = (artist != null && artist.length() > 0);
        hasAlbum = (album != null && album.length() > 0);
        hasYear = (year != null && year.length() > 0);

        String artistAlbumYear = "";
        // Without artist, album or year there are no parentheses, only the title. With only a
        // year, the result reads "Title (1999)".
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          artistAlbumYear = audioItem.title + " (";
          if (hasArtist)
          {
            artistAlbumYear += artist;
            if (hasAlbum)
              artistAlbumYear += ", " + album;
            if (hasYear)
              artistAlbumYear += ", " + year;
          }
          else if (hasAlbum)
          {
            artistAlbumYear += album;
            if (hasYear)
              artistAlbumYear += ", " + year;
          }
          else
          {
            if (hasYear)
              artistAlbumYear += year;
          }
          artistAlbumYear += ")";
        }
        else
          artistAlbumYear = audioItem.title;

        if (audioItem.isRemote())
        {
          if (artistAlbumYear.length() > 0)
            artistAlbumYear += " ";
          artistAlbumYear += audioItem.uri;
        }

        text = artistAlbumYear;
      }
      else
      {
        // Without a title, the URI stands in. With neither, an empty string is placed into the
        // listening_to format.
        if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
          text = audioItem.uri;
      }
    }

    text = getString(R.string.listening_to, text);

    return text;
  }

  private void updatePlayPauseButtons(boolean isPlayVisible)
  {
    // The flag means "playing". It is forced false unless this playlist is the one loaded in the
    // service, so the play button shows while another playlist plays.
    isPlayVisible = isPlayVisible && isPlayingThisPlaylist();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null)
    {
      // Exactly one of the two buttons is visible: pause while playing, play otherwise.
      if (isPlayVisible)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null)
    {
      if (isPlayVisible)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
    {
      // SHUFFLE only changes the tint and keeps whatever icon is set; the other modes reset the
      // shuffle icon with the inactive tint.
      switch (shuffleMode)
      {
        case SEQUENTIAL:
        {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE:
        {
          imageButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default:
        {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
   * indicator, persists the choice under PLAYLIST_MODE, and shows an optional toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      // Switching to SHUFFLE reshuffles this playlist; switching to SEQUENTIAL only changes the
      // mode field.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist servicePlaylist = null;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();

    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service's playlist is reshuffled only when there is no activity playlist or the two
        // hold different tracks.
        if ((playlist == null) || (!servicePlaylist.hasSameTracks(playlist)))
          servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getSettingsPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((toastMsg != null) && (toastMsg.length() > 0))
      showToast(toastMsg);
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      switch (repeatMode)
      {
        // Each mode picks its icon and tint: repeat-one uses its own icon, and ALL_TRACKS and OFF
        // share the repeat icon but differ in tint.
        case OFF:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Applies the mode to the service and to the playlist, updates the indicator, and stores it
   * under REPEAT_MODE, the key getSavedRepeatMode reads.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getSettingsPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((toastMsg != null) && (toastMsg.length() > 0))
      showToast(toastMsg);
  }

  private void showToast(String text)
  {
    // Empty or null text shows nothing. Otherwise the shared Toast gets the new text and is shown
    // again.
    if ((text != null) && (text.length() > 0))
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  // Hands the given playlist to the audio service, keeping the service's current track selected in it
  private void updateServicePlaylist(Playlist newPlaylist)
  {
    // Nothing happens without a service or a new playlist. If the service has no playlist, the new
    // one is handed over directly.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkState();
        // When the service's playlist matches the activity's current playlist under isEqualTo, the
        // new playlist keeps its own index. Otherwise the index is carried over below.
        if (!servicePlaylist.isEqualTo(playlist))
        {
          // The service is holding a different playlist, so it keeps it and the new playlist is
          // not handed over.
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;

          // The service's own index is trusted only if the item at that index is the one the
          // service is actually playing.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              // Example: an expansion moved the playing track from position 3 to position 5. It is
              // found again by item, or failing that by URI, and index 5 becomes current in the
              // new playlist.
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
              index = -1;
          }
          // An index that is not found, -1, is not valid, so the new playlist keeps its existing
          // current index.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new playlist takes over the service's playback state so the rows show what is
        // actually playing.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private boolean cachedFileExists(String fileName)
  {
    // An empty or null file name counts as missing. Otherwise the cache service maps the name to a
    // path, which is checked on disk.
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
      && new File(cacheService.getFilePath(fileName)).exists();
  }

  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder holds a reference to the service object. The result is checked for null further
      // on before the playlist work.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      // The UI is refreshed first, before the playlist is adopted, so the controls show the
      // service's state right away.
      updatePlaybackUi();

      if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
        startTitleBlink();

      if ((playlist != null) && (audioService != null))
      {
        Playlist savedPlaylist = audioService.getPlaylist();
        if ((savedPlaylist != null) && (savedPlaylist.size() != 0))
        {
          // Adopt the service's copy of this playlist
          if (playlist.isSameAs(savedPlaylist))
          {
            // The activity takes over the service's copy so the index and playback state on screen
            // match what plays. The adapter is pointed at the same object.
            playlist = savedPlaylist;

            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(savedPlaylist);
          }
        }
        else
        {
          // The service has no playlist yet, so give it this one
          audioService.setPlaylist(playlist);
          // Starts a track from its beginning, and the service does not resume on its own.
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }

        // A requested track index wins over playing the first track; both requests are cleared
        // once used. As in the list refresh, a track starts only while the service is stopped,
        // or paused on another playlist.
        boolean idle = (audioService.isStopped()) || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        // A track index from the launching intent takes priority over starting the first track.
        // Both requests are cleared whether or not a track was started.
        if (autoPlayTrackIndex >= 0)
        {
          if (idle) playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayFirstTrack = false;
        }
        else if (autoPlayFirstTrack)
        {
          if (idle) playTrackAt(0);
          autoPlayFirstTrack = false;
        }
      }

      // The indicators are drawn from the saved modes, because the service's playlist may carry
      // different ones.
      updateShuffleIndicator(getSavedShuffleMode());
      updateRepeatIndicator(getSavedRepeatMode());
      // Starts the cache sync if the cache service is already bound; otherwise the cache
      // connection starts it.
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the flag changes. audioService keeps its old reference, so playTrackAt sees
      // serviceBound false and binds again.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheServiceBound = true;

      // The shared cache file is selected first, so the merge below goes into it.
      cacheService.selectCache("audio_cache.dat");

      // Merge this activity's own cache file into the shared cache
      cacheService.mergeAndDelete("Audio397051_cache.dat");
      // Starts the cache sync if the audio service is already bound; otherwise onServiceConnected
      // of the audio connection starts it.
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      cacheServiceBound = false;
      // Only the cache flag and audioCache are reset; cacheService keeps its last reference.
      audioCache = null;
    }
  };

  /**
   * Moves the seek bar and time once a second while playing. Each run reschedules itself only if
   * the service still plays, and onStop clearing seekBar makes the next run do nothing.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((audioService != null) && (seekBar != null))
      {
        // A position of -1, meaning unknown, leaves the time text at 0:00.
        int pos = audioService.getCurrentPosition();
        String timeStr = "0:00";
        if (pos != -1)
        {
          seekBar.setProgress(pos);
          timeStr = TimeFormatter.format(pos);
        }
        else
          seekBar.setProgress(pos);

        setCurrentTimeText(timeStr);

        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  private boolean isDifferentFromLastHtml(String html)
  {
    // True only for a non-null URI other than the last stream whose metadata fetch failed, so that
    // stream is not fetched again.
    return ((html != null) && (html.equals(lastFailedHtml) == false));
  }

  /**
   * Both buttons share one listener, which switches on the button pressed. Cancelling with back
   * goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    (new android.support.v7.app.AlertDialog.Builder(this))
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, onClickListener)
      .setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show()
    ;
  }

  /**
   * Used when writing system settings still needs the user's grant. The request is stored, and OK
   * opens the system write-settings screen with request code 50, which onActivityResult picks up
   * to carry on with the storage step.
   */
  private void requestWriteSettingsThenSetSound(int reqCode, int position)
  {
    pendingPermissionRequest = reqCode;
    pendingPermissionType = position;

    // Explain why the permission is needed before sending the user to the system settings
    String msg = getString(R.string.write_settings_permission_request);
    showPermissionDialog(msg, new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens the write-settings page for this app rather than the general
            // list.
            intent.setData(Uri.parse("package:com.selreria.wannaone"));
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
          {
            // Declining or cancelling drops the stored request so a later result cannot act on it.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
      }
    });
  }

  /**
   * Second step of setting a sound: it checks the storage permission, asks for it if needed with
   * or without an explanation, and sets the sound at once when it is already granted. reqCode 1, 2
   * and 3 stand for ringtone, notification and alarm.
   */
  private void requestStorageThenSetSound(int reqCode, int position)
  {
    // Remember the request, so it can be completed when the user responds to the permission request
    pendingPermissionRequest = reqCode;
    pendingPermissionType = position;

    // Without the permission the method returns early. The request fields stay set until
    // onRequestPermissionsResult uses and clears them.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // The platform reports that an explanation is due, for example after an earlier refusal, so
      // the dialog is shown before the system prompt.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show an explanation about why we need the File Save permission
        String msg = getString(R.string.file_save_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                // This call is asynchronous
                ActivityCompat.requestPermissions(Audio397051.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default:
              {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
          }
        });
        return;
      }
      // No explanation needed, we can request the permission.  This call is asynchronous.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqCode);
      return;
    }

    // Permission already granted: request codes 1, 2 and 3 map to the ringtone, notification and
    // alarm types, and the stored request is cleared.
    switch (reqCode)
    {
      case 1:
      {
        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case 2:
      {
        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case 3:
      {
        setAsSound(position, RingtoneManager.TYPE_ALARM);
        break;
      }
      default:
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionType = -1;
  }

  /**
   * The second parameter carries a RingtoneManager type constant, not the 1 to 3 request codes.
   * The work is handed to SetRingtoneService, and every refusal ends in a long toast naming the
   * reason.
   */
  private void setAsSound(int position, int reqCode)
  {
    // External storage has to be mounted; otherwise the toast names the sound type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem selectedItem = null;
        // An out-of-range position leaves the item null, which ends in the could-not-get-item
        // toast.
        if (playlist.isValidIndex(position))
          selectedItem = playlist.getItem(position);

        if (selectedItem != null)
        {
          // Live streams cannot become a sound; the toast names the sound type that was requested.
          if (selectedItem.type.isLiveStream() == false)
          {
            // Ringtones need telephony, while notification and alarm sounds are allowed on devices
            // without it.
            if ((hasTelephony()) || (reqCode != RingtoneManager.TYPE_RINGTONE))
            {
              Intent svcIntent = new Intent(this, SetRingtoneService.class);
              // The item, the playlist's folder and the type go to the service, and the service's
              // result comes back as a broadcast to SetRingtoneReceiver.
              svcIntent.putExtra("com.selreria.wannaone.SetRingtoneService.AUDIO_ITEM", selectedItem);
              svcIntent.putExtra("com.selreria.wannaone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              svcIntent.putExtra("com.selreria.wannaone.SetRingtoneService.RINGTONE_TYPE", reqCode);
              startService(svcIntent);
            }
            else
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
          else
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(reqCode)), Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(reqCode)), Toast.LENGTH_LONG).show();
  }

  /**
   * Fills the info fields for a stream. Example: metadata with song title "Live Set" gives a title
   * of the item's title, two line separators, then "Live Set", followed by status, listener, peak,
   * maximum and bitrate lines. Artist, album and year are cleared.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metaData)
  {
    String shoutcast;
    // empty() is compared by reference, so only that exact object counts as no metadata.
    if ((metaData != null) && (metaData != TrackMetadata.empty()))
    {
      String newLine = System.getProperty("line.separator");
      trackInfoTitle = metaData.getSongTitle().length() > 0
        ? item.title + newLine + newLine + metaData.getSongTitle() : item.title;

      // A non-zero status reads as online and zero as offline.
      String statusString = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      shoutcast = statusString + newLine +
        getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + newLine +
        getString(R.string.metadata_peak_listeners, metaData.peakListeners) + newLine +
        getString(R.string.metadata_max_listeners, metaData.maxListeners) + newLine +
        getString(R.string.metadata_bitrate, metaData.bitrate);
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Shows stream info once the fetch ends. The request fields are cleared first, and the dialog
   * swap is posted to the main-thread handler.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metaData)
  {
    // Clear the pending request, so it isn't fetched again after a screen rotation
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog 3 is removed before info dialog 2 is shown, and the dialog's
          // scroll position starts at the top.
          removeDialog(3);
          fillTrackInfo(item, metaData);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is shown as an always-visible action with a share icon, or removed when the
    // action is turned off.
    if (showShareAction)
    {
      MenuItem shareOption = menu.findItem(R.id.share);
      if (shareOption != null)
      {
        shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareOption != null)
        {
          shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareOption.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);
    // The refresh item is kept only for expandable playlists, and a spinner requested before the
    // menu existed is started now.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        startRefreshSpinner();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Check the menu items of the current shuffle mode and repeat mode
    MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeMenu != null)
    {
      SubMenu subMenu = shuffleModeMenu.getSubMenu();
      if (subMenu != null)
      {
        // Shuffle shows as off only for SEQUENTIAL; any other saved mode checks the on item.
        MenuItem shuffleModeOption = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleModeOption != null)
          shuffleModeOption.setChecked(true);
      }
    }
    MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenu != null)
    {
      SubMenu subMenu = repeatModeMenu.getSubMenu();
      if (subMenu != null)
      {
        // Repeat defaults to the off item, and the single and all items are checked for their
        // modes.
        int id = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        switch (repeatMode)
        {
          case ONE_TRACK: id = R.id.repeat_mode_single; break;
          case ALL_TRACKS: id = R.id.repeat_mode_all; break;
          default: break;
        }
        MenuItem repeatModeOption = subMenu.findItem(id);
        if (repeatModeOption != null)
          repeatModeOption.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    boolean handled = false;
    switch (id)
    {
      case R.id.refresh:
      {
        // The list position is saved before expanding, so refreshTrackList scrolls back to it when
        // the expanded playlist arrives.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.shuffle_mode_on:
      case R.id.shuffle_mode_off:
      {
        Playlist.ShuffleMode shuffleMode = null;
        if (id == R.id.shuffle_mode_on)
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        else
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // handled stays false here, so the item is also passed to the superclass handler after the
        // mode is set.
        setShuffleMode(shuffleMode, null);
        break;
      }
      case R.id.repeat_mode_off:
      {
        // Repeat choices are ignored when there is no playlist, and the item then goes to the
        // superclass.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(svcIntent);
        }
        handled = true;
        break;
      }
      case R.id.share:
      {
        String text = "";

        // A prepared player is shared first, even when its track belongs to another playlist. The
        // no-track message is never shared.
        if ((audioService != null) && (audioService.isPrepared()))
        {
          // If a track is loaded in the service, share it
          String trackTitle = audioService.getNowPlayingText();
          if ((trackTitle != null) && (trackTitle.length() > 0) && (trackTitle.equals(getString(R.string.no_track)) == false))
            text = getString(R.string.listening_to, trackTitle);

          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && (audioItem.isRemote()))
          {
            if (text.length() > 0)
              text += " ";
            text += audioItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          // Otherwise share the playlist's current track
          text = getNowPlayingText(playlist.getCurrentItem());
        }
        // With nothing to share, the text falls back to the app name in the listening_to format.
        if (text.length() == 0)
          text = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));

        // Launch the system dialog box that shows share options
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);

        handled = true;
        break;
      }
      default:
        break;
    }
    if (!handled)
    {
      // Items not handled here go to the superclass, whose result is returned.
      if (super.onOptionsItemSelected(item))
        return true;
      else
        return false;
    }
    else
      return true;
  }

  @Override protected void setContentView()
  {
    // The layout includes the stub for the music controls and the list that onCreate looks up.
    setContentView(R.layout.audio_main);
  }

  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Fetched before the receivers are registered in onStart, which relies on it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio397051_activity_title);

    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null)
    {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // -1, the platform's NO_ID, keeps the id given in the inflated layout.
      musicControlsStub.setInflatedId(-1);
      View stubbedView = musicControlsStub.inflate();
      if (stubbedView == null)
        musicControlsStub.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null)
      indicatorShuffle.setOnClickListener(this);
    ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null)
      indicatorRepeat.setOnClickListener(this);

    // The list is expected in the layout. Later code dereferences recyclerView without a null
    // check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1)
      accentColor = AppNameResolver.getAppNameResId(this);

    boolean trackInfoRequested;
    if (savedInstanceState != null)
    {
      // Restoring the dialog state means the track-info dialog is treated as requested, and so is
      // a fetch still pending when the activity was recreated.
      trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoRequested;
      lastFailedHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null)
        trackInfoRequested = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
      trackInfoRequested = false;

    Intent intent = getIntent();
    // The autoplay extra is read only on a fresh launch, so recreation after rotation does not
    // start the track again.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirstTrack = false;

    // The manager is still busy from an earlier instance, so no new load is started; its answer
    // reaches the receiver registered in onStart.
    if (Audio397051_PlaylistManager.isLoadingOrExpanding(this))
    {
      if (savedInstanceState == null)
      {
        // On a fresh launch the refresh flags are worked out from the resource arrays; after
        // recreation the saved values stay.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio397051_track_types, R.array.Audio397051_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio397051_PlaylistManager.isExpanding(this))
        startRefreshSpinner();
    }
    else
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio397051_track_types, R.array.Audio397051_track_files);
      if (playlistExpandable)
      {
        // An expandable playlist is loaded from the JSON file with a one-day age limit, and with
        // no age limit while the track-info dialog is being restored. The reply arrives through
        // the playlist manager receiver.
        needRefreshAction = true;

        // Load the saved playlist; accept any age while track info is being shown
        loadPlaylistFile((!showingTrackInfo && !trackInfoRequested) ? DateUtils.DAY_IN_MILLIS : 0);
      }
      else
      {
        // A fixed playlist is built straight from the resource arrays with the saved modes, with
        // no manager round trip and no file.
        Playlist.PlaylistBuilder p = new Playlist.PlaylistBuilder(this);
        p.id = "Audio397051" + "/" + "playlist_813430_702461_397051";
        p = p.fromResources(this, R.array.Audio397051_track_files, R.array.Audio397051_track_titles, R.array.Audio397051_track_descriptions, R.array.Audio397051_track_types);
        p.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        p.shuffleMode = getSavedShuffleMode();
        p.repeatMode = getSavedRepeatMode();
        p.ownerClassName = this.getClass().getName();
        this.playlist = p.build();
        refreshTrackList();
      }
    }

    // While this screen is in front, the volume keys control the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Cache the current display orientation
    Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // The current rotation is stored once at creation.
    if (display != null)
      displayRotation = display.getRotation();

    // -1 means the colors are derived from the toolbar theme until onToolbarSwatchReady supplies a
    // real color.
    applyThemeColor(-1);
  }

  @Override protected void onStart()
  {
    super.onStart();

    // The player type is read again on each start, so a preference change takes effect when the
    // user comes back.
    playerType = PodcastPreferences.getPlayerType(this);

    // The bind uses BIND_AUTO_CREATE, so the service is created if it is not running.
    // serviceStarting blocks a second bind until onStop.
    if (!serviceBound && !serviceStarting)
    {
      serviceStarting = true;
      Intent svcIntent = new Intent("com.selreria.wannaone.audio.action.START", null, this, AudioService.class);
      svcIntent.putExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
      bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound)
    {
      // The bindService result is recorded, so a failed bind is tried again on the next start.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only if it is not already, and onStop unregisters all three and
    // clears them.
    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.selreria.wannaone.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.selreria.wannaone.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.selreria.wannaone.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.selreria.wannaone.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.selreria.wannaone.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.selreria.wannaone.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.selreria.wannaone.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.selreria.wannaone.Audio397051.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.selreria.wannaone.Audio397051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.selreria.wannaone.Audio397051.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.selreria.wannaone.Audio397051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.selreria.wannaone.Audio397051.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
    }

    // Draws the idle state right away, before the service connects.
    updatePlaybackUi();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override protected void onPause()
  {
    super.onPause();

    // Saves the visible list position and the playlist's state on every pause, so both come back
    // when the activity returns.
    savePlaybackState();

    retainingInstance = false;
  }

  @Override protected void onDestroy()
  {
    // The info fetch is cancelled so its listener does not post dialog changes for a destroyed
    // activity.
    if (trackInfoTask != null) { trackInfoTask.cancel(true); trackInfoTask = null; }

    pendingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override protected void onStop()
  {
    super.onStop();

    // An expandable playlist is written back to file unless the manager is already saving or
    // expanding.
    if ((playlistExpandable) && (Audio397051_PlaylistManager.isSavingOrExpanding(this) == false))
      savePlaylistFile();

    if (cacheSyncTask != null)
    {
      // Cancelling makes doInBackground stop between tracks, and onPostExecute then skips the
      // redraw.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // onServiceConnected starts the blink again if playback is still paused.
    stopTitleBlink();
    // serviceStarting covers a bind that was requested but not yet connected, so that bind is
    // released as well.
    if (serviceBound || serviceStarting)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (cacheServiceBound)
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cleared so the next start looks the views up again from the current layout.
    trackTitleView = null;
    seekBar = null;

    // The spinner is stopped and the deferred flag cleared; onRestart starts a new expansion when
    // one is needed.
    stopRefreshSpinner();
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, as from a row that is no longer in the adapter, are ignored.
    if (position < 0) {
      return;
    }

    playTrackAt(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // Each option's group id names the action and its item id carries the track position, which
    // onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      // Only offer the ringtone option if the device has telephony
      if ((ringtoneMenuEnabled) && (hasTelephony()))
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

      if (notificationMenuEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

      if (alarmMenuEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareMenuEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    AudioItem audioItem = null;
    int position = item.getItemId();
    // An item id of -1 is not a track position, so the item goes to the superclass.
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    switch (groupId)
    {
      case 1:
      {
        // ringtone
        if (ringtoneMenuEnabled)
        {
          // When writing system settings still needs a grant, that is asked for first; otherwise
          // the flow goes straight to the storage permission.
          if (canWriteSystemSettings())
            requestStorageThenSetSound(1, position);
          else
            requestWriteSettingsThenSetSound(1, position);
        }
        return true;
      }
      case 2:
      {
        // notification sound
        if (notificationMenuEnabled)
        {
          if (canWriteSystemSettings())
            requestStorageThenSetSound(2, position);
          else
            requestWriteSettingsThenSetSound(2, position);
        }
        return true;
      }
      case 3:
      {
        // alarm sound
        if (alarmMenuEnabled)
        {
          if (canWriteSystemSettings())
            requestStorageThenSetSound(3, position);
          else
            requestWriteSettingsThenSetSound(3, position);
        }
        return true;
      }
      case 4:
      {
        // share
        if (shareMenuEnabled)
        {
          Intent intent = null;
          if (playlist != null)
          {
            // getItem is called without a range check, and a null item shows the
            // could-not-get-item toast.
            audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              String text = getNowPlayingText(audioItem);
              if (text.length() == 0)
                text = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          if (intent != null)
            startActivity(intent);
        }
        return true;
      }
      case 6:
      {
        // track info
        if (playlist != null)
        {
          audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            // Opening dialog 3 shows the progress dialog, and onPrepareDialog then starts the
            // fetch for pendingTrackInfoItem.
            audioItem.type.isLiveStream();
            pendingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
        return true;
      }
      case 11:
      {
        if (playlist != null)
        {
          audioItem = playlist.getItem(position);
          // Downloads and then plays a track. Only cacheable, non-live items are accepted.
          if ((audioItem != null) && (audioItem.isCacheable()) && (audioItem.type.isLiveStream() == false))
          {
            // A fresh request code keeps this PendingIntent from matching an earlier one and being
            // overwritten.
            int requestCode = IdGenerator.next();
            Playlist thisPlaylist = playlist;
            String title = audioItem.title;

            Intent intent = new Intent("com.selreria.wannaone.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", position);
            intent.putExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
            if (thisPlaylist != null)
              intent.putExtra("com.selreria.wannaone.extra.PLAYLIST_ID", thisPlaylist.id);

            intent.putExtra("com.selreria.wannaone.extra.PLAYLIST_MANAGER_PREFIX", Audio397051_PlaylistManager.getActionPrefix());

            if ((title != null) && (title.isEmpty() == false))
              intent.putExtra("com.selreria.wannaone.extra.TITLE", title);

            // Lets the service reload the playlist when playback starts after the download
            Intent loadIntent = Audio397051_PlaylistManager.createLoadIntent(this, "Audio397051" + "_" + "playlist.json");
            // The load intent lets the service reload this playlist from its JSON file when the
            // download starts playback.
            intent.putExtra("com.selreria.wannaone.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
            if (pendingIntent != null)
            {
              // A bound cache service is called directly; otherwise a download intent starts the
              // service with the autoplay PendingIntent.
              if (cacheService != null)
                cacheService.download(audioItem.uri, false, true, pendingIntent);
              else
              {
                Intent cacheIntent = new Intent("com.selreria.wannaone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.selreria.wannaone.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.selreria.wannaone.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.selreria.wannaone.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(cacheIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
        }
        return true;
      }
      case 12:
      {
        if (playlist != null)
        {
          audioItem = playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isCacheable()) && (audioItem.type.isLiveStream() == false))
          {
            if (cacheService != null)
            {
              // Only queues the download. A queued entry is what CacheSyncTask hands to the
              // download queue when auto-download is on.
              cacheService.queueDownload(audioItem.uri);
              return true;
            }
            else
            {
              Intent intent = new Intent("com.selreria.wannaone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.selreria.wannaone.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.selreria.wannaone.extra.AUTOPLAY", false);
              startService(intent);
              return true;
            }
          }
        }
        return true;
      }
      case 13:
      {
        if ((playlist != null) && (cacheService != null))
        {
          audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            // Requires the cache service to be bound; otherwise nothing is cancelled and the item
            // still counts as handled.
            cacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        return true;
      }
      case 14:
      case 15:
      {
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      }
      case 16:
      {
        if ((audioService != null) & (playlist != null))
        {
          boolean serviceHasCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
          // Pause and stop only act on the row that is current in the playlist the service is
          // playing.
          if ((serviceHasCurrentPlaylist) && (playlist.isCurrentIndex(position)))
          {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(svcIntent);
            return true;
          }
        }
        return true;
      }
      case 17:
      {
        if ((audioService != null) & (playlist != null))
        {
          boolean serviceHasCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if ((serviceHasCurrentPlaylist) && (playlist.isCurrentIndex(position)))
          {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(svcIntent);
            return true;
          }
        }
        return true;
      }
      case 18:
      {
        if ((audioService != null) && (playlist != null))
        {
          boolean savedProgress = false,
                  serviceHasCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
          // The saved progress goes back to zero. For the current track the player also seeks to
          // 0, and other tracks only get their cache progress reset.
          if ((serviceHasCurrentPlaylist) && (playlist.isCurrentIndex(position)))
          {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            audioService.seekTo(0);
            if (cacheService != null)
              cacheService.setProgress(playlist.getUri(position), 0);
            savedProgress = true;
          }
          else if (cacheService != null)
          {
            cacheService.setProgress(playlist.getUri(position), 0);
            savedProgress = true;
          }
          // Rows are rebound only when some progress was actually reset.
          if (savedProgress)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        return true;
      }
      case 19:
      {
        if (playlist != null)
        {
          audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            // A bound cache service deletes the file directly; otherwise a delete intent starts
            // the service.
            if (cacheService != null)
            {
              cacheService.deleteCachedFile(audioItem.uri);
              return true;
            }
            else
            {
              Intent intent = new Intent("com.selreria.wannaone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.selreria.wannaone.extra.FROM_URI", audioItem.uri);
              startService(intent);
              return true;
            }
          }
        }
        return true;
      }
      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // Play hands the service this activity's playlist and starts at the playlist's current
          // index, or 0 without a playlist.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          svcIntent.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          svcIntent.putExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);

          startService(svcIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(svcIntent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(svcIntent);
        }
      }
      else if (id == R.id.prev)
      {
        // Previous and next go to the service only while it plays this playlist; otherwise only
        // the playlist's selection moves and the rows are redrawn.
        if (isPlayingThisPlaylist())
        {
          Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(svcIntent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(svcIntent);
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        String toastMessage = null;
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        // The toggle only knows two states: SEQUENTIAL becomes SHUFFLE, and anything else becomes
        // SEQUENTIAL.
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          toastMessage = getString(R.string.audio_shuffle_is_on);
        }
        else
        {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          toastMessage = getString(R.string.audio_shuffle_is_off);
        }
        setShuffleMode(shuffleMode, toastMessage);
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // Each press moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
        // OFF, with a toast naming the new mode.
        switch (repeatMode)
        {
          case OFF: repeatMode = Playlist.RepeatMode.ONE_TRACK; setRepeatMode(repeatMode, getString(R.string.repeating_current_song)); break;
          case ONE_TRACK: repeatMode = Playlist.RepeatMode.ALL_TRACKS; setRepeatMode(repeatMode, getString(R.string.repeating_all_songs)); break;
          case ALL_TRACKS: repeatMode = Playlist.RepeatMode.OFF; setRepeatMode(repeatMode, getString(R.string.repeat_is_off)); break;
          default: break;
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    // Dialog 2 is the track-info dialog and dialog 3 the progress dialog shown while info is
    // fetched. Other ids go to the superclass.
    switch (id)
    {
      case 2:
      {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = (new android.support.v7.app.AlertDialog.Builder(this))
          .setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton)
            {
              // Either way of closing the dialog clears the flag, so it is not shown again after
              // recreation.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface di)
            {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      }
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            // Cancelling stops a running fetch, clears the pending item, and removes the dialog so
            // a new request builds a fresh one.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      }
      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  @Override protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Runs every time showDialog is called, so the dialog is refilled from the current fields each
    // time it appears.
    super.onPrepareDialog(id, dialog);

    if (id == 2)
    {
      // Only refilled while showingTrackInfo is set and the view exists from onCreateDialog.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        {
          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null)
            titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        {
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
          // Each section's heading, divider and text are shown only when its field has text and
          // hidden otherwise. Stream info clears artist, album and year, so those sections
          // disappear.
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }
        }

        {
          View heading = trackInfoView.findViewById(R.id.album_heading);
          View line = trackInfoView.findViewById(R.id.album_line);
          TextView text = (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }
        }

        {
          View heading = trackInfoView.findViewById(R.id.year_heading);
          View line = trackInfoView.findViewById(R.id.year_line);
          TextView text = (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }
        }

        {
          View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View line = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }
        }

        {
          View heading = trackInfoView.findViewById(R.id.description_heading);
          View line = trackInfoView.findViewById(R.id.description_line);
          TextView text = (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);

              // Restore the saved scroll position
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // The scroll is posted so it runs after layout, when the scroll view can reach the
                // saved offset.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Starting the fetch here ties it to the progress dialog. Streams get server metadata,
      // assets and local files get their tags read.
      final AudioItem item = pendingTrackInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // A stream whose last fetch failed is not fetched again; the dialog shows with empty
          // metadata.
          if (isDifferentFromLastHtml(item.uri))
          {
            // Get the stream's metadata from the server
            pendingTrackInfoItem = item;
            InfoTask.Listener listener = new InfoTask.Listener()
            {
              @Override
              public void onInfoAvailable(TrackMetadata metadata)
              {
                // A null result records the URI, so the next request for this stream skips the
                // fetch.
                if (metadata == null)
                  lastFailedHtml = item.uri;
                showTrackInfo(item, metadata);
              }
            };
            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(item.uri);
            return;
          }
          // TrackMetadata.empty() makes fillTrackInfo use only the item's title and description.
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }

        // Read the tags of the audio file
        pendingTrackInfoItem = item;
        InfoTask.Listener listener = new InfoTask.Listener()
        {
          @Override
          public void onInfoAvailable(TrackMetadata tags)
          {
            // Any tag can be null, and a null result leaves all four null.
            final String title = tags != null ? tags.title : null, artist = tags != null ? tags.artist : null, album = tags != null ? tags.album : null, year = tags != null ? tags.year : null;
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  // An empty tag title falls back to the playlist's title. The other tags may stay
                  // null, which hides their sections.
                  trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                  trackInfoArtist = artist;
                  trackInfoAlbum = album;
                  trackInfoYear = year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          }
        };

        // Assets are opened through the asset manager. Example: folder "audio" and URI "a.mp3"
        // give the path "audio/a.mp3", while an empty folder uses the URI as is.
        if (item.isAsset())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
          trackInfoTask = assetInfoTask;
          try
          {
            String audioFilename = item.uri, assetPath = playlist != null ? playlist.folder : null;
            if ((assetPath != null) && ("".equals(assetPath) == false))
              audioFilename = assetPath + "/" + audioFilename;
            // openFd throws IOException when the asset cannot be opened as a file descriptor,
            // which leads to the fallback below.
            AssetFileDescriptor afd = getAssets().openFd(audioFilename);
            assetInfoTask.execute(afd);
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null)
            {
              // Show whatever is known about the track without its tags
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  // With no tags, fillTrackInfo shows only the item's title and description.
                  fillTrackInfo(item, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }

        // Other items are read from their URI by the local tag reader.
        LocalInfoTask localInfoTask = new LocalInfoTask(listener);
        trackInfoTask = localInfoTask;
        localInfoTask.execute(item.uri);
        return;
      }

      // With no pending item, as after a cancelled fetch, the progress dialog is just removed.
      if (handler != null)
      {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // A pending fetch is saved as a parcelable, so onCreate treats the info dialog as requested
    // after recreation.
    if (pendingTrackInfoItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    savedInstanceState.putString("LastBad7Html", lastFailedHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is captured only while the dialog is showing; otherwise the last stored
    // value stays.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    // The refresh flags are saved so a recreated activity keeps its menu and spinner without
    // asking the manager again.
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onActivityResult(int reqCode, int resultCode, Intent data)
  {
    // 50 is the code used when opening the write-settings screen. On return the stored request
    // continues to the storage step if the grant was given.
    if (reqCode == 50)
    {
      if (canWriteSystemSettings())
      {
        // Both fields have to hold a request; a cancelled dialog has already set them to -1.
        if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1))
          requestStorageThenSetSound(pendingPermissionRequest, pendingPermissionType);
      }
      else
      {
        // The permission was not granted, so drop the pending request
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
      }
    }
    super.onActivityResult(reqCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1 to 3 match the set-sound cases, and the sound is set only when the first
    // result is granted.
    switch (requestCode)
    {
      case 1:
        {
          if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        {
          if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        {
          if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        break;
    }
    // The stored request is cleared whatever the outcome, so a refusal drops it.
    pendingPermissionRequest = -1;
    pendingPermissionType = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are checked again when the activity comes back.
    if (playlistExpandable)
    {
      AdManager.refresh();

      PlaylistStatus status = Audio397051_PlaylistManager.readStatus(this);
      // A playlist expanded while the activity was stopped is expanded again here. A saved one is
      // loaded from file with the one-day limit, and other statuses do nothing.
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated with a retained instance. onPause resets the
    // flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Loads the content ad into the same layout that onCreate fills.
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio397051_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isParentReachable()
  {
    // The parent screen can be reached only when the shared checker reports support for the
    // "material" theme.
    return themeChecker.isThemeSupported(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int primaryColor)
  {
    // -1 means no toolbar color is available, and the controls keep their background.
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;

      LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
      if (ll != null)
      {
        ll.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColor(primaryColor);
  }

  /**
   * A primaryColor of -1 derives the active tint from the toolbar theme's primary text color. The
   * inactive tint is derived from the active one through the theme and falls back to it without a
   * theme.
   */
  private void applyThemeColor(int primaryColor)
  {
    // Apply theme colors
    if (primaryColor == -1)
    {
      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        activeTintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
      }
    }
    else
    {
      activeTintColor = primaryColor;
    }
    inactiveTintColor = activeTintColor;
    int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0)
    {
      inactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), activeTintColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null)
    {
      play.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null)
    {
      pause.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null)
    {
      trackTitle.setTextColor(activeTintColor);
    }

    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null)
    {
      timeCurrent.setTextColor(activeTintColor);
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null)
    {
      prev.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null)
    {
      next.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null)
    {
      // Both indicators start with the inactive tint. updateShuffleIndicator and
      // updateRepeatIndicator later switch to the active tint for an enabled mode.
      indicatorShuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null)
    {
      indicatorRepeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null)
    {
      timeTotal.setTextColor(activeTintColor);
    }
  }
}
