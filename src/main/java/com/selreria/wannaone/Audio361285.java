/*
 * Runs a screen that lists a playlist of audio tracks and drives playback of it through a bound
 * AudioService, while a bound AudioCacheService tracks downloads of the same tracks. The playlist
 * either comes from a playlist-manager service, which loads, expands or saves it and answers with
 * local broadcasts, or is built on the spot from four resource arrays. onStart binds both services
 * and registers the broadcast receivers, and onStop undoes all of it, so bindings and receivers
 * are live only between those two calls. The playlist field is handed to the service and, when
 * both hold the same list, replaced by the service's own instance, so from then on both work on
 * one object. Row context menus and the options menu add sound setting behind storage and settings
 * permissions, sharing, cache actions and a track-info dialog whose state survives recreation.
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
 * Acts as the click listener for the transport buttons and, through the two AudioListAdapter
 * interfaces, receives row taps and builds each row's context menu.
 */
public class Audio361285 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Shared by every instance; only isParentReachable uses it, to ask whether the material theme
     * is supported.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private static boolean defaultEnabled = true;
    /**
     * Fetched in onCreate; onStart and onStop register and unregister all three receivers through
     * it, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Second step of setting a track as a sound, reached once writing system settings is allowed.
     * If external-storage write permission is missing it asks for it, with a confirm dialog first
     * when the system wants a rationale, and the answer comes back in onRequestPermissionsResult.
     * If it is granted the type is mapped to a RingtoneManager constant and setAsRingtone runs at
     * once; for example type 2 with permission granted calls setAsRingtone(trackIndex,
     * TYPE_NOTIFICATION) and then clears the pending pair.
     */
    private void applySoundWithPermission(int ringtoneType, int trackIndex)
    {
        // The pair is stored before any dialog or request because the answer arrives later in a
        // callback that only sees fields; onRequestPermissionsResult reads pendingTrackIndex, and
        // onActivityResult tests both fields for -1.
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String permissionDescription = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                    permissionDescription,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The ringtone type itself is the request code, so
                                // onRequestPermissionsResult can tell from code 1, 2 or 3 which
                                // sound to set.
                                ActivityCompat.requestPermissions(Audio361285.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel, and any other button value, drops the request by resetting
                            // both fields to -1, the value that means nothing is pending.
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Dismissing the dialog without pressing a button counts as a refusal
                            // too.
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // Without a rationale the system permission dialog appears straight away, again
                // with the ringtone type as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // A type outside 1 to 3 sets nothing here but still clears the pending pair below.
            switch (ringtoneType)
            {
            case PERMISSION_TYPE_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_TYPE_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_TYPE_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the share text for one track: the title, then whichever of artist, album and year are
     * present in parentheses, then the URI for remote items, all inserted into the listening_to
     * string. A track with no title is described by its URI alone, and a null item passes an empty
     * description into listening_to.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            // An empty title skips both the metadata suffix and the remote URI; the URI becomes
            // the whole description, or the description stays empty when the URI is empty as well.
            if (title == null || title.length() <= 0)
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) description = item.uri;
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only an album "B" the result is "Song (B)", and with none of the three the
                // title stays bare.
                if (haveArtist || haveAlbum || haveYear)
                {
                    title = title + " (";
                    if (haveArtist)
                    {
                        title = title + artist;
                        if (haveAlbum) title = title + ", " + album;
                        if (haveYear) title = title + ", " + year;
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            title = title + album;
                            if (haveYear) title = title + ", " + year;
                        }
                        else if (haveYear)
                        {
                            title = title + year;
                        }
                    }
                    title = title + ")";
                }
                // A remote item gets its URI appended after one space, e.g. "Song (A)" followed by
                // a space and the URI.
                if (item.isRemote())
                {
                    if (title.length() > 0) title = title + " ";
                    title = title + item.uri;
                }
                description = title;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path that service builds for the name; any missing piece reads as no file.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Brings the cache state of each playlist track in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the background work reaches the playlist, both
         * services and isCachedFilePresent through it.
         */
        Audio361285 owner;

        /**
         * Walks every row on the worker thread, checking each cache entry's downloaded flag
         * against the caching setting and the file, queuing queued rows again when auto-download
         * is on, and setting playback states from the service. The loop tests isCancelled on every
         * round, so the cancel in onStop ends it early, and the Boolean result says whether any
         * entry was changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects)
        {
            Playlist currentPlaylist = owner.playlist;
            boolean modified = false;
            if (currentPlaylist != null && owner.audioCacheService != null)
            {
                // Both settings are read once per run, so a change made during the walk is only
                // seen by the next sync.
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean offlineAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    // sameTrack is true when this playlist isSameAs the service's playlist; only
                    // then is the service's current item used for matching, otherwise each row is
                    // compared with AudioItem.empty().
                    boolean sameTrack = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem serviceItem = sameTrack ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    modified = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean sameAsServiceItem = item.isSame(serviceItem);
                            if (owner.audioCacheService.hasEntry(uri))
                            {
                                CacheItem entry = owner.audioCacheService.getItem(uri);
                                // A downloaded entry loses its flag when caching is off or its
                                // file is gone; with caching off, every downloaded entry is
                                // cleared on this pass.
                                if (entry.downloaded)
                                {
                                    if (!(keepCached && owner.isCachedFilePresent(entry.fileName)))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An entry in state DOWNLOADED without the flag is settled
                                    // either way: the flag is set when caching is on and the file
                                    // is present, otherwise the state drops to NONE, and both
                                    // count as a change.
                                    if (keepCached && owner.isCachedFilePresent(entry.fileName))
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    else
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    modified = true;
                                }

                                CacheItem.CacheState state = entry.state;
                                // With auto-download on, queued entries are handed to
                                // queueDownload again, but only for cacheable items that are not
                                // live streams.
                                if (offlineAutoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item of this same playlist is set to
                                    // STOPPED.
                                    if (!sameTrack || !sameAsServiceItem)
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The service's current row then gets STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused; a stopped service
                            // leaves that row as it is.
                            if (sameTrack && sameAsServiceItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    CacheItem.CacheState cacheState = owner.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    owner.audioCacheService.setStatus(uri, cacheState);
                                    modified = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the downloaded-flag check runs, and playback
                    // states are left untouched.
                    int count = owner.playlist.size();
                    modified = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasEntry(uri))
                            {
                                CacheItem entry = owner.audioCacheService.getItem(uri);
                                if (entry.downloaded)
                                {
                                    if (!(keepCached && owner.isCachedFilePresent(entry.fileName)))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepCached && owner.isCachedFilePresent(entry.fileName))
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    else
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }
            // The flag is returned boxed because the raw AsyncTask works on Object; onPostExecute
            // casts it back.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after the walk and redraws every row only when something
         * changed, the task was not cancelled and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean isUpdated = (Boolean)obj;
            if (!isCancelled() && isUpdated && owner.playlistView != null)
            {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks up the total-time view once and caches it; if the layout has no such view the text is
     * dropped.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * First step for setting a sound when the app may not write system settings yet: after a
     * confirm dialog it opens the system write-settings screen for this app, and onActivityResult
     * with REQUEST_WRITE_SETTINGS then continues with applySoundWithPermission. The pending pair
     * is stored first for that round trip and cleared on refusal or dismissal.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex)
    {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = trackIndex;
        String permissionDescription = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
            permissionDescription,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package URI naming this app makes the settings screen open on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.selreria.wannaone"));
                        // The request code routes the return to onActivityResult, which checks
                        // canWriteSettings again instead of reading resultCode.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Same lazy lookup as setTotalTimeText, for the elapsed-time view that the blinker also hides
     * and shows while paused.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Starts playback of one row: the playlist's current index moves first, then the service gets
     * this playlist, a zero start position and no auto-resume, and a play intent carrying the row
     * index goes out through startService. The item is read from the adapter, so nothing is sent
     * when there is no adapter or no item at that index; playlistView itself must already exist.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Sending the play action with startService keeps the service running as a started
            // service, apart from this activity's binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes the next refreshPlaybackUi see trackTitleView
            // as null and reload the title from the service's now-playing text.
            trackTitleView = null;
            // When the service is not bound yet, binding with the same intent leads to
            // onServiceConnected, which redraws the controls; when it is bound they are redrawn
            // here directly.
            if (!audioServiceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Lowercases the activity type, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws, and its only
     * caller, setAsRingtone, receives just the three supported types.
     */
    private String getSoundTypeLabel(int ringtoneType)
    {
        int resource;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            resource = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resource = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resource = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resource);
    }

    /**
     * statusText is updated even when the view is missing, because it is saved with the instance
     * state and compared with the no_track text by the receivers and refreshPlaybackUi.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Asks the playlist-manager service to rebuild the playlist from the four track resource
     * arrays and to save the result to FILENAME_PLAYLIST. The manager is seeded through
     * setLastPlaylist with a builder holding the id, the stored shuffle and repeat modes and this
     * class name; the outcome returns as BROADCAST_PLAYLIST_EXPANDED or an error broadcast, both
     * handled in PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.example.wannaone.Audio361285.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio361285_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_FILE_NAME;
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio361285_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.example.wannaone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361285_track_files);
        intent.putExtra("com.example.wannaone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361285_track_titles);
        intent.putExtra("com.example.wannaone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361285_track_descriptions);
        intent.putExtra("com.example.wannaone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361285_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, FILENAME_PLAYLIST);
        intent.putExtra("com.example.wannaone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Swaps the refresh item for a progress view, or flags it for onCreateOptionsMenu if the
        // menu does not exist yet; the expanded or error broadcast swaps it back.
        collapseRefreshAction();
    }

    /**
     * These three values name the sound to set and also serve as the permission request codes.
     */
    private static final int PERMISSION_TYPE_RINGTONE = 1;
    private static final int PERMISSION_TYPE_NOTIFICATION = 2;
    private static final int PERMISSION_TYPE_ALARM = 3;

    /**
     * Context-menu group ids; every entry's item id is the row position, so onContextItemSelected
     * reads the action from the group and the row from the id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Managed-dialog ids passed to showDialog and dispatched in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Used as the builder id. The manager is given FILENAME_PLAYLIST instead.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio361285/playlist_813430_702461_361285";

    /**
     * Inflated in onCreateDialog for the info dialog, then read by onPrepareDialog to fill it and
     * by onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * This offset and the six strings below hold the info dialog's contents; they are saved in
     * onSaveInstanceState and restored in onCreate so a recreated dialog shows the same text at
     * the same scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a request is in flight, and it is saved as
     * a Parcelable so onCreate can tell after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task, cancelled in onDestroy or when the progress dialog is cancelled, and
     * cleared by showTrackInfo.
     */
    InfoTask trackInfoTask;
    /**
     * URL of the last stream whose status fetch failed, so that stream's dialog later opens
     * without a new fetch; volatile because it is written from a task's error callback and read on
     * the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the manager to expand them; onStop then saves the
     * playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification; the first chance
     * to auto-play row 0 clears it.
     */
    private boolean autoPlayOnStart;
    private boolean retainedForConfigChange;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress view was asked for before the menu existed;
     * onCreateOptionsMenu applies it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps the refresh item at all; true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; its OK button and its cancel clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCache audioCache;
    /**
     * pendingPermissionRequest and pendingTrackIndex carry one sound request across permission
     * dialogs and the settings screen; -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both service references stay null until their connections report in.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private AudioService audioService;

    /**
     * Negative positions such as -1 are ignored; any other row starts playing through playTrack.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row, with the row position as every entry's id. The info
     * entry needs a real item, the ringtone entry also needs a device with a phone type, and the
     * other sound and share entries follow their feature flags; an invalid position leaves the
     * menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // isCellularDevice keeps the ringtone entry off devices that report no phone type.
            if (contextMenuRingtone && isCellularDevice())
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (contextMenuNotificationSound)
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (contextMenuAlarmSound)
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (contextMenuShare) menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio361285_activity_title);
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
     * Parent navigation is offered only when the material theme is supported.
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
     * Handles the return from the write-settings screen: with the grant now present, a pending
     * request resumes at applySoundWithPermission, which moves on to the storage-permission step;
     * without it the request is dropped. Every result still reaches super, so other request codes
     * get to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    applySoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches long-press actions by group, with the item id as the row index. Handled groups
     * return true even when nothing could be done, so the event stops here; only an id of -1 and
     * unknown groups reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // The info entry only stores the item and shows the progress dialog; onPrepareDialog for
        // that dialog starts the actual fetch.
        if (groupId == MENU_GROUP_INFO)
        {
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                    selected.type.isLiveStream();
                    pendingTrackInfoItem = selected;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId)
        {
        case MENU_GROUP_RINGTONE:
            if (contextMenuRingtone)
            {
                // Writing system settings is checked first; without it the request goes through
                // requestWriteSettingsPermission and the settings screen before the storage step.
                if (canWriteSettings())
                    applySoundWithPermission(PERMISSION_TYPE_RINGTONE, itemId);
                else
                    requestWriteSettingsPermission(PERMISSION_TYPE_RINGTONE, itemId);
            }
            return true;
        case MENU_GROUP_NOTIFICATION:
            if (contextMenuNotificationSound)
            {
                if (canWriteSettings())
                    applySoundWithPermission(PERMISSION_TYPE_NOTIFICATION, itemId);
                else
                    requestWriteSettingsPermission(PERMISSION_TYPE_NOTIFICATION, itemId);
            }
            return true;
        case MENU_GROUP_ALARM:
            if (contextMenuAlarmSound)
            {
                if (canWriteSettings())
                    applySoundWithPermission(PERMISSION_TYPE_ALARM, itemId);
                else
                    requestWriteSettingsPermission(PERMISSION_TYPE_ALARM, itemId);
            }
            return true;
        case MENU_GROUP_SHARE:
            if (contextMenuShare)
            {
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        // describeTrack supplies the share text; an empty result falls back to
                        // listening_to with the app name.
                        String text = describeTrack(selected);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) startActivity(shareIntent);
            }
            return true;
        // This group downloads the row and plays it once cached: a PendingIntent that starts
        // AudioService with the track index, playlist id, manager prefix, title and a nested
        // PendingIntent reloading the playlist file is handed to the cache service as the autoplay
        // action. Live streams and items that are not cacheable are skipped.
        case 11:
            // Download the track and play it once it is cached
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
                {
                    // Two separate IdGenerator values are the request codes, so the play and load
                    // PendingIntents never match each other and neither replaces the other's
                    // extras.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = selected.title;
                    Intent playIntent = new Intent(ACTION_AUDIO_SERVICE_PLAY, null, this, AudioService.class);
                    playIntent.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.selreria.wannaone.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.selreria.wannaone.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio361285_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.selreria.wannaone.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio361285_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);
                    playIntent.putExtra("com.selreria.wannaone.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // With the cache service bound the download starts by direct call; otherwise a
                    // DOWNLOAD intent with the same URI and the autoplay PendingIntent starts the
                    // service.
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(selected.uri, false, true, service);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("com.selreria.wannaone.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.selreria.wannaone.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.selreria.wannaone.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.selreria.wannaone.extra.AUTOPLAY_INTENT", service);
                        startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            return true;
        // Queues the row for download without autoplay, by direct call when the cache service is
        // bound or by a DOWNLOAD intent with AUTOPLAY false when it is not.
        case 12:
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.queueDownload(selected.uri);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.selreria.wannaone.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.selreria.wannaone.extra.FROM_URI", selected.uri);
                    downloadIntent.putExtra("com.selreria.wannaone.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            return true;
        // Cancelling needs the bound cache service; while it is unbound this action does nothing.
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                    audioCacheService.cancelDownload(selected.uri);
                    return true;
                }
            }
            return true;
        // Both of these groups simply play the row.
        case 14:
        case 15:
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop act only when the service holds this playlist and the row is its current
        // index, so the entry on any other row does nothing.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            return true;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }
            return true;
        // Resets a row's saved progress to 0: for the current row of the service's playlist the
        // player also seeks to 0, for other rows only the cache progress changes, and the rows are
        // redrawn when anything changed.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed)
                {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            return true;
        // Deletes the row's cached file, through the bound service or a DELETE intent when it is
        // not bound.
        case 19:
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(selected.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.selreria.wannaone.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.selreria.wannaone.extra.FROM_URI", selected.uri);
                    startService(deleteIntent);
                    return true;
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Last step for setting a sound: checks in turn that external storage is mounted, a playlist
     * exists, the index holds an item, the item is not a live stream and, for a ringtone, that the
     * device has a phone type. Each failure shows its own toast; success starts SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type, and that service's
     * broadcasts go to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null)
            {
                if (!item.type.isLiveStream())
                {
                    boolean isCellular = isCellularDevice();
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !isCellular)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selreria.wannaone.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selreria.wannaone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selreria.wannaone.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True for a non-null URL that differs from the last failed stream URL; a null URL gives
     * false, so such an item shows its info without a fetch.
     */
    private boolean isDifferentFromLastBadHtml(String text)
    {
        return text != null && !text.equals(lastBadHtml);
    }

    public static final String ACTION_PLAYLIST_MANAGER_LOAD = "com.example.wannaone.Audio361285.PlaylistManager.action.LOAD";
    private static final String ACTION_AUDIO_SERVICE_PLAY = "com.selreria.wannaone.audio.action.PLAY";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.example.wannaone.PlaylistManager.extra.FILENAME";
    /**
     * Keys for values saved in onSaveInstanceState and read back in onCreate; KEY_START_PROGRESS
     * holds progressPending.
     */
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Keys in this activity's private preferences from getPreferences, for list scroll position
     * and playlist state.
     */
    private static final String PREFERENCES_LIST_INDEX = "listIndex";
    private static final String PREFERENCES_PLAYER_STATE = "playerState";
    private static final String PREFERENCES_CURRENT_TRACK = "currentTrack";
    /**
     * Local broadcast actions from AudioService and SetRingtoneService, registered in onStart.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.selreria.wannaone.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.selreria.wannaone.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.selreria.wannaone.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.selreria.wannaone.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.selreria.wannaone.broadcast.ERROR";
    private static final String BROADCAST_SET_RINGTONE_SERVICE_RINGTONE_SET = "com.selreria.wannaone.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_SET_RINGTONE_SERVICE_ERROR = "com.selreria.wannaone.SetRingtoneService.ERROR";
    /**
     * Keys in the named audio preferences file read by getShuffleMode and getRepeatMode.
     */
    private static final String PREFERENCES_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCES_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Playlist file the manager loads and saves; the two cache names go to selectCache and
     * mergeAndDelete when the cache service connects.
     */
    private static final String FILENAME_PLAYLIST = "Audio361285_playlist.json";
    private static final String FILENAME_CACHE = "audio_cache.dat";
    private static final String FILENAME_TEMP_CACHE = "Audio361285_cache.dat";
    /**
     * Replies from the playlist-manager service, handled by PlaylistManagerReceiver.
     */
    private final static String BROADCAST_PLAYLIST_LOADED = "com.example.wannaone.Audio361285.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.wannaone.Audio361285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = "com.example.wannaone.Audio361285.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.example.wannaone.Audio361285.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_ERROR_PLAYLIST = "com.example.wannaone.Audio361285.PlaylistManager.broadcast.ERROR";
    /**
     * Starts at -1; onCreate replaces it with AppNameResolver.getAppNameResId, and the value goes
     * back to AppNameResolver.getAppName whenever share text needs the app name.
     */
    int accentColor = -1;
    /**
     * Swatch colour from onToolbarSwatchReady, used as the controls background.
     */
    private int toolbarColor;
    /**
     * Both tints are overwritten by applyColorTheme, which onCreate calls; primaryColor marks
     * active controls and indicatorColor the inactive indicators.
     */
    private int primaryColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * Last text put in the title view, kept even while the view is missing and saved across
     * recreation.
     */
    private String statusText;
    /**
     * Views cached on first lookup; onStop drops trackTitleView and seekBar so they are looked up
     * again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * audioServiceBound turns true in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called; onStop unbinds when either is set, so a bind still in progress is
     * undone too.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    /**
     * One Toast reused by showToast, so fast repeated mode changes replace its text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Feature switches for the row menu and the share action, all on here; both menu building and
     * menu handling check them.
     */
    private boolean contextMenuRingtone = true;
    private boolean contextMenuNotificationSound = true;
    private boolean contextMenuAlarmSound = true;
    private boolean contextMenuShare = true;
    private boolean shareMenuVisible = true;
    /**
     * Created and registered in onStart, unregistered and set back to null in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Running cache sync, or null; a non-null value blocks a second sync until onStop cancels and
     * clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /** Brings the rows' cache states in line once both services are bound. */
    private void startCacheSync()
    {
        // Both service connections call this, so the sync starts with whichever one connects
        // second, and a task already set keeps it from running twice in one start.
        if (audioService != null && audioCacheService != null && cacheSyncTask == null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }
    /**
     * Flipped on every tick of the blinker while playback is paused; startBlinking starts the
     * runner and stopBlinking halts it.
     */
    private boolean blinkState = false;
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // blinkState picks this tick's visibility and then flips, so the elapsed time
                // alternates between shown and hidden.
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so info-task callbacks post their dialog work
     * through it onto that thread.
     */
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, -1 when none; consumed by
     * refreshPlaylistView or onServiceConnected, whichever first finds both playlist and service.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Updates the controls from AudioService broadcasts for state, position, now-playing text and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // playback of another list never touches these controls.
            if (!playingCurrentPlaylist) return;
            if (BROADCAST_STATE_CHANGED.equals(action))
            {
                String stateValue = intent.getStringExtra("com.selreria.wannaone.extra.STATE");
                intent.getIntExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws for any
                // other string and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state)
                {
                // Preparing shows the pause button, resets the position to 0:00 and takes the new
                // now-playing title.
                case Preparing:
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // Paused shows the play button and blinks the elapsed time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                // Playing goes through refreshPlaybackUi, which also restarts the one-second
                // progress updater.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Stopped resets position and buttons and blanks the title unless it already shows
                // the no_track text.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null)
                    {
                        if (!statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                default:
                    break;
                }

                // After any state change every row is redrawn; playlistView is used without a null
                // check here.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action))
            {
                // Position updates are skipped while seekBar is null, as after onStop until
                // refreshPlaybackUi finds it again.
                if (seekBar != null)
                {
                    int currentPosition = intent.getIntExtra("com.selreria.wannaone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                // An empty now-playing text becomes no_track. With the service stopped, a
                // non-empty text is blanked unless the title already reads no_track; for example,
                // stopped with title "Song" sets "".
                String nowPlayingText = intent.getStringExtra("com.selreria.wannaone.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (BROADCAST_TRACK_CHANGED.equals(action))
            {
            }
            else if (BROADCAST_ERROR.equals(action))
            {
                // A service error message replaces the title; without a message the title stays.
                String errorMessage = intent.getStringExtra("com.selreria.wannaone.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BROADCAST_SET_RINGTONE_SERVICE_RINGTONE_SET.equals(action))
            {
            }
            else if (BROADCAST_SET_RINGTONE_SERVICE_ERROR.equals(action))
            {
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the position of the track being played
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        // The service keeps its own list when that list does not isSameAs the new one. Otherwise
        // the service's current item is first located in the new list, by its previous index if
        // that still points at the same item, else by item and then by URI. Example: previous
        // index -1 and the current item sitting at position 4 of the new list gives the new list
        // index 4; if neither lookup finds it, -1 fails isValidIndex and the index is left alone.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist previousPlaylist = audioService.getPlaylist();
            if (previousPlaylist != null)
            {
                Playlist.checkState();
                // When the service's list already equals this activity's playlist field, the index
                // search is skipped and only the playback state is copied over.
                if (!previousPlaylist.isEqualTo(playlist))
                {
                    if (!previousPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int currentIndex = previousPlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(previousPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state, which savePlaylistState
                // later writes to preferences.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies playlist-manager results: LOADED and EXPANDED replace this activity's playlist with
     * the manager's last playlist, NOT_LOADED falls back to expansion, and an expansion error ends
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the old
                // list: true when the service has no playlist or holds one that isSameAs it.
                boolean playingCurrentPlaylist = (audioService != null)
                    ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through getLastPlaylist rather than inside the
                // broadcast; with none available nothing changes.
                Playlist lastPlaylist = Audio361285_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null)
                {
                    playlist = lastPlaylist;
                    // Repeat and shuffle modes come from preferences, overriding whatever the
                    // loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list is written back at once through the manager, now carrying the
                    // preference modes.
                    savePlaylist();
                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A service paused on this playlist restarts the blinking, which
                    // refreshPlaybackUi alone does not start.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) startBlinking();
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                boolean playingCurrentPlaylist = (audioService != null)
                        ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist lastPlaylist = Audio361285_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null)
                {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner ends whether or not a playlist arrived.
                expandRefreshAction();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action))
            {
            }
            else if (BROADCAST_ERROR_PLAYLIST.equals(action))
            {
                String statusValue = intent.getStringExtra("com.example.wannaone.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI, by ending the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        expandRefreshAction();
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load FILENAME_PLAYLIST and answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. maxAge goes over in milliseconds; 86400000 is 24 hours, and onCreate
     * passes 0 instead while track info is shown or pending.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD, null, this, Audio361285_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, FILENAME_PLAYLIST);
        intent.putExtra("com.example.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Last step of an info request, called from the task listeners: it clears the task and pending
     * item at once so onSaveInstanceState no longer saves the request, then on the main thread
     * removes the progress dialog and opens the info dialog. Only title, stream-status text and
     * description are filled; artist, album and year are blanked so onPrepareDialog hides those
     * rows.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String statusText = "";
                    // Status lines are built only for metadata that is non-null and not the
                    // TrackMetadata.empty() instance that file, asset and failed-stream requests
                    // pass.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + nl + nl + metadata.getSongTitle() : item.title;
                        // A non-zero status gives the online line and zero the offline line;
                        // listener counts, peak, maximum and bitrate follow, one per line.
                        statusText = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        statusText += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl;
                        statusText += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl;
                        statusText += getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl;
                        statusText += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = statusText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly opened info dialog starts at the top; only a recreation restores a
                    // saved offset.
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the content, and saved so a
                    // recreated activity shows the dialog again.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the current icon with primaryColor to mark it active; SEQUENTIAL and any other
     * mode restore the shuffle icon in the inactive indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist, the service's playlist, the indicator and
     * preferences. SHUFFLE reshuffles this playlist, while the service's list is reshuffled only
     * when it does not hold the same tracks as this one. The mode name is stored with commit,
     * which writes synchronously, and a non-empty toastText is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCES_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Preferences win: a missing key gives SEQUENTIAL, and a stored name that is not a ShuffleMode
     * makes valueOf throw. The playlist's mode, the service's mode and finally SEQUENTIAL are used
     * only when no preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = (preferences != null) ? Playlist.ShuffleMode.valueOf(preferences.getString(PREFERENCES_PLAYLIST_MODE,
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * OFF and unknown modes show the repeat icon in the inactive tint; ALL_TRACKS shows it in
     * primaryColor, and ONE_TRACK switches to the repeat-one icon in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Pushes the mode to the service and the playlist, redraws the indicator and stores the mode
     * name for getRepeatMode; toastText is null for the silent changes made from the options menu.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCES_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Both buttons share onClickListener, which tells them apart by its which argument; back or an
     * outside tap goes to onCancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when asked for and the service
     * holds this playlist; for example a service playing another list still leaves play visible
     * here.
     */
    private void updatePlayPauseButtons(boolean makePause)
    {
        makePause = makePause && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (makePause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (makePause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Empty messages are ignored; the single Toast is created on first use and only its text
     * changes afterwards.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets primaryColor and indicatorColor and tints every control with them. A toolbarColor of -1
     * takes the primary text colour of the toolbar theme, leaving primaryColor unchanged when no
     * toolbar theme attribute exists; any other value is used as is. indicatorColor becomes the
     * theme's inactive variant of primaryColor, or primaryColor itself without a toolbar theme;
     * onCreate passes -1 and onToolbarSwatchReady passes its indicatorColor argument.
     */
    private void applyColorTheme(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0)
            {
                toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResource));
                primaryColor = toolbarColor;
            }
        }
        else
        {
            primaryColor = toolbarColor;
        }
        indicatorColor = primaryColor;
        int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0)
        {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResource), primaryColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(primaryColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(primaryColor);
        ImageView previousButton = (ImageView)findViewById(R.id.prev);
        if (previousButton != null) previousButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(primaryColor);
    }

    /**
     * A missing telephony service counts as cellular; otherwise the phone type decides, and a
     * device reporting PHONE_TYPE_NONE returns false, which hides the ringtone entry and makes
     * setAsRingtone refuse ringtones.
     */
    private boolean isCellularDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows refresh progress by giving the menu item the refresh_progress action view; before the
     * menu exists it only sets progressPending, which onCreateOptionsMenu turns into the same
     * call.
     */
    private void collapseRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any pending progress, also when the menu does not
     * exist.
     */
    private void expandRefreshAction()
    {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressPending = false;
    }

    /**
     * Redraws seek bar, times, title and buttons from the service. When the service holds this
     * playlist and is prepared, the bar's maximum is the duration, position and total are shown,
     * and while playing the one-second progressUpdater is posted; an unprepared player shows 0.
     * Otherwise everything resets to 0:00 and no_track and the rows are redrawn; the seek bar is
     * looked up again on every call because onStop drops it.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded from the service when the view was dropped, no title
                    // was ever set, or it shows no_track, so a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getCurrentPosition();
                    String positionText;
                    // A position of -1 from the service shows as 0:00 with the bar at 0; a -1
                    // duration below likewise shows 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        positionText = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        positionText = TimeFormatter.format(duration);
                    }
                    else
                    {
                        positionText = "0:00";
                    }
                    setTotalTimeText(positionText);
                    // Starts the chain of one-second updates; progressUpdater keeps posting itself
                    // again while the service plays.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call; only user drags act, and they seek the
                // service only while it still holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void startBlinking()
    {
        if (blinker != null) blinker.start();
    }

    /**
     * Halts blinking only when the time view is known and leaves that view visible, so stopping
     * mid-cycle never leaves the time hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the position once a second: it posts itself again on the seek bar while the service
     * plays, and the chain ends once playback pauses or stops, or when onStop has dropped seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null || seekBar == null) return;
            int currentPosition = audioService.getCurrentPosition();
            String positionText;
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                positionText = TimeFormatter.format(currentPosition);
            }
            else
            {
                seekBar.setProgress(currentPosition);
                positionText = "0:00";
            }
            setCurrentTimeText(positionText);
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Tests only that the service holds a playlist that isSameAs this one, not that audio is
     * actually playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and playlist state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainedForConfigChange = false;
    }

    /**
     * Puts the current playlist into the list, creating the adapter on the first call with this
     * activity as all three listeners, and scrolls to the saved first row. With both playlist and
     * service present it then handles auto-play: the AutoPlayTrack row wins over autoPlayOnStart's
     * row 0, and either plays only when the service is stopped or paused on a different playlist.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
            return;
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(
                new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio361285));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Written by savePlaylistState; 0 when nothing was stored yet.
            int listIndex = preferences.getInt(PREFERENCES_LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        if ((playlist != null) && (audioService != null))
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: AutoPlayTrack 3 with the service paused on another playlist plays row
                // 3; paused on this playlist, the service keeps its place and nothing starts.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(pendingAutoPlayTrack);
                pendingAutoPlayTrack = -1;
            }
            else if (!autoPlayOnStart)
            {
                // Nothing to auto-play, so the flags stay as they are.
                return;
            }
            else
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(0);
            }
            // Reached after either auto-play path, so the launch auto-play runs at most once.
            autoPlayOnStart = false;
        }
    }

    /**
     * Named preferences file for shuffle and repeat modes, whereas getPreferences, used for scroll
     * and playback state, is private to this activity class.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.selreria.wannaone.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default for a missing key.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode = (preferences != null) ? Playlist.RepeatMode.valueOf(preferences.getString(PREFERENCES_REPEAT_MODE,
                        Playlist.RepeatMode.OFF.name())) : null;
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

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's preferences.
     */
    private void savePlaylistState()
    {
        if (layoutManager == null)
            return;
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        // RecyclerView.NO_POSITION, which is -1, means no row is fully visible, as with an empty
        // list; 0 is stored instead.
        if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null)
            return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
            return;
        editor.putInt(PREFERENCES_LIST_INDEX, firstVisible);
        if (playlist != null)
        {
            editor.putString(PREFERENCES_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(PREFERENCES_CURRENT_TRACK, playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Below API 23 there is no runtime grant for system settings, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Hands the playlist to the manager through setLastPlaylist and asks it to save to
     * FILENAME_PLAYLIST.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.example.wannaone.Audio361285.PlaylistManager.action.SAVE", null, this, Audio361285_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, FILENAME_PLAYLIST);
        Audio361285_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the info dialog's contents, its scroll offset while shown, any in-flight info request,
     * the refresh-action flags and the title, so onCreate can rebuild the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A saved pending item tells onCreate that a request was in flight; the playlist is then
        // loaded with max age 0.
        if (pendingTrackInfoItem != null) outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The offset is read live from the dialog only while it is shown; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds AudioService unless it is bound or already requested, binds AudioCacheService,
     * registers the three local receivers and redraws the controls. Each step has its own guard,
     * so a second onStart without an onStop in between repeats nothing.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindRequested)
        {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.selreria.wannaone.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // cacheServiceBound takes bindService's result, so it is true as soon as binding
            // starts, before the connection reports.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BROADCAST_SET_RINGTONE_SERVICE_RINGTONE_SET);
            filter.addAction(BROADCAST_SET_RINGTONE_SERVICE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_ERROR_PLAYLIST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Redraws right away from whatever service reference is held; onServiceConnected redraws
        // again once the binding completes.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync so the next start runs a fresh one, stops blinking, unbinds both services,
     * unregisters the receivers and drops cached views. audioService itself stays set until
     * onDestroy.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio361285_PlaylistManager.isSaving(this)) savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // onServiceConnected starts the blink again if playback is still paused.
        stopBlinking();
        // Unbinding also when only requested covers a bind that has not connected yet.
        if (audioServiceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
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
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        expandRefreshAction();
    }

    /**
     * Cancels an outstanding info fetch and clears the request and the service reference before
     * the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop go straight to the service. Previous and next
     * go through the service when it holds this playlist, and otherwise only move the playlist's
     * current row and redraw; shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        String action;
        Intent intent;
        if (view != null)
        {
            int resId = view.getId();
            if (resId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    action = audioService.getPlayAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (resId == R.id.pause)
            {
                if (audioService != null)
                {
                    action = audioService.getPauseAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (resId == R.id.stop)
            {
                if (audioService != null)
                {
                    action = audioService.getStopAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (resId == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    action = audioService.getPreviousAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Without the service on this list the index moves locally, so a later play
                    // starts from that row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (resId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    action = audioService.getNextAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (resId == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (resId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * On return from the background, an expandable playlist follows the manager's last status:
     * EXPANDED expands again, SAVED reloads with a 24-hour max age, and other statuses change
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio361285_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Fills the info dialog from the trackInfo fields each time it is shown, or starts the fetch
     * behind the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title text.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text only when its text is
                // non-empty, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out,
                            // restoring a saved offset after recreation.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == DIALOG_TRACK_INFO_PROGRESS)
        {
            // Starts the fetch for pendingTrackInfoItem. A live stream uses StreamInfoTask unless
            // its URL failed before, in which case the dialog opens with empty metadata; an item
            // inside the app's assets uses AssetInfoTask on an opened asset descriptor, and any
            // other item LocalInfoTask on its URI.
            AudioItem trackItem = pendingTrackInfoItem;
            if (trackItem != null)
            {
                final AudioItem requestedItem = trackItem;
                if (trackItem.type.isLiveStream())
                {
                    if (isDifferentFromLastBadHtml(trackItem.uri))
                    {
                        pendingTrackInfoItem = trackItem;
                        InfoTask.Listener streamInfoResponse = new InfoTask.Listener()
                        {
                            @Override
                            public void onError(String url, int code)
                            {
                                // The url of a stream that gave no status is remembered in lastBadHtml.
                                if (url != null) lastBadHtml = url;
                            }

                            @Override
                            public void onInfoAvailable(TrackMetadata metadata)
                            {
                                showTrackInfo(requestedItem, metadata);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoResponse);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(trackItem.uri);
                    }
                    else
                    {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = trackItem;
                    InfoTask.Listener localInfoResponse = new InfoTask.Listener()
                    {
                        @Override
                        public void onInfoAvailable(TrackMetadata metadata)
                        {
                            // A file has no stream status to show; its dialog shows title and description.
                            showTrackInfo(requestedItem, TrackMetadata.empty());
                        }
                    };
                    if (trackItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(localInfoResponse);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String assetUri = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + assetUri : assetUri;
                            assetInfoTask.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still gets its dialog, with empty
                            // metadata, after the request is cleared.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(requestedItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        LocalInfoTask localInfoTask = new LocalInfoTask(localInfoResponse);
                        trackInfoTask = localInfoTask;
                        localInfoTask.execute(trackItem.uri);
                    }
                }
            }
            else if (uiHandler != null)
            {
                // With no pending item there is nothing to fetch, and the progress dialog is
                // removed in a posted call after this preparation returns.
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView and
     * clears showingTrackInfo on OK or cancel. The progress dialog's cancel stops the running
     * task, clears the request and removes the dialog, so the next showDialog creates and prepares
     * it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
        case DIALOG_TRACK_INFO:
        {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        case DIALOG_TRACK_INFO_PROGRESS:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Only a running task is cancelled and the dialog removed; without one the
                    // dialog simply closes.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });
            return progressDialog;
        }
        default:
            return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Shows share as an always-visible action or removes it, and keeps the refresh item only when
     * needRefreshAction is set, applying a progress view requested earlier. Without refresh the
     * field is nulled, so collapse and expand only set flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) collapseRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the options menu; handled items return true and the rest go to super. Share builds
     * its text from the prepared service's now-playing title, skipped when it equals no_track,
     * plus the URI of a remote item; without a prepared service it uses describeTrack on the
     * playlist's current item, and finally the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before the expansion rebuilds the list.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
            String track = "";
            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0)
                {
                    String nullTitle = getString(R.string.no_track);
                    if (!title.equals(nullTitle)) track = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (track.length() > 0) track = track + " ";
                    track = track + currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                track = describeTrack(playlist.getCurrentItem());
            }
            if (track.length() == 0)
            {
                String appName = AppNameResolver.getAppName(this, accentColor);
                track = getString(R.string.listening_to, appName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, track);
            startActivity(intent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null)
            {
                String stopAction = audioService.getStopAction();
                Intent serviceIntent = new Intent(stopAction, null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
        }
        if (handled)
        {
            return true;
        }
        else
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; any shuffle mode
     * other than SEQUENTIAL checks the on entry, and repeat defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selected = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleOption = subMenu.findItem(selected);
                if (shuffleOption != null) shuffleOption.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selected;
                switch (repeatMode)
                {
                case OFF:
                default:
                    selected = R.id.repeat_mode_off;
                    break;
                case ALL_TRACKS:
                    selected = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    selected = R.id.repeat_mode_single;
                    break;
                }
                MenuItem repeatOption = subMenu.findItem(selected);
                if (repeatOption != null) repeatOption.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage request made in applySoundWithPermission: codes 1 to 3 set the
     * matching sound for pendingTrackIndex when the first grant succeeded, and other codes go to
     * super. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case PERMISSION_TYPE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case PERMISSION_TYPE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case PERMISSION_TYPE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up in a fixed order: the broadcast manager first because onStart needs it, then the
     * controls, the list, saved state, launch extras and the playlist. An expandable playlist is
     * requested from the manager and arrives by broadcast; otherwise it is built from resources
     * and shown at once. While the manager is already loading, only the flags are set, and the
     * spinner shows if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio361285_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) previousButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // playTrack and the receivers use playlistView without a null check, so the layout must
        // contain this RecyclerView.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (accentColor == -1) accentColor = AppNameResolver.getAppNameResId(this);
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // A shown dialog or a saved pending item marks track info as pending, which makes the
            // playlist load below use max age 0.
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            trackInfoPending = false;
        }
        boolean pushedNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // The auto-play row is taken only on a fresh launch, so a recreation does not play it
            // again.
            if (savedInstanceState == null) pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            pushedNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of row 0 is armed only for a fresh launch that did not come from a
        // notification.
        autoPlayOnStart = savedInstanceState == null && !pushedNotification;
        if (!Audio361285_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio361285_track_types, R.array.Audio361285_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built here from the four resource arrays with the
                // stored modes and shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_FILE_NAME;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio361285_track_files, R.array.Audio361285_track_titles,
                    R.array.Audio361285_track_descriptions, R.array.Audio361285_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh launch while the manager is busy the flags come from the resources; after
            // recreation they were already restored above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio361285_track_types, R.array.Audio361285_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio361285_PlaylistManager.isExpanding(this)) collapseRefreshAction();
        }
        // Hardware volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        applyColorTheme(-1);
    }

    /**
     * A real toolbar colour becomes the controls background, and the indicator colour then retints
     * everything through applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int indicatorColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(this.toolbarColor);
        }
        applyColorTheme(indicatorColor);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Receives the bound AudioService: stores it, redraws the controls and blinks if paused on
        // this playlist. An empty service playlist gets this activity's list, while a matching one
        // replaces this activity's list so both share one object and the adapter shows it;
        // auto-play, the mode indicators and the cache sync follow.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            audioServiceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) startBlinking();
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // After this swap, changes such as playTrack's setCurrentIndex act on the same
                    // object the service holds.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // As in refreshPlaylistView, auto-play starts only while the service is stopped,
                // or paused on a different playlist.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (pendingAutoPlayTrack >= 0)
                {
                    if (idle) playTrack(pendingAutoPlayTrack);
                    // Both flags are cleared even when the service was busy and nothing played, so
                    // launch auto-play is tried only once.
                    pendingAutoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (idle) playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps pointing at the last service.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Receives the bound AudioCacheService, calls selectCache with the shared cache file and
        // then mergeAndDelete with this activity's temporary cache file, and finally tries to
        // start the cache sync.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache(FILENAME_CACHE);
            audioCacheService.mergeAndDelete(FILENAME_TEMP_CACHE);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioCache is dropped together with the connection.
            cacheServiceBound = false;
            audioCache = null;
        }
    };
}
