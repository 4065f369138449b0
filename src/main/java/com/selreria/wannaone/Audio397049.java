/*
 * Shows one playlist of audio tracks in a RecyclerView under a bar of player controls, and drives
 * playback through a bound AudioService and track downloads through a bound AudioCacheService. On
 * first start, onCreate either asks Audio397049_PlaylistManager to load or expand the playlist, or
 * builds it directly from resource arrays. PlaylistManagerReceiver then installs the result into
 * the playlist field and merges it into the audio service. While the activity is started, local
 * broadcasts from the service keep the seek bar, times, title and play/pause buttons in step, but
 * only while the service plays this same playlist. The playlist, audioService and cacheService
 * fields are shared by the receivers, the connections, CacheSyncTask and the menu handlers.
 * onStart binds and registers everything, and onStop undoes it in reverse. Shuffle and repeat
 * modes are kept as enum names in SharedPreferences and read back on every use.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as its own row-click, row context-menu and button click listener; refreshList passes this
 * three times when it builds the AudioListAdapter, and onCreate attaches it to each control
 * button.
 */
public class Audio397049 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener {

  ///////////////////////////////////////////////////////////////////////////
  // Static data
  ///////////////////////////////////////////////////////////////////////////

  private static boolean initialized = true;


  /**
   * One checker shared by all instances; isParentReachable asks it whether the "material" theme is
   * supported for this activity.
   */
  private static AndromoActivity.ThemeChecker reachabilityChecker =
      new AndromoActivity.ThemeChecker();


  /**
   * Walks the playlist off the main thread and reconciles each entry in AudioCacheService with the
   * files on disk and with what the audio service is doing now. It returns Boolean true when any
   * entry was altered, so onPostExecute knows to redraw the rows. The activity field must be set
   * before execute, as startCacheSync does.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

    /**
     * Set by startCacheSync before execute; every step reads the playlist and both services
     * through this reference.
     */
    Audio397049 activity;


    @Override
    protected final Object doInBackground(Object[] unused) {
      boolean changed = false;
      // Without a playlist or a bound cache service there is nothing to reconcile, so the task
      // returns false and the list is not redrawn.
      if (activity.playlist != null && activity.cacheService != null) {
        final boolean cacheEnabled = CacheSettings.isCachingEnabled();
        final boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
        // With the audio service bound, the loop also writes the live playback status of the
        // current row; without it, the else branch only repairs downloaded flags.
        if (activity.audioService != null) {
          // A row counts as current only when the service is playing this same playlist; otherwise
          // currentTrack is AudioItem.empty() and the current test below also requires
          // playingPlaylist.
          final boolean playingPlaylist =
              activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentTrack;
          if (playingPlaylist) {
            currentTrack = activity.audioService.getCurrentItem();
          } else {
            currentTrack = AudioItem.empty();
          }
          final int size = activity.playlist.size();
          // isCancelled is checked on each pass, so cancel(true) from onStop ends the walk between
          // rows rather than after the whole list.
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem item = null;
            item = activity.playlist.getItem(i);
            if (item != null) {
              final String trackUrl = item.uri;
              final boolean current = item.isSame(currentTrack);
              if (activity.cacheService.hasEntry(trackUrl)) {
                final CacheItem cacheItem =
                    activity.cacheService.getItem(trackUrl);
                // A row flagged as downloaded loses the flag when caching is turned off, its entry
                // has no file name, or its file is gone; for example a cached file removed from
                // storage makes the row go back to not downloaded.
                if (cacheItem.downloaded) {
                  if (!cacheEnabled ||
                      activity.cacheService == null ||
                      cacheItem.fileName == null ||
                      cacheItem.fileName.length() == 0 ||
                      !(new File(activity.cacheService
                          .getFilePath(cacheItem.fileName)).exists())) {
                    activity.cacheService.setDownloaded(trackUrl, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (!cacheEnabled ||
                      activity.cacheService == null ||
                      cacheItem.fileName == null ||
                      cacheItem.fileName.length() == 0 ||
                      !(new File(activity.cacheService
                          .getFilePath(cacheItem.fileName)).exists())) {
                    activity.cacheService.setStatus(trackUrl,
                        CacheItem.CacheState.NONE);
                  } else {
                    activity.cacheService.setDownloaded(trackUrl, true);
                  }
                  changed = true;
                }
                final CacheItem.CacheState state = cacheItem.state;
                // QUEUED entries are re-queued only while auto-download is on and the item is
                // cacheable and not a live stream. PLAYING or STREAMING marks left on any row that
                // is not the current track of the playing playlist are set to STOPPED.
                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.queueDownload(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING ||
                    state == CacheItem.CacheState.STREAMING) &&
                    (!playingPlaylist || !current)) {
                  activity.cacheService.setStatus(trackUrl,
                      CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current row of the playing playlist gets STREAMING or PLAYING while the
              // service plays, or PAUSED while it is paused; any other service state leaves the
              // row's status as it is.
              if (playingPlaylist && current) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService
                        .setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService
                        .setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(trackUrl,
                      CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the downloaded flags are repaired. The continue
          // statements skip rows whose file is still valid and rows in no downloaded state, so
          // changed is set only when something was actually written.
          final int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem item = null;
            item = activity.playlist.getItem(i);
            if (item != null) {
              final String trackUrl = item.uri;
              if (activity.cacheService.hasEntry(trackUrl)) {
                final CacheItem cacheItem =
                    activity.cacheService.getItem(trackUrl);
                if (cacheItem.downloaded) {
                  if (!cacheEnabled ||
                      activity.cacheService == null ||
                      cacheItem.fileName == null ||
                      cacheItem.fileName.length() == 0 ||
                      !(new File(activity.cacheService
                          .getFilePath(cacheItem.fileName)).exists())) {
                    activity.cacheService.setDownloaded(trackUrl, false);
                  } else {
                    continue;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (!cacheEnabled ||
                      activity.cacheService == null ||
                      cacheItem.fileName == null ||
                      cacheItem.fileName.length() == 0 ||
                      !(new File(activity.cacheService
                          .getFilePath(cacheItem.fileName)).exists())) {
                    activity.cacheService.setStatus(trackUrl,
                        CacheItem.CacheState.NONE);
                  } else {
                    activity.cacheService.setDownloaded(trackUrl, true);
                  }
                } else {
                  continue;
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.cacheService;
      }
      // The boxed result is cast back to Boolean in onPostExecute.
      return new Boolean(changed);
    }


    @Override
    protected final void onCancelled() {
    }


    /**
     * Runs on the main thread after the walk; a changed result triggers a full
     * notifyDataSetChanged so the rows show the new cache states. Nothing happens after a cancel.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled()) {
        if (changed) {
          if (activity.recyclerView != null) {
            final RecyclerView.Adapter adapter =
                activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * Non-null from the first startCacheSync until onStop cancels and clears it, so the sync runs at
   * most once per start of the activity.
   */
  private CacheSyncTask cacheTask;

  /** Brings the rows' cache states in line once both services are bound. */
  private void startCacheSync() {
    // Both service connections call this from onServiceConnected in either order; the task starts
    // only on the second call, when both services are non-null, and the cacheTask check stops a
    // second task.
    if (audioService != null && cacheService != null && cacheTask == null) {
      cacheTask = new CacheSyncTask();
      cacheTask.activity = this;
      cacheTask.execute();
    }
  }

  /**
   * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset from it.
   */
  private View trackInfoView;

  /**
   * Contents of the track-info dialog. showTrackInfo fills them, onSaveInstanceState saves them
   * and onCreate restores them, so onPrepareDialog can rebuild the dialog after the activity is
   * recreated.
   */
  int trackInfoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;

  /**
   * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO), read
   * in onPrepareDialog, cleared when the result is shown or the fetch is cancelled, and saved as a
   * Parcelable across recreation.
   */
  AudioItem infoItem;

  /**
   * The running metadata fetch, kept so that cancelling the progress dialog or onDestroy can stop
   * it.
   */
  InfoTask infoTask;

  /**
   * URL of the last stream whose info fetch reported an error; isNewHtml compares against it so
   * that URL is not fetched again. Saved across recreation under LAST_BAD_HTML7.
   */
  volatile String lastBadHtml;

  /**
   * True when the track resources must be expanded by the playlist manager. It decides between
   * load and direct build in onCreate, the reload in onRestart and the save in onStop, and it is
   * saved across recreation.
   */
  private boolean playlistExpandable;

  private boolean autoPlayFirst;
  private boolean retainInstance;

  /**
   * Copies AudioService broadcasts into the player controls. Every broadcast is dropped unless the
   * service is playing this activity's playlist, so playback started from another screen never
   * moves this seek bar or title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (!isPlayingOurPlaylist()) return;

      if ("com.selreria.wannaone.broadcast.STATE_CHANGED".equals(action)) {
        String state =
            intent.getStringExtra("com.selreria.wannaone.extra.STATE");
        intent.getIntExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);

        // Expects the STATE extra to hold the name of a PlaybackState constant; valueOf fails on a
        // missing or unknown name.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Stopped:
            // The seek bar is looked up again here because onStop sets it to null.
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            startBlink();
            // The title is blanked only when it shows something other than the no-track text, so
            // that placeholder stays in place.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            startBlink();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;

          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            startBlink();
            break;

          // While paused the blinker makes the current time flash; the other states call
          // startBlink, which stops the flashing and leaves the time shown.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) blinker.start();
            break;
        }

        // Any state change redraws the whole list.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.selreria.wannaone.broadcast.POSITION_CHANGED"
          .equals(action)) {
        if (seekBar != null) {
          final int position =
              intent.getIntExtra("com.selreria.wannaone.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.selreria.wannaone.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {
        String nowPlaying =
            intent.getStringExtra("com.selreria.wannaone.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no-track string. When the service is stopped and the title holds
        // anything but the no-track text, the title is blanked instead, as in the Stopped case
        // above.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
            statusText != null &&
            !statusText.equals(getString(R.string.no_track))) {
          nowPlaying = "";
        }
        setTrackTitle(nowPlaying);
      } else if ("com.selreria.wannaone.broadcast.TRACK_CHANGED"
          .equals(action)) {
      } else if ("com.selreria.wannaone.broadcast.ERROR".equals(action)) {
        final String message =
            intent.getStringExtra("com.selreria.wannaone.extra.ERROR_MESSAGE");
        if (message != null) setTrackTitle(message);
      }
    }
  }


  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }


  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.selreria.wannaone.SetRingtoneService.RINGTONE_SET"
          .equals(action)) {
      } else if ("com.selreria.wannaone.SetRingtoneService.ERROR"
          .equals(action)) {
      }
    }
  }


  /**
   * Receives the playlist manager's results. A loaded or expanded playlist replaces the field and
   * is merged into the audio service. A failed load falls back to expanding from resources, and an
   * expansion error only stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    // Hands the loaded playlist to the service, keeping its current track and state.
    private void mergePlaylist(Playlist p) {
      if (audioService != null && p != null) {
        Playlist m = audioService.getPlaylist();
        if (m != null) {
          Playlist.checkState();
          // playlist and p are the same object at both call sites. The index is carried over only
          // when the service holds a different but isSameAs playlist; when it holds another
          // playlist entirely, the method returns before setPlaylist and the service keeps its
          // list.
          if (!m.isEqualTo(playlist)) {
            if (!m.isSameAs(p)) return;
            // The service's own index is trusted only while its item matches the service's current
            // item. Otherwise p is searched for that item, first by indexOf and then by URI, so a
            // track whose object changed after a reload but kept its URI is still found.
            int i = m.getCurrentIndex();
            if (i == -1 ||
                !AudioItem.areSame(m.getItem(i), audioService.getCurrentItem())) {
              i = -1;
              AudioItem item = audioService.getCurrentItem();
              if (item != null) {
                i = p.indexOf(item);
                if (i == -1) {
                  i = p.indexOfUri(item.uri);
                }
              }
            }
            // An index of -1 or out of range leaves p's current index unchanged.
            if (p.isValidIndex(i)) p.setCurrentIndex(i);
          }
          // p takes on the service's playback state, including when the lists were equal and no
          // index was copied.
          p.playbackState = audioService.getPlaybackState();
        }
        // This is also reached when the service has no playlist at all, which installs p as the
        // service's playlist.
        audioService.setPlaylist(p);
        audioService.startPosition = 0;
      }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.selreria.wannaone.Audio397049.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // playing is computed against the old playlist field before it is replaced. It is false
        // when there is no service or the service holds another playlist; a service with no
        // playlist counts as playing.
        boolean playing = true;
        if (audioService == null || (audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSameAs(playlist)))
          playing = false;
        // The modes are read from preferences and written onto the loaded playlist, so the saved
        // user choices override whatever the loaded playlist carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        final Playlist p =
            Audio397049_PlaylistManager.getCurrentPlaylist();

        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // savePlaylist passes this same instance to the manager through setCurrentPlaylist
          // before starting the save.
          savePlaylist();
          // The service receives the new playlist again even if mergePlaylist returned early, but
          // only when playing was true for the old field.
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updatePlayerUi();
          if (audioService != null && isPlayingOurPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) blinker.start();
          }
        }
      } else if ("com.selreria.wannaone.Audio397049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // A failed load falls back to expanding the playlist from the resource arrays, which also
        // starts the refresh spinner.
        expandPlaylist();
      } else if ("com.selreria.wannaone.Audio397049.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same handling as PLAYLIST_LOADED except there is no save here, since expandPlaylist
        // already asks the manager to save after expanding. The spinner is stopped even when no
        // playlist came back.
        boolean playing = true;
        if (audioService == null || (audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSameAs(playlist)))
          playing = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        final Playlist p =
            Audio397049_PlaylistManager.getCurrentPlaylist();

        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
      } else if ("com.selreria.wannaone.Audio397049.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.selreria.wannaone.Audio397049.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING has a visible
        // effect, ending the spinner started by expandPlaylist.
        final String statusStr =
            intent.getStringExtra("com.selreria.wannaone.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;

            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
      }
    }
  }


  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item; onCreateOptionsMenu sets it only when needRefreshAction is true and
   * sets null otherwise. The spinner is shown by giving it an action view.
   */
  private MenuItem refreshItem;

  /**
   * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
   * spinner once refreshItem is found. Saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; it is set for expandable playlists and saved
   * across recreation.
   */
  private boolean needRefreshAction;


  /**
   * True while the track-info dialog should be shown; cleared by its OK button or cancel.
   */
  boolean showingTrackInfo;
  int appNameRes = -1;
  /**
   * A sound request waiting on a permission prompt: the type is 1, 2 or 3 for ringtone,
   * notification or alarm sound, and the index is the row position. Both go back to -1 once the
   * request is finished or refused.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;
  /**
   * The playlist shown in the list. onServiceConnected may replace it with the service's own
   * instance when both are the same playlist, so that the list and the player then share one
   * object.
   */
  private Playlist playlist;
  private AudioCache audioCache;

  /**
   * Looked up lazily by the setters below; onStop clears seekBar and trackTitleView, so the next
   * use looks them up again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Non-null only while registered; created in onStart and cleared in onStop, so each receiver is
   * registered once per start.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;

  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;

  /**
   * Taken from the binder in onServiceConnected and cleared only in onDestroy; the unbind in
   * onStop leaves it set.
   */
  private AudioService audioService;
  /**
   * Tint for active controls and for inactive indicators; applyThemeColors recomputes both from
   * the toolbar theme or the swatch colour.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * serviceBound turns true on connect. bindRequested marks a bindService call already made, so
   * onStart and playTrack do not bind twice. onStop unbinds when either is set and then clears
   * both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * Switches for the context-menu entries and the share action. Each context-menu entry is added,
   * and handled when chosen, only while its switch is on.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareShowAsAction = true;

  /**
   * The text last given to setTrackTitle, saved across recreation. It is compared with the
   * no-track string to decide whether the title may be overwritten.
   */
  private String statusText;

  private int toolbarColor;

  private boolean blinkVisible = false;
  /**
   * Each run flips the current-time view between visible and invisible, so it flashes while
   * paused. It is started on Paused and stopped by startBlink, and it does nothing until the time
   * view has been looked up.
   */
  private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
    @Override public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ?
            View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Created with the activity on the main thread; InfoTask callbacks post dialog changes through
   * it.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;

  /**
   * Row to play from the AUTOPLAY_TRACK_KEY launch extra, or -1 for none. It is used once, by
   * onServiceConnected or refreshList, whichever first finds both a playlist and a bound service.
   */
  private int autoPlayTrack = -1;

  /**
   * Callbacks for the AudioService binding made in onStart or playTrack.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName name,
        IBinder service) {
      audioService =
          (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updatePlayerUi();
      if (audioService != null && isPlayingOurPlaylist() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) blinker.start();
      }
      // A service with no playlist takes ours. A service already holding the same playlist keeps
      // its own, and ours is swapped for that instance with the adapter pointed at it, so list and
      // player share one object. A different playlist in the service is left alone.
      if (playlist != null && audioService != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist == null || currentPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        } else if (playlist.isSameAs(currentPlaylist)) {
          playlist = currentPlaylist;
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          AudioListAdapter adapter =
              (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null) adapter.setPlaylist(currentPlaylist);
        }
        // An explicit track from the launching intent wins over autoPlayFirst. Both are cleared
        // after one use, so a later reconnect does not restart playback. As in the list refresh,
        // a track starts only while the service is stopped, or paused on another playlist.
        boolean idle = audioService.isStopped() ||
            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        if (autoPlayTrack >= 0) {
          if (idle) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          if (idle) playTrack(0);
          autoPlayFirst = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
      // The cache sync starts here only if the cache service connected first; otherwise the cache
      // connection starts it.
      startCacheSync();
    }

    @Override public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };


  /**
   * Callbacks for the AudioCacheService binding made in onStart.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName name,
        IBinder service) {
      cacheService =
          (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // Both calls run before startCacheSync, so the sync works on the cache selected here.
      cacheService.selectCache("audio_cache.dat");
      cacheService.mergeAndDelete("Audio397049_cache.dat");
      startCacheSync();
    }

    @Override public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Clearing audioCache means no reference to the cache outlives the connection.
      audioCache = null;
    }
  };

  private AudioCacheService cacheService;
  /**
   * Holds bindService's return value from onStart, so a bind that fails leaves it false and is
   * tried again on the next start.
   */
  private boolean cacheBound;

  /**
   * Polls the service position once per second and reschedules itself only while the service is
   * playing, so it stops by itself on pause or stop. A position of -1 shows 0:00 with the bar at
   * zero.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public final void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getCurrentPosition();
        int progress;
        String timeString;
        if (position != -1) {
          progress = position;
          timeString = TimeFormatter.format(position);
        } else {
          progress = 0;
          timeString = "0:00";
        }
        seekBar.setProgress(progress);
        setCurrentTimeText(timeString);
        if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
      }
    }
  };


  /**
   * Builds the share text for one item: the title, then the non-empty parts of album, artist and
   * year in brackets, comma-separated, then the URI for remote items. For example title T with
   * artist A and year Y, no album, gives "T (A, Y)". With no title it uses the URI, and the result
   * is wrapped in R.string.listening_to.
   */
  private String nowListeningText(AudioItem item) {
    String nowTitle = "";
    if (item != null &&
        item.title != null &&
        item.title.length() > 0) {
      String title = item.title;
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      boolean haveAlbum = album != null && album.length() > 0;
      boolean haveArtist = artist != null && artist.length() > 0;
      boolean haveYear = year != null && year.length() > 0;
      if (haveAlbum || haveArtist || haveYear) {
        title += " (";
        if (haveAlbum) {
          title += album;
          if (haveArtist) {
            title += ", " + artist;
          }
          if (haveYear) {
            title += ", " + year;
          }
        } else if (haveArtist) {
          title += artist;
          if (haveYear) {
            title += ", " + year;
          }
        } else if (haveYear) {
          title += year;
        }
        title += ")";
      }
      // Remote items get their URI after the title, separated by a space.
      if (item.isRemote()) {
        String url = item.uri;
        if (title.length() > 0) {
          title += " ";
        }
        title += url;
      }
      nowTitle = title;
    } else if (item != null &&
        item.uri != null &&
        item.uri.length() > 0) {
      nowTitle = item.uri;
    }
    return getString(R.string.listening_to, nowTitle);
  }


  /**
   * Records the request, then does it at once when write-storage is already granted. Otherwise it
   * asks, showing a rationale dialog first when the platform says one is due. The sound type
   * doubles as the permission request code, which onRequestPermissionsResult maps back to the same
   * sound types.
   */
  private void setSoundWithPermission(int type, int itemIndex) {
    pendingPermissionType = type;
    pendingTrackIndex = itemIndex;
    if (android.support.v4.content.ContextCompat
        .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // The rationale path waits for the dialog: OK requests the permission with the stored type
      // as the code, while Cancel or dismissal drops the pending request.
      if (ActivityCompat
          .shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override public final void onClick(DialogInterface dialog,
                  int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat
                        .requestPermissions(Audio397049.this,
                            new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                            pendingPermissionType);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat
            .requestPermissions(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            },
              type);
      }
    } else {
      // Permission already held: types 1, 2 and 3 map to ringtone, notification and alarm, and the
      // pending request is cleared because nothing remains to resume.
      switch (type) {
        case 1:
          setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }


  /**
   * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other position
   * starts that track.
   */
  @Override public final void onItemClick(int itemIndex) {
    if (itemIndex < 0) return;
    playTrack(itemIndex);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }


  /**
   * Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxAge in milliseconds.
   * PlaylistManagerReceiver handles the resulting LOADED or NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAge) {
    Intent i = new Intent(
        "com.selreria.wannaone.Audio397049.PlaylistManager.action.LOAD", null,
        this, Audio397049_PlaylistManager.class);
    i.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);
    i.putExtra("com.selreria.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAge);
    startService(i);
  }

  /**
   * Every entry takes the row position as its item id, which onContextItemSelected reads back with
   * getItemId to find the track, while the group id picks the action. An invalid position adds
   * nothing, and a null item still gets the sound entries under a generic header.
   */
  @Override public final void onCreateItemContextMenu(ContextMenu menu,
      int position) {
    if (playlist == null || !playlist.isValidIndex(position)) return;
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(Audio397049.GROUP_TRACK_INFO, position, 0,
          R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also needs a device with a phone type, as reported by hasPhoneService.
    if (ringtoneEnabled && hasPhoneService()) {
      menu.add(Audio397049.GROUP_SET_RINGTONE, position, 0,
          R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(Audio397049.GROUP_SET_NOTIFICATION_SOUND, position, 0,
          R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(Audio397049.GROUP_SET_ALARM_SOUND, position, 0,
          R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(Audio397049.GROUP_SHARE_AUDIO_ITEM, position, 0,
          R.string.audio_context_menu_share);
    }
  }


  /**
   * Any mode other than SHUFFLE resets the shuffle icon and tints it inactive. SHUFFLE keeps the
   * current drawable and tints it active. Nothing happens when the button is not in the layout.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    int color = inactiveColor;
    ImageButton button =
        (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          break;

        // No drawable is set here, so the shuffle icon from the other branches or the layout is
        // kept.
        case SHUFFLE:
          color = activeColor;
          button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          break;

        default:
          button.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }


  /**
   * Applies the mode to our playlist and then to the service's playlist, shuffling each one under
   * SHUFFLE. The mode name is stored under PLAYLIST_MODE, which getShuffleMode reads back, and a
   * non-empty toast text is shown.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist current = null;
    if (audioService != null) {
      current = audioService.getPlaylist();
    }
    if (current != null) {
      current.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          // The service's list is not shuffled again when it has the same tracks as ours. This
          // covers the single object that onServiceConnected can make both fields point to, which
          // was already shuffled above.
          if (!current.hasSameTracks(playlist)) {
            current.shuffle();
          }
        } else {
          current.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) showToast(toast);
  }


  /**
   * Sets the icon for the mode (repeat-one for ONE_TRACK, plain repeat otherwise) and tints it
   * active for ONE_TRACK and ALL_TRACKS, inactive for OFF. Nothing happens when the view is
   * missing.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    int color = inactiveColor;
    ImageView view =
        (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (mode) {
        case OFF:
          view.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          view.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          break;

        // The colorPrimary filter is replaced by the SRC_IN tint two lines later.
        case ALL_TRACKS:
          view.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(
              ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = activeColor;
          view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          break;

        default:
          view.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }


  /**
   * Updates the service, our playlist, the indicator and the REPEAT_MODE preference; a null or
   * empty toast text shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) showToast(toast);
  }


  /**
   * Both buttons call the same listener, which tells them apart by its which argument; a back
   * press or outside tap goes to the cancel listener.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener l,
      DialogInterface.OnCancelListener c) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, l)
        .setNegativeButton(android.R.string.cancel, l)
        .setOnCancelListener(c)
        .create()
        .show();
  }


  /**
   * Keys for the instance-state Bundle written in onSaveInstanceState and read in onCreate.
   */
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String LAST_BAD_HTML7 = "LastBad7Html";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String START_PROGRESS_WHEN_READY =
      "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  /**
   * Keys in the PREFERENCES_NAME file; the values are enum constant names.
   */
  private static final String REPEAT_MODE = "REPEAT_MODE";
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATUS_TEXT = "StatusText";
  /**
   * Ids for the managed dialogs that onCreateDialog and onPrepareDialog switch on.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Request code for the write-settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_CODE_SYSTEM_SETTINGS = 50;

  /**
   * Preference file for the shuffle and repeat modes; the list position instead lives in the
   * activity's own getPreferences file.
   */
  private static final String PREFERENCES_NAME =
      "com.selreria.wannaone.AudioActivity";
  /**
   * Id given to every playlist this screen builds, in onCreate and in expandPlaylist.
   */
  private static final String PLAYLIST_ID =
      "Audio397049/playlist_813430_702461_397049";
  private static final String PLAYLIST_FILENAME = "Audio397049_playlist.json";


  /**
   * Context-menu group ids that onContextItemSelected switches on; the item id in each entry is
   * the row position.
   */
  private static final int GROUP_TRACK_INFO = 6;

  private static final int GROUP_SET_RINGTONE = 1;
  private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
  private static final int GROUP_SET_ALARM_SOUND = 3;
  private static final int GROUP_SHARE_AUDIO_ITEM = 4;
  private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int GROUP_DOWNLOAD = 12;
  private static final int GROUP_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_STREAM_NETWORK = 14;
  private static final int GROUP_PLAY_LOCAL = 15;
  private static final int GROUP_PAUSE_PLAYBACK = 16;
  private static final int GROUP_STOP_PLAYBACK = 17;
  private static final int GROUP_RESET_POSITION = 18;
  private static final int GROUP_DELETE_LOCAL = 19;

  /**
   * Keys written by savePlaybackState into the getPreferences file; refreshList reads LIST_INDEX
   * back to restore the scroll position.
   */
  private static final String LIST_INDEX = "listIndex";
  private static final String PLAYER_STATE = "playerState";
  private static final String CURRENT_TRACK = "currentTrack";

  /**
   * Extras read from the launching intent in onCreate.
   */
  private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
  private static final String FROM_NOTIFICATION_KEY = "fromNotification";


  /**
   * Looks up the time view on first use and skips the text when the layout has no such view.
   */
  private void setCurrentTimeText(String s) {
    if (currentTimeView == null) {
      currentTimeView =
          (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(s);
    }
  }


  /**
   * Always yields "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }


  /**
   * Any value other than the three RingtoneManager types throws IllegalArgumentException, so
   * callers must pass one of those constants.
   */
  private String getSoundTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }


  /**
   * A null or empty text shows nothing.
   */
  private void showToast(String s) {
    if (s != null && s.length() > 0) {
      // One Toast is created and then reused; later calls only replace its text and show it again.
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(s);
        toast.show();
      }
    }
  }


  /**
   * A barColor of -1 means no colour was given: the foreground then comes from the toolbar theme's
   * primary text colour, and activeColor stays as it was if the theme attribute is missing.
   * inactiveColor is derived from activeColor through the theme, or equals it without one.
   */
  private void applyThemeColors(int barColor) {
    if (barColor == -1) {
      final int themeId =
          ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        barColor = ThemeUtils.getPrimaryTextColor(
            ThemeUtils.createThemedContext(this, themeId));
        activeColor = barColor;
      }
    } else {
      activeColor = barColor;
    }
    // The theme id is looked up again here because the earlier lookup only happens in the -1
    // branch.
    final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    inactiveColor = activeColor;
    if (themeId != 0) {
      inactiveColor =
          ThemeUtils.getInactiveColor(
              ThemeUtils.createThemedContext(this, themeId), activeColor);
    }

    // The playback controls and time texts take activeColor, while the shuffle and repeat
    // indicators start at inactiveColor until the indicator updates retint them by mode.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }


  /**
   * Checks in this order: external storage mounted, playlist present, valid position, not a live
   * stream, and a phone for ringtones. It then hands the item, the playlist folder and the type to
   * SetRingtoneService. Each failed check shows a long toast instead.
   */
  private void setItemAsSound(final int position, final int type) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(type)), Toast.LENGTH_LONG)
          .show();
      return;
    }
    if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(position)) {
        item = playlist.getItem(position);
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getSoundTypeName(type)), Toast.LENGTH_LONG)
              .show();
        } else if (!hasPhoneService() &&
            type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG)
              .show();
        } else {
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.selreria.wannaone.SetRingtoneService.AUDIO_ITEM",
              item);
          intent.putExtra("com.selreria.wannaone.SetRingtoneService.AUDIO_FOLDER",
              playlist.folder);
          intent.putExtra("com.selreria.wannaone.SetRingtoneService.RINGTONE_TYPE",
              type);
          startService(intent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG)
            .show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG)
          .show();
    }
  }


  /**
   * Looks up the total-time view on first use and skips the text when it is absent.
   */
  private void setTotalTimeText(String s) {
    if (totalTimeView == null) {
      totalTimeView =
          (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(s);
    }
  }


  /**
   * Marks the index as current, then plays it only if the adapter has an item there and the
   * service is bound. The service gets our playlist and a PLAY intent carrying the index. If the
   * connection was lost, the same intent is used to bind again.
   */
  private void playTrack(int item) {
    if (playlist != null) playlist.setCurrentIndex(item);
    final AudioListAdapter adapter =
        (AudioListAdapter) recyclerView.getAdapter();
    AudioItem chosen =
        adapter != null ? adapter.getItem(item) : null;
    if (chosen != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent intent =
          new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
      intent.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", item);
      startService(intent);
      // updatePlayerUi refills the title when trackTitleView is null, so clearing it makes the new
      // track's text appear.
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }


  /**
   * statusText is recorded even when the view is not found, so later checks and the saved state
   * follow the last text requested.
   */
  private void setTrackTitle(String s) {
    statusText = s;
    if (trackTitleView == null) {
      trackTitleView =
          (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(s);
    }
  }


  /**
   * Publishes a playlist built from the builder through the manager's static setCurrentPlaylist,
   * then sends EXPAND with the four track resource arrays and a request to save afterwards.
   * PlaylistManagerReceiver receives PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent i =
        new Intent("com.selreria.wannaone.Audio397049.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio397049_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = PLAYLIST_ID;
    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // The manager picks up this playlist from its static slot, so it is set before startService.
    Audio397049_PlaylistManager.setCurrentPlaylist(builder.build());
    i.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio397049_track_files);
    i.putExtra("com.selreria.wannaone.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio397049_track_titles);
    i.putExtra("com.selreria.wannaone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio397049_track_descriptions);
    i.putExtra("com.selreria.wannaone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio397049_track_types);
    i.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);
    i.putExtra("com.selreria.wannaone.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(i);
    // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
    startRefreshAnimation();
  }


  /**
   * Creates the adapter on the first call and afterwards only points it at the current playlist,
   * then scrolls to the saved LIST_INDEX (0 if none).
   */
  private void refreshList() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      AudioListAdapter adapter = new AudioListAdapter(this, this, this,
          playlist, R.layout.audio_list_row_audio397049);
      recyclerView.setAdapter(adapter);
    } else {
      AudioListAdapter adapter =
          (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    // This reads the activity's own preference file, not PREFERENCES_NAME; savePlaybackState
    // writes the position there.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int savedIndex = prefs.getInt(LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(savedIndex);
      }
    }

    // A pending auto-play is used only once both playlist and service exist. The track starts only
    // while the service is stopped, or paused on another playlist, so it never cuts into anything
    // playing. Either way the request is cleared.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean fromOurPlaylist =
            playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !fromOurPlaylist)
            ) {
          playTrack(autoPlayTrack);
        }
        autoPlayFirst = false;
        autoPlayTrack = -1;
      } else if (autoPlayFirst) {
        final boolean fromOurPlaylist =
            playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !fromOurPlaylist)
            ) {
          playTrack(0);
        }
        autoPlayFirst = false;
      }
    }

  }


  /**
   * The shared file that holds the shuffle and repeat modes.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }


  /**
   * Reads the mode name saved under REPEAT_MODE, OFF by default.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode =
          Playlist.RepeatMode.valueOf(
              prefs.getString(REPEAT_MODE, "OFF"));
    }
    // valueOf throws on an unknown name rather than returning null, so this fallback runs only
    // when getPrefs returns null.
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }


  /**
   * Reads the name under PLAYLIST_MODE, SEQUENTIAL by default; the null fallback below works as in
   * getRepeatMode.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode =
          Playlist.ShuffleMode.valueOf(
              prefs.getString(PLAYLIST_MODE, "SEQUENTIAL"));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }


  /**
   * Saves the first fully visible row for refreshList, plus the playlist's playback state name and
   * current index. Nothing is written before the layout manager exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int index =
          layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, for example an empty list, so 0 is stored.
      if (index == -1) index = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX, index);
          if (playlist != null) {
            editor.putString(PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }


  /**
   * True only when the service is bound and holds a playlist isSameAs ours; broadcasts, seeking,
   * prev/next and the pause and stop menu entries all depend on it.
   */
  private boolean isPlayingOurPlaylist() {
    return
        audioService != null &&
        (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }


  /**
   * From API 23 the user must grant write-settings on a system screen; earlier versions report
   * true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }


  /**
   * A device whose phone type is PHONE_TYPE_NONE, such as a tablet without telephony, has no phone
   * service.
   */
  private boolean hasPhoneService() {
    final TelephonyManager manager =
        (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
    // With no TelephonyManager the device is treated as having a phone.
    if (manager == null) return true;
    return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }


  /**
   * Stores the request and explains why it is needed. OK opens the system write-settings screen
   * for this package, and onActivityResult resumes the request from there. Cancel or dismissal
   * drops it.
   */
  private void requestWriteSettingsPermission(final int type,
      final int itemIndex) {
    pendingPermissionType = type;
    pendingTrackIndex = itemIndex;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override public final void onClick(DialogInterface dialog,
              int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent =
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The "package:" scheme names the app whose write-settings access the screen
                // should show.
                intent.setData(Uri
                    .parse("package:com.selreria.wannaone"));
                startActivityForResult(intent, REQUEST_CODE_SYSTEM_SETTINGS);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        });
  }


  /**
   * With no menu yet, the request is remembered in startProgressWhenReady and onCreateOptionsMenu
   * starts the spinner later.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }


  /**
   * Also cancels a remembered request, so a later onCreateOptionsMenu does not restart the
   * spinner.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    startProgressWhenReady = false;
  }


  /**
   * Looks up the seek bar again, then takes one of two paths. When the service plays our playlist,
   * seeking is enabled and the bar, times, title and buttons are filled from the service.
   * Otherwise everything resets to the no-track state.
   */
  private void updatePlayerUi() {
    seekBar =
        (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingOurPlaylist()) {
        seekBar.setEnabled(true);
        // Before the track is prepared the duration is not used, and the bar just sits at 0.
        if (audioService.isPrepared()) {
          int max = audioService.getDuration();
          seekBar.setMax(max);
          String timeText;
          // The title is filled from the service only when the view was dropped, nothing has been
          // shown, or it shows the no-track placeholder, so status or error text already shown is
          // kept.
          if (trackTitleView == null ||
              statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getCurrentPosition();
          int progress;
          if (currentPosition != -1) {
            progress = currentPosition;
            timeText = TimeFormatter.format(progress);
          } else {
            progress = 0;
            timeText = "0:00";
          }
          seekBar.setProgress(progress);
          setCurrentTimeText(timeText);
          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            timeText = TimeFormatter.format(totalTime);
          } else {
            timeText = "0:00";
          }
          setTotalTimeText(timeText);
          // Starts the one-second updater, which keeps rescheduling itself while playback
          // continues.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener replaces the old one on every call.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              @Override public final void onProgressChanged(SeekBar seekBar,
                  int progress, boolean fromUser) {
                // fromUser leaves out the setProgress calls made by the updater and the
                // broadcasts, so only the user's own drags seek.
                if (fromUser && audioService != null) {
                  if (isPlayingOurPlaylist()) {
                    audioService.seekTo(progress);
                  }
                  setCurrentTimeText(TimeFormatter.format(progress));
                }
              }

              @Override public final void onStartTrackingTouch(SeekBar seekBar) {
              }

              @Override public final void onStopTrackingTouch(SeekBar seekBar) {
              }
            });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // Seeking is disabled while another playlist or nothing is playing.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        startBlink();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }


  /**
   * Saves the current playlist through the manager service under PLAYLIST_FILENAME.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent("com.selreria.wannaone.Audio397049.PlaylistManager.action.SAVE",
            null, this, Audio397049_PlaylistManager.class);
    intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);
    // The manager reads the playlist from its static slot, so this must come before startService.
    Audio397049_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }


  /**
   * Stops the flashing and leaves the current time shown; only the blinker.start calls on Paused
   * make it flash.
   */
  private void startBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }


  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override public String[] getParentClassNamesArray() {
    return getResources()
        .getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The parent activity counts as reachable only when the material theme is supported.
   */
  @Override protected boolean isParentReachable() {
    return reachabilityChecker.isThemeSupported(this, "material");
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }


  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio397049_activity_title);
  }


  @Override protected String getActivityTypeForAnalytics() {
    return "Audio";
  }


  /**
   * Back from the write-settings screen: if writing is now allowed and a request is pending, it
   * goes on to the storage-permission step; if not, the pending request is dropped.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    if (requestCode == REQUEST_CODE_SYSTEM_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
          setSoundWithPermission(pendingPermissionType,
              pendingTrackIndex);
        }
      } else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }


  @Override public void onBackPressed() {
    super.onBackPressed();
  }


  /**
   * Handles all the control buttons by view id.
   */
  @Override public void onClick(View view) {
    if (view != null) {
      final int id = view.getId();
      if (id == R.id.play) {
        // Play pushes our playlist to the service and plays its current index, or index 0 with no
        // playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent =
              new Intent(audioService.getPlayAction(), null,
                  this, audioService.getClass());
          int track = 0;
          if (playlist != null) {
            track = playlist.getCurrentIndex();
          }
          intent.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", track);
          intent.putExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(
              new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(
              new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // Prev and next go to the service only while it plays our playlist; otherwise they just
        // move our playlist's current index and redraw the list.
        if (isPlayingOurPlaylist()) {
          startService(
              new Intent(audioService.getPreviousAction(), null,
                  this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            final RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG)
                .show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingOurPlaylist()) {
          startService(
              new Intent(audioService.getNextAction(), null,
                  this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            final RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG)
                .show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
        // state.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();

        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }


  /**
   * The item id is the row position set in onCreateItemContextMenu, and the group id picks the
   * action.
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    final int id = item.getItemId();
    // -1 means the item did not come from this screen's row menu, so super handles it.
    if (id == -1) return super.onContextItemSelected(item);
    final int group = item.getGroupId();
    switch (group) {
      // Each sound action first needs write-settings access and then write-storage;
      // requestWriteSettingsPermission or setSoundWithPermission starts that chain with types 1, 2
      // or 3.
      case GROUP_SET_RINGTONE:
        if (this.ringtoneEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(1, id);
          } else {
            requestWriteSettingsPermission(1, id);
          }
          return true;
        }
        break;

      case GROUP_SET_NOTIFICATION_SOUND:
        if (this.notificationEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, id);
          } else {
            requestWriteSettingsPermission(2, id);
          }
          return true;
        }
        break;

      case GROUP_SET_ALARM_SOUND:
        if (this.alarmEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, id);
          } else {
            requestWriteSettingsPermission(3, id);
          }
          return true;
        }
        break;

      // Shares the row's now-listening text as plain text, falling back to a message with the app
      // name when the text is empty.
      case GROUP_SHARE_AUDIO_ITEM:
        if (this.shareEnabled) {
          Intent intent = null;
          if (this.playlist != null) {
            AudioItem track = this.playlist.getItem(id);
            if (track != null) {
              String nowTitle =
                  nowListeningText(track);
              // The app name comes from appNameRes, which onCreate resolves.
              if (nowTitle.length() == 0) {
                nowTitle =
                    getString(R.string.listening_to,
                        AppNameResolver.getAppName(this,
                            appNameRes));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowTitle);
            } else {
              Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG)
                .show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;

      // Both entries simply play the row.
      case GROUP_STREAM_NETWORK:
      case GROUP_PLAY_LOCAL:
        playTrack(id);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;

      // Builds a PendingIntent to AudioService PLAY for this row, carrying the playlist id, the
      // manager prefix, the title and a nested PendingIntent that reloads the saved playlist. The
      // cache service receives it with the download request.
      case GROUP_DOWNLOAD_AND_PLAY: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(id);
          if (track != null &&
              track.isCacheable() &&
              !track.type.isLiveStream()) {
            // Each PendingIntent takes its own IdGenerator request code; with flags 0 an intent
            // that differs only in extras would otherwise return an existing PendingIntent with
            // its old extras.
            int requestCode = IdGenerator.next();
            Playlist playlist = this.playlist;
            String title = track.title;
            Intent autoPlay =
                new Intent("com.selreria.wannaone.audio.action.PLAY", null,
                    this, AudioService.class);
            autoPlay
                .putExtra("com.selreria.wannaone.extra.TRACK_INDEX", id);
            autoPlay
                .putExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              autoPlay.putExtra("com.selreria.wannaone.extra.PLAYLIST_ID",
                  playlist.id);
            }
            autoPlay.putExtra(
                "com.selreria.wannaone.extra.PLAYLIST_MANAGER_PREFIX",
                Audio397049_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              autoPlay.putExtra("com.selreria.wannaone.extra.TITLE", title);
            }
            Intent load = Audio397049_PlaylistManager
                .createLoadIntent(this, PLAYLIST_FILENAME);
            autoPlay.putExtra(
                "com.selreria.wannaone.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this,
                IdGenerator.next(),
                load, 0));
            PendingIntent pending =
                PendingIntent
                    .getService(this, requestCode, autoPlay, 0);
            if (pending != null) {
              // A bound cache service is called directly; otherwise the same request goes to it as
              // a DOWNLOAD intent with the autoplay PendingIntent attached.
              if (cacheService != null) {
                cacheService.download(track.uri, false, true, pending);
              } else {
                Intent download =
                    new Intent("com.selreria.wannaone.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                download.putExtra("com.selreria.wannaone.extra.FROM_URI",
                    track.uri);
                download.putExtra("com.selreria.wannaone.extra.AUTOPLAY", true);
                download.putExtra("com.selreria.wannaone.extra.AUTOPLAY_INTENT",
                    pending);
                startService(download);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG)
                  .show();
            }
            return true;
          }
        }
      }
      return true;

      // Queues a plain download for a cacheable, non-live row, either through the bound service or
      // through a DOWNLOAD intent with autoplay off.
      case GROUP_DOWNLOAD: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(id);
          if (track != null &&
              track.isCacheable() &&
              !track.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.queueDownload(track.uri);
            } else {
              Intent intent =
                  new Intent("com.selreria.wannaone.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.selreria.wannaone.extra.FROM_URI", track.uri);
              intent.putExtra("com.selreria.wannaone.extra.AUTOPLAY", false);
              startService(intent);
            }
            return true;
          }
        }
      }
      return true;

      // Cancelling needs the bound cache service; without it the entry does nothing but is still
      // reported handled.
      case GROUP_CANCEL_DOWNLOAD: {
        if (playlist != null && cacheService != null) {
          AudioItem track = playlist.getItem(id);
          if (track != null) {
            cacheService.cancelDownload(track.uri);
            return true;
          }
        }
      }
      return true;

      // Deletes the row's cached file through the bound service, or through a DELETE intent when
      // it is not bound.
      case GROUP_DELETE_LOCAL: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(id);
          if (track != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(track.uri);
            } else {
              Intent intent =
                  new Intent("com.selreria.wannaone.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.selreria.wannaone.extra.FROM_URI", track.uri);
              startService(intent);
            }
            return true;
          }
        }
      }
      return true;

      // Pause and stop act only on the current row of our playing playlist; other rows break out
      // of the switch and are still reported handled by the final return.
      case GROUP_PAUSE_PLAYBACK:
        if (audioService != null &&
            playlist != null) {
          if (isPlayingOurPlaylist() && playlist.isCurrentIndex(id)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent =
                new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;

      case GROUP_STOP_PLAYBACK:
        if (audioService != null &&
            playlist != null) {
          if (isPlayingOurPlaylist() && playlist.isCurrentIndex(id)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent =
                new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;

      // For the current row of our playing playlist, this also seeks the player to 0. With the
      // cache service bound, the row's saved progress is zeroed either way, and the list is
      // redrawn.
      case GROUP_RESET_POSITION:
        if (audioService != null &&
            playlist != null) {
          boolean changed = false;
          if (isPlayingOurPlaylist() && playlist.isCurrentIndex(id)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(id), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(id), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;

      // Stores the item and opens the progress dialog; onPrepareDialog starts the actual fetch for
      // infoItem.
      case GROUP_TRACK_INFO:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            infoItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }
    // Cases that break out of the switch end here and are still reported as handled.
    return true;
  }


  /**
   * Inflates the controls and wires the buttons, sets up the list, restores saved state, reads the
   * auto-play extra, and then obtains the playlist, either by asking the manager service or by
   * building it from resources.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Created before anything else because onStart registers the receivers through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio397049_activity_title);
    // The controls come from a ViewStub; an inflation that yields no view hides the stub.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) stub.setVisibility(View.GONE);
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // The layout must contain R.id.recycler; later code uses recyclerView without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Resolved once and kept for the share fallbacks.
    if (appNameRes == -1) appNameRes = AppNameResolver.getAppNameResId(this);

    boolean restoringTrackInfo = false;
    // Restores the track-info dialog fields, the status text and the flags that
    // onSaveInstanceState wrote; a saved infoItem means a fetch was under way.
    if (savedInstanceState != null) {
      showingTrackInfo =
          savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      lastBadHtml =
          savedInstanceState.getString(LAST_BAD_HTML7);
      infoItem =
          (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (infoItem != null) restoringTrackInfo = true;
      trackTitle =
          savedInstanceState.getString(TRACK_INFO_TITLE);
      trackAlbum =
          savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackArtist =
          savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackYear =
          savedInstanceState.getString(TRACK_INFO_YEAR);
      trackShoutcast =
          savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackDescription =
          savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY =
          savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      // The saved title is put back into the view at once so it shows before any broadcast
      // arrives.
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady =
          savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
      needRefreshAction =
          savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
    }

    Intent intent = getIntent();
    // The auto-play extra is read only on a fresh start, not after recreation, so a rotation does
    // not start the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
      intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
    }
    // autoPlayFirst is cleared here, so only an explicit auto-play track can start playback.
    this.autoPlayFirst = false;

    // If the manager is already loading or expanding, no new request is sent, and the receiver
    // registered in onStart handles its result.
    if (!Audio397049_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio397049_track_types,
              R.array.Audio397049_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAge;
        // maxAge is 0 while the track-info dialog is showing or being restored; otherwise it is 24
        // * 3600 * 1000 = 86,400,000 ms, one day.
        if (showingTrackInfo || restoringTrackInfo) maxAge = 0; else
          maxAge = 24 * 3600 * 1000;
        loadPlaylist(maxAge);
      } else {
        // A playlist that needs no expansion is built straight from the four resource arrays with
        // the saved modes and shown at once.
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        Playlist.PlaylistBuilder loaded =
            builder.fromResources(this, R.array.Audio397049_track_files,
                R.array.Audio397049_track_titles,
                R.array.Audio397049_track_descriptions,
                R.array.Audio397049_track_types);
        loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClassName = getClass().getName();
        playlist = loaded.build();
        refreshList();
      }
    } else {
      // On a fresh start during a manager run, expandability is worked out again to decide on the
      // refresh item; after recreation the saved values are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio397049_track_types,
            R.array.Audio397049_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio397049_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
    // The current display rotation is stored in lastRotation.
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 makes applyThemeColors take its colours from the toolbar theme until onToolbarSwatchReady
    // provides one.
    applyThemeColors(-1);
  }


  /**
   * Managed dialogs: showDialog creates each one once, and onPrepareDialog runs before every
   * showing.
   */
  @Override protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView =
            LayoutInflater.from(this)
                .inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override public final void onClick(DialogInterface dialog,
                  int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();

      // Cancelling the progress dialog stops the running fetch and removes the dialog, so the next
      // showDialog creates a new one.
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialogInterface) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              infoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return progress;
      }

      default:
        return super.onCreateDialog(id);
    }
  }


  /**
   * Inflates the options menu, then keeps or removes the share and refresh items according to the
   * flags.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is forced onto the action bar with the share icon.
    if (shareShowAsAction) {
      MenuItem shareAction = menu.findItem(R.id.share);
      if (shareAction != null) {
        shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareAction != null) {
          shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareAction.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Keeps refreshItem only for expandable playlists and starts a spinner that was requested
    // before the menu existed.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }


  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  }


  /**
   * Stops any track-info fetch and drops the service reference.
   */
  @Override protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    infoItem = null;

    audioService = null;
    super.onDestroy();
  }


  /**
   * Handles the options menu; items not marked as handled are passed on to super.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          Intent intent =
              new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      // This entry always shows the no-current-track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG)
            .show();
        handled = true;
        break;

      // The shuffle entries leave handled false, so super also receives them after the mode
      // change.
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      // Uses the service's now-playing text while a track is prepared, skipping the no-track text
      // and appending the URI for remote items. Otherwise it uses our playlist's current item, and
      // last of all an app-name message.
      case R.id.share: {
        String nowTitle = "";
        if (audioService != null && audioService.isPrepared()) {
          String trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0 &&
              !trackName.equals(getString(R.string.no_track))) {
            nowTitle = getString(R.string.listening_to, trackName);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isRemote()) {
            if (nowTitle.length() > 0) nowTitle += " ";
            nowTitle += current.uri;
          }
        } else if (playlist != null) {
          int track = playlist.getCurrentIndex();
          if (track != -1) {
            nowTitle = nowListeningText(playlist.getCurrentItem());
          }
        }
        if (nowTitle.length() == 0) {
          nowTitle =
              getString(R.string.listening_to,
                  AppNameResolver.getAppName(this, appNameRes));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, nowTitle);
        startActivity(sendIntent);
      }
      handled = true;
      break;

      default:
        break;
    }
    // Handled items return true without calling super.
    if (!handled) {
      boolean result = super.onOptionsItemSelected(item);
      if (result) return true;
    } else {
      return true;
    }
    return false;
  }

  /**
   * Saves the list position and playback state every time the activity leaves the foreground.
   */
  @Override protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainInstance = false;
  }


  /**
   * Fills the track-info dialog before it is shown, and starts the metadata fetch for the progress
   * dialog.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        // Nothing is filled unless the dialog is meant to be showing and its view has been
        // inflated.
        if (!showingTrackInfo) return;
        if (trackInfoView == null) return;
        TextView titleView =
            (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(
              trackTitle == null || trackTitle.length() == 0 ?
                  getString(R.string.track_has_no_title) :
                  trackTitle);
        }
        View heading =
            trackInfoView.findViewById(R.id.artist_heading);
        View line =
            trackInfoView.findViewById(R.id.artist_line);
        TextView text =
            (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Artist, album, year, stream status and description each have a heading, a line and a
        // text, and each group is shown only when its value is non-empty.
        if (trackArtist != null && trackArtist.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackDescription);
            text.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after layout, when the description's height is
            // known, restoring the offset saved with the instance.
            final ScrollView scroller =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) scroller.post(new Runnable() {
              @Override public final void run() {
                scroller.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
        break;

      // Starts the fetch for infoItem. When there is no item, the dialog is removed on a later
      // pass of the main loop.
      case DIALOG_GETTING_TRACK_INFO: {
        final AudioItem item = infoItem;
        if (item != null) {
          // For live streams, a URL that failed last time skips fetching and shows the basic info;
          // a failure records the URL in lastBadHtml.
          if (item.type.isLiveStream()) {
            if (isNewHtml(item.uri)) {
              infoItem = item;
              InfoTask.Listener streamListener = new InfoTask.Listener() {
                @Override public void onError(String url, int code) {
                  lastBadHtml = url;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  showToast(getString(R.string.unable_to_get_track_info));
                }

                @Override public void onInfoAvailable(
                    TrackMetadata metadata) {
                  if (metadata != null) showTrackInfo(item, metadata);
                }
              };
              StreamInfoTask task = new StreamInfoTask(streamListener);
              infoTask = task;
              task.execute(item.uri);
            } else {
              showTrackInfo(item, TrackMetadata.empty());
            }
            break;
          }
          infoItem = item;
          InfoTask.Listener listener = new InfoTask.Listener() {
            @Override public void onError(String url, int code) {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              showToast(getString(R.string.unable_to_get_track_info));
            }

            // A file has no stream status to show; its dialog shows title and description.
            @Override public void onInfoAvailable(TrackMetadata metadata) {
              if (metadata != null) showTrackInfo(item, TrackMetadata.empty());
            }
          };
          // Asset items are opened through AssetManager, prefixed by the playlist folder when it
          // has one; for example folder "a" and uri "b.mp3" open "a/b.mp3". Other items are read
          // by URI through LocalInfoTask.
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            infoTask = assetTask;
            try {
              String filename = item.uri;
              if (playlist == null || playlist.folder == null ||
                  "".equals(playlist.folder)) {
              } else {
                filename = playlist.folder + "/" + filename;
              }
              assetTask.execute(getAssets().openFd(filename));
            } catch (IOException ie) {
              ie.printStackTrace();
              infoTask = null;
              infoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override public final void run() {
                    showTrackInfo(item, TrackMetadata.empty());
                  }
                });
              }
              return;
            }
          } else {
            LocalInfoTask localTask = new LocalInfoTask(listener);
            infoTask = localTask;
            localTask.execute(item.uri);
          }
        } else {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
        break;
      }

      default:
        break;
    }
  }


  /**
   * Ticks the shuffle and repeat entries that match the saved modes each time the menu is
   * prepared.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu shuffleMenu = item.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int id;
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          id = R.id.shuffle_mode_off;
        } else {
          id = R.id.shuffle_mode_on;
        }
        MenuItem mi = shuffleMenu.findItem(id);
        if (mi != null) mi.setChecked(true);
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu repeatMenu = item.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id;
        switch (mode) {
          // Any mode that is neither ONE_TRACK nor ALL_TRACKS ticks the off entry.
          default:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        MenuItem mi = repeatMenu.findItem(id);
        if (mi != null) mi.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }


  /**
   * Request codes 1 to 3 come from setSoundWithPermission and map to the same sound types; a
   * denial just drops the request.
   */
  @Override public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingTrackIndex,
              RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingTrackIndex,
              RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingTrackIndex,
              RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions,
            grantResults);
        break;
    }
    // The pending request is cleared in every case, including codes passed to super.
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }


  /**
   * For expandable playlists coming back to the foreground: status EXPANDED expands again, SAVED
   * reloads with a one-day maximum age, and any other status does nothing.
   */
  @Override protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status =
          Audio397049_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 3600 * 1000);
      }
    }
  }


  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }


  @Override protected void onResume() {
    super.onResume();
  }


  /**
   * Marks a configuration-change restart; onPause clears the flag.
   */
  @Override public Object onRetainCustomNonConfigurationInstance() {
    retainInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }


  /**
   * Writes the dialog fields and flags that onCreate restores.
   */
  @Override public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (this.infoItem != null) {
      savedInstanceState.putParcelable(GETTING_TRACK_INFO, this.infoItem);
    }

    savedInstanceState.putString(LAST_BAD_HTML7, lastBadHtml);
    savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no offset
    // is saved and the restore defaults to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scroller = trackInfoView.findViewById(R.id.scrollview);
      if (scroller != null) {
        trackInfoScrollY = scroller.getScrollY();
        savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    savedInstanceState.putString(TRACK_INFO_TITLE, trackTitle);
    savedInstanceState.putString(TRACK_INFO_ALBUM, trackAlbum);
    savedInstanceState.putString(TRACK_INFO_ARTIST, trackArtist);
    savedInstanceState.putString(TRACK_INFO_YEAR, trackYear);
    savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
    savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
    savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY,
        startProgressWhenReady);
    savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
    savedInstanceState.putString(STATUS_TEXT, statusText);
  }


  @Override protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds the audio service with a START intent once per start; the connection fills
    // audioService.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent =
          new Intent("com.selreria.wannaone.audio.action.START", null,
              this, AudioService.class);
      intent.putExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // The cache service is bound without an action, and the result of bindService decides
      // cacheBound.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Registers the receivers on the local broadcast manager; all three are unregistered in
    // onStop.
    if (audioServiceReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.selreria.wannaone.broadcast.STATE_CHANGED");
      filter.addAction("com.selreria.wannaone.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.selreria.wannaone.broadcast.POSITION_CHANGED");
      filter.addAction("com.selreria.wannaone.broadcast.TRACK_CHANGED");
      filter.addAction("com.selreria.wannaone.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.selreria.wannaone.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.selreria.wannaone.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
              "com.selreria.wannaone.Audio397049.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.selreria.wannaone.Audio397049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.selreria.wannaone.Audio397049.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.selreria.wannaone.Audio397049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "com.selreria.wannaone.Audio397049.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Resets the controls at once: with no bound service yet they show the no-track state until
    // onServiceConnected fills them.
    updatePlayerUi();
  }


  /**
   * Undoes onStart: saves the playlist, stops the cache sync, unbinds both services, unregisters
   * the receivers, drops cached views and stops the spinner.
   */
  @Override protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      // No save is started while the manager is already saving or expanding.
      if (!Audio397049_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    // Cancelling and clearing the task lets the next start run a fresh sync.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // startBlink stops the blinking; onServiceConnected starts it again while still paused.
    startBlink();
    // Unbinds even if only a bind request is pending, then clears both flags so onStart binds
    // again.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // These views are looked up again on the next use.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }


  /**
   * A bgColor of -1 leaves the controls background as it is; fgColor goes to applyThemeColors,
   * where -1 means the toolbar theme colour is used.
   */
  @Override protected void onToolbarSwatchReady(int bgColor, int fgColor) {
    if (bgColor != -1) {
      toolbarColor = bgColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(fgColor);
  }


  @Override protected void onUserLeaveHint() {
  }


  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }


  /**
   * Clears the fetch state, then on the main thread closes the progress dialog, fills the dialog
   * fields and shows the track-info dialog.
   */
  private void showTrackInfo(final AudioItem item,
      final TrackMetadata metadata) {
    infoTask = null;
    infoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String shoutcast = "";
          // TrackMetadata.empty() is compared by identity; only real stream metadata adds the song
          // title under the item title and the status block.
          if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSep =
                System.getProperty("line.separator");
            trackTitle = metadata.getSongTitle().length() > 0 ?
                item.title + lineSep + lineSep +
                    metadata.getSongTitle() :
                item.title;
            // The status block lists online or offline, current and unique listeners, peak,
            // maximum and bitrate, one per line.
            shoutcast = getString(metadata.status != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline)
                + lineSep +
                getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) +
                lineSep +
                getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) +
                lineSep +
                getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) +
                lineSep +
                getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            trackTitle = item.title;
          }
          trackShoutcast = shoutcast;
          // Artist, album and year are always blank here, so their rows stay hidden in
          // onPrepareDialog.
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }


  /**
   * Shows exactly one of play or pause: pause only when playing is true and the service is playing
   * our playlist.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean playingOurContent = playing && isPlayingOurPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playingOurContent) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playingOurContent) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }


  /**
   * True for any non-null URL other than the last one that failed.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

}
