/*
 * Shows one audio playlist as a list of rows under a player bar, and drives playback through a
 * bound AudioService while a bound AudioCacheService tracks the download and play state of each
 * track. onCreate either builds the playlist from resource arrays or asks
 * Audio335286_PlaylistManager to load or expand it, and the manager's answer comes back as a local
 * broadcast handled by PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers; onStop saves the playlist, cancels running work and undoes the rest, so every start
 * repeats the binding and reconciliation. When the audio service connects, the two playlists are
 * merged or handed over, an optional auto-play runs, and once both services are bound
 * CacheSyncTask brings each row's cache state in line. Button clicks, row taps and context-menu
 * picks mostly become intents to the two services, and state broadcasts from AudioService repaint
 * the seek bar, times, title and rows.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is its own listener for three sources: onClick for the player-bar buttons wired in
 * onCreate, onItemClick for row taps and onCreateItemContextMenu for long presses, the last two
 * reported by AudioListAdapter.
 */
public class Audio335286 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * material theme is supported.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Last palette color passed to onToolbarSwatchReady, which also paints it onto the music
     * controls background.
     */
    private int toolbarColor;
    /**
     * Mirrors the text put into the track title view and is kept even when that view is not found.
     * It is saved and restored with the instance state, and updatePlayerControls and the broadcast
     * handlers compare it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. A disconnect leaves
     * the reference in place and only resets serviceBound, so playTrackAt checks serviceBound
     * separately before relying on the binding.
     */
    private AudioService audioService;
    /**
     * The three receiver fields are created and registered in onStart and unregistered and nulled
     * in onStop; the null check in onStart keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the moment bindService for the cache service succeeds in onStart, before the
     * connection arrives; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection arrives; most cache actions in onContextItemSelected fall
     * back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; the receivers registered through it only see broadcasts sent through
     * the same local manager inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Non-null once a CacheSyncTask has been started in the current start cycle. startCacheSync
     * refuses to start another while it is set, and only onStop cancels and clears it, so at most
     * one sync runs between onStart and onStop.
     */
    private Audio335286.CacheSyncTask cacheTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows. The metadata listeners fill them before
     * showDialog(2), and they are saved in onSaveInstanceState and restored in onCreate so the
     * dialog can be rebuilt after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while progress dialog 3 is up. It is cleared when
     * results arrive or the lookup is cancelled, and a saved one makes onCreate treat the restore
     * as loading track info.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata lookup; the cancel listener of dialog 3 and onDestroy stop it with
     * cancel(true).
     */
    InfoTask trackInfoTask;
    /**
     * When a live stream's uri equals this value, isNewUrl returns false and onPrepareDialog shows
     * empty metadata instead of starting a StreamInfoTask; the value survives restarts through the
     * instance state.
     */
    volatile String lastBadHtmlUrl;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding; the
     * playlist is then loaded from and saved to the JSON file, and onRestart reloads or re-expands
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start that was not opened from a notification. It asks for track 0 to
     * start once playlist and service are both ready, and is cleared after the first attempt in
     * refreshList or onServiceConnected.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    // UI Controls

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, whose action view is swapped for a progress layout while the playlist
     * expands; null while the menu is not built or has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed, so onCreateOptionsMenu starts the
     * spinner once the item is found; it survives rotation through the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it becomes true only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. Its OK button and cancel clear it, and on
     * restore a true value makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may swap it for the service's instance when both
     * describe the same list, after which index and state changes made by the service appear here
     * as well.
     */
    private Playlist playlist;
    private AudioCache audioCache;
    /**
     * The view fields from here on are looked up with findViewById on first use and cached; onStop
     * clears seekBar and trackTitleView so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    ///////////////////////////////////////////////////////////////////////////////////////

    int appNameId = -1;
    /**
     * pendingRequest and pendingTrackIndex hold a sound request while a permission dialog or the
     * system settings screen is out, -1 meaning none. Request 1 is the ringtone, 2 the
     * notification sound and 3 the alarm sound, which setSound receives as types 1, 2 and 4.
     */
    private int pendingRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the last one instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced in applyIconColor; iconColor tints the active controls and
     * accentColor, the theme's inactive variant, marks shuffle and repeat while they are off.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound is set in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called, so onStart does not bind a second time before the connection arrives;
     * onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which context-menu entries are offered and whether sharing is
     * handled; they start out true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blinker applies to the current-time view on its next tick; flipped on every
     * tick.
     */
    private boolean titleBlinkState = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of a fresh start, -1 when absent. It takes priority
     * over autoPlayPending and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService; onStart binds it with the START action, playTrackAt may bind it
     * again after the binding is lost, and onStop unbinds it.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service object itself, so the activity calls
            // the service directly; the null checks below allow for that reference resolving to
            // null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Controls are painted from the service first, so the seek bar and times are right
            // whatever the playlist handling below decides.
            updatePlayerControls();

            // A service paused on this playlist is shown by a blinking current time; the blink is
            // restarted here because onStop stops it.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }

            // Reconciles the two playlists. When the service already holds a non-empty list that
            // isSameAs ours, its instance replaces ours so both share one current index and state,
            // and the adapter is pointed at it. When it holds a different non-empty list it keeps
            // playing that one, and when it holds none or an empty one, ours is handed over.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the AutoPlayTrack extra wins over the default auto-play
                // of track 0. As in refreshList, it starts only while the service is stopped, or
                // paused on a different playlist. Both flags are cleared so refreshList does not
                // start the track a second time.
                boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (idle) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (idle) playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
            // Both connection callbacks call startCacheSync, and the sync begins only in whichever
            // of the two connects second, since it needs both services.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset; audioService keeps pointing at the old service object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /** Brings the rows' cache states in line once both services are bound. */
    private void startCacheSync()
    {
        if (audioService != null && cacheService != null && cacheTask == null)
        {
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field from its background
            // thread, so it must be set before execute.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // As with the audio connection, the binder hands over the service object itself.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected before the older file named after this activity is
            // merged into it and deleted.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio335286_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Losing the cache connection clears cacheBound, so the next onStart binds again.
            cacheBound = false;
            audioCache = null;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    // Tasks & Timers

    // Blinks the current time while playback is paused
    private PeriodicRunner titleBlinker = new PeriodicRunner(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                TextView view;
                int visibility;
                // Each tick flips between visible and invisible, so the time shows on every second
                // tick; stopTitleBlink forces it visible again afterwards.
                if (titleBlinkState)
                {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                }
                else
                {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        // Moves the seek bar and time label to the service's position and reposts itself after
        // 1000 ms, but only while the service is playing, so it ends on its own after a pause or
        // stop; updatePlayerControls is what starts it.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet; the label then reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audio335286.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With title Song, artist A, no album and year 1999 the
     * text becomes "Song (A, 1999)"; with only album B it is "Song (B)", with only a year "Song
     * (1999)", and with none of the three just "Song". A remote item adds a space and its uri, and
     * an item without a title falls back to its uri alone. The result is always passed through the
     * listening_to format string, even when the text is empty.
     */
    private String getShareText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote item the uri follows the title, so "Song (A)" becomes "Song (A)"
                // followed by a space and the uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE before setting a sound. The request is parked in the pending
     * fields first, because when permission must still be asked the answer arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex and gets the request number back
     * as its request code. If a rationale is due, the dialog's OK button asks with pendingRequest,
     * while Cancel or a dismissal drops the request. With permission already granted the sound is
     * set at once and the pending fields are cleared.
     */
    private void setSoundWithPermission(int request, int trackIndex)
    {
        pendingRequest = request;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio335286.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequest);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequest = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }

        // Maps request numbers to setSound types, so request 3 becomes type 4, the alarm sound;
        // any other number does nothing but clear the pending fields.
        int type;
        switch (request)
        {
        case 1:
            setSound(trackIndex, 1);
            break;
        case 2:
            type = 2;
            setSound(trackIndex, type);
            break;
        case 3:
            type = 4;
            setSound(trackIndex, type);
            break;
        default:
            break;
        }
        pendingRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes PlaylistManagerReceiver expand the playlist from the resource arrays.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.selreria.wannaone.Audio335286.PlaylistManager.action.LOAD", null, this,
                Audio335286_PlaylistManager.class);
        intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILENAME", "Audio335286_playlist.json");
        intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info fields for a live stream. The song title goes under the station title,
     * separated by a blank line. Artist, album and year are cleared so values from an earlier
     * track do not show. TrackMetadata.empty() is compared by reference.
     */
    private void fillTrackMetadata(AudioItem item, TrackMetadata info)
    {
        String text;
        if (info != null && info != TrackMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // With metadata, the status line reads online for any nonzero status and offline for
            // zero, followed by lines for current and unique listeners, peak listeners, maximum
            // listeners and bitrate, joined by the platform line separator.
            text = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        }
        else
        {
            // Without metadata only the station title and the item description remain, and the
            // empty shoutcast text makes onPrepareDialog hide that section.
            trackInfoTitle = item.title;
            text = "";
        }
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Switches from progress dialog 3 to info dialog 2 for a live stream. The task and item fields
     * are cleared at once, so a later save or dialog cancel sees no pending lookup, and the dialog
     * work is posted to the main-thread handler so it runs there whichever thread delivers the
     * result.
     */
    private void showTrackMetadata(final AudioItem item, final TrackMetadata info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackMetadata(item, info);
                    // The scroll offset starts at the top because this is new content, not a
                    // restored dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on shows the icon in the full iconColor and shuffle off in the inactive accentColor;
     * the SHUFFLE case keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (mode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;
            case SHUFFLE:
                color = iconColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it when turned on, and to the
     * service's playlist. The service's list is shuffled on its own only when ours is null or does
     * not hold the same tracks, so a shared instance is not shuffled twice. The mode is then shown
     * on the indicator, committed under PLAYLIST_MODE in the audio preferences, and the message,
     * if any, is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Repeat off shows the plain repeat icon in accentColor. ONE_TRACK swaps in the repeat-one
     * icon and ALL_TRACKS keeps the plain icon; both end with the iconColor filter set after the
     * switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (mode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = iconColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = iconColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and to the activity's playlist, repaints the indicator and
     * commits the mode under REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Of the play and pause buttons found, exactly one ends up visible: pause only when playing is
     * true and the service is on this playlist, so a service playing another playlist leaves this
     * screen showing play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause;
        if (playing && isPlayingThisPlaylist())
        {
            showPause = true;
        }
        else
        {
            showPause = false;
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it; CacheSyncTask calls this from its background thread.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for null and for the single url recorded in lastBadHtmlUrl, true for any other.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastBadHtmlUrl);
    }

    /**
     * Reached when canWriteSettings is false. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult picks the parked request up again when
     * the user returns; Cancel or a dismissal drops it.
     */
    private void requestWriteSettings(int request, int trackIndex)
    {
        pendingRequest = request;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.selreria.wannaone"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequest = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing its place. Callers
     * assign it to playlist first, so the isEqualTo test compares the service's list with the new
     * one. When they differ but isSameAs holds, the current index carries over: the service's
     * index if its item matches the service's current item, otherwise the new list's position of
     * that item by identity, then by uri. Example: the service's index is -1 and its current item
     * sits at 5 in the new list, so 5 becomes current. A service on another list is left
     * untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list; a service that holds no list simply receives it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty and null messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the player bar. A color of -1 means derive it from the toolbar theme's primary text
     * color, and without a toolbar theme iconColor keeps its previous value. accentColor is the
     * theme's inactive variant of iconColor, or iconColor itself without a theme. Play, pause,
     * previous, next, the title and both times get iconColor, while shuffle and repeat get
     * accentColor until their indicator methods repaint them.
     */
    private void applyIconColor(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                iconColor = color;
            }
        }
        else
        {
            iconColor = color;
        }
        accentColor = iconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), iconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(iconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(iconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(iconColor);
        }
    }

    // type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setSound(int trackIndex, int type)
    {
        // Sets a ringtone, notification or alarm sound from a track through SetRingtoneService.
        // The checks run in order: external storage mounted, a playlist present, a valid index
        // with an item, not a live stream, and telephony present when the type is the ringtone;
        // each failure shows its own long toast. On success the item, the playlist folder and the
        // type go to the service as extras.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selreria.wannaone.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.selreria.wannaone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.selreria.wannaone.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * setTotalTimeText and setCurrentTimeText look their view up once and cache it, and do nothing
     * if the layout has no such view.
     */
    private void setTotalTimeText(String value)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
    }

    /**
     * Starts a track through the service. The playlist's current index moves first, even when
     * nothing plays, and playback starts only if the adapter has an item at that index and
     * audioService is set. The service receives this playlist and a play intent with TRACK_INDEX
     * through startService, so it is started and not only bound. trackTitleView is cleared so
     * updatePlayerControls treats the status text as unset and refreshes it, and because
     * audioService outlives a disconnect, a lost binding is re-established with the same intent.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    private void setCurrentTimeText(String value)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Resolves the display name of a setSound type: 1 the ringtone, 2 the notification sound, 4
     * the alarm sound. Any other type, such as 3, throws IllegalArgumentException, so request
     * numbers must be mapped to types before calling.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        if (type != 4)
        {
            switch (type)
            {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The text is stored before the view is touched so it reaches the instance state even when the
     * title view is missing.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A bare playlist
     * carrying the same id as the one built in onCreate and the stored shuffle and repeat modes is
     * parked with setCurrentPlaylist, and the EXPAND intent names the four arrays and the JSON
     * file to save to afterwards. The spinner started here stops on PLAYLIST_EXPANDED or on an
     * ERROR broadcast whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.selreria.wannaone.Audio335286.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio335286_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio335286/playlist_813430_702461_335286";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio335286_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio335286_track_files);
        intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio335286_track_titles);
        intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio335286_track_descriptions);
        intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio335286_track_types);
        intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILENAME", "Audio335286_playlist.json");
        intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Points the list at the current playlist and restores the scroll position stored by
     * saveListPosition, then, with the service available, makes one auto-play attempt. Example:
     * autoPlayTrack is 2 and the service is stopped, so track 2 plays; had the service been paused
     * on this same playlist, nothing would start, yet the request is still dropped. Without an
     * explicit track, track 0 plays under the same condition when autoPlayPending is set.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // The adapter gets this activity as row-click and context-menu listener, plus the row
            // layout made for this playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio335286));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // A missing listIndex scrolls to the first row.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The modes live in a preferences file with a fixed name, while this activity's own
     * preferences hold only the list position and player state.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.selreria.wannaone.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored. Enum valueOf throws
     * IllegalArgumentException for a stored name that matches no constant and never returns null,
     * so the fallbacks to the playlist, the service and OFF apply only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null)
        {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            mode = null;
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode stored under PLAYLIST_MODE, with
     * SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null)
        {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            mode = null;
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, such as in an empty
     * list, into this activity's own preferences, together with the playlist's playback state and
     * current index; refreshList reads listIndex back.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist isSameAs this one, the condition for driving playback from
     * this screen.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 on, changing system sounds needs the write-settings grant checked by
     * Settings.System.canWrite; earlier versions report true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony and PHONE_TYPE_NONE as not; without
     * telephony the ringtone entry is left out of the context menu and setSound refuses type 1.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the progress layout in the refresh item if the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress()
    {
        boolean pending;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        }
        else
        {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Zeroes the seek bar and shows 0:00, looking the seek bar up first if onStop cleared it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Repaints the player bar from the service, looking the seek bar up afresh on every call. When
     * the service is on this playlist and prepared, the bar's maximum becomes the duration,
     * position and both times are shown with -1 counting as 0:00, and progressUpdater is posted
     * while playing. The status text becomes the now-playing text only when it is unset, still
     * reads no_track or the title view was dropped. Otherwise everything resets to zero and
     * no_track, blinking stops and the rows are redrawn.
     */
    private void updatePlayerControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A drag seeks only while the service plays this playlist, but the time label
                // follows the drag in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is parked in the manager's static slot before SAVE starts, since the intent
     * itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.selreria.wannaone.Audio335286.PlaylistManager.action.SAVE", null, this,
                Audio335286_PlaylistManager.class);
        intent.putExtra("com.selreria.wannaone.PlaylistManager.extra.FILENAME", "Audio335286_playlist.json");
        Audio335286_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink()
    {
        if (titleBlinker != null)
        {
            titleBlinker.start();
        }
    }

    /**
     * Acts only once currentTimeView has been looked up; it then stops the blinker and leaves the
     * time visible whatever phase the blink was in.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative indexes are ignored; any other index goes to playTrackAt.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action and the item id
     * carries the track index, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. Track info is offered only for a non-null item,
     * and the ringtone entry only with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio335286_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The parent activity is offered only when the shared checker reports the material theme as
     * supported.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isThemeSupported(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen opened by requestWriteSettings. If
     * the grant now holds and a request is parked, it is replayed through setSoundWithPermission,
     * which still checks the storage permission; otherwise the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequest != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRequest, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player bar. Play hands this playlist to the service and plays its current index,
     * or 0 without a playlist, while pause and stop just send actions; none of the three does
     * anything before the service connects. Previous and next go to the service only when it plays
     * this playlist; otherwise they move this playlist's current index and redraw the rows.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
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
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            }
            else
            {
                if (id == R.id.prev)
                {
                    if (isPlayingThisPlaylist())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next)
                {
                    if (isPlayingThisPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle)
                {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat)
                {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode)
                    {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }

    /**
     * Dispatches context-menu picks by group id, with the item id as the track index; an item id
     * of -1 goes to the base class. Group 6 starts the track info lookup, 1 to 3 set sounds once
     * the write-settings grant is present or requested, 4 shares the track, and 11 to 19 are cache
     * and playback actions. Every path except the inner default returns true; a plain break in the
     * inner switch makes the analytics calls first, while break outer skips them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != 6)
            {
                Intent intent = null;
                boolean changed = false;
                outer:
                switch (groupId)
                {
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, itemId);
                            return true;
                        }
                        requestWriteSettings(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, itemId);
                            return true;
                        }
                        requestWriteSettings(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, itemId);
                            return true;
                        }
                        requestWriteSettings(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        // Sharing here builds the text from the selected row rather than from what
                        // is playing; an empty result falls back to the app name.
                        int errorRes;
                        if (playlist != null)
                        {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null)
                            {
                                String text = getShareText(selected);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else
                            {
                                errorRes = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            errorRes = R.string.error_no_playlist;
                            Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    {
                        Intent cacheIntent;
                        Intent controlIntent;
                        switch (groupId)
                        {
                        case 11:
                            if (playlist != null)
                            {
                                AudioItem selected = playlist.getItem(itemId);
                                // Download-and-play for a cacheable track that is not a live
                                // stream. The play intent carries the track index, player type,
                                // playlist id, the manager's action prefix, the title if any, and
                                // a pending intent that loads the playlist file. Each
                                // PendingIntent gets a fresh request code from IdGenerator,
                                // because pending intents whose intents differ only in extras
                                // would otherwise be treated as the same one.
                                if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
                                {
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = playlist;
                                    String title = selected.title;
                                    Intent playIntent = new Intent("com.selreria.wannaone.audio.action.PLAY", null,
                                            this, AudioService.class);
                                    playIntent.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null)
                                    {
                                        playIntent.putExtra("com.selreria.wannaone.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.selreria.wannaone.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio335286_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty())
                                    {
                                        playIntent.putExtra("com.selreria.wannaone.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio335286_PlaylistManager.createLoadIntent(this,
                                            "Audio335286_playlist.json");
                                    playIntent.putExtra("com.selreria.wannaone.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pendingPlay != null)
                                    {
                                        // With the cache service bound the download is requested
                                        // directly; otherwise the same request goes out as a
                                        // DOWNLOAD intent with the autoplay extras.
                                        if (cacheService != null)
                                        {
                                            cacheService.download(selected.uri, false, true, pendingPlay);
                                            break;
                                        }
                                        Intent downloadIntent = new Intent("com.selreria.wannaone.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.selreria.wannaone.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.selreria.wannaone.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.selreria.wannaone.extra.AUTOPLAY_INTENT", pendingPlay);
                                        startService(downloadIntent);
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                            .show();
                                    return true;
                                }
                            }
                            break outer;
                        case 12:
                            // Queues a download without playing, either directly or through a
                            // DOWNLOAD intent with AUTOPLAY set to false.
                            if (playlist != null)
                            {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.queueDownload(selected.uri);
                                        return true;
                                    }
                                    cacheIntent = new Intent("com.selreria.wannaone.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.selreria.wannaone.extra.FROM_URI", selected.uri);
                                    cacheIntent.putExtra("com.selreria.wannaone.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                    return true;
                                }
                            }
                            break outer;
                        case 13:
                            // Cancelling needs the bound cache service; without it nothing
                            // happens.
                            if (playlist != null && cacheService != null)
                            {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null)
                                {
                                    cacheService.cancelDownload(selected.uri);
                                    return true;
                                }
                            }
                            break outer;
                        case 14:
                        case 15:
                            playTrackAt(itemId);
                            break;
                        case 16:
                            // Pause and stop act only on the track the service is currently
                            // playing from this playlist.
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(controlIntent);
                                return true;
                            }
                            break outer;
                        case 17:
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(controlIntent);
                                return true;
                            }
                            break outer;
                        case 18:
                            // Rewinds a track. For the current track of the playing playlist the
                            // player also seeks to 0; for any other track only the progress saved
                            // in the cache is reset, which needs the cache service. Rows are
                            // redrawn only when something changed.
                            if (audioService != null && playlist != null)
                            {
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                                {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null)
                                    {
                                        cacheService.setProgress(playlist.getUri(itemId), 0);
                                    }
                                    changed = true;
                                }
                                else if (cacheService != null)
                                {
                                    cacheService.setProgress(playlist.getUri(itemId), 0);
                                    changed = true;
                                }
                                if (changed)
                                {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break outer;
                        case 19:
                            // Deletes the cached file directly, or through a DELETE intent while
                            // the cache service is unbound.
                            if (playlist != null)
                            {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.deleteCachedFile(selected.uri);
                                        return true;
                                    }
                                    cacheIntent = new Intent("com.selreria.wannaone.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.selreria.wannaone.extra.FROM_URI", selected.uri);
                                    startService(cacheIntent);
                                    return true;
                                }
                            }
                            break outer;
                        default:
                            return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if (playlist != null)
            {
                // Parks the item and opens progress dialog 3; onPrepareDialog starts the metadata
                // lookup for it.
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                    selected.type.isLiveStream();
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen, then the playlist. The player-bar stub is inflated and its buttons
     * wired, and saved state is restored. If the playlist manager is idle, an expandable playlist
     * is loaded from its JSON file; otherwise the playlist is built from the resource arrays and
     * shown at once. If the manager is already loading, its broadcast delivers the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio335286_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, which is -1, makes the inflated layout keep the id from its own layout
            // file instead of taking a new one.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppNameResolver.getAppNameResId(this);
        }

        boolean loadingTrackInfo;
        if (savedInstanceState != null)
        {
            // A saved lookup item counts as loading track info, which later selects a maximum age
            // of 0.
            loadingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = loadingTrackInfo;
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                loadingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            loadingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // AutoPlayTrack is read only on a fresh start, so a rotation does not replay it.
            if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        // A restored or notification-opened activity leaves playback as it is; only a fresh launch
        // asks for track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        if (!Audio335286_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio335286_track_types,
                    R.array.Audio335286_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 0 is passed while track info is showing or being fetched; otherwise the limit is
                // 86400000 ms, which is 24 hours.
                loadPlaylist(!showingTrackInfo && !loadingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio335286/playlist_813430_702461_335286";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio335286_track_files,
                        R.array.Audio335286_track_titles,
                        R.array.Audio335286_track_descriptions,
                        R.array.Audio335286_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is already loading, the flags are computed only on a fresh start,
            // since after a rotation they came from the saved state; a running expansion shows the
            // spinner again.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio335286_track_types,
                        R.array.Audio335286_track_files);
            }
            if (Audio335286_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            lastRotation = defaultDisplay.getRotation();
        }
        applyIconColor(-1);
    }

    /**
     * Dialog 2 shows track info in trackInfoView and clears showingTrackInfo when closed by OK or
     * cancel. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the lookup and
     * removes the dialog, so the next showDialog(3) builds a fresh one. Its cancel listener acts
     * only while a task is set.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();
        case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the action bar with its icon when enabled and removed otherwise. The
     * refresh item is kept only for an expandable playlist, and a spinner requested earlier is
     * started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata lookup and drops the lookup item and the service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions. Refresh saves the scroll position and re-expands the playlist. The repeat
     * items need a playlist; the shuffle items set the mode but report unhandled, so the base
     * class also sees them. Share prefers the service's now-playing text plus a remote item's uri,
     * then the playlist's current item, then the app-name fallback. Stop sends the stop action
     * when the service is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share:
            {
                String text = "";
                // Example: a prepared remote stream now playing "Song" yields listening_to with
                // "Song", then a space and the stream's uri; a local item yields the formatted
                // text alone.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Stores the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills or starts the two dialogs before they show. For dialog 2, each section for title,
     * artist, album, year, shoutcast info and description is shown with its text when non-empty
     * and hidden otherwise, and an empty title falls back to track_has_no_title. For dialog 3 the
     * metadata lookup for trackInfoItem starts here, so showDialog(3) is what triggers it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the view has laid out the new
                        // description; trackInfoScrollY is 0 for freshly fetched content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the scroll position saved with the instance state
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams use stream metadata: a StreamInfoTask fetches it unless the uri is
                // the one in lastBadHtmlUrl, in which case empty metadata is shown at once.
                if (item.type.isLiveStream())
                {
                    if (isNewUrl(item.uri))
                    {
                        trackInfoItem = item;
                        InfoTask.Listener shoutcastListener = new InfoTask.Listener()
                        {
                            @Override
                            public void onInfoAvailable(TrackMetadata info)
                            {
                                showTrackMetadata(item, info);
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    showTrackMetadata(item, TrackMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                InfoTask.Listener tagListener = new InfoTask.Listener()
                {
                    @Override
                    public void onInfoAvailable(TrackMetadata tags)
                    {
                        // With null tags every field is null, so the title falls back to
                        // item.title and artist, album and year stay null, which onPrepareDialog
                        // treats like empty text and hides.
                        String title = tags != null ? tags.title : null, album = tags != null ? tags.album : null, artist = tags != null ? tags.artist : null, year = tags != null ? tags.year : null;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3", while a
                // null or empty folder opens "a.mp3". If openFd throws, the dialog shows only the
                // item's title and description.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by LocalInfoTask from
                // their uri.
                LocalInfoTask urlTask = new LocalInfoTask(tagListener);
                trackInfoTask = urlTask;
                urlTask.execute(item.uri);
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed in a
            // post that runs after the current show completes.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
     * are checked; any repeat mode other than ONE_TRACK and ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage request made in setSoundWithPermission: codes 1, 2 and 3 become setSound
     * types 1, 2 and 4 for pendingTrackIndex when the first result is a grant. A denial does
     * nothing, and the pending fields are cleared for every code, including those passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        int trackIndex;
        int type;
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                trackIndex = pendingTrackIndex;
                type = 1;
                setSound(trackIndex, type);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                trackIndex = pendingTrackIndex;
                type = 2;
                setSound(trackIndex, type);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                trackIndex = pendingTrackIndex;
                type = 4;
                setSound(trackIndex, type);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable playlist, a manager status of EXPANDED re-expands it and SAVED
     * reloads the file with the 24-hour maximum age; any other status leaves it alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio335286_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and menu state that onCreate reads back. The dialog's scroll offset is
     * stored only while the dialog is showing; otherwise the key is absent and onCreate restores
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtmlUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with the START action unless already bound or binding, and binds the
     * cache service, keeping bindService's result so a failed bind is retried on the next start.
     * The three receivers are created and registered with the local broadcast manager once each.
     * updatePlayerControls runs last, so on a first start, before the service connects, the bar
     * shows the idle no_track state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.selreria.wannaone.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // State, now-playing, position, track and error broadcasts from the audio service all
            // go to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.selreria.wannaone.broadcast.STATE_CHANGED");
            filter.addAction("com.selreria.wannaone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selreria.wannaone.broadcast.POSITION_CHANGED");
            filter.addAction("com.selreria.wannaone.broadcast.TRACK_CHANGED");
            filter.addAction("com.selreria.wannaone.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selreria.wannaone.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selreria.wannaone.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selreria.wannaone.Audio335286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selreria.wannaone.Audio335286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selreria.wannaone.Audio335286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selreria.wannaone.Audio335286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selreria.wannaone.Audio335286.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless a save is already running, and the
     * cache sync is cancelled and cleared so the next connection can start a fresh one. Both
     * services are unbound, the three receivers unregistered and the cached seek bar and title
     * views dropped so they are looked up again; removing the refresh spinner also clears a
     * pending spinner request.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio335286_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // onServiceConnected starts the blink again if playback is still paused.
        stopTitleBlink();
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A swatch color of -1 means none and leaves the background as it is; the text color goes to
     * applyIconColor, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyIconColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * audio_main must contain R.id.recycler, which onCreate uses without a null check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.selreria.wannaone.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.selreria.wannaone.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's playlist, put
     * the stored repeat and shuffle modes on it, sync it with the service and refresh the list and
     * indicators; they push it into the service only when the service is set and held no list or
     * the same list as before. LOADED also saves the list back and repaints the player bar,
     * starting the blink if paused, while EXPANDED stops the spinner. NOT_LOADED falls back to
     * expanding, and an ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.selreria.wannaone.Audio335286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded)
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio335286_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService)
                    {
                        // updateService stays true only when audioService was non-null, so this
                        // call does not see null.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("com.selreria.wannaone.Audio335286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.selreria.wannaone.Audio335286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio335286_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.selreria.wannaone.Audio335286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selreria.wannaone.Audio335286.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusExtra = intent.getStringExtra("com.selreria.wannaone.PlaylistManager.extra.STATUS");
                if (statusExtra != null)
                {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name
                    // that matches no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        return;
                    default:
                        return;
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
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED sets the
     * player bar for the new state and redraws the rows, POSITION_CHANGED moves the seek bar and
     * time, NOW_PLAYING_TEXT_CHANGED updates the title with no_track for empty text, and ERROR
     * shows its message as the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.selreria.wannaone.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.selreria.wannaone.extra.STATE");
                intent.getIntExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                case Preparing:
                    if (audioService != null)
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Stopped blanks the status text unless it already reads no_track, which is kept.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setStatusText("");
                    }
                    break;
                case Playing:
                    updatePlayerControls();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                // Paused shows the play button and starts the blinking time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.selreria.wannaone.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.selreria.wannaone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.selreria.wannaone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.selreria.wannaone.extra.NOW_PLAYING_TEXT");
                // Example: while stopped with a status of "Song", new text "Other" is blanked to
                // an empty string; while stopped with no_track shown, "Other" replaces it.
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            if (!"com.selreria.wannaone.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selreria.wannaone.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.selreria.wannaone.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the background loop reads the playlist and both
         * services through it.
         */
        Audio335286 activity;

        /**
         * Runs on a background thread and returns whether any cache entry changed. With the audio
         * service set, each track with a cache entry has its downloaded flag and DOWNLOADED state
         * checked against the file on disk, queued downloads are restarted, and PLAYING or
         * STREAMING marks on tracks not playing become STOPPED; the current track then gets
         * STREAMING, PLAYING or PAUSED. Without the service only the file checks run. The loop
         * tests isCancelled before each track, so the cancel from onStop ends it between tracks.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null)
            {
                // With caching off, no cache file counts as present, so every downloaded
                // entry is reset.
                boolean checkFiles = CacheSettings.isCachingEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // item counts as current.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSame(current);
                            if (activity.cacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Example: an entry flagged downloaded whose file is gone loses
                                // the flag; an entry in state DOWNLOADED without the flag gains it
                                // when the file exists and otherwise falls back to NONE.
                                if (cacheItem.downloaded)
                                {
                                    if (!(checkFiles && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (checkFiles && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are started only when CacheSettings allows
                                // downloading, and never for live streams or items that cannot be
                                // cached.
                                if (downloadQueued && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    // Example: track 4 marked STREAMING while the service plays
                                    // track 2 of this list is set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // A current track that is neither playing nor paused keeps its cache
                            // state; the continue skips only the status write.
                            if (samePlaylist && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service no track counts as current, so only the downloaded flag
                    // and state are reconciled; the continue statements skip the changed mark for
                    // entries that already agree with the disk.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (checkFiles && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (checkFiles && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed so onPostExecute can cast the Object result back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after the loop; rows are redrawn only when something changed and
         * the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
