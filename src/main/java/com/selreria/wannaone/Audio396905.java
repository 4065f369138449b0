/*
 * Runs a playlist screen that lists tracks, drives a bound AudioService through intents and keeps
 * each row's cache state in step with an AudioCacheService. The playlist is built at once from
 * string-array resources or, when expandable, loaded and expanded by a playlist-manager service
 * that answers with local broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them. Service broadcasts
 * reach AudioServiceReceiver, which updates the seek bar, time labels and buttons; row menus offer
 * track info, ringtone setting behind a permission chain, sharing and cache downloads.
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
import android.content.res.AssetManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click, row-click and row context-menu listener for the AudioListAdapter it
 * creates, passing itself three times to the adapter constructor.
 */
public class Audio396905 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener {

  private static final boolean loggingEnabled = true;

  /**
   * Shared by all instances; isParentReachable asks it whether the current theme supports the
   * material style.
   */
  private static final AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

  /**
   * Scroll offset of the track info dialog. onSaveInstanceState captures it and onPrepareDialog
   * reapplies it after the description is shown, so a recreated dialog reopens at the same place.
   */
  int trackInfoScrollY;
  /**
   * These strings feed the track info dialog (id 2): showTrackInfo fills them, onSaveInstanceState
   * and onCreate carry them across recreation, and onPrepareDialog hides any section whose string
   * is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  // Used to track cancellable asynchronous operations.
  AudioItem trackInfoItem;
  /**
   * The fetch in flight. onPrepareDialog sets it, cancelling the spinner dialog or destroying the
   * activity cancels it, and showTrackInfoAsync clears it when a result comes back.
   */
  InfoTask infoTask;
  /**
   * Uri compared by isNewBadHtml: a live stream whose uri equals this skips the stream query and
   * shows empty metadata. Volatile, so a write from another thread is seen by the UI thread.
   */
  volatile String lastBadHtml;

  /**
   * True when the track resources need the playlist manager to load or expand them; it gates the
   * refresh item, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both the list and the service are ready; onCreate resets it, and
   * refreshPlaylistAdapter or onServiceConnected consumes it.
   */
  private boolean startPlaybackPending;
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Toolbar refresh item, kept only when needRefreshAction is set; its action view is swapped for
   * a progress layout while an expansion runs.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh spinner was asked for before the menu existed, so onCreateOptionsMenu can
   * start it once the item is found; saved across recreation.
   */
  private boolean progressWhenReady;
  private boolean needRefreshAction;

  /**
   * True while the track info dialog is up; its OK button and its cancel both clear it, and
   * onCreate restores it from the saved bundle.
   */
  boolean showingTrackInfo;

  /**
   * The list this screen shows. It can be swapped for the service's own instance when both are the
   * same playlist, or for the one the playlist manager delivers.
   */
  private Playlist playlist;
  private AudioCache audioCache;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * String resource id of the app name for share text; resolved once in onCreate and -1 until
   * then.
   */
  int appNameId = -1;

  /**
   * Parked ringtone request: the menu group (1 ringtone, 2 notification, 3 alarm) here and the row
   * index below. Both stay set while a permission dialog or settings screen is open and go back to
   * -1 once the request is handled, declined or cancelled.
   */
  private int pendingRequestCode = -1;

  private int pendingRequestArg = -1;

  /**
   * Refreshed from the podcast preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One toast reused by showToast, so repeated mode changes update its text instead of building a
   * new toast each time.
   */
  private Toast toast = null;

  /**
   * Tint for active controls and text. applyThemeColors replaces it with the toolbar theme's
   * primary text color or with a swatch color, and this start value stays only when neither is
   * available.
   */
  private int primaryColor = -536870913;
  /**
   * Tint for inactive mode indicators, derived from primaryColor through the toolbar theme's
   * inactive color.
   */
  private int secondaryColor = -536870913;

  /**
   * Swatch primary color painted behind the music controls.
   */
  private int toolbarColor;

  /**
   * Text last given to setTrackTitle; compared with the no_track string to tell whether a real
   * title is shown, and saved across recreation.
   */
  private String statusText;

  /**
   * bindingToService goes up when bindService is called and boundToService when the connection
   * arrives; onStop unbinds if either is set and clears both, so a second onStart during a pending
   * bind does not bind twice.
   */
  private boolean boundToService = false;
  private boolean bindingToService = false;

  /**
   * Set from the binder in onServiceConnected and cleared only in onDestroy; most callers check it
   * for null because it is absent until the first connection arrives.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Takes bindService's return value in onStart, so it turns true once the bind is accepted,
   * before the connection callback runs.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;

  private SetRingtoneReceiver setRingtoneReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;

  private LocalBroadcastManager broadcastManager;

  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Created while the activity is constructed on the main thread, so posted work runs on the UI
   * thread; info-task results and asset errors reach the dialogs through it.
   */
  private final Handler handler = new Handler();

  /**
   * The running cache reconciliation. It is cleared only in onStop, so at most one sync runs
   * between an onStart and the following onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /** Brings the rows' cache states in line once both services are bound. */
  private void startCacheSync() {
    // Both services are needed because the task compares rows with the audio service's current
    // item and writes to the cache service; either connection may arrive first, and the second one
    // starts the task.
    if (this.audioService != null && this.audioCacheService != null && this.cacheSyncTask == null) {
      this.cacheSyncTask = new CacheSyncTask();
      // The task reads the activity's fields from its background thread through this reference.
      this.cacheSyncTask.activity = this;
      this.cacheSyncTask.execute();
    }
  }

  /**
   * Root view of the track info dialog, inflated in onCreateDialog(2) and read by onPrepareDialog
   * and onSaveInstanceState.
   */
  private View trackInfoView;

  private int displayRotation = -1;

  /**
   * Row to play once the list and service are ready, taken from the AutoPlayTrack extra on a fresh
   * launch; -1 means none.
   */
  private int autoPlayTrack = -1;

  /**
   * Tints the transport controls. With color -1 the primary color comes from the toolbar theme's
   * text color, otherwise from the argument. Shuffle and repeat take the dimmer secondary color,
   * which the indicator updates later swap for primaryColor when a mode is on.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int paletteId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (paletteId != 0) {
        Context palette = ThemeUtils.createThemedContext(this, paletteId);
        primaryColor = ThemeUtils.getPrimaryTextColor(palette);
      }
    }
    else {
      primaryColor = color;
    }

    // Starts equal to primaryColor, so without a toolbar theme the inactive indicators look the
    // same as active ones.
    this.secondaryColor = primaryColor;
    int paletteId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (paletteId != 0) {
      Context palette = ThemeUtils.createThemedContext(this, paletteId);
      this.secondaryColor = ThemeUtils.getInactiveColor(palette, primaryColor);
    }

    ImageView playImageView = (ImageView) findViewById(R.id.play);
    if (playImageView != null) {
      playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
    if (pauseImageView != null) {
      pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleTv = (TextView) findViewById(R.id.track_title);
    if (trackTitleTv != null) {
      trackTitleTv.setTextColor(primaryColor);
    }

    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(primaryColor);
    }

    ImageView prevImageView = (ImageView) findViewById(R.id.prev);
    if (prevImageView != null) {
      prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextImageView = (ImageView) findViewById(R.id.next);
    if (nextImageView != null) {
      nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleImageView != null) {
      shuffleImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImageView != null) {
      repeatImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(primaryColor);
    }

  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio396905_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The parent is reachable only under a theme the checker accepts as material.
    return themeChecker.isThemeSupported(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources()
        .getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type constant to its display string for error toasts. Any other value,
   * such as the menu group 3, throws IllegalArgumentException, so callers must pass the converted
   * constant.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int type = R.string.ringtone;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        type = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        type = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        type = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " +
            ringtoneType);
    }

    return getString(type);
  }

  /**
   * Second step of the ringtone chain, after write-settings access. ringtoneType is the menu group
   * 1, 2 or 3, and it doubles as the permission request code so onRequestPermissionsResult can
   * finish the job. Without storage permission it asks for it, through an explanation dialog when
   * the platform says one is due; with permission it starts the work at once and clears the parked
   * request.
   */
  private void setAsSound(int ringtoneType, int itemNumber) {

    // Save the request details in case i need to ask for permissions.
    this.pendingRequestCode = ringtoneType;
    this.pendingRequestArg = itemNumber;

    // Check the permission before starting the ringtone service.
    int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (perm != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Show a dialog explaining the permission and then request it when they click OK.
        String permissionDenied = getString(R.string.file_save_permission_request);
        // The positive button asks for permission with the parked code; the negative button or a
        // cancel drops the request, so a later result cannot act on a stale row.
        showConfirmDialog(permissionDenied, new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio396905.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          }
        });
      }
      else {
        // The request code is the menu group, which onRequestPermissionsResult switches on.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            ringtoneType);
      }

    }
    else {
      // Converts the menu group to RingtoneManager's constant: 1 and 2 match TYPE_RINGTONE and
      // TYPE_NOTIFICATION, while 3 becomes TYPE_ALARM, whose value is 4.
      switch (ringtoneType) {
        case 1:
          startSetRingtone(itemNumber, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          startSetRingtone(itemNumber, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          startSetRingtone(itemNumber, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      this.pendingRequestCode = -1;
      this.pendingRequestArg = -1;
    }

  }

  /**
   * Looks the view up lazily and caches it; onStop leaves this cache in place, unlike
   * trackTitleView and seekBar.
   */
  private void setCurrentTime(String time) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
    }

    if (this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }

  }

  private void setTotalTime(String time) {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
    }

    if (this.totalTimeView != null) {
      this.totalTimeView.setText(time);
    }

  }

  /**
   * statusText is recorded even when the view is missing, so the saved state and the no_track
   * checks stay right.
   */
  private void setTrackTitle(String trackTitle) {
    this.statusText = trackTitle;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
    }

    if (this.trackTitleView != null) {
      this.trackTitleView.setText(trackTitle);
    }

  }

  /**
   * Reports phone service unless TelephonyManager says PHONE_TYPE_NONE; with no manager at all it
   * assumes a phone is present, so the ringtone option stays on offer.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
    boolean hasPhoneService;
    if (telephonyManager != null) {
      hasPhoneService = TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType();
    }
    else {
      hasPhoneService = true;
    }

    return hasPhoneService;
  }

  /**
   * Pause shows only when the service is playing this playlist; a true flag while another playlist
   * plays still shows play.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean thisPlaying = playing && this.isPlayingThisPlaylist();

    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      if (thisPlaying) {
        this.playButton.setVisibility(View.GONE);
      }
      else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      if (thisPlaying) {
        this.pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * The playlist goes to the manager through a static setter, then the manager service is asked to
   * write it to the JSON file; the intent itself carries only the file name.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.selreria.wannaone.Audio396905.PlaylistManager.action.SAVE", null, this,
        Audio396905_PlaylistManager.class);
    saveIntent.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILENAME", "Audio396905_playlist.json");
    Audio396905_PlaylistManager.setCurrentPlaylist(this.playlist);

    this.startService(saveIntent);
  }

  /**
   * Installs or updates the adapter, restores the scroll position saved by savePlaylistState, then
   * starts any deferred playback. Playback starts only if the service is stopped, or paused on
   * another playlist; a service paused on this same playlist is left alone, yet autoPlayTrack is
   * still consumed.
   */
  private void refreshPlaylistAdapter() {
    if (this.recyclerView != null) {
      if (this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio396905));
      }
      else {
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      // The key defaults to 0, so with nothing saved the list scrolls to the top.
      SharedPreferences savedInstanceState = this.getPreferences(MODE_PRIVATE);
      if (savedInstanceState != null) {
        int flags = savedInstanceState.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(flags);
        }
      }

      // Both autoplay paths need the service; without it the requests stay pending until
      // onServiceConnected.
      if (this.playlist != null && this.audioService != null) {
        if (this.autoPlayTrack >= 0) {
          boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
          // && binds tighter than ||, so this reads as stopped, or paused while on a different
          // playlist.
          if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
            this.playTrack(this.autoPlayTrack);
          }

          this.autoPlayTrack = -1;
        }
        else {
          // Returning here skips the reset below, though startPlaybackPending is already false on
          // this path.
          if (!this.startPlaybackPending) {
            return;
          }

          boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
          if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
            this.playTrack(0);
          }
        }

        this.startPlaybackPending = false;
      }

    }
  }

  /**
   * Reads REPEAT_MODE from the audio preferences, defaulting to OFF. The playlist, service and OFF
   * fallbacks run only when no preferences object comes back, and a stored name that is not a
   * constant makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode rep = null;
    SharedPreferences prefs = this.getAudioPreferences();
    if (prefs != null) {
      String val = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      rep = Playlist.RepeatMode.valueOf(val);
    }

    if (rep == null) {
      if (this.playlist != null) {
        rep = this.playlist.repeatMode;
      }
      else if (this.audioService != null) {
        rep = this.audioService.getRepeatMode();
      }
      else {
        rep = Playlist.RepeatMode.OFF;
      }
    }

    return rep;
  }

  /**
   * Same lookup as getRepeatMode but for PLAYLIST_MODE, defaulting to SEQUENTIAL; the same
   * preferences file holds both keys.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuf = null;
    SharedPreferences prefs = this.getAudioPreferences();
    if (prefs != null) {
      String playlistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuf = Playlist.ShuffleMode.valueOf(playlistMode);
    }

    if (shuf == null) {
      if (this.playlist != null) {
        shuf = this.playlist.shuffleMode;
      }
      else if (this.audioService != null) {
        shuf = this.audioService.getShuffleMode();
      }
      else {
        shuf = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuf;
  }

  private SharedPreferences getAudioPreferences() {
    return this.getSharedPreferences("com.selreria.wannaone.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, reshuffling each when
   * shuffle is turned on, stores it and updates the indicator. The service's copy is reshuffled
   * only when it lacks the local playlist's tracks, so when both hold the same tracks only the
   * local one is shuffled here.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist audioPlaylist = null;
    if (this.audioService != null) {
      audioPlaylist = this.audioService.getPlaylist();
    }

    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !audioPlaylist.hasSameTracks(this.playlist) : true)) {
        audioPlaylist.shuffle();
      }
    }

    this.updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = this.getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the stored mode is current before the toast shows.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * The service gets the mode through its setter rather than a playlist field; the mode is still
   * stored and the indicator updated with no service or playlist.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    this.updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = this.getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * The manager receives maxAgeMilliseconds as an extra: onCreate passes 0 while restoring track
   * info and a day otherwise, onRestart a day. The answer arrives as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent loadIntent = new Intent("com.selreria.wannaone.Audio396905.PlaylistManager.action.LOAD", null, this,
        Audio396905_PlaylistManager.class);
    loadIntent.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILENAME", "Audio396905_playlist.json");
    loadIntent.putExtra("com.selreria.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

    this.startService(loadIntent);
  }

  /**
   * Hands the newly loaded playlist to the service while keeping its place. If the service is on a
   * different playlist, it keeps its own. Otherwise the service's index is reused, and when that
   * index no longer holds the current item the item is looked up by identity and then by uri; for
   * example, stored index 2 no longer holding item X, and X found at 5 in the loaded list, makes 5
   * current.
   */
  private void applyLoadedPlaylist(Playlist loadedPlaylist) {
    if (this.audioService != null && loadedPlaylist != null) {
      Playlist audioPlaylist = this.audioService.getPlaylist();
      if (audioPlaylist != null) {
        Playlist.checkState();
        if (!audioPlaylist.isEqualTo(this.playlist)) {
          // Returning here leaves a service on another playlist untouched.
          if (!audioPlaylist.isSameAs(loadedPlaylist)) {
            return;
          }

          int newIndex = audioPlaylist.getCurrentIndex();
          if (newIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(newIndex), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              newIndex = loadedPlaylist.indexOf(currentItem);
              if (newIndex == -1) {
                newIndex = loadedPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              // With no current item the index is -1, which fails isValidIndex, so the loaded list
              // keeps its own current index.
              newIndex = -1;
            }
          }

          if (loadedPlaylist.isValidIndex(newIndex)) {
            loadedPlaylist.setCurrentIndex(newIndex);
          }
        }

        // The loaded copy takes over the service's playback state before it replaces the service's
        // playlist, with the start position reset to 0.
        loadedPlaylist.playbackState = this.audioService.getPlaybackState();
      }

      this.audioService.setPlaylist(loadedPlaylist);
      this.audioService.startPosition = 0;
    }

  }

  private void updateModeIndicators() {
    this.updateShuffleIndicator(this.getShuffleMode());
    this.updateRepeatIndicator(this.getRepeatMode());
  }

  private void resetProgress() {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    }

    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }

    this.setCurrentTime("0:00");
  }

  /**
   * Rebuilds the control bar from the service. With this playlist in the service, the seek bar is
   * enabled and, once prepared, set to the duration and position, where -1 from either shows as
   * 0:00; while playing it schedules progressUpdater one second later. Otherwise everything
   * returns to the no_track state and the rows are redrawn.
   */
  private void updateControls() {
    this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if (this.audioService != null && this.isPlayingThisPlaylist()) {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when none is shown yet, so text already set by a broadcast
          // is kept.
          if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
            this.setTrackTitle(this.audioService.getNowPlayingText());
          }

          int currentPositionMilliseconds = audioService.getCurrentPosition();
          String currentTimeString;
          if (currentPositionMilliseconds != -1) {
            this.seekBar.setProgress(currentPositionMilliseconds);
            currentTimeString = TimeFormatter.format(currentPositionMilliseconds);
          }
          else {
            this.seekBar.setProgress(0);
            currentTimeString = "0:00";
          }

          this.setCurrentTime(currentTimeString);

          String totalTimeString;
          int durationMilliseconds = audioService.getDuration();
          if (durationMilliseconds != -1) {
            totalTimeString = TimeFormatter.format(durationMilliseconds);
          }
          else {
            totalTimeString = "0:00";
          }

          this.setTotalTime(totalTimeString);
          if (audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else {
          this.seekBar.setProgress(0);
        }

        // A user drag seeks the service only while it is on this playlist, but the time label
        // follows the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }

              String progressTime = TimeFormatter.format(progress);
              Audio396905.this.setCurrentTime(progressTime);
            }

          }

          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          public final void onStopTrackingTouch(SeekBar seekBar) {
          }

        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopBlinking();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Wires the controls, restores track info state and picks one of three playlist sources: wait
   * for a manager that is already busy, load the expandable playlist from its file, or build it
   * from resources at once. Only the resource path fills the adapter here; the other two fill it
   * when the manager's broadcast arrives.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    this.setToolbarTitle(R.string.Audio396905_activity_title);
    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // With -1 (View.NO_ID) the inflated root keeps whatever id its own layout gives it.
      musicControlsStub.setInflatedId(-1);
      View musicControlsView = musicControlsStub.inflate();
      if (musicControlsView == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (appNameId == -1) {
      appNameId = AppNameResolver.getAppNameResId(this);
    }

    // needsLoad marks a track info fetch that was still running when the previous instance was
    // destroyed.
    boolean needsLoad = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        needsLoad = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    // Autoplay comes only from a fresh launch intent, so recreation after rotation does not start
    // the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    startPlaybackPending = false;

    // When the manager is already loading or expanding, no new request is sent; its broadcast will
    // deliver the playlist.
    boolean managedLoad = Audio396905_PlaylistManager.isLoadingOrExpanding(this);
    if (managedLoad) {
      // The flags are computed only on a fresh start; after recreation they came from the bundle.
      if (savedInstanceState == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio396905_track_types,
            R.array.Audio396905_track_files);
      }

      if (Audio396905_PlaylistManager.isExpanding(this)) {
        this.startRefreshing();
      }
    }
    else {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio396905_track_types,
          R.array.Audio396905_track_files);
      if (playlistExpandable) {
        this.needRefreshAction = true;
        // Max age is 0 while a track info fetch or dialog is being restored, otherwise one day.
        loadPlaylist(needsLoad || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
      }
      else {

        // Builds from the four string arrays; expandPlaylist uses the same id, owner class and
        // modes for the manager's copy.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio396905/playlist_813430_702461_396905";
        playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio396905_track_files, R.array.Audio396905_track_titles,
            R.array.Audio396905_track_descriptions, R.array.Audio396905_track_types);
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();

        playlistBuilder.ownerClassName = getClass().getName();
        this.playlist = playlistBuilder.build();
        this.refreshPlaylistAdapter();
      }
    }

    // Hardware volume keys then adjust the music stream while this screen has focus.
    super.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }

    applyThemeColors(-1);

  }

  /**
   * Settings.System.canWrite exists only from API 23; below that the check is skipped and true is
   * returned.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }

    return canWrite;
  }

  /**
   * Last step of the ringtone chain, taking a RingtoneManager constant. It checks external
   * storage, the playlist and the index, refuses live streams and, for TYPE_RINGTONE only, needs
   * phone service; SetRingtoneService then gets the item, folder and type. Each refusal shows a
   * long toast instead.
   */
  private void startSetRingtone(int itemNumber, int ringtoneType) {

    boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (mounted) {

      if (this.playlist != null) {
        AudioItem item = null;

        if (this.playlist.isValidIndex(itemNumber)) {
          item = this.playlist.getItem(itemNumber);
        }

        if (item != null) {
          if (item.type.isLiveStream()) {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String msg = this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
          }
          else {
            // Notification and alarm sounds are allowed without phone service; only the phone
            // ringtone needs it.
            if (this.hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

              Intent serviceIntent = new Intent(this, SetRingtoneService.class);
              serviceIntent.putExtra("com.selreria.wannaone.SetRingtoneService.AUDIO_ITEM", item);
              serviceIntent.putExtra("com.selreria.wannaone.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
              serviceIntent.putExtra("com.selreria.wannaone.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              this.startService(serviceIntent);
            }
            else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              return;
            }

          }
        }

        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

      }

      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    }

    else {
      String typeName = getRingtoneTypeName(ringtoneType);
      String msg = this.getString(R.string.unable_to_set_no_external_storage, typeName);
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

  }

  /**
   * Takes the service reference, refreshes the controls, resumes the pause blink, then reconciles
   * playlists. A service already holding the same playlist hands the activity its instance; a
   * service with none or an empty one receives ours. A service playing a different non-empty
   * playlist is left as it is.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      boundToService = true;
      updateControls();
      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null && audioPlaylist.size() != 0) {
          if (playlist.isSameAs(audioPlaylist)) {
            // Sharing one instance means index and state changes made by either side are seen by
            // both.
            playlist = audioPlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
              audioListAdapter.setPlaylist(audioPlaylist);
            }

          }
        }
        else {
          // The start position is reset and auto-resume turned off whenever the activity supplies
          // the playlist.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }

        // As in the list refresh, auto-play starts only while the service is stopped, or paused on
        // another playlist.
        boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
        if (autoPlayTrack >= 0) {
          if (idle) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startPlaybackPending = false;
        }
        else if (startPlaybackPending) {
          if (idle) playTrack(0);
          startPlaybackPending = false;
        }

      }

      updateModeIndicators();
      startCacheSync();
    }

    // Only the flag is cleared; audioService keeps its last reference until onDestroy.
    public final void onServiceDisconnected(ComponentName name) {
      boundToService = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // The shared cache file is selected first, then this screen's own cache file name goes to
      // mergeAndDelete before the rows are synced.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio396905_cache.dat");
      startCacheSync();
    }

    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      audioCache = null;
    }
  };

  // Toggles the current time display while playback is paused.
  private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
    // Each run shows the label if titleVisible is set and hides it otherwise, then flips the flag,
    // so the label alternates on successive runs; nothing happens before the view has been looked
    // up.
    public final void run() {
      if (Audio396905.this.currentTimeView != null) {
        if (Audio396905.this.titleVisible) {
          Audio396905.this.currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          Audio396905.this.currentTimeView.setVisibility(View.INVISIBLE);
        }

        Audio396905.this.titleVisible = !Audio396905.this.titleVisible;
      }

    }
  });
  /**
   * Phase of the blink; starting false makes the first run hide the label.
   */
  private boolean titleVisible = false;

  @Override
  public final void onItemClick(int trackNumber) {
    // Negative positions are dropped; any other goes to playTrack, which also makes the row
    // current.
    if (trackNumber < 0) {
      return;
    }

    this.playTrack(trackNumber);
    Audio396905.getEventName();
    this.getActivityTitleForAnalytics();
  }

  /**
   * Reconciles each row's cache record with files on disk and with what the service is playing,
   * off the UI thread, and returns whether any record changed so the list is redrawn only then.
   * isCancelled is checked before each row, so onStop's cancel ends the loop at the next row.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio396905 activity;

    protected final Object doInBackground(Object[] params) {
      boolean cacheChanged = false;
      if (this.activity.playlist != null && this.activity.audioCacheService != null) {
        // With caching off, every cached file counts as absent, so downloaded marks are cleared
        // below.
        boolean downloadPermitted = CacheSettings.isCachingEnabled();
        boolean auto24Hour = CacheSettings.isAutoDownloadEnabled();

        if (this.activity.audioService != null) {
          boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // When another playlist plays, currentItem is AudioItem.empty(); the current-item branch
          // further down also needs playingThisPlaylist, so only the STOPPED demotion depends on
          // this comparison.
          AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

          cacheChanged = false;
          int i = 0;
          for (int count = this.activity.playlist.size(); i < count && !isCancelled(); ++i) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean currentlyPlaying = item.isSame(currentItem);
              if (this.activity.audioCacheService.hasEntry(uri)) {
                CacheItem ci = this.activity.audioCacheService.getItem(uri);
                // A row marked downloaded keeps the mark only while caching is allowed and its
                // file name is set and the file exists; otherwise the mark is dropped.
                if (ci.downloaded) {
                  boolean isPreferred = false;
                  if (downloadPermitted) {
                    File cacheFile;
                    if (this.activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                      cacheFile = new File(this.activity.audioCacheService.getFilePath(ci.fileName));
                      if (cacheFile.exists()) {
                        isPreferred = true;
                      }
                    }
                  }

                  if (!isPreferred) {
                    this.activity.audioCacheService.setDownloaded(uri, false);
                    cacheChanged = true;
                  }
                }
                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED state without the mark is settled both ways: the mark is set when
                  // the file exists, the state goes back to NONE when it does not, and either way
                  // the row counts as changed.
                  boolean downloaded = false;
                  if (downloadPermitted) {
                    File cacheFile;
                    if (this.activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                      cacheFile = new File(this.activity.audioCacheService.getFilePath(ci.fileName));
                      if (cacheFile.exists()) {
                        downloaded = true;
                      }
                    }
                  }

                  if (downloaded) {
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  }
                  else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }

                  cacheChanged = true;
                }

                // QUEUED rows are queued again when auto download is on, except live streams and
                // items that cannot be cached; a PLAYING or STREAMING mark on any row that is not
                // the service's current item becomes STOPPED.
                CacheItem.CacheState state = ci.state;
                if (auto24Hour && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    this.activity.audioCacheService.queueDownload(item.uri);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!playingThisPlaylist || !currentlyPlaying) {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    cacheChanged = true;
                  }
                }
              }

              // The current item is marked STREAMING, PLAYING or PAUSED from the service; when it
              // is neither playing nor paused, continue leaves its record as it is.
              if (playingThisPlaylist && currentlyPlaying) {
                CacheItem.CacheState desiredState;
                AudioCacheService target;
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    target = this.activity.audioCacheService;
                    desiredState = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    target = this.activity.audioCacheService;
                    desiredState = CacheItem.CacheState.PLAYING;
                  }
                }
                else if (this.activity.audioService.isPaused()) {
                  target = this.activity.audioCacheService;
                  desiredState = CacheItem.CacheState.PAUSED;
                }
                else {
                  continue;
                }
                target.setStatus(uri, desiredState);
                cacheChanged = true;
              }

            }
          }
        }
        else {
          // Without the audio service only the file checks run, and play marks are left alone.
          cacheChanged = false;
          int i = 0;
          for (int count = this.activity.playlist.size(); i < count && !isCancelled(); ++i) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (this.activity.audioCacheService.hasEntry(uri)) {
                CacheItem ci = this.activity.audioCacheService.getItem(uri);
                if (ci.downloaded) {
                  boolean isPreferred = false;
                  if (downloadPermitted) {
                    File cacheFile;
                    if (this.activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                      cacheFile = new File(this.activity.audioCacheService.getFilePath(ci.fileName));
                      if (cacheFile.exists()) {
                        isPreferred = true;
                      }
                    }
                  }

                  if (!isPreferred) {
                    this.activity.audioCacheService.setDownloaded(uri, false);
                    cacheChanged = true;
                  }
                }
                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean downloaded = false;
                  if (downloadPermitted) {
                    File cacheFile;
                    if (this.activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                      cacheFile = new File(this.activity.audioCacheService.getFilePath(ci.fileName));
                      if (cacheFile.exists()) {
                        downloaded = true;
                      }
                    }
                  }

                  if (downloaded) {
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  }
                  else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }

                  cacheChanged = true;
                }
              }

            }
          }
        }
      }
      else if (this.activity.playlist != null) {
        AudioCacheService cacheService = this.activity.audioCacheService;
      }

      // The flag is boxed because the raw AsyncTask returns Object.
      return new Boolean(cacheChanged);
    }

    protected final void onCancelled() { }

    protected final void onPostExecute(Object result) {
      Boolean cacheChanged = (Boolean) result;
      // A cancelled task changes no UI, so a sync ending after onStop leaves the list alone.
      if (!isCancelled() && cacheChanged && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }

  }

  private Runnable progressUpdater = new Runnable() {
    // Polls the service once a second while it plays, moving the seek bar and time label, with -1
    // shown as 0:00. It stops rescheduling itself once the service is not playing, and does
    // nothing after onStop clears seekBar.
    public final void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int currentPositionMilliseconds = audioService.getCurrentPosition();
        if (currentPositionMilliseconds != -1) {
          seekBar.setProgress(currentPositionMilliseconds);
          String currentPositionString = TimeFormatter.format(currentPositionMilliseconds);
          setCurrentTime(currentPositionString);
        }
        else {
          seekBar.setProgress(currentPositionMilliseconds);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }

    }
  };

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (this.playlist == null || !this.playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = this.playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (this.ringtoneEnabled && this.hasPhoneService()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }

    if (this.notificationEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if (this.alarmEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (this.shareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    if (this.infoTask != null) {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }

    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dialog 2 is the track info view, whose OK button and cancel clear showingTrackInfo; dialog 3
   * is the spinner shown during a fetch. Cancelling the spinner cancels the task and removes the
   * dialog, so the next showDialog(3) builds it again and onPrepareDialog starts a new fetch.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    AlertDialog.Builder builder = null;

    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        builder = new AlertDialog.Builder(this).setCancelable(true);

        builder = builder.setView(this.trackInfoView);
        builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface arg0, int arg1) {
            showingTrackInfo = false;
          }
        });
        builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });

        dialog = builder.create();
        break;

      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            // Acts only while a fetch is running; once showTrackInfoAsync has cleared infoTask
            // this listener does nothing.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              Audio396905.this.trackInfoItem = null;
              Audio396905.this.removeDialog(3);
            }

          }
        });
        dialog = progressDialog;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Turns fetched metadata into dialog strings. For example, item title Radio with song title Tune
   * becomes Radio, two line breaks, then Tune; the stream block holds an online or offline line,
   * then current and unique listeners, peak, maximum and bitrate lines. Null or empty metadata
   * leaves just the title, and artist, album and year are always cleared.
   */
  private void showTrackInfo(AudioItem ai, TrackMetadata metadata) {
    String titleInfo;
    String shoutcastInfo;
    // The empty metadata is compared by reference with the shared empty instance.
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String line = System.getProperty("line.separator");

      titleInfo = metadata.getSongTitle().length() > 0 ? ai.title + line + line + metadata.getSongTitle() : ai.title;

      // Build shoutcast info.
      String statusLine = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line;
      StringBuilder sc = new StringBuilder();
      sc.append(statusLine);
      sc.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
      sc.append(line);
      sc.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
      sc.append(line);
      sc.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
      sc.append(line);
      sc.append(getString(R.string.metadata_bitrate, metadata.bitrate));
      shoutcastInfo = sc.toString();

    }
    else {
      titleInfo = ai.title;
      shoutcastInfo = "";
    }

    this.trackInfoTitle = titleInfo;
    this.trackInfoShoutcast = shoutcastInfo;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = ai.description;
  }

  /**
   * Called when an info task finishes. The work is posted to the UI-thread handler. infoTask and
   * trackInfoItem are cleared at once, so a save from this point on no longer records a fetch in
   * progress.
   */
  void showTrackInfoAsync(final AudioItem ai, final TrackMetadata metadata) {
    infoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public final void run() {
          // Dismisses and discards the spinner before filling and showing the info dialog; scroll
          // starts at the top for each new result.
          Audio396905.this.removeDialog(3);

          Audio396905.this.showTrackInfo(ai, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          Audio396905.this.showDialog(2);

          Audio396905.this.isNewBadHtml(ai.uri);
        }
      });
    }

  }

  /**
   * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
   */
  private boolean isNewBadHtml(String uri) {
    return uri != null && !uri.equals(this.lastBadHtml);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemNumber = item.getItemId();
    if (itemNumber == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Storing the item and showing dialog 3 is all that is needed; onPrepareDialog starts the
    // fetch.
    if (groupId == 6) {
      if (this.playlist != null) {
        AudioItem selectedItem = this.playlist.getItem(itemNumber);
        if (selectedItem != null) {
          selectedItem.type.isLiveStream();
          this.trackInfoItem = selectedItem;
          this.showDialog(3);
        }
      }
      return true;
    }

    switch (groupId) {
      case 1:
        if (this.ringtoneEnabled) {
          if (canWriteSettings()) {
            this.setAsSound(1, itemNumber);
          }
          else {
            requestWriteSettingsPermission(1, itemNumber);
          }
          return true;
        }
        break;

      case 2:
        if (this.notificationEnabled) {
          if (canWriteSettings()) {
            this.setAsSound(2, itemNumber);
          }
          else {
            requestWriteSettingsPermission(2, itemNumber);
          }
          return true;
        }
        break;

      case 3:
        if (this.alarmEnabled) {
          if (canWriteSettings()) {
            this.setAsSound(3, itemNumber);
          }
          else {
            requestWriteSettingsPermission(3, itemNumber);
          }
          return true;
        }
        break;

      case 4:
        if (this.shareEnabled) {
          Intent shareIntent = null;
          if (this.playlist != null) {
            AudioItem selectedItem = this.playlist.getItem(itemNumber);
            if (selectedItem != null) {
              String sharedText = this.buildShareText(selectedItem);
              // An empty share text falls back to the listening_to line with the app name.
              if (sharedText.length() == 0) {
                sharedText = this.getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
            return true;
          }
        }
        break;

      // Downloads the row and plays it when done: a PendingIntent for a play request, carrying
      // another that reloads the saved playlist, goes to the cache service directly when bound or
      // through a DOWNLOAD intent otherwise. Each PendingIntent gets its own request code from
      // IdGenerator because PendingIntent matching ignores extras, so a shared code would reuse an
      // earlier one's extras.
      case 11:
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(itemNumber);
          if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
            int requestCode = IdGenerator.next();
            String title = selectedItem.title;
            Intent playIntent = new Intent("com.selreria.wannaone.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", itemNumber);
            playIntent.putExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
            if (this.playlist != null) {
              playIntent.putExtra("com.selreria.wannaone.extra.PLAYLIST_ID", this.playlist.id);
            }
            playIntent.putExtra("com.selreria.wannaone.extra.PLAYLIST_MANAGER_PREFIX",
                Audio396905_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.selreria.wannaone.extra.TITLE", title);
            }
            Intent loadIntent = Audio396905_PlaylistManager.createLoadIntent(this, "Audio396905_playlist.json");
            playIntent.putExtra("com.selreria.wannaone.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            if (this.audioCacheService != null) {
              this.audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
            }
            else {
              Intent downloadIntent = new Intent("com.selreria.wannaone.AudioCache.action.DOWNLOAD",
                  null, this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.selreria.wannaone.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("com.selreria.wannaone.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.selreria.wannaone.extra.AUTOPLAY_INTENT", playPendingIntent);
              this.startService(downloadIntent);
            }

            Audio396905.getEventName();
            this.getActivityTitleForAnalytics();
            return true;
          }
        }
        break;

      // Queues a download without autoplay; the intent fallback matches case 11 with AUTOPLAY
      // false.
      case 12:
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(itemNumber);
          if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
            if (this.audioCacheService != null) {
              this.audioCacheService.queueDownload(selectedItem.uri);
              return true;
            }

            Intent downloadIntent = new Intent("com.selreria.wannaone.AudioCache.action.DOWNLOAD",
                null, this.getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.selreria.wannaone.extra.FROM_URI", selectedItem.uri);
            downloadIntent.putExtra("com.selreria.wannaone.extra.AUTOPLAY", false);
            this.startService(downloadIntent);
            return true;
          }
        }
        break;

      // Cancelling needs the bound cache service; there is no intent fallback.
      case 13:
        if (this.playlist != null && this.audioCacheService != null) {
          AudioItem selectedItem = this.playlist.getItem(itemNumber);
          if (selectedItem != null) {
            this.audioCacheService.cancelDownload(selectedItem.uri);
            return true;
          }
        }
        break;

      case 14:
      case 15:
        this.playTrack(itemNumber);
        Audio396905.getEventName();
        this.getActivityTitleForAnalytics();
        return true;

      case 16:
        // Pause and stop act only when this row is the service's current track on this playlist;
        // other rows break out and still return true.
        if (this.audioService != null && this.playlist != null
            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemNumber)) {
          this.audioService.startPosition = 0;
          this.audioService.setAutoResume(false);
          Intent serviceIntent = new Intent(this.audioService.getPauseAction(),
              null, this, this.audioService.getClass());
          this.startService(serviceIntent);
          return true;
        }
        break;

      case 17:
        if (this.audioService != null && this.playlist != null
            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemNumber)) {
          this.audioService.startPosition = 0;
          this.audioService.setAutoResume(false);
          Intent serviceIntent = new Intent(this.audioService.getStopAction(),
              null, this, this.audioService.getClass());
          this.startService(serviceIntent);
          return true;
        }
        break;

      case 18:
        // Resets a row's saved progress to 0, and for the playing track also seeks to the start.
        // Without the cache service only the playing track is reset, by the seek.
        if (this.audioService != null && this.playlist != null) {
          boolean handled = false;
          if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemNumber)) {
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.getUri(itemNumber), 0);
            }
            handled = true;
          }
          else if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.playlist.getUri(itemNumber), 0);
            handled = true;
          }

          if (handled) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;

      case 19:
        // Deletes the row's cached file directly when the cache service is bound, otherwise
        // through a DELETE intent.
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(itemNumber);
          if (selectedItem != null) {
            if (this.audioCacheService != null) {
              this.audioCacheService.deleteCachedFile(selectedItem.uri);
              return true;
            }

            Intent deleteIntent = new Intent("com.selreria.wannaone.AudioCache.action.DELETE",
                null, this.getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.selreria.wannaone.extra.FROM_URI", selectedItem.uri);
            this.startService(deleteIntent);
            return true;
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
          setAsSound(this.pendingRequestCode, this.pendingRequestArg);
        }
      }
      else {
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Share is pinned to the action bar when enabled; refresh shows only for expandable playlists,
   * and a spinner asked for earlier starts now that the item exists.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (this.shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        this.startRefreshing();
      }
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * The mode items apply the change and still report unhandled so the superclass sees them; in the
   * end handled items return true and the rest return what the superclass reports.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:
        // The scroll position is saved before expanding so refreshPlaylistAdapter can return to it
        // when the new playlist arrives.
        this.savePlaylistState();
        this.expandPlaylist();
        Audio396905.getEventName();
        this.getActivityTitleForAnalytics();
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          handled = false;
        }
        break;

      case R.id.stop:
        if (this.audioService != null) {
          Intent serviceIntent = new Intent(this.audioService.getStopAction(),
              null, this, this.audioService.getClass());
          this.startService(serviceIntent);
        }
        break;

      case R.id.share:
        // Start out with a message.
        String message = "";
        // Prefers the service's now-playing text plus the uri of a remote current item, then the
        // selected row's share text, then a generic line with the app name. For example, text Song
        // on a remote item gives the listening_to text for Song, a space, then the uri.
        if (this.audioService != null && this.audioService.isPrepared()) {

          // The track title is available.
          String currentTrackTitle = this.audioService.getNowPlayingText();
          if (currentTrackTitle != null && currentTrackTitle.length() > 0 &&
              !currentTrackTitle.equals(this.getString(R.string.no_track))) {
            message = this.getString(R.string.listening_to, currentTrackTitle);
          }

          // The URI of the online stream is available.
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (message.length() > 0) {
              message += " ";
            }

            message += currentItem.uri;
          }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          // Just share what's selected in the playlist.
          AudioItem selectedItem = this.playlist.getCurrentItem();
          message = this.buildShareText(selectedItem);
        }

        // Build the message and share it.
        if (message.length() == 0) {
          String appName = AppNameResolver.getAppName(this, appNameId);
          message = this.getString(R.string.listening_to, appName);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        this.startActivity(shareIntent);
        break;

      default:
        handled = false;
        break;

    }

    if (!handled) {
      if (!super.onOptionsItemSelected(item)) {
        handled = false;
      }
      else {
        handled = true;
      }
    }
    else {
      handled = true;
    }

    return handled;
  }

  /**
   * Saves scroll position, playback state and current index each time the screen leaves the
   * foreground.
   */
  protected void onPause() {
    super.onPause();
    this.savePlaylistState();
    this.retainingInstance = false;
  }

  /**
   * Runs before every show of a managed dialog. For dialog 3 it starts the fetch that fits the
   * item: a stream query for a live stream whose uri differs from lastBadHtml, empty metadata for
   * one that matches, an asset read for bundled files or a local read otherwise. After recreation
   * the restored trackInfoItem makes the reshown spinner fetch again. For dialog 2 it copies the
   * saved strings into the view.
   */
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id != 2) {

      if (id == 3) {
        AudioItem item = this.trackInfoItem;
        if (item != null) {

          if (item.type.isLiveStream()) {
            if (this.isNewBadHtml(item.uri)) {
              this.trackInfoItem = item;
              StreamInfoCallback callback = new StreamInfoCallback(this, item);
              StreamInfoTask task = new StreamInfoTask(callback);
              this.infoTask = task;
              task.execute(item.uri);
            }
            else {
              TrackMetadata metadata = TrackMetadata.empty();
              this.showTrackInfoAsync(item, metadata);
            }
          }

          else {
            this.trackInfoItem = item;
            LocalInfoCallback callback = new LocalInfoCallback(this, item);

            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              this.infoTask = task;

              try {
                String fileName = item.uri;
                String folderName = this.playlist != null ? this.playlist.folder : null;
                if (folderName == null || "".equals(folderName)) {
                  fileName = item.uri;
                }
                else {
                  // Assets in a playlist folder are opened as folder/uri; for example folder music
                  // and uri a.mp3 give music/a.mp3.
                  fileName = folderName + "/" + fileName;
                }

                AssetManager assets = this.getAssets();
                AssetFileDescriptor descriptor = assets.openFd(fileName);
                task.execute(descriptor);
              }

              catch (IOException exception) {
                // An asset that cannot be opened clears the fetch state; removing the spinner and
                // the error toast are posted to the handler rather than run during preparation.
                exception.printStackTrace();
                this.infoTask = null;
                this.trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    public final void run() {
                      Audio396905.this.removeDialog(3);
                      String description = Audio396905.this.getString(R.string.error_getting_asset_track_info);
                      Toast.makeText(Audio396905.this, description, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }

            }
            else {
              LocalInfoTask task = new LocalInfoTask(callback);
              this.infoTask = task;
              task.execute(item.uri);
            }
          }
        }
        else {
          // With no item to describe, the spinner is removed and an error toast shown.
          if (handler != null) {
            handler.post(new Runnable() {
              public final void run() {
                Audio396905.this.removeDialog(3);
                String description = getString(R.string.error_getting_track_info);
                Toast.makeText(Audio396905.this, description, Toast.LENGTH_LONG).show();
              }
            });
          }
        }
      }

    }
    else {

      // Each section below (artist, album, year, stream info, description) hides its heading, rule
      // and text together when its string is null or empty, and shows them with the text
      // otherwise.
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          String title;
          if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
            title = this.getString(R.string.track_has_no_title);
          }
          else {
            title = this.trackInfoTitle;
          }

          titleTextView.setText(title);
        }

        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }

        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }

          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }

          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }

        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }

          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }

          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }

        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }

          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }

        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }

          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Scroll is restored only when a description is shown, posted so it runs after this
            // preparation finishes.
            final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              scroll.post(new Runnable() {
                public final void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }

          }
        }

      }

    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * opens; any shuffle mode other than SEQUENTIAL counts as on.
   */
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
    if (submenuItem != null) {
      SubMenu submenu = submenuItem.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
        if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
          submenuItem = submenu.findItem(R.id.shuffle_mode_on);
        }
        else {
          submenuItem = submenu.findItem(R.id.shuffle_mode_off);
        }

        if (submenuItem != null) {
          submenuItem.setChecked(true);
        }

      }
    }

    submenuItem = menu.findItem(R.id.repeat_mode);
    if (submenuItem != null) {
      SubMenu submenu = submenuItem.getSubMenu();
      if (submenu != null) {

        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        int repeatModeId = R.id.repeat_mode_off;

        switch (repeatMode) {
          case OFF:
            repeatModeId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatModeId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeId = R.id.repeat_mode_all;
            break;
        }

        submenuItem = submenu.findItem(repeatModeId);
        if (submenuItem != null) {
          submenuItem.setChecked(true);
        }

      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Completes a storage permission request made by setAsSound, whose code is the menu group. On a
   * grant the parked row goes to startSetRingtone with the matching RingtoneManager constant;
   * granted or not, the parked request is cleared afterwards.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    this.pendingRequestCode = -1;
    this.pendingRequestArg = -1;
  }

  protected void onRestart() {
    super.onRestart();

    // Returning to a stopped screen with an expandable playlist: an EXPANDED status starts a fresh
    // expansion and a SAVED one a reload from file, both answered later by broadcast; other
    // statuses change nothing.
    if (!playlistExpandable) {
      return;
    }

    AdManager.refresh();

    PlaylistStatus status = Audio396905_PlaylistManager.getStatus(this);
    if (status == PlaylistStatus.EXPANDED) {
      this.expandPlaylist();
    }
    else if (status == PlaylistStatus.SAVED) {
      loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }

  }

  protected void onResume() {
    super.onResume();
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being retained across a configuration change; onPause clears the
    // mark.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Stores the track info state for onCreate. The fetch item is written only while a fetch is
    // running, and its presence makes onCreate reload with max age 0.
    super.onSaveInstanceState(savedInstanceState);
    if (this.trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }

    savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // Scroll is captured only while the dialog is showing; otherwise the last saved value is kept.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }

    }

    savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    savedInstanceState.putString("StatusText", this.statusText);
  }

  protected void onStart() {
    // Binds the audio service with a START intent and the cache service, then registers the three
    // local receivers once each; onStop undoes all of it.
    super.onStart();

    // Remember what type of player to use.
    this.playerType = PodcastPreferences.getPlayerType(this);

    if (!this.boundToService && !this.bindingToService) {
      this.bindingToService = true;
      Intent startIntent = new Intent("com.selreria.wannaone.audio.action.START",
          null, this, AudioService.class);
      startIntent.putExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
      this.bindService(startIntent, this.audioConnection, BIND_AUTO_CREATE);
    }
    if (!this.cacheBound) {
      this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
    }

    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.selreria.wannaone.broadcast.STATE_CHANGED");
      filter.addAction("com.selreria.wannaone.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.selreria.wannaone.broadcast.POSITION_CHANGED");
      filter.addAction("com.selreria.wannaone.broadcast.TRACK_CHANGED");
      filter.addAction("com.selreria.wannaone.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }

    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.selreria.wannaone.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.selreria.wannaone.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }

    }

    if (this.playlistManagerReceiver == null) {
      IntentFilter broadcastFilter = new IntentFilter(
          "com.selreria.wannaone.Audio396905.PlaylistManager.broadcast.PLAYLIST_LOADED");
      broadcastFilter.addAction("com.selreria.wannaone.Audio396905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcastFilter.addAction("com.selreria.wannaone.Audio396905.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastFilter.addAction("com.selreria.wannaone.Audio396905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      broadcastFilter.addAction("com.selreria.wannaone.Audio396905.PlaylistManager.broadcast.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, broadcastFilter);
      }

    }

    // audioService is not cleared in onStop, so this update can use the reference from the
    // previous binding before the new connection arrives.
    updateControls();
  }

  protected void onStop() {
    // Saves an expandable playlist unless the manager is already saving or expanding it, cancels
    // the cache sync, stops blinking, unbinds both services and unregisters the receivers.
    // trackTitleView and seekBar are cleared so they are looked up again after the next start.
    super.onStop();
    if (playlistExpandable && !Audio396905_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // onServiceConnected starts the blinking again if playback is still paused.
    this.stopBlinking();
    if (this.boundToService || this.bindingToService) {
      this.unbindService(this.audioConnection);
      this.boundToService = false;
      this.bindingToService = false;
    }
    if (this.cacheBound) {
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
    }

    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    this.trackTitleView = null;
    this.seekBar = null;
    this.stopRefreshing();
  }

  protected void onToolbarSwatchReady(int primary, int secondary) {
    // A swatch primary colors the control bar; the secondary swatch becomes the control tint,
    // where -1 falls back to the toolbar theme.
    if (primary != -1) {
      toolbarColor = primary;
      LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }

    }

    applyThemeColors(secondary);
  }

  protected void onUserLeaveHint() { }

  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one click listener, which tells them apart by the which argument.
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create();
    dialog.show();
  }

  /**
   * First step of the ringtone chain on API 23 and above: parks the request and offers the system
   * screen that grants this package write settings access, returning through onActivityResult with
   * code 50.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int itemNumber) {
    this.pendingRequestCode = ringtoneType;
    this.pendingRequestArg = itemNumber;

    String permissionDenied = getString(R.string.write_settings_permission_request);
    this.showConfirmDialog(permissionDenied, new DialogInterface.OnClickListener() {
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.selreria.wannaone"));
            Audio396905.this.startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingRequestArg = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    });
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.selreria.wannaone.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.selreria.wannaone.SetRingtoneService.ERROR".equals(action);
      }

    }

  }

  /**
   * Receives the playlist manager's results. Loaded and expanded playlists replace the activity's,
   * keep the stored repeat and shuffle modes, are reconciled with the service and refill the list;
   * a missing saved copy triggers an expansion, and only an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
      String statusName;
      String action = intent.getAction();

      if ("com.selreria.wannaone.Audio396905.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Remember whether we were already playing.
        boolean isPlayingThisPlaylist = false;
        if (audioService != null) {
          // A service with no playlist counts as playing this one, so it receives the new playlist
          // below.
          isPlayingThisPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
        }

        // Remember the repeat and shuffle settings.
        Playlist.RepeatMode rep = getRepeatMode();
        Playlist.ShuffleMode shuf = getShuffleMode();

        // Get the playlist that's loaded in the PlaylistManager.
        Playlist loadedPlaylist = Audio396905_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // Use this playlist.
          playlist = loadedPlaylist;

          // Apply the repeat and shuffle settings.
          playlist.repeatMode = rep;
          playlist.shuffleMode = shuf;

          // Fix up the playlist.
          applyLoadedPlaylist(playlist);

          // Apply the new playlist to the adapter.
          refreshPlaylistAdapter();
          updateModeIndicators();

          // Save the playlist locally.
          savePlaylist();

          // After applyLoadedPlaylist the service is given the playlist again, so a service that
          // had no playlist now gets one.
          if (isPlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateControls();
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }

      }

      else if ("com.selreria.wannaone.Audio396905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }

      else if ("com.selreria.wannaone.Audio396905.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Remember whether we were already playing.
        boolean isPlayingThisPlaylist = false;
        if (audioService != null) {
          isPlayingThisPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
        }

        // Remember the repeat and shuffle settings.
        Playlist.RepeatMode rep = getRepeatMode();
        Playlist.ShuffleMode shuf = getShuffleMode();

        // Get the playlist that's loaded in the PlaylistManager.
        Playlist loadedPlaylist = Audio396905_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // Use this playlist.
          playlist = loadedPlaylist;

          // Apply the repeat and shuffle settings.
          playlist.repeatMode = rep;
          playlist.shuffleMode = shuf;

          // Fix up the playlist.
          applyLoadedPlaylist(playlist);

          // Apply the new playlist to the adapter.
          refreshPlaylistAdapter();
          updateModeIndicators();
          if (isPlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

        }

        stopRefreshing();
      }

      else if ("com.selreria.wannaone.Audio396905.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      }

      else if ("com.selreria.wannaone.Audio396905.PlaylistManager.broadcast.ERROR".equals(action)) {
        statusName = intent.getStringExtra("com.selreria.wannaone.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws if the manager sends a status name that is not a constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              stopRefreshing();
              break;

            default:
              break;
          }
        }
      }

    }

  }

  /**
   * Removes the spinner, if any, and clears the pending flag so onCreateOptionsMenu does not start
   * it again.
   */
  private void stopRefreshing() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
    }

    this.progressWhenReady = false;
  }

  /**
   * Shows the spinner in the refresh item or, before the menu exists, records that
   * onCreateOptionsMenu should start it.
   */
  private void startRefreshing() {
    boolean start;
    if (this.refreshMenuItem != null) {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      start = false;
    }
    else {
      start = true;
    }

    this.progressWhenReady = start;
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Does nothing before currentTimeView has been looked up; otherwise it also leaves the label
   * visible, whatever phase the blink was in.
   */
  private void stopBlinking() {
    if (blinker != null && this.currentTimeView != null) {
      blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }

  }

  /**
   * Reacts to the service's local broadcasts, ignoring all of them unless the service is on this
   * playlist. State changes update the buttons, blink and title and then redraw the rows; position
   * and text broadcasts update the seek bar and title, and an error message replaces the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
      boolean isPlayingThisPlaylist;
      String action = intent.getAction();

      isPlayingThisPlaylist = isPlayingThisPlaylist();
      if (!isPlayingThisPlaylist) {
        return;
      }

      if ("com.selreria.wannaone.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.selreria.wannaone.extra.STATE");
        intent.getIntExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
        // valueOf throws when the state extra is missing or names no constant.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
        switch (playbackState) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          // Stopping blanks a real title but keeps the no_track text.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            // Playing refreshes every control, which also restarts the once-a-second progress
            // updates.
            updateControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

      else if ("com.selreria.wannaone.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.selreria.wannaone.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String currentTimeString = TimeFormatter.format(position);
          setCurrentTime(currentTimeString);
        }
      }

      else if ("com.selreria.wannaone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.selreria.wannaone.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; non-empty text that arrives while stopped is blanked when a
        // real title is already shown.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null) {
          if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }

        setTrackTitle(nowPlayingText);
      }

      else if ("com.selreria.wannaone.broadcast.TRACK_CHANGED".equals(action)) {
      }

      else if ("com.selreria.wannaone.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.selreria.wannaone.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }

      }

    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
    }

  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int viewId = view.getId();

    if (viewId == R.id.play) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;

        Intent playIntent = new Intent(this.audioService.getPlayAction(),
            null, this, this.audioService.getClass());
        int trackIndex;
        if (this.playlist != null) {
          // The current index can be -1 when no row is selected, and it is sent unchanged.
          trackIndex = this.playlist.getCurrentIndex();
        }
        else {
          trackIndex = 0;
        }

        playIntent.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
        this.startService(playIntent);

        Audio396905.getEventName();
        this.getActivityTitleForAnalytics();
      }
    }

    else if (viewId == R.id.pause) {
      if (this.audioService != null) {
        Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
            null, this, this.audioService.getClass());
        this.startService(pauseIntent);
      }
    }

    else if (viewId == R.id.stop) {
      if (this.audioService != null) {
        Intent stopIntent = new Intent(this.audioService.getStopAction(),
            null, this, this.audioService.getClass());
        this.startService(stopIntent);
      }
    }

    else if (viewId == R.id.prev) {
      // isPlayingThisPlaylist is true only with a non-null service, so audioService is set here.
      if (this.isPlayingThisPlaylist()) {
        Intent prevIntent = new Intent(this.audioService.getPreviousAction(),
            null, this, this.audioService.getClass());
        startService(prevIntent);
      }

      else if (this.playlist != null) {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      }

      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }

    else if (viewId == R.id.next) {
      if (this.isPlayingThisPlaylist()) {
        Intent nextIntent = new Intent(this.audioService.getNextAction(),
            null, this, this.audioService.getClass());
        startService(nextIntent);
      }

      else if (this.playlist != null) {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      }

      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }

    else if (viewId == R.id.indicator_shuffle) {
      Playlist.ShuffleMode shuf = this.getShuffleMode();
      if (shuf == Playlist.ShuffleMode.SEQUENTIAL) {
        shuf = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuf, this.getString(R.string.audio_shuffle_is_on));
      }
      else {
        shuf = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuf, this.getString(R.string.audio_shuffle_is_off));
      }

    }

    else if (viewId == R.id.indicator_repeat) {
      Playlist.RepeatMode rep = this.getRepeatMode();
      switch (rep) {
        case OFF:
          rep = Playlist.RepeatMode.ONE_TRACK;
          this.setRepeatMode(rep, this.getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          rep = Playlist.RepeatMode.ALL_TRACKS;
          this.setRepeatMode(rep, this.getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          rep = Playlist.RepeatMode.OFF;
          this.setRepeatMode(rep, this.getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }

    }

  }

  /**
   * Picks the repeat icon and tint: the plain icon in the secondary color for OFF, the repeat-one
   * icon in the primary color for ONE_TRACK, and the plain icon in the primary color for
   * ALL_TRACKS.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatImageView = (ImageView) this.findViewById(R.id.indicator_repeat);
    if (repeatImageView != null) {
      switch (repeatMode) {

        case OFF:
          repeatImageView.setImageDrawable(this.getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatImageView.setImageDrawable(this.getResources()
              .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatImageView.setImageDrawable(this.getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatImageView.setImageDrawable(this.getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleImageView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (shuffleImageView != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleImageView.setImageDrawable(this.getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          // SHUFFLE keeps whatever icon is already set and only changes the tint to primaryColor.
          shuffleImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }

    }
  }

  /**
   * True only with both a service and a playlist, and only when isSameAs matches them.
   */
  private boolean isPlayingThisPlaylist() {
    boolean isPlaying = false;
    if (this.audioService != null && this.playlist != null) {
      Playlist audioPlaylist = this.audioService.getPlaylist();
      isPlaying = this.playlist.isSameAs(audioPlaylist);
    }
    return isPlaying;
  }

  /**
   * Makes the row current, then asks the service to play it with this playlist. The item is read
   * from the adapter, so a position the adapter cannot resolve only sets the index. If the service
   * is not bound, it binds again and leaves the control update to onServiceConnected.
   */
  private void playTrack(int trackNumber) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackNumber);
    }

    AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(trackNumber);
    }
    if (item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoResume(false);

      Intent startIntent = new Intent(this.audioService.getPlayAction(),
          null, this, this.audioService.getClass());
      startIntent.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", trackNumber);
      this.startService(startIntent);
      // Cleared so updateControls treats the title as unset and takes the service's now-playing
      // text.
      this.trackTitleView = null;
      if (!this.boundToService) {
        this.bindingToService = true;
        this.bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      this.updateControls();
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, with the playback state
   * name and current index, in this activity's private preferences.
   */
  private void savePlaylistState() {
    if (this.layoutManager != null) {
      int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == RecyclerView.NO_POSITION) {
        firstVisibleItem = 0;
      }

      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItem);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays and to save it afterwards.
   * The manager first receives a builder playlist with no resources applied but the same id, owner
   * and modes; the answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.selreria.wannaone.Audio396905.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(), Audio396905_PlaylistManager.class);

    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.id = "Audio396905/playlist_813430_702461_396905";
    playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

    playlistBuilder.shuffleMode = this.getShuffleMode();
    playlistBuilder.repeatMode = this.getRepeatMode();

    playlistBuilder.ownerClassName = this.getClass().getName();
    Audio396905_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

    expandIntent.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio396905_track_files);
    expandIntent.putExtra("com.selreria.wannaone.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio396905_track_titles);
    expandIntent.putExtra("com.selreria.wannaone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio396905_track_descriptions);
    expandIntent.putExtra("com.selreria.wannaone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio396905_track_types);
    expandIntent.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILENAME", "Audio396905_playlist.json");
    expandIntent.putExtra("com.selreria.wannaone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(expandIntent);

    this.startRefreshing();
  }

  /**
   * Builds the share text for the given item.
   *
   * @param item The AudioItem to describe.
   */
  private String buildShareText(AudioItem item) {
    // The item track title and/or identifier reference.
    String actualTitle = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear) {
          // For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". A remote
          // item then adds a space and its uri, and an item without a title uses its uri alone.
          String details = title + " (";
          // Each later field joins with a comma and space; for example album B and year 2001 with
          // no artist give Song (B, 2001).
          if (hasArtist) {
            details += artist;
            if (hasAlbum) {
              details += ", " + album;
            }
            if (hasYear) {
              details += ", " + year;
            }
          }
          else if (hasAlbum) {
            details += album;
            if (hasYear) {
              details += ", " + year;
            }
          }
          else if (hasYear) {
            details += year;
          }
          title = details + ")";
        }

        actualTitle = title;
        if (item.isRemote()) {
          if (actualTitle.length() > 0) {
            actualTitle += " ";
          }

          actualTitle += item.uri;
        }

      }
      else {
        String identifier = item.uri;
        if (identifier != null && identifier.length() > 0) {
          actualTitle = item.uri;
        }

      }
    }

    // The result is always wrapped in listening_to, even when actualTitle is empty.
    String message = getString(R.string.listening_to, actualTitle);
    return message;
  }
}
