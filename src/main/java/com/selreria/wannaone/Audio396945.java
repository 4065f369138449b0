/*
 * Shows one playlist of audio tracks in a list with transport controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. onCreate either
 * builds a fixed playlist from resource arrays or asks the playlist manager service to load or
 * expand one; PlaylistManagerReceiver then installs the result in the playlist field and
 * reconciles it with the service. onStart binds both services and registers local broadcast
 * receivers, and onStop undoes all of it. When the services connect, the activity adopts or hands
 * over the playlist, carries out any pending autoplay, and starts a one-off CacheSyncTask that
 * fixes row cache states. Shuffle and repeat modes live in shared preferences and are copied into
 * both the local and the service playlist whenever they change.
 */
package com.selreria.wannaone;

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
import android.graphics.Color;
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
 * The list adapter calls back into this activity for row taps and for building a row's context
 * menu. Context menu items carry the row position as their item id and the action as their group
 * id, and onContextItemSelected reads both back.
 */
public class Audio396945 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
     * it before every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; it differs from 1 to 3, which are the
     * runtime storage permission request codes, so onActivityResult can tell the two flows apart.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    // Context menu groups. The first three also serve as permission request codes.
    private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_GROUP = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP = 4;
    /**
     * Group for the track info item; selecting it starts the progress dialog, whose preparation in
     * onPrepareDialog starts the actual info fetch.
     */
    private static final int CONTEXT_MENU_GROUP_AUDIO_ITEM = 6;
    private static final int CONTEXT_MENU_CACHE_PLAY_AFTER_DOWNLOAD_GROUP = 11;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD_GROUP = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL_GROUP = 13;
    private static final int CONTEXT_MENU_PLAY_GROUP = 14;
    private static final int CONTEXT_MENU_CACHE_PLAY_GROUP = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
    private static final int CONTEXT_MENU_STOP_GROUP = 17;
    private static final int CONTEXT_MENU_REWIND_GROUP = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE_GROUP = 19;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog writes the
     * saved fields into it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    private static boolean userSettingEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the material theme is supported.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Used to post dialog removal and showTrackInfo's display work onto the thread that created
     * the activity.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private String statusText;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Index taken from the launching intent's AutoPlayTrack extra on a fresh start only; -1 means
     * no request. It is consumed once, by onServiceConnected or refreshList, and reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played as soon as the service and playlist are both available;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * then starts the animation. It is saved across recreation so a running expansion keeps its
     * spinner.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Null whenever the refresh item has been removed from the menu or the menu is not built yet;
     * start and stop of the refresh animation both check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; it is set for expandable
     * playlists and saved with the instance state.
     */
    private boolean refreshMenuNeeded;
    /**
     * True when the resource track list needs expansion by the playlist manager; it selects the
     * load, save and expand paths in onCreate, onRestart and onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Non-null from the moment a sync starts until onStop cancels it, so at most one sync runs per
     * start of the activity.
     */
    private CacheSyncTask cacheSyncTask;

    /** Brings the rows' cache states in line once both services are bound. */
    private void startCacheSync() {
        // Both service connection callbacks call this; the task starts only when both service
        // references are set and no task exists yet. onStop clears the field, so the next start
        // can run a fresh sync.
        if (audioService != null && audioCacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            // The owner must be set before execute, because doInBackground reads the playlist and
            // services through it.
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Package-private so CacheSyncTask can reach it through its owner; null until the cache
     * service connects.
     */
    AudioCacheService audioCacheService;
    private AudioCache audioCache;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Feature switches, all on here. The first three gate both adding a menu entry in
     * onCreateItemContextMenu and acting on it in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Which visibility the next blinker tick applies; each tick applies it and then flips it, so
     * the elapsed time alternates between shown and hidden.
     */
    private boolean statusTextVisible = false;
    // Blinks the elapsed time while playback is paused.
    private PeriodicRunner statusBlinker = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so a tick before any time
            // text was set does nothing.
            if (currentTimeView != null) {
                if (statusTextVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusTextVisible = !statusTextVisible;
            }
        }
    });
    /**
     * Polls the service's position into the seek bar and time label, then schedules itself again
     * one second later through the seek bar. The chain ends on the first run that finds the
     * service not playing; updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service reports no position; the label then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling only while playing keeps a paused or stopped player from being
                    // polled every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Package-private for CacheSyncTask; null until the connection arrives, and cleared only in
     * onDestroy, so it can still hold the old service between onStop and the next connection.
     */
    AudioService audioService;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until the connection arrives; it stops onStart from binding twice and
     * lets onStop unbind a binding whose connection has not arrived yet.
     */
    private boolean serviceBindPending = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's reference; the null checks below cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The playback controls are brought in line with the service before anything else, so
            // the seek bar and buttons reflect what the service is already doing.
            updatePlaybackUi();
            // onStop stopped the blinker, so it is restarted here when the service is still paused
            // on this playlist.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (statusBlinker != null) statusBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it unless it is the same playlist; an
                // empty or missing one is replaced with the activity's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's instance when it holds the same playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance means the activity and the service share
                        // one current index and playback state, and the adapter is pointed at the
                        // same object.
                        playlist = servicePlaylist;
                        // Every hand-over in this file resets startPosition to 0 and turns
                        // auto-resume off before playback is started.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay requested before the service was bound is carried out here, once, and
                // only while the service is stopped or paused on another playlist. An explicit
                // track index wins over autoPlayPending, and both are cleared so a later rebind
                // does not start playback again.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: the service is paused on another playlist, so idle is true and the
                // requested track starts; if it is paused on this playlist, idle is false and the
                // request is only cleared.
                if (autoPlayTrack>=0) {
                    if (idle) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed from the stored modes, which may differ from what was
            // shown before binding.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // If the cache service connected first, this is the call that finds both references
            // set and starts the sync.
            startCacheSync();
        }

        @Override public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Set from bindService's return value in onStart and again when the connection arrives.
     */
    boolean cacheServiceBound;
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is selected before the activity-specific file name is passed
            // to mergeAndDelete.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio396945_cache.dat");
            startCacheSync();
        }

        @Override public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // audioCacheService is not cleared here, so code that checks it may still call the
            // disconnected service.
            audioCache = null;
        }
    };

    /**
     * Replaced by applyThemeColors, which onCreate and onToolbarSwatchReady both call.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Resource id for the app name used in the fallback share text; resolved once in onCreate
     * while still -1.
     */
    int listeningToStringId = -1;

    private int toolbarColor;
    /**
     * Which ringtone group is waiting for a permission; -1 means none. Together with
     * pendingItemIndex it survives the round trip through the system settings screen and the
     * runtime permission dialog, and every outcome resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from the podcast preferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused, so quick repeated taps on shuffle or repeat replace the text
     * instead of queueing more toasts.
     */
    private Toast toast = null;

    /**
     * Saved info from the track info task.
     */
    InfoTask trackInfoTask;
    // Item whose info is being fetched.
    AudioItem gettingTrackInfoItem;
    /**
     * Saved to and restored from the instance state; isNewBadHtml compares a stream URI against it
     * to decide whether a new info fetch is started. Marked volatile for reads from other threads.
     */
    volatile String lastBadHtml;
    // Parsed track info results, saved to survive config change.
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's description, saved only while the dialog is showing and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio396945_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Resource array with the parent activity class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the material theme is supported.
        return themeChecker.isThemeSupported(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not consulted; the permission is checked again
        // directly.
        if (requestCode==WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            // With write access granted, the pending request moves on to the storage permission
            // step; without it the pending request is dropped.
            if (canWriteSettings()) {
                // Returned from the system settings with permission granted, continue the pending request.
                if (pendingPermissionType!=-1 && pendingItemIndex!=-1) {
                    requestPermissionsFor(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the whole playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist.
            if (id==R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", playlist!=null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id==R.id.pause) {
                if (audioService != null) {
                    Intent pauseIt = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIt);
                }
            } else if (id==R.id.stop) {
                if (audioService != null) {
                    Intent stopIt = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIt);
                }
            } else if (id==R.id.prev) {
                // When the service holds this playlist, it moves to the previous track itself;
                // otherwise only the local current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent prevIt = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIt);
                } else if (playlist!=null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter!=null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id==R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIt = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIt);
                } else if (playlist!=null) {
                    // The advance is marked as manual, as with the next control.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id==R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The shuffle control toggles between the two modes, and the toast reports the new
                // one.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id==R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat control cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 marks an item not created by onCreateItemContextMenu, so the superclass
        // handles it.
        final int position = item.getItemId(); // Position in list.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int menuGroupId = item.getGroupId();
        // Every handled group returns true even when nothing could be done, so the selection is
        // always consumed here.
        switch (menuGroupId) {
            case CONTEXT_MENU_GROUP_AUDIO_ITEM:
                if (playlist!=null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem!=null) {
                        audioItem.type.isLiveStream();
                        // Storing the item before showDialog matters: onPrepareDialog reads it to
                        // choose and start the info task.
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case CONTEXT_MENU_RINGTONE_GROUP:
                // Setting a sound takes up to three steps: write-settings access (asked through
                // the system screen on Android M and later), then the storage permission, then
                // SetRingtoneService. Example: on a newer device without write access,
                // requestWriteSettingsPermission runs, and onActivityResult later resumes with
                // requestPermissionsFor.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionsFor(CONTEXT_MENU_RINGTONE_GROUP, position);
                        return true;
                    }
                    // The group and position are stored as pending so the flow can continue after
                    // the user returns.
                    requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE_GROUP, position);
                }
                return true;
            case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionsFor(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP, position);
                        return true;
                    }
                    requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP, position);
                }
                return true;
            case CONTEXT_MENU_ALARM_SOUND_GROUP:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionsFor(CONTEXT_MENU_ALARM_SOUND_GROUP, position);
                        return true;
                    }
                    requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND_GROUP, position);
                }
                return true;
            case CONTEXT_MENU_SHARE_GROUP:
                if (shareTrackEnabled) {
                    // The share intent stays null when there is no playlist or no item, and only a
                    // toast is shown.
                    Intent shareIt = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String message = buildNowPlayingText(track);
                            // An empty message falls back to listening to the app itself.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppNameResolver.getAppName(this, listeningToStringId));
                            }
                            shareIt = new Intent(Intent.ACTION_SEND);
                            shareIt.setType("text/plain");
                            shareIt.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIt != null) {
                        startActivity(shareIt);
                        return true;
                    }
                }
                return true;
            // The play request is wrapped in a PendingIntent and attached to the download, so
            // playback starts once the file is cached. Live streams and items that cannot be
            // cached are skipped.
            case CONTEXT_MENU_CACHE_PLAY_AFTER_DOWNLOAD_GROUP:
                if (playlist!=null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent separate from earlier
                        // ones, since the system matches PendingIntents by request code and
                        // intent, not by extras.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.selreria.wannaone.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.selreria.wannaone.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.selreria.wannaone.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio396945_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.selreria.wannaone.extra.TITLE", title);
                        }
                        // A second PendingIntent, with its own fresh request code, loads the saved
                        // playlist file, and the playlist id and manager prefix are passed with
                        // it.
                        Intent loadIt = Audio396945_PlaylistManager.createLoadIntent(this, "Audio396945_playlist.json");
                        playIntent.putExtra("com.selreria.wannaone.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIt, 0));
                        // With flags 0, the system reuses an existing matching PendingIntent; a
                        // null result ends in the error toast below.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // When the cache service is bound, it is called directly; otherwise it
                            // is started with the download action and the same extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIt = new Intent("com.selreria.wannaone.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIt.putExtra("com.selreria.wannaone.extra.FROM_URI", audioItem.uri);
                                downloadIt.putExtra("com.selreria.wannaone.extra.AUTOPLAY", true);
                                downloadIt.putExtra("com.selreria.wannaone.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIt);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case CONTEXT_MENU_CACHE_DOWNLOAD_GROUP:
                if (playlist!=null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The item's URI is the cache key for queueing, cancelling, rewinding and
                        // deleting alike.
                        final String fileNameOnServer = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(fileNameOnServer);
                            return true;
                        }
                        Intent downloadIt = new Intent("com.selreria.wannaone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIt.putExtra("com.selreria.wannaone.extra.FROM_URI", fileNameOnServer);
                        downloadIt.putExtra("com.selreria.wannaone.extra.AUTOPLAY", false);
                        startService(downloadIt);
                        return true;
                    }
                }
                return true;
            case CONTEXT_MENU_CACHE_CANCEL_GROUP:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist!=null && audioCacheService!= null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        final String fileNameOnServer = audioItem.uri;
                        audioCacheService.cancelDownload(fileNameOnServer);
                        return true;
                    }
                }
                return true;
            // Both play groups start the tapped track, like a row tap.
            case CONTEXT_MENU_PLAY_GROUP:
            case CONTEXT_MENU_CACHE_PLAY_GROUP:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_PAUSE_GROUP:
                // Only pause when this item is the current track of the playlist the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause is sent only when the service's current track is this row.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIt = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIt);
                    return true;
                }
                return true;
            case CONTEXT_MENU_STOP_GROUP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIt = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIt);
                    return true;
                }
                return true;
            case CONTEXT_MENU_REWIND_GROUP:
                // Rewinding the service's current track seeks it to 0 and also zeroes its cached
                // progress; for any other row only the cached progress is zeroed.
                if (audioService != null && playlist != null) {
                    // Tracks whether the list needs redrawing to show zero elapsed time.
                    boolean updated = false;

                    // Rewind the service only if this is its current track.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        // Otherwise, just rewind this song in the cache.
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    // Make list row show 0s for elapsed time.
                    if (updated) {
                        // The rows read elapsed time from the cache, so all of them are redrawn.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_CACHE_DELETE_GROUP:
                if (playlist!=null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        final String uri = audioItem.uri;
                        // Deletion goes to the bound cache service when there is one, or else
                        // starts it with the delete action.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(uri);
                            return true;
                        }
                        Intent deleteIt = new Intent("com.selreria.wannaone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIt.putExtra("com.selreria.wannaone.extra.FROM_URI", uri);
                        startService(deleteIt);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the controls are inflated before the buttons are looked up, and the
        // playlist is built or requested only after the list and its layout manager exist.
        super.onCreate(savedInstanceState);

        // All receivers in this activity use local broadcasts within the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio396945_activity_title);

        // The controls are inflated from a stub; a missing stub leaves the layout without
        // controls, and every button lookup below is null-checked.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout instead of taking
            // the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls==null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their listener.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once, while still -1.
        if (listeningToStringId == -1) {
            listeningToStringId = AppNameResolver.getAppNameResId(this);
        }

        boolean showingDialog;
        // After recreation, the dialog counts as showing when track info was displayed or a fetch
        // was in progress; this decides the playlist max age below.
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                // A saved fetch item means the progress dialog was up, and showDialog's restore
                // will rerun the fetch from onPrepareDialog.
                showingDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title text is shown right away, before any service connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitleText(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshMenuNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingDialog = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay index, so recreation after rotation does not
        // replay the track.
        if (intent!=null && savedInstanceState==null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The pending flag starts false on every create; only autoPlayTrack can request playback
        // here.
        autoPlayPending = false;
        // When the manager is already loading or expanding, nothing new is requested; the running
        // job's broadcast installs the playlist.
        boolean loading = Audio396945_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio396945_track_types,
                    R.array.Audio396945_track_files);
            if (playlistIsExpandable) {
                refreshMenuNeeded = true;
                // Example: with no dialog involved the saved playlist may be up to 24 * 60 * 60 *
                // 1000 = 86,400,000 ms old; while track info is showing or being fetched, 0 is
                // passed instead.
                final long maxAge = (!showingTrackInfo && !showingDialog) ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built at once from the four resource arrays, and refreshList
                // shows it.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio396945/playlist_813430_702461_396945";
                final Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio396945_track_files,
                        R.array.Audio396945_track_titles,
                        R.array.Audio396945_track_descriptions,
                        R.array.Audio396945_track_types);
                // The stored shuffle and repeat modes go into the playlist at build time.
                tracksBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // A fresh start works out the flags itself; after recreation the saved values are
            // kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio396945_track_types,
                        R.array.Audio396945_track_files);
                refreshMenuNeeded = playlistIsExpandable;
            }
            // Loading shows no spinner; only a running expansion does.
            if (Audio396945_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation is read only when a default display exists.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Color.WHITE is the int -1, so applyThemeColors takes its theme branch and picks the
        // toolbar theme's primary text color.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // A dialog built here is kept and reused by showDialog until removeDialog drops it.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next request builds a
                // fresh one; without a running task, cancel only dismisses.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The share and refresh items may be removed below, so all later lookups allow for them
        // being absent.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem!=null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (refreshMenuNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) startRefreshAnimation();
        } else {
            // Clearing the field lets start and stop of the refresh animation skip the removed
            // item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its listener from showing a dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        // The service reference is dropped only here; onStop merely unbinds.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled fall through to the superclass at the end.
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            // This item only ever reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is replaced by expansion.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                // A prepared service gives the best text: its now-playing text, unless empty or
                // the no-track text, plus the URI for remote items.
                if (audioService!=null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying!=null && nowPlaying.length()>0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem metadata = audioService.getCurrentItem();
                    // Append URL.
                    if (metadata != null && metadata.isRemote()) {
                        if (nowPlayingText.length()>0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += metadata.uri;
                    }

                } else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
                    // Without a prepared service, the local current item is described instead, as
                    // long as a current index exists.
                    AudioItem track = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(track);
                }
                // Both paths fall back to listening to the app itself.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppNameResolver.getAppName(this, listeningToStringId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items do not set handled, so the superclass also sees them after the
            // mode is changed.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items are handled only when a playlist exists; otherwise they reach
                // the superclass unchanged.
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIt = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIt);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item)
                    ? true
                    : false;
        }
    }

    @Override
    protected void onPause() {
        // The list position and playback state are saved on every pause, so onRestart and
        // refreshList can restore them.
        super.onPause();
        savePlaybackState();
        // The flag only stays true while the activity is recreated without being paused again.
        retainingInstance = false;
    }

    @Override protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The track info dialog is filled from saved fields, not from the item, so it can be
        // rebuilt after recreation.
        if (id==DIALOG_TRACK_INFO) {
            // When the flag is false or the view was never inflated, the dialog is left as it was.
            if (!showingTrackInfo || trackInfoView == null) return;
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleView.setText(title);
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section shows its heading, divider and text only when the value is
            // non-empty; otherwise all three are removed from the layout. The artist, album and
            // year sections use the same rule.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                if (artistView != null) artistView.setVisibility(View.GONE);
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                if (albumView != null) albumView.setVisibility(View.GONE);
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                if (yearView != null) yearView.setVisibility(View.GONE);
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView!=null) {
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling at once would be clamped to the old height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                if (descriptionView != null) descriptionView.setVisibility(View.GONE);
            }
        } else if (id==DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch, so a dialog restored after
            // recreation fetches again for the saved item.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem!=null) {
                // For a live stream, a fresh StreamInfoTask runs only when the URI differs from
                // lastBadHtml; otherwise the dialog shows without stream status.
                if (audioItem.type.isLiveStream()) {
                    // The URI is passed as the argument that isNewBadHtml compares.
                    boolean needNewInfo = isNewBadHtml(audioItem.uri);
                    if (needNewInfo) {
                        gettingTrackInfoItem = audioItem;
                        InfoTask.Listener listener = new InfoTask.Listener() {
                            @Override
                            public void onInfoAvailable(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = audioItem;
                    // For files, the fetched metadata is discarded and the dialog shows the item's
                    // own title and description.
                    InfoTask.Listener listener = new InfoTask.Listener() {
                        @Override
                        public void onInfoAvailable(TrackMetadata metadata) {
                            // A file has no stream status to show; its dialog shows title and description.
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    };
                    // Assets are opened through the asset manager, with the playlist folder
                    // prepended when set.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = audioItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String fileNameInFolder = (folderName!=null && !"".equals(folderName))
                                    ? folderName + "/" + fileName
                                    : fileName;
                            AssetFileDescriptor assetFd = getAssets().openFd(fileNameInFolder);
                            assetInfoTask.execute(assetFd);
                        } catch (IOException e) {
                            // When opening fails, the fetch state is cleared and the progress
                            // dialog removed.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                // Removal is posted so it runs after the current showDialog call
                                // has finished preparing the dialog.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        LocalInfoTask fileInfoTask = new LocalInfoTask(listener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(audioItem.uri);
                    }
                }
            } else {
                // With no item to fetch, for example after restoring a state without one, the
                // progress dialog is taken down.
                if (handler!=null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entry in each submenu follows the stored mode on every menu preparation.
        // Example: ONE_TRACK checks repeat_mode_single, and any mode without its own case checks
        // repeat_mode_off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem!=null) {
            SubMenu shuffleItemMenu = shuffleItem.getSubMenu();
            if (shuffleItemMenu!=null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = shuffleItemMenu.findItem(
                        (shuffleMode==Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (menuItem!=null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem !=null) {
            SubMenu repeatItemMenu = repeatItem.getSubMenu();
            if (repeatItemMenu!=null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatItemMenu.findItem(menuItemId);
                if (menuItem!=null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults) {
        // The request codes are the ringtone group numbers, so the case picks the sound type, and
        // the pending position names the item.
        switch(requestCode) {
            case CONTEXT_MENU_RINGTONE_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whatever the result, including for codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart; fixed ones are already complete.
        if (playlistIsExpandable) {
            AdManager.refresh();
            // An expanded playlist is expanded again, and a saved one is reloaded if up to a day
            // old; other statuses trigger nothing.
            PlaylistStatus status = Audio396945_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A pending fetch item is saved so onCreate can reopen the progress dialog.
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView!=null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshMenuNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override protected void onStart() {
        super.onStart();

        // The player type is reloaded on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts only when neither bound nor pending, so a second onStart or playTrack
        // before the connection cannot bind twice.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent startIt = new Intent("com.selreria.wannaone.audio.action.START", null, this, AudioService.class);
            startIt.putExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(startIt, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's result, so a failed bind is retried on the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and clears the field again, keeping registrations paired.
        if (audioServiceReceiver==null) {
            IntentFilter ifilter = new IntentFilter("com.selreria.wannaone.broadcast.STATE_CHANGED");
            ifilter.addAction("com.selreria.wannaone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifilter.addAction("com.selreria.wannaone.broadcast.POSITION_CHANGED");
            ifilter.addAction("com.selreria.wannaone.broadcast.TRACK_CHANGED");
            ifilter.addAction("com.selreria.wannaone.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, ifilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.selreria.wannaone.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selreria.wannaone.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter ifilter = new IntentFilter("com.selreria.wannaone.Audio396945.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ifilter.addAction("com.selreria.wannaone.Audio396945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ifilter.addAction("com.selreria.wannaone.Audio396945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ifilter.addAction("com.selreria.wannaone.Audio396945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ifilter.addAction("com.selreria.wannaone.Audio396945.PlaylistManager.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, ifilter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistIsExpandable && !Audio396945_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync is cancelled and cleared so the next start can run a fresh one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // onServiceConnected starts the blinking again if playback is still paused.
        showStatusText();
        // A binding still waiting for its connection is unbound too, because bindService has
        // already registered the connection.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        // The cache flag is cleared even though the connection's disconnect callback will not run
        // after an explicit unbind.
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
        }

        // Receivers are unregistered so no broadcast reaches a stopped activity.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes updatePlaybackUi and setTrackTitleText look them up
        // again, and a null title view lets updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int complementaryColor) {
        // White means no usable swatch, so the controls keep their background; the theme colors
        // are reapplied in every case.
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView!=null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        // An icon color of -1 makes applyThemeColors fall back to the toolbar theme.
        applyThemeColors(complementaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override protected void setContentView() { setContentView(R.layout.audio_main); }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String buildNowPlayingText(AudioItem item) {
        // The text is built from the item and then wrapped in the listening-to string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The details follow the title in parentheses. Example: artist "A", album "B",
                // year "Y" give "T (A, B, Y)"; album and year only give "T (B, Y)"; year only
                // gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear) details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Remote items have their URI appended after a space.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title, the URI alone is used, and an empty URI leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even empty text comes back wrapped in the listening-to string.
        return getString(R.string.listening_to, text);
    }

    private void requestPermissionsFor(int permissionType, int position) {
        // The type and position are stored first, because the permission result arrives later in a
        // separate callback that reads them.
        pendingPermissionType = permissionType;
        pendingItemIndex = position;
        // Without the storage permission, the request is made, after an explanation dialog when
        // the system asks for one, and this call ends; onRequestPermissionsResult then completes
        // the work.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The request code is the pending type, which equals
                                    // permissionType because it was stored above.
                                    ActivityCompat.requestPermissions(Audio396945.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                } else {
                                    pendingPermissionType = -1;
                                    pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            // The permission type doubles as the request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            return;
        }
        // Already granted: the sound is set at once and the pending state cleared.
        switch (permissionType) {
            case CONTEXT_MENU_RINGTONE_GROUP:
                setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP:
                setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM_SOUND_GROUP:
                setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettingsPermission(int permissionType, int position) {
        // Stored so onActivityResult can continue with the same request after the settings screen
        // closes.
        pendingPermissionType = permissionType;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Opens the system screen for this package's write-settings access,
                            // with request code 50 for the return.
                            Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            settingsIntent.setData(Uri.parse("package:com.selreria.wannaone"));
                            startActivityForResult(settingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        } else {
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void setRingtoneOrSound(int position, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and phone service for ringtones; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid index yields no item and the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    // Live streams cannot become a ringtone or sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs phone service; notification and alarm sounds do not.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // type; it reports back through broadcasts that SetRingtoneReceiver listens
                    // for.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.selreria.wannaone.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.selreria.wannaone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.selreria.wannaone.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int type) {
        int resId;
        // Callers in this file pass only the three RingtoneManager types; any other value throws.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata trackMetaData) {
        // The fetch state is cleared immediately, so a config change from here on does not restart
        // the fetch.
        gettingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler==null) return;
        // Posted, so the dialog is swapped on the activity's handler thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Audio396945.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                String shoutcast;
                // Metadata is compared by reference with TrackMetadata.empty(); that value and
                // null both give the plain title and no stream status.
                if (trackMetaData != null && trackMetaData != TrackMetadata.empty()) {
                    final String lineSeparator = System.getProperty("line.separator");
                    trackInfoTitle = trackMetaData.getSongTitle().length() > 0
                            ? item.title + lineSeparator + lineSeparator + trackMetaData.getSongTitle()
                            : item.title;
                    // A status other than 0 reads as online; listener counts and bitrate follow,
                    // one per line.
                    shoutcast = getString(trackMetaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, trackMetaData.currentListeners, trackMetaData.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, trackMetaData.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, trackMetaData.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, trackMetaData.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    shoutcast = "";
                }
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are always blank here, so onPrepareDialog hides those
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // The description is taken from the playlist item, not from the fetched metadata.
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(item.uri);
            }
        });
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat modes live in this named preferences file, separate from the
        // activity's own preferences that hold the list position.
        String prefsName = "com.selreria.wannaone.AudioActivity";
        return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name defaults to OFF; a name that is no constant makes valueOf throw.
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs!=null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        // The playlist, service and OFF fallbacks apply only when no preferences object came back.
        if (repeatMode==null) {
            if (playlist!=null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService!=null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default.
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs!=null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode==null) {
            if (playlist!=null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaybackState() {
        // Nothing is saved until onCreate has created the layout manager.
        if (layoutManager!=null) {
            // Remember the list position and playback state for the next start.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row gives -1, stored as 0.
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can go away.
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMsec) {
        // The playlist manager service loads the saved file if it is no older than maxAgeMsec, and
        // answers with a loaded or not-loaded broadcast.
        Intent loadIt = new Intent("com.selreria.wannaone.Audio396945.PlaylistManager.action.LOAD", null, this, Audio396945_PlaylistManager.class);
        loadIt.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILENAME", "Audio396945_playlist.json");
        loadIt.putExtra("com.selreria.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);
        startService(loadIt);
    }

    private void expandPlaylist() {
        Intent loadIt = new Intent(
                "com.selreria.wannaone.Audio396945.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio396945_PlaylistManager.class
        );
        // A playlist carrying only the id, modes and owner class is handed to the manager before
        // the request starts; the tracks come from the resource arrays passed as extras.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio396945/playlist_813430_702461_396945";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio396945_PlaylistManager.setCurrentPlaylist(builder.build());
        // The resource ids let the service build the tracks, and SAVE_AFTER_EXPANDING has it write
        // the result to the same file.
        loadIt.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio396945_track_files);
        loadIt.putExtra("com.selreria.wannaone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio396945_track_titles);
        loadIt.putExtra("com.selreria.wannaone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio396945_track_descriptions);
        loadIt.putExtra("com.selreria.wannaone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio396945_track_types);
        loadIt.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILENAME", "Audio396945_playlist.json");
        loadIt.putExtra("com.selreria.wannaone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIt);
        // The spinner stops when PlaylistManagerReceiver gets the expanded or expansion-error
        // broadcast, or in onStop.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // The playlist is handed over through a static setter before the save request starts,
        // since the intent does not carry it.
        Intent saveIt = new Intent("com.selreria.wannaone.Audio396945.PlaylistManager.action.SAVE", null, this,
                Audio396945_PlaylistManager.class);
        saveIt.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILENAME", "Audio396945_playlist.json");
        Audio396945_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIt);
    }

    // Hands the given playlist to the service, keeping the service's current track if it has the same playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Index mapping happens only when the service's playlist differs from the
                // activity's old one; if it is not the same playlist as the new one either, the
                // service keeps its own and the method returns.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while its item still matches the current item;
                    // otherwise the current item is searched in the new playlist, first as an
                    // item, then by URI. Example: the current URI at index 4 of the new playlist
                    // gives index 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the rows show the right
                // play state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This runs for every service playlist that was not left in place above.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String pendingToastMessage) {
        // A local copy of the field is used while both playlists are updated.
        final Playlist localPlaylist = playlist;
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                localPlaylist.shuffle();
            }
        }
        // The service playlist gets the same mode, but is shuffled only when it does not match the
        // local one that was just shuffled.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffledAlready is true when the service playlist has the same tracks as the
                // local one.
                boolean shuffledAlready = localPlaylist != null && servicePlaylist.hasSameTracks(localPlaylist);
                if (!shuffledAlready) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored so the next getShuffleMode, here or in a new instance, returns it.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (pendingToastMessage != null && pendingToastMessage.length() > 0) {
            showToast(pendingToastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String pendingToastMessage) {
        // The service, the local playlist, the indicator and the preferences all get the new mode,
        // even without a playlist.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (pendingToastMessage != null && pendingToastMessage.length()>0) {
            showToast(pendingToastMessage);
        }
    }

    private void showToast(String message) {
        // Only a non-empty message is shown, in the single reused toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1, which equals Color.WHITE, means the toolbar theme's primary text color; if no
        // toolbar theme is set, activeColor keeps its old value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // The inactive color starts equal to the active one and is dimmed only when a toolbar
        // theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // The shuffle and repeat indicators start inactive; their update methods tint them
            // active per mode.
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any other mode show the plain icon in the inactive color; SHUFFLE keeps
        // the current icon and uses the active color.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator!=null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator!=null) {
            // ONE_TRACK gets the single-repeat icon in the active color, ALL_TRACKS the plain icon
            // in the active color, and OFF the plain icon in the inactive color.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showConfirmDialog(String messageText,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to okListener, which tells them apart by which; back or outside-touch
        // goes to the cancel listener.
        AlertDialog.Builder confirmBld = new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        Dialog confirmDlg = confirmBld.create();
        confirmDlg.show();
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony manager the device counts as having phone service; otherwise the
        // phone type must not be NONE.
        return (telMgr==null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation() {
        boolean pending;
        // With the menu item present, the progress view replaces it; otherwise the flag asks
        // onCreateOptionsMenu to start it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // Menu not created yet; start once it is.
            pending = true;
        }
        // The flag ends up false whenever the animation actually started.
        startProgressWhenActionReady = pending;
    }

    private void stopRefreshAnimation() {
        // Removing the action view brings the plain refresh item back, and the flag is cleared so
        // a later menu build does not restart it.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    private void updatePlayPauseButtons(boolean actionPlay) {
        // Pause shows only when playback is active on this playlist; otherwise play shows.
        // Example: playing on another activity's playlist still shows play here.
        boolean enablePlay = actionPlay && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (enablePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (enablePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshList() {
        // Adapter and scroll restore need the list, so nothing happens before onCreate creates it.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter()==null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio396945));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter!=null) adapter.setPlaylist(playlist);
        }
        // Restore last screen item seen.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The saved first visible row is restored, defaulting to 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay here follows the same rule as onServiceConnected, but only runs while the
        // service is bound.
        boolean samePlaylist;
        if (playlist!=null && audioService!=null) {
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request, the method returns without touching autoPlayPending.
                return;
            }
            // Reached after either autoplay branch, so a pending request is consumed even when
            // playback did not start.
            autoPlayPending = false;
        }
    }

    private boolean isNewBadHtml(String html) {
        // True for any non-null URI other than lastBadHtml; null gives false.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Called from CacheSyncTask's background thread; it needs the cache service, a non-empty
        // name, and an existing file at the service's path for it.
        return audioCacheService != null
                && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the bound service's playlist is the same playlist as this one.
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
        );
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar!=null) {
            // With the service playing this playlist, the seek bar is enabled and reflects the
            // track; otherwise everything resets to 0:00 and no track.
            if (audioService!=null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when the title view was dropped, by onStop or
                    // playTrack, or when it shows nothing or the no-track text.
                    if (trackTitleView == null || statusText==null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    String text = null;
                    int trackElapsed = audioService.getCurrentPosition();
                    text = (trackElapsed != -1)
                            ? TimeFormatter.format(trackElapsed)
                            : "0:00";
                    if (trackElapsed!=-1) {
                        seekBar.setProgress(trackElapsed);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    text = (duration != -1)
                            ? TimeFormatter.format(duration)
                            : "0:00";
                    setTotalTimeText(text);
                    // Polling starts only while playing; progressUpdater stops itself once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call; only user drags seek the service, and only
                // while this playlist is playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With another playlist playing, the seek bar is disabled and reset.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                // Show 0s for elapsed time.
                setCurrentTimeText(String.valueOf(0)+":00");
                setTotalTimeText(String.valueOf(0)+":00");
                setTrackTitleText(getString(R.string.no_track));
                showStatusText();

                // Rows are redrawn so none stays marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void playTrack(int index) {
        if (playlist!=null) {
            // The local current index moves even when the service is not bound.
            playlist.setCurrentIndex(index);
        }
        // The index is resolved through the adapter, so nothing plays without an adapter or an
        // item at that index.
        final AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());
        final AudioItem track = (adapter!=null)
                ? adapter.getItem(index)
                : null;
        // The service gets the whole playlist and a play request for the index; the play intent
        // starts it as a started service.
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the title view makes the next updatePlaybackUi rewrite the title.
            trackTitleView = null;
            // An unbound service is bound with the same intent, and onServiceConnected then
            // updates the UI; a bound one updates the UI at once.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTotalTimeText(String s) {
        // The view is looked up once and then cached.
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(s);
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(s);
    }

    private void setTrackTitleText(String title) {
        // statusText keeps the last title for the instance state and for the no-track comparisons.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void showStatusText() {
        // Stops the blinking and leaves the elapsed time visible; both the blinker and the view
        // must exist.
        if (statusBlinker!=null && currentTimeView!=null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid row; the group encodes the action and the item id the
        // position.
        if (playlist!=null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem!=null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item.
                menu.add(CONTEXT_MENU_GROUP_AUDIO_ITEM, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones only make sense when a phone service is available.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(CONTEXT_MENU_SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selreria.wannaone.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selreria.wannaone.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Answers the playlist manager: a loaded or expanded playlist is installed and synced with the
     * service, a missing file starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selreria.wannaone.Audio396945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service is bound and has
                // no playlist or the same playlist as the old local one. Example: a service
                // playing another activity's playlist gives false, so it keeps its own.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read through the manager's static handoff, not from the
                // intent.
                Playlist loadedPlaylist = Audio396945_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The stored modes are applied first, so the service and the list see the
                    // user's choices.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written straight back through the manager.
                    savePlaylist();
                    // The reference is not null here, because updateService is true only when the
                    // service was bound.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (statusBlinker != null) statusBlinker.start();
                    }
                }
                return;
            }
            // No usable saved file leads to a fresh expansion from the resources.
            if ("com.selreria.wannaone.Audio396945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Like the loaded case, but without saving or updating playback; the spinner is
            // stopped even when no playlist came back.
            if ("com.selreria.wannaone.Audio396945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio396945_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Saved broadcasts need no action; errors are matched by their status extra.
            if (!"com.selreria.wannaone.Audio396945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selreria.wannaone.Audio396945.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.selreria.wannaone.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status must name a PlaylistStatus constant, or valueOf throws; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache service's records in line with the files on disk and with what the player
     * is doing, then redraws the rows if anything changed. The work runs off the main thread and
     * reads the owner's fields directly.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute.
         */
        Audio396945 owner;

        /**
         * With a bound player, the loop also sets play states per row; without one it only fixes
         * the downloaded flags.
         */
        @Override protected final Object doInBackground(Object[] params) {
            final Playlist ownerPlaylist = owner.playlist;
            boolean synced = false;
            if (ownerPlaylist!=null && owner.audioCacheService!=null) {

                // With caching off, hasFile is always false, so every downloaded entry is reset.
                final boolean keepCached = CacheSettings.isCachingEnabled();
                final boolean keepDownloading = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    final boolean isPlayingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // When the service is on another playlist, an empty item stands in for the
                    // current one; isCurrentTrack is only acted on together with
                    // isPlayingThisPlaylist.
                    final AudioItem currentItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = owner.playlist.size();
                    // The loop checks for cancellation on every row, so onStop stops it quickly.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        final AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem==null) continue;

                        final String uri = audioItem.uri;
                        final boolean isCurrentTrack = audioItem.isSame(currentItem);
                        // Only rows with a cache entry have their flags fixed; the play state of
                        // the current track is set further down either way.
                        if (owner.audioCacheService.hasEntry(uri)) {

                            final CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                            // A downloaded flag without its file is cleared. A DOWNLOADED state
                            // without the flag gets the flag when the file exists, or is reset to
                            // NONE when it does not.
                            if (cacheItem.downloaded) {
                                final boolean hasFile = keepCached && owner.isCachedFileAvailable(cacheItem.fileName);
                                if (!hasFile) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    synced = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // In this branch, synced is set whether the file exists or not.
                                final boolean hasFile = keepCached && owner.isCachedFileAvailable(cacheItem.fileName);
                                if (hasFile) {
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                synced = true;
                            }
                            final CacheItem.CacheState audioState = cacheItem.state;
                            // Queued rows are queued again only with auto-download on, and never
                            // for live streams or items that cannot be cached.
                            if (keepDownloading && audioState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((audioState == CacheItem.CacheState.PLAYING || audioState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                // Only the service's current track may be playing.
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                synced = true;
                            }
                        }
                        // The current track gets STREAMING or PLAYING while playing, or PAUSED
                        // while paused; a stopped player leaves its state unchanged.
                        if (isPlayingThisPlaylist && isCurrentTrack) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                synced = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                synced = true;
                            }
                        }
                    }
                } else {
                    // Same flag fixes as above, without any play states, when no player is bound.
                    final int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        final AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem==null) continue;

                        final String uri = audioItem.uri;
                        if (owner.audioCacheService.hasEntry(uri)) {

                            final CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                            // A row whose file exists is skipped, so synced only reflects real
                            // changes.
                            if (cacheItem.downloaded) {
                                if (keepCached && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setDownloaded(uri, false);
                            } else {
                                // Entries that are neither downloaded nor in the DOWNLOADED state
                                // are left as they are.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            synced = true;
                        }
                    }
                }
            } else if (owner.playlist!=null) {
                final AudioCacheService audioCache = owner.audioCacheService;
            }
            // The result tells onPostExecute whether the rows need redrawing.
            return new Boolean(synced);
        }

        @Override protected final void onPostExecute(Object result) {
            // The result is always the Boolean built in doInBackground.
            final Boolean synced = (Boolean)result;
            // A cancelled task or an unchanged cache does not redraw.
            if (!isCancelled() && synced && owner.recyclerView!=null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter!=null) adapter.notifyDataSetChanged();
            }
        }

        @Override protected final void onCancelled() {
        }

    }

    /**
     * Turns the service's local broadcasts into UI updates; broadcasts are ignored unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Checked first, so another activity's playback never changes this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.selreria.wannaone.broadcast.STATE_CHANGED".equals(action)) {

                // The state extra must name a PlaybackState constant, or valueOf fails.
                final String stateName = intent.getStringExtra("com.selreria.wannaone.extra.STATE");
                intent.getIntExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
                // Every state case ends with the rows being redrawn, so row icons follow the
                // state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the buttons already show pause, the title is refreshed, and
                    // the position is reset to 0:00.
                    case Preparing:
                        if (audioService!=null) setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showStatusText();
                        if (seekBar!=null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // updatePlaybackUi sets the seek bar range and restarts polling for the new
                    // track.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;
                    }
                    // A paused player shows play and blinks the elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null) statusBlinker.start();
                        break;
                    }
                    // Stopping resets the seek bar and the elapsed time, and the seek bar is
                    // looked up again if onStop had cleared it.
                    case Stopped: {
                        if (seekBar==null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar!=null) seekBar.setProgress(0);
                        // Show 0s for elapsed time.
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showStatusText();
                        // The title is blanked unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The adapter is redrawn for every state, including ones without a case.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selreria.wannaone.broadcast.POSITION_CHANGED".equals(action)) {
                // The service reports seeks in milliseconds; the label follows the seek bar.
                if (seekBar != null) {
                    int seekTo = intent.getIntExtra("com.selreria.wannaone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTimeText(TimeFormatter.format(seekTo));
                }
            } else if ("com.selreria.wannaone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selreria.wannaone.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the no-track text.
                if (nowPlayingText==null || nowPlayingText.length()==0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While stopped, with a title other than no-track showing, the new text is
                    // replaced with an empty one.
                    nowPlayingText = (audioService!=null
                            && audioService.getPlaybackState()==AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                            ? ""
                            : nowPlayingText;
                }
                setTrackTitleText(nowPlayingText);
            } else if (!"com.selreria.wannaone.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selreria.wannaone.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in place of the title; one without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.selreria.wannaone.extra.ERROR_MESSAGE");
                if (errorMessage!=null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {

        }
    }
}
