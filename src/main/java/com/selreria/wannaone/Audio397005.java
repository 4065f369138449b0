/*
 * Runs a playlist screen that builds or loads a playlist, lists it in a RecyclerView and drives
 * playback through a bound AudioService by sending it play, pause, stop, previous and next
 * intents. Playback state comes back as local broadcasts to AudioServiceReceiver, which updates
 * the seek bar, time labels, title and play/pause buttons. PlaylistManagerReceiver swaps in
 * playlists that the playlist manager service has loaded or expanded, and adoptPlaylist hands them
 * to the audio service with the playing track matched up. A second bound service,
 * AudioCacheService, tracks downloads, and CacheSyncTask brings each row's cache state in line
 * once both services are connected. Shuffle and repeat modes are stored in shared preferences and
 * copied onto both the activity's playlist and the service's, and the services and receivers are
 * bound and registered in onStart and released in onStop.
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
 * Displays a playlist and plays audio streams.
 */
public class Audio397005 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/* Constants */

	protected static final String PLAYLIST_ID = "Audio397005_playlist.json";

	/**
	 * Each of these three values is both the request code passed to requestPermissions and the
	 * selector that setAsSoundWithPermission and onRequestPermissionsResult turn into a
	 * RingtoneManager type. Context menu groups 1, 2 and 3 map onto them in the same order.
	 */
	private static final int PERMISSION_TYPE_RINGTONE = 1;
	private static final int PERMISSION_TYPE_NOTIFICATION = 2;
	private static final int PERMISSION_TYPE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult uses it to tell that return apart from any other activity result passed on
	 * to super.
	 */
	private static final int MODIFY_SETTINGS_REQ_CODE = 50;

	private static boolean firstLaunch = true;

	// Used by isParentReachable()
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();


	/* Members */

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private int toolbarColor;
	/**
	 * -1 marks the value as not yet set, so onCreate fills it only once per instance; the share
	 * paths pass it to AppNameResolver.getAppName when they need a fallback text.
	 */
	int accentColor = -1;
	/**
	 * Holds the refresh action only while needRefresh keeps it in the options menu; it is null
	 * otherwise, and both refresh-animation helpers check it before touching the item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu can start it once the item is there; it is saved and restored with the
	 * instance state.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh action stays in the options menu; onCreate sets it only for
	 * playlists that need remote expansion.
	 */
	private boolean needRefresh;

	/**
	 * The activity's own playlist; after onServiceConnected or adoptPlaylist it may be the very
	 * object the audio service plays from, so index and mode changes made here can reach the
	 * service as well.
	 */
	private Playlist playlist;

	// Pending ringtone assignment
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, -1 means no sound assignment is waiting. Both are set
	 * before a permission or settings prompt and reset to -1 once it is refused, cancelled or
	 * done, and onActivityResult only goes on when neither is -1.
	 */
	private int pendingIndex = -1;

	// The default player type
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind still waiting for its connection is released too.
	 */
	private boolean serviceBound = false;
	protected boolean bindRequested = false;
	/**
	 * Taken from the ServiceBinder in onServiceConnected and cleared in onDestroy; nearly every
	 * use checks it for null first because commands can arrive before the connection.
	 */
	private AudioService audioService;
	private ServiceConnection playerConnection;
	/**
	 * Each receiver field is non-null only while that receiver is registered with
	 * localBroadcastManager; onStart registers it when null and onStop unregisters it and nulls it
	 * again.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * One Toast is kept and reused by showToast, so a quick run of shuffle or repeat messages
	 * replaces the shown text instead of queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Both tints are overwritten by applyThemeColors; active tint marks enabled controls and modes
	 * that are on, inactive tint marks shuffle and repeat while they are off.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;

	// Cache
	private TextView currentTimeView;
	/**
	 * These views are looked up lazily and kept. onStop and playTrack clear titleView on purpose
	 * so the next setTrackTitle finds it again, and updateControls treats a null titleView as a
	 * reason to refresh the title.
	 */
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private SeekBar seekBar;
	/**
	 * The last text given to setTrackTitle, kept even when the view is missing; it is saved in
	 * instance state and compared with the no_track string to decide when the title may be
	 * replaced.
	 */
	private String statusText;

	// Context menu settings
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Every context menu option and the share action start enabled; onCreateItemContextMenu and
	 * onContextItemSelected check these flags, and shareActionEnabled decides whether share is
	 * shown in the toolbar or removed.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private LocalBroadcastManager localBroadcastManager;

	private boolean configRetained;

	/**
	 * True when the track types ask for remote expansion; it chooses between loading or expanding
	 * and building from resources, decides whether onStop saves the playlist, and survives
	 * recreation through instance state.
	 */
	private boolean playlistExpandable;

	// Cache
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection;
	/**
	 * Set from bindService's return value in onStart, so a bind that fails leaves it false and
	 * onStop does not try to unbind.
	 */
	protected boolean cacheBound;
	private AudioCache pendingRequest;
	/**
	 * Non-null while a sync task exists; startCacheSync creates at most one, and onStop cancels
	 * and clears it so the next start can run a new one.
	 */
	private CacheSyncTask cacheSyncTask;

	/** Brings the rows' cache states in line once both services are bound. */
	private void startCacheSync() {
		// Both service connections call this, so whichever service connects second starts the
		// sync. The task field is cleared only in onStop, which means at most one sync runs per
		// start of the activity.
		if (audioService != null && cacheService != null && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			// The task reads playlist and both services through this reference from its background
			// thread, so it must be set before execute.
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}


	/* Playback Handling */

	// Blinking of the current time while paused
	private boolean blinkVisible = false;
	/**
	 * Each tick flips blinkVisible, so the current-time label alternates between visible and
	 * invisible while playback is paused; stopBlinking stops the runner and forces the label
	 * visible again.
	 */
	private PeriodicRunner blinkTask = new PeriodicRunner(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}

	});

	/**
	 * Created on the thread that builds the activity; info-task callbacks post dialog changes
	 * through it so removeDialog and showDialog run on that thread.
	 */
	private final Handler handler = new Handler();


	/* Track Information */

	boolean showingTrackInfo;

	/**
	 * These fields hold what the track info dialog (id 2) shows; showTrackInfo fills them,
	 * onPrepareDialog reads them, and they are saved and restored so the dialog keeps its text
	 * after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's description, taken from the live view in
	 * onSaveInstanceState and applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated once by onCreateDialog for dialog 2 and reused by every later onPrepareDialog for
	 * that dialog.
	 */
	private View trackInfoView;

	/**
	 * The item whose info is being fetched; non-null means the progress dialog (id 3) is in
	 * progress. It is saved as a parcelable, and onCreate treats its presence as a reason to load
	 * the playlist with max age 0.
	 */
	AudioItem pendingItem;
	/**
	 * The info task now running; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo when results arrive.
	 */
	InfoTask pendingTask;
	/**
	 * Saved and restored with the instance state; isNewHtml treats a uri equal to it as not new,
	 * which sends a live stream straight to the dialog with empty metadata instead of starting a
	 * stream query.
	 */
	volatile String lastBadHtml;



	// Latest screen rotation
	private int displayRotation = -1;

	// Autoplay
	private int autoPlayTrackIndex = -1;
	/**
	 * autoPlayTrackIndex (from the AutoPlayTrack extra, -1 when absent) and playFirstPending are
	 * one-shot autoplay requests; whichever of onServiceConnected or refreshPlaylistView first
	 * sees both a playlist and a service consumes them.
	 */
	private boolean playFirstPending;

	/* Lifecycle */

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource rather than being fixed in
		// code.
		return getResources().getStringArray (R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Up navigation to a parent is offered only when themeChecker reports the material theme
		// as supported for this activity.
		return themeChecker.isThemeSupported (this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Both ServiceConnection objects are created once per instance because unbindService must be
	 * given the same connection object that bindService received.
	 */
	public Audio397005() {

		playerConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// The binder exposes the service through serviceRef; the code below still checks
				// audioService for null before using it.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				// Controls are refreshed before the playlist handoff, so they first show whatever
				// the service was doing when the bind completed.
				updateControls();
				// onStop stops the blinking, so if the service is still paused on this playlist
				// the blinking is resumed here.
				if (audioService != null && isPlayingPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}

				// Use audio service playlist if the loaded one was not available
				if (playlist != null && audioService != null) {
					// When the service already holds a non-empty playlist with the same identity,
					// the activity adopts the service's object so both share one current index and
					// shuffle order, and the adapter is pointed at it. A null or empty service
					// playlist is replaced by the activity's instead.
					Playlist p = audioService.getPlaylist();
					if (p != null && p.size() != 0) {
						if (playlist.isSameAs (p)) {
							playlist = p;
							audioService.startPosition = 0;
							// Binding must not start playback by itself; setAutoResume(false)
							// keeps the player idle until a play action arrives.
							audioService.setAutoResume (false);
							AudioListAdapter adapter =
									(AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist (p);
							}
						}
					} else {
						audioService.setPlaylist (playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume (false);
					}
					// An explicit track index from the Intent takes precedence over the play-first
					// request. Both are cleared so autoplay happens at most once per bind. As in
					// the list refresh, it starts only while the service is stopped, or paused on
					// another playlist.
					boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs (audioService.getPlaylist()));
					if (autoPlayTrackIndex >= 0) {
						if (idle) playTrack (autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						playFirstPending = false;
					} else if (playFirstPending) {
						if (idle) playTrack (0);
						playFirstPending = false;
					}

				}
				// Icons are drawn from the stored modes now that the service is known, then the
				// cache sync is tried, which runs only if the cache service is already connected.
				updateShuffleIcon (getShuffleMode());
				updateRepeatIcon (getRepeatMode());
				startCacheSync();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Only serviceBound is cleared; bindRequested stays true, so onStart does not bind
				// again until onStop has reset both flags.
				serviceBound = false;
			}

		};

		cacheConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;
				// Selects the shared cache file and then calls mergeAndDelete with this screen's
				// own cache file name, all before startCacheSync reads cache entries.
				cacheService.selectCache ("audio_cache.dat");
				cacheService.mergeAndDelete ("Audio397005_cache.dat");
				startCacheSync();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				// A request kept for the cache service is dropped once the connection is lost.
				pendingRequest = null;
			}

		};

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {

		// Request codes 1 to 3 are the PERMISSION_TYPE values that setAsSoundWithPermission passed
		// to requestPermissions; a grant applies the matching sound to pendingIndex. An empty
		// grantResults counts as refused, and other codes go to super.
		switch (requestCode) {
		case PERMISSION_TYPE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound (pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_TYPE_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound (pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_TYPE_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound (pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult (requestCode, permissions, grantResults);
		}

		// The pending request is cleared whatever the outcome, including for request codes handed
		// to super.
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart. A stored EXPANDED status triggers a
		// fresh expansion, while SAVED reloads the saved copy with a max age of 86,400,000 ms,
		// that is 24 hours.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio397005_PlaylistManager.getStoredStatus (this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist (86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState (savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is set just before the configuration-change object is returned, and onPause
		// clears it again.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick (View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play gives the activity's playlist to the service and starts the play action
					// at the playlist's current index, or at 0 when there is no playlist.
					audioService.setPlaylist (playlist);
					audioService.startPosition = 0;
					Intent i = new Intent (audioService.getPlayAction(), null, this,
							audioService.getClass());
					i.putExtra ("com.selreria.wannaone.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra ("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
					startService (i);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent (audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService (i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent (audioService.getStopAction(), null, this,
							audioService.getClass());
					startService (i);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist the service moves to the previous
				// track; otherwise only the local playlist's index moves and the list is redrawn,
				// with no playback started.
				if (isPlayingPlaylist()) {
					Intent i = new Intent (audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService (i);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Same split as previous: the service advances when it plays this playlist,
				// otherwise the local index moves with a MANUAL advance reason and only the list
				// is redrawn.
				if (isPlayingPlaylist()) {
					Intent i = new Intent (audioService.getNextAction(), null, this,
							audioService.getClass());
					startService (i);
				} else {
					if (playlist != null) {
						playlist.next (Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on here, so the next tap always turns
				// shuffle off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode (Playlist.ShuffleMode.SHUFFLE,
							getString (R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL,
							getString (R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
				// Advance to circular list: OFF --> ONE_TRACK --> ALL_TRACKS --> OFF...
				case OFF:
					setRepeatMode (Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode (Playlist.RepeatMode.ALL_TRACKS,
							getString (R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString (R.string.Audio397005_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {

		// Order matters here: controls are inflated and wired before state is restored, and state
		// is restored before the playlist path is chosen, because the restored flags change how
		// the playlist is loaded.
		super.onCreate (savedInstanceState);

		// Get local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance (this);

		setToolbarTitle (R.string.Audio397005_activity_title);

		// Use ViewStub to inflate playback controls on demand
		ViewStub vs = (ViewStub) findViewById (R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource (R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the id from its own layout instead of
			// being given one by the stub.
			vs.setInflatedId (View.NO_ID);
			View p = vs.inflate();
			if (p == null) {
				// Hide the controls in the layout
				vs.setVisibility (View.GONE);
			}
		}

		// The buttons may already be cached; each found control sends its clicks to onClick, and
		// controls missing from the layout are skipped.
		if (playButton == null) {
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener (this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener (this);
		}
		ImageButton prev = (ImageButton) findViewById (R.id.prev);
		if (prev != null) {
			prev.setOnClickListener (this);
		}
		ImageButton next = (ImageButton) findViewById (R.id.next);
		if (next != null) {
			next.setOnClickListener (this);
		}
		ImageButton shuffle = (ImageButton) findViewById (R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener (this);
		}
		ImageButton repeat = (ImageButton) findViewById (R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener (this);
		}

		recyclerView = (RecyclerView) findViewById (R.id.recycler);
		// setHasFixedSize lets the RecyclerView skip full re-layout when only row contents change,
		// which is how this screen updates rows via notifyDataSetChanged.
		recyclerView.setHasFixedSize (true);
		layoutManager = new LinearLayoutManager (this);
		recyclerView.setLayoutManager (layoutManager);

		// Get accent color of app theme
		if (accentColor == -1) {
			accentColor = AppNameResolver.getAppNameResId (this);
		}

		// Restore instance state
		boolean autoPlay = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString ("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable ("GettingTrackInfo");
			if (pendingItem != null) {
				autoPlay = true;
			}

			trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
			trackInfoArtist= savedInstanceState.getString ("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);

			// Restore toolbar status
			statusText = savedInstanceState.getString ("StatusText");
			// A restored title is pushed back into the toolbar text at once so it does not flash
			// the default.
			if (statusText != null) {
				setTrackTitle (statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean ("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
		}

		// Track to start playing, as requested by the Intent
		Intent i = getIntent();
		// The autoplay index is read only on a fresh start, so recreating the activity does not
		// start the requested track a second time.
		if (i != null && savedInstanceState == null) {
			autoPlayTrackIndex = i.getIntExtra ("AutoPlayTrack", -1);
			i.getBooleanExtra ("fromNotification", false);
		}
		playFirstPending = false;

		// If the playlist manager is not already loading, this either asks it to load (expandable
		// playlists) or builds the playlist from resources here. If it is loading, the result
		// arrives later as a broadcast to PlaylistManagerReceiver.
		if (!Audio397005_PlaylistManager.isLoading (this)) {
			playlistExpandable = Playlist.isExpandable (this, R.array.Audio397005_track_types,
					R.array.Audio397005_track_files);
			if (playlistExpandable) {
				// Expand remote playlist, then load local copy
				needRefresh = true;
				// Worked case: a normal launch passes 86,400,000 ms (24 hours) as the max age;
				// with the info dialog showing or a fetch pending, 0 is passed instead.
				long expireTime = 0;
				if (!showingTrackInfo && !autoPlay) {
					expireTime = 86400000L;
				}
				loadPlaylist (expireTime);
			} else {
				// Build local playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder (this);
				// expandPlaylist uses the same id string, and isSameAs comparisons between
				// playlists rely on it.
				builder.id = "Audio397005/playlist_813430_702461_397005";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources (this,
						R.array.Audio397005_track_files,
						R.array.Audio397005_track_titles,
						R.array.Audio397005_track_descriptions,
						R.array.Audio397005_track_types);
				// Shuffle and repeat come from the stored preferences, so a rebuilt playlist keeps
				// the user's last modes.
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				// Both builders use the same id, so playlists built here and in
				// expandPlaylist carry the same id.
				resourceBuilder.ownerClassName = getClass().getName();
				// refreshPlaylistView can only autoplay if the service is already connected;
				// otherwise onServiceConnected consumes the autoplay request.
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// The playlist is still loading
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable (this, R.array.Audio397005_track_types,
						R.array.Audio397005_track_files);
				needRefresh = playlistExpandable;
			}
			// If the menu does not exist yet, startRefreshAnimation records progressWhenReady so
			// the spinner appears once the menu is built.
			if (Audio397005_PlaylistManager.isExpanding (this)) {
				startRefreshAnimation();
			}
		}

		// Control streaming volume
		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		// Refresh ads
		AdManager.loadContentAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));

		// Get current rotation
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no swatch yet, so colors come from the toolbar theme until onToolbarSwatchReady
		// supplies a palette color.
		applyThemeColors (-1);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is read again on every start, so a change made elsewhere
		// takes effect when the screen returns.
		playerType = PodcastPreferences.getPlayerType (this);
		if (!serviceBound && !bindRequested) {
			Intent i;
			// The flag is set before bindService so that a second onStart before the connection
			// arrives does not bind again.
			bindRequested = true;
			i = new Intent ("com.selreria.wannaone.audio.action.START", null, this,
					AudioService.class);
			i.putExtra ("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
			bindService (i, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// A failed bind returns false and leaves cacheBound false, so onStop will not unbind a
			// connection that was never made.
			cacheBound = bindService (new Intent (this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// The playback receiver listens for state, now-playing text, position, track-change
			// and error broadcasts from the audio service.
			IntentFilter intentFilter = new IntentFilter ("com.selreria.wannaone.broadcast.STATE_CHANGED");
			intentFilter.addAction ("com.selreria.wannaone.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction ("com.selreria.wannaone.broadcast.POSITION_CHANGED");
			intentFilter.addAction ("com.selreria.wannaone.broadcast.TRACK_CHANGED");
			intentFilter.addAction ("com.selreria.wannaone.broadcast.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver (audioServiceReceiver,
						intentFilter);
			}
		}
		// Register the filter for the ringtone setting broadcasts
		if (ringtoneReceiver == null) {
			// Ringtone results arrive as RINGTONE_SET or ERROR broadcasts from SetRingtoneService.
			IntentFilter intentFilter = new IntentFilter ("com.selreria.wannaone.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction ("com.selreria.wannaone.SetRingtoneService.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver (ringtoneReceiver,
						intentFilter);
			}
		}

		if (playlistReceiver == null) {
			// Playlist manager results (loaded, not loaded, saved, expanded, error) reach
			// PlaylistManagerReceiver through this filter.
			IntentFilter intentFilter = new IntentFilter ("com.example.wannaone.Audio397005.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction ("com.example.wannaone.Audio397005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction ("com.example.wannaone.Audio397005.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction ("com.example.wannaone.Audio397005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction ("com.example.wannaone.Audio397005.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver (playlistReceiver, intentFilter);
			}
		}

		// Update controls
		updateControls();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and playback state are saved on every pause so refreshPlaylistView can
		// restore the list position later.
		savePlaybackState();
		configRetained = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate (R.menu.audio_list_options_menu, menu);
		// When enabled, share is forced onto the toolbar with its icon; otherwise the item is
		// removed from the menu entirely.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem (R.id.share);
			if (item != null) {
				item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem (R.id.share);
		}

		// The refresh item is kept only when needRefresh is set, and a spinner requested earlier
		// through progressWhenReady is started now that the item exists.
		if (needRefresh) {
			refreshMenuItem = menu.findItem (R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem (R.id.refresh);
		}
		return super.onCreateOptionsMenu (inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items set processed to false after changing the mode, so they still go on to
		// super; repeat items count as handled only when a playlist exists.
		boolean processed = true;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
			processed = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
			processed = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode (Playlist.RepeatMode.OFF, null);
			} else {
				processed = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				processed = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				processed = false;
			}
			break;
		case R.id.goto_current_track:
			// This item always shows the no-current-track toast and counts as handled.
			Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent (audioService.getStopAction(), null, this,
						audioService.getClass());
				startService (i);
			}
			break;
		case R.id.refresh:
			// Save the position before the playlist is refreshed
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			// The message is built in this order: the service's now-playing text (unless empty or
			// equal to no_track), plus the item's uri when it is remote; else the local current
			// item; else a listening-to text with the app name.
			String message = "";
			if (audioService != null &&
					audioService.isPrepared()) {
				String text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0 &&
						!text.equals (getString (R.string.no_track))) {
					message = getString (R.string.listening_to, text);
				}
				AudioItem ai = audioService.getCurrentItem();
				if (ai != null && ai.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += ai.uri;
				}
			} else if (playlist != null &&
					playlist.getCurrentIndex() != -1) {
				message = buildNowPlayingText (playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString (R.string.listening_to, AppNameResolver.getAppName (this, accentColor));
			}
			Intent shareIntent = new Intent (Intent.ACTION_SEND);
			shareIntent.setType ("text/plain");
			shareIntent.putExtra (Intent.EXTRA_TEXT, message);
			startActivity (shareIntent);
			break;
		default:
			processed = false;
			break;
		}
		if (processed) {
			return true;
		}
		if (super.onOptionsItemSelected (item)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Checks the radio item that matches each stored mode; repeat defaults to the off item if
		// the mode is not one of the three known values.
		MenuItem item = menu.findItem (R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem mi = subMenu.findItem (id);
				if (mi != null) {
					mi.setChecked (true);
				}
			}
		}
		item = menu.findItem (R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem mi = subMenu.findItem (id);
				if (mi != null) {
					mi.setChecked (true);
				}
			}
		}
		return super.onPrepareOptionsMenu (menu);
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		// The scroll offset is read from the live view only while the info dialog shows; otherwise
		// no offset is saved and restore falls back to 0.
		super.onSaveInstanceState (outState);
		if (pendingItem != null) {
			outState.putParcelable ("GettingTrackInfo", pendingItem);
		}
		outState.putString ("LastBad7Html", lastBadHtml);
		outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById (R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString ("TrackInfoTitle", trackInfoTitle);
		outState.putString ("TrackInfoAlbum", trackInfoAlbum);
		outState.putString ("TrackInfoArtist", trackInfoArtist);
		outState.putString ("TrackInfoYear", trackInfoYear);
		outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString ("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean ("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean ("NeedRefreshAction", needRefresh);
		outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);

		outState.putString ("StatusText", statusText);

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding, so a pending expansion is not overwritten by the older copy.
		if (playlistExpandable &&
				!Audio397005_PlaylistManager.isSavingOrExpanding (this)) {
			savePlaylist();
		}
		// The running sync is cancelled so it stops before the services it reads are unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel (true);
			cacheSyncTask = null;
		}
		// onServiceConnected starts the blinking again if playback is still paused.
		stopBlinking();
		// The service is unbound if the connection was made or is still pending.
		if (serviceBound || bindRequested) {
			unbindService (playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService (cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver (audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Unregister for ringtone setting broadcasts
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver (ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver (playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing the cached views makes the next lookups find them again; a null titleView also
		// makes updateControls refresh the title.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady (int toolbarSwatch, int accentSwatch) {
		// Change background color, but not when the swatch could not be found
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout ll = (LinearLayout) findViewById (R.id.music_controls);
			if (ll != null) {
				// Only a real swatch repaints the controls bar; -1 means none was found and the
				// bar keeps its color.
				ll.setBackgroundColor (toolbarColor);
			}
		}
		// Apply accent color to controls
		applyThemeColors (accentSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onDestroy() {
		// A still-running info task is cancelled so it cannot post a dialog after the activity is
		// gone.
		if (pendingTask != null) {
			pendingTask.cancel (true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog (id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById (R.id.title_text);
				if (tv != null) {
					String text = trackInfoTitle;
					if (text == null || text.length() == 0) {
						text = getString (R.string.track_has_no_title);
					}
					tv.setText (text);
				}

				View heading = trackInfoView.findViewById (R.id.artist_heading);
				View line = trackInfoView.findViewById (R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById (R.id.artist_text);
				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (tv != null) {
						tv.setText (trackInfoArtist);
						tv.setVisibility (View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (tv != null) {
						tv.setVisibility (View.GONE);
					}
				}

				heading = trackInfoView.findViewById (R.id.album_heading);
				line = trackInfoView.findViewById (R.id.album_line);
				tv = (TextView) trackInfoView.findViewById (R.id.album_text);
				if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (tv != null) {
						tv.setText (trackInfoAlbum);
						tv.setVisibility (View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (tv != null) {
						tv.setVisibility (View.GONE);
					}
				}

				heading = trackInfoView.findViewById (R.id.year_heading);
				line = trackInfoView.findViewById (R.id.year_line);
				tv = (TextView) trackInfoView.findViewById (R.id.year_text);
				if (trackInfoYear != null &&
						trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (tv != null) {
						tv.setText (trackInfoYear);
						tv.setVisibility (View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (tv != null) {
						tv.setVisibility (View.GONE);
					}
				}

				heading = trackInfoView.findViewById (R.id.shoutcast_heading);
				line = trackInfoView.findViewById (R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
					// Show it
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (tv != null) {
						tv.setText (trackInfoShoutcast);
						tv.setVisibility (View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (tv != null) {
						tv.setVisibility (View.GONE);
					}
				}

				heading = trackInfoView.findViewById (R.id.description_heading);
				line = trackInfoView.findViewById (R.id.description_line);
				tv = (TextView) trackInfoView.findViewById (R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					// Show it
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (tv != null) {
						tv.setText (trackInfoDescription);
						tv.setVisibility (View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position once laid out
							scrollView.post (new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo (0, trackInfoScrollY);
								}

							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (tv != null) {
						tv.setVisibility (View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml (item.uri)) {
						pendingItem = item;
						InfoTask.Listener r =
								new InfoTask.Listener() {

							@Override
							public void onInfoAvailable (
									TrackMetadata meta) {
								showTrackInfo (item, meta);
							}

						};
						StreamInfoTask t = new StreamInfoTask (r);
						pendingTask = t;
						t.execute (new String[]{item.uri});
						return;
					}
					showTrackInfo (item, TrackMetadata.empty());
					return;
				}
				pendingItem = item;
				InfoTask.Listener l = new InfoTask.Listener() {

					@Override
					public void onInfoAvailable (TrackMetadata meta) {
						// A file has no stream status to show; its dialog shows title and description.
						showTrackInfo (item, TrackMetadata.empty());
					}

				};
				if (item.isAsset()) {
					AssetInfoTask t = new AssetInfoTask (l);
					pendingTask = t;
					try {
						String assetPath = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder music and uri a.mp3 open music/a.mp3; a null or empty
						// folder leaves the uri as the asset path.
						if (folder != null && !"".equals (folder)) {
							assetPath = folder + "/" + assetPath;
						}
						t.execute (new AssetFileDescriptor []{getAssets().openFd (assetPath)});
						return;
					} catch (IOException ioe) {
						ioe.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post (new Runnable() {

								@Override
								public final void run() {
									removeDialog (3);
									Toast.makeText (Audio397005.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}

							});
						}
						return;
					}
				}
				LocalInfoTask t = new LocalInfoTask (l);
				pendingTask = t;
				t.execute (new String[]{item.uri});
				return;
			}
			// The item has already been cleared
			if (handler != null) {
				handler.post (new Runnable() {

					@Override
					public final void run() {
						removeDialog (3);
					}

				});
			}
		}
	}

	@Override
	protected Dialog onCreateDialog (int id) {
		// Dialog 2 is built once around trackInfoView; both OK and cancel clear showingTrackInfo
		// so onPrepareDialog and onSaveInstanceState stop treating it as open.
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from (this);
			trackInfoView = inflater.inflate (R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder (this);
			builder.setCancelable (true);
			builder.setView (trackInfoView);
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}

			};
			builder.setPositiveButton (android.R.string.ok, l);
			builder.setOnCancelListener (new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel (DialogInterface dialog) {
					showingTrackInfo = false;
				}

			});
			return (builder.create());
		case 3:
			// Show progress until the track info arrives or the user cancels
			ProgressDialog pd = new ProgressDialog (this);
			pd.setMessage (getString (R.string.getting_track_info));
			pd.setIndeterminate (true);
			pd.setOnCancelListener (new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel (DialogInterface dialog) {
					// Cancelling stops the fetch and drops the managed dialog with removeDialog,
					// so it is not restored after a recreation.
					if (pendingTask != null) {
						pendingTask.cancel (true);
						pendingTask = null;
						pendingItem = null;
						removeDialog (3);
					}
				}

			});
			return (pd);
		}
		return (super.onCreateDialog (id));
	}

	@Override
	protected void setContentView() {
		setContentView (R.layout.audio_main);
	}

	/* Implements AudioListAdapter.ItemClickListener */

	@Override
	public final void onItemClick (int position) {
		// A negative position, such as RecyclerView.NO_POSITION, is ignored instead of being
		// passed to playTrack.
		if (position < 0) {
			return;
		}
		playTrack (position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/* Implements AudioListAdapter.ContextMenuListener */

	@Override
	public final void onCreateItemContextMenu (ContextMenu menu, int position) {
		// The group id chosen for each entry names its action and the item id carries the row
		// position, which onContextItemSelected reads back. The ringtone entry is offered only on
		// devices with a phone radio.
		if (playlist == null ||
				!playlist.isValidIndex (position)) {
			return;
		}
		AudioItem item = playlist.getItem (position);
		if (item != null) {
			menu.setHeaderTitle (item.title);
			menu.add (6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle (R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && isPhoneCapable()) {
			menu.add (1, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add (2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add (3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add (4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	/** Handles context menu item selected */
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		// Item id -1 goes to super. Otherwise the group id picks the action and the item id is the
		// playlist position; known groups that end in break still return true after the switch,
		// while unknown groups go to super.
		int i = item.getItemId();
		if (i == -1) {
			return super.onContextItemSelected (item);
		}
		switch (item.getGroupId()) {
		case 1: {
			// Set as ringtone
			if (ringtoneMenuEnabled) {
				// Assigning a system sound first needs write-settings access; without it the
				// request is parked and the user is sent to the settings screen, and
				// setAsSoundWithPermission then checks the storage permission.
				if (canWriteSettings()) {
					setAsSoundWithPermission (PERMISSION_TYPE_RINGTONE, i);
				} else {
					requestWriteSettings (PERMISSION_TYPE_RINGTONE, i);
				}
				return true;
			}
			break;
		}
		case 2: {
			// Set as notification sound
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setAsSoundWithPermission (PERMISSION_TYPE_NOTIFICATION, i);
				} else {
					requestWriteSettings (PERMISSION_TYPE_NOTIFICATION, i);
				}
				return true;
			}
			break;
		}
		case 3: {
			// Set as alarm sound
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setAsSoundWithPermission (PERMISSION_TYPE_ALARM, i);
				} else {
					requestWriteSettings (PERMISSION_TYPE_ALARM, i);
				}
				return true;
			}
			break;
		}
		case 6: {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem (i);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// Storing the item and showing dialog 3 is enough; onPrepareDialog starts the
					// matching info task.
					pendingItem = audioItem;
					showDialog (3);
				}
			}
			break;
		}
		case 4: {
			// Share
			if (shareMenuEnabled) {
				// id stays -1 only when a share text was built; otherwise it holds the error
				// string shown in the toast.
				String text = null;
				int id = -1;
				if (playlist != null) {
					AudioItem ai = playlist.getItem (i);
					if (ai != null) {
						text = buildNowPlayingText (ai);
					} else {
						id = R.string.error_could_not_get_selected_item;
					}
				} else {
					id = R.string.error_no_playlist;
				}
				if (id == -1) {
					if (text.length() == 0) {
						text = getString (R.string.listening_to,
								AppNameResolver.getAppName (this, accentColor));
					}
					Intent shareIntent = new Intent (Intent.ACTION_SEND);
					shareIntent.setType ("text/plain");
					shareIntent.putExtra (Intent.EXTRA_TEXT, text);
					startActivity (shareIntent);
				} else {
					Toast.makeText (this, id, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			break;
		}
		case 11: {
			// Download and play
			if (playlist != null) {
				AudioItem ai = playlist.getItem (i);
				if (ai != null &&
						ai.isCacheable() &&
						!ai.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code because the platform matches
					// pending intents without comparing extras; reusing a code could return an
					// older intent with another track's extras.
					int requestCode = IdGenerator.next();
					final Playlist currentPlaylist = this.playlist;
					final String title = ai.title;
					Intent intent =
							new Intent ("com.selreria.wannaone.audio.action.PLAY", null, this,
									AudioService.class);
					intent.putExtra ("com.selreria.wannaone.extra.TRACK_INDEX", i);
					intent.putExtra ("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						intent.putExtra ("com.selreria.wannaone.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					intent.putExtra ("com.selreria.wannaone.extra.PLAYLIST_MANAGER_PREFIX",
							Audio397005_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra ("com.selreria.wannaone.extra.TITLE", title);
					}
					Intent playlistLoadIntent = Audio397005_PlaylistManager.createLoadIntent
							(this, PLAYLIST_ID);
					intent.putExtra ("com.selreria.wannaone.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService (
									this,
									IdGenerator.next(),
									playlistLoadIntent,
									0));
					PendingIntent autoPlayIntent = PendingIntent.getService (
							this,
							requestCode,
							intent, 0);
					if (autoPlayIntent != null) {
						// A bound cache service is called directly; otherwise the same request
						// goes to AudioCacheService as a DOWNLOAD action started through the
						// application context.
						if (cacheService != null) {
							cacheService.download (ai.uri, false, true, autoPlayIntent);
						} else {
							Intent cacheIntent =
									new Intent ("com.selreria.wannaone.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
							cacheIntent.putExtra ("com.selreria.wannaone.extra.FROM_URI",
									ai.uri);
							cacheIntent.putExtra ("com.selreria.wannaone.extra.AUTOPLAY",
									true);
							cacheIntent.putExtra ("com.selreria.wannaone.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
							startService (cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					Toast.makeText (this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		}
		case 12: {
			// Download
			if (playlist != null) {
				AudioItem ai = playlist.getItem (i);
				if (ai != null &&
						ai.isCacheable() &&
						!ai.type.isLiveStream()) {
					// Download only: queued directly when the cache service is bound, else sent as
					// a DOWNLOAD intent with autoplay off.
					if (cacheService != null) {
						cacheService.queueDownload (ai.uri);
						return true;
					}
					Intent intent = new Intent ("com.selreria.wannaone.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra ("com.selreria.wannaone.extra.FROM_URI", ai.uri);
					intent.putExtra ("com.selreria.wannaone.extra.AUTOPLAY", false);
					startService (intent);
					return true;
				}
			}
			break;
		}
		case 13: {
			// Cancel download
			if (playlist != null &&
					cacheService != null) {
				AudioItem ai = playlist.getItem (i);
				if (ai != null) {
					cacheService.cancelDownload (ai.uri);
					return true;
				}
			}
			break;
		}
		case 14:
		case 15:
			// Jump to a track
			playTrack (i);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only when the row is the current track of the playlist the service is
		// playing, so they never touch another screen's playback.
		case 16: {
			if (audioService != null &&
					playlist != null &&
					playlist.isSameAs (audioService.getPlaylist()) &&
					playlist.isCurrentIndex (i)) {
				audioService.startPosition = 0;
				audioService.setAutoResume (false);
				Intent intent = new Intent (audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService (intent);
				return true;
			}
			break;
		}
		case 17: {
			if (audioService != null &&
					playlist != null &&
					playlist.isSameAs (audioService.getPlaylist()) &&
					playlist.isCurrentIndex (i)) {
				audioService.startPosition = 0;
				audioService.setAutoResume (false);
				Intent intent = new Intent (audioService.getStopAction(), null, this,
						audioService.getClass());
				startService (intent);
				return true;
			}
			break;
		}
		case 18: {
			// Rewind to the beginning
			if (audioService != null &&
					playlist != null) {
				boolean refresh = false;
				if (playlist.isSameAs (audioService.getPlaylist()) &&
						playlist.isCurrentIndex (i)) {
					audioService.startPosition = 0;
					audioService.setAutoResume (false);
					audioService.seekTo (0);
					if (cacheService != null) {
						cacheService.setProgress (playlist.getUri (i), 0);
					}
					refresh = true;
				} else if (cacheService != null) {
					cacheService.setProgress (playlist.getUri (i), 0);
					refresh = true;
				}
				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		}
		case 19: {
			// Delete downloaded file
			if (playlist != null) {
				AudioItem ai = playlist.getItem (i);
				if (ai != null) {
					// The downloaded file is deleted through the bound service, or through a
					// DELETE intent when it is not bound.
					if (cacheService != null) {
						cacheService.deleteCachedFile (ai.uri);
						return true;
					}
					Intent intent = new Intent ("com.selreria.wannaone.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra ("com.selreria.wannaone.extra.FROM_URI",
							ai.uri);
					startService (intent);
					return true;
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected (item);
		}
		return true;
	}

	/**
	 * Example: title T, artist A, no album, year Y gives T (A, Y); album B alone gives T (B); a
	 * remote item then adds a space and its uri. With no title the uri alone is used, and the
	 * result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText (AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean isArtistSet = artist != null && artist.length() > 0;
				boolean isAlbumSet = album != null && album.length() > 0;
				boolean isYearSet = year != null && year.length() > 0;
				if (isArtistSet || isAlbumSet || isYearSet) {
					title += " (";
					if (isArtistSet) {
						title += artist;
						if (isAlbumSet) {
							title += ", " + album;
						}
						if (isYearSet) {
							title += ", " + year;
						}
					} else {
						if (isAlbumSet) {
							title += album;
							if (isYearSet) {
								title += ", " + year;
							}
						} else {
							if (isYearSet) {
								title += year;
							}
						}
					}
					title += ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				result = title;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					result = audioItem.uri;
				}
			}
		}
		return getString (R.string.listening_to, result);
	}

	/* Helpers */

	private void applyThemeColors (int swatch) {
		// -1 means no palette swatch, so the active tint is taken from the toolbar theme's primary
		// text color when that attribute resolves; otherwise it keeps its earlier value. The
		// inactive tint is derived from the active one under the same theme.
		if (swatch == -1) {
			// Read the color from the toolbar theme if possible
			int toolbarResId = ThemeUtils.getAttrResourceId (this, R.attr.toolbar_theme);
			if (toolbarResId != 0) {
				swatch = ThemeUtils.getPrimaryTextColor (ThemeUtils.createThemedContext (this, toolbarResId));
				activeTint = swatch;
			}
		} else {
			activeTint = swatch;
		}
		inactiveTint = activeTint;
		int toolbarTintRefId = ThemeUtils.getAttrResourceId (this, R.attr.toolbar_theme);
		if (toolbarTintRefId != 0) {
			inactiveTint = ThemeUtils.getInactiveColor (
					ThemeUtils.createThemedContext (this, toolbarTintRefId), activeTint);
		}
		ImageView iv = (ImageView) findViewById (R.id.play);
		if (iv != null) {
			iv.setColorFilter (activeTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById (R.id.pause);
		if (iv != null) {
			iv.setColorFilter (activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById (R.id.track_title);
		if (tv != null) {
			tv.setTextColor (activeTint);
		}
		tv = (TextView) findViewById (R.id.time_current);
		if (tv != null) {
			tv.setTextColor (activeTint);
		}
		iv = (ImageView) findViewById (R.id.prev);
		if (iv != null) {
			iv.setColorFilter (activeTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById (R.id.next);
		if (iv != null) {
			iv.setColorFilter (activeTint, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to active when a mode is on.
		iv = (ImageView) findViewById (R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter (inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById (R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter (inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById (R.id.time_total);
		if (tv != null) {
			tv.setTextColor (activeTint);
		}
	}

	private void setTrackTitle (String text) {
		// statusText is recorded even when no title view exists, so saved state and later
		// comparisons still see the latest text.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById (R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText (text);
		}
	}

	private void setCurrentTime (String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById (R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText (text);
		}
	}

	private void setTotalTime (String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById (R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText (text);
		}
	}

	/**
	 * Sets the local index first. Playback starts only when the adapter has an item at that
	 * position and the service is known; the play intent then carries the index. If the service is
	 * not bound yet, the same intent is used to bind and updateControls is left to
	 * onServiceConnected.
	 */
	private void playTrack (int position) {
		if (playlist != null) {
			playlist.setCurrentIndex (position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist (playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume (false);
			// The audio service only plays the currently selected track
			Intent intent = new Intent (audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra ("com.selreria.wannaone.extra.TRACK_INDEX", position);
			startService (intent);
			// Clearing titleView makes updateControls fetch the title again for the newly chosen
			// track.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService (intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private boolean isPlayingPlaylist() {
		// Compares playlist identity with isSameAs; many controls and all broadcasts act only
		// while this holds.
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs (audioService.getPlaylist());
	}

	private boolean cacheFileExists (String fileName) {
		return cacheService != null &&
				fileName != null &&
				fileName.length() > 0 &&
				new File (cacheService.getFilePath (fileName)).exists();
	}

	/**
	 * The playlist is handed over through the manager's static setter, and only the file name
	 * travels in the intent; the manager answers with a PLAYLIST_SAVED or ERROR broadcast.
	 */
	private void savePlaylist() {
		// Saving the playlist is nice, but not essential
		Intent intent = new Intent ("com.example.wannaone.Audio397005.PlaylistManager.action.SAVE", null,
				this, Audio397005_PlaylistManager.class);
		intent.putExtra ("com.example.wannaone.PlaylistManager.extra.FILENAME", PLAYLIST_ID);
		Audio397005_PlaylistManager.setCurrentPlaylist (playlist);
		startService (intent);
	}

	/**
	 * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
	 * PlaylistManagerReceiver expands the playlist when it was not loaded.
	 */
	private void loadPlaylist (long maxAgeMillisecs) {
		Intent intent = new Intent ("com.example.wannaone.Audio397005.PlaylistManager.action.LOAD", null,
				this, Audio397005_PlaylistManager.class);
		intent.putExtra ("com.example.wannaone.PlaylistManager.extra.FILENAME", PLAYLIST_ID);
		intent.putExtra ("com.example.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService (intent);
	}

	private void expandPlaylist() {
		// Start remote playlist service
		Intent intent = new Intent ("com.example.wannaone.Audio397005.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio397005_PlaylistManager.class);
		// A playlist shell with the same id and stored modes is given to the manager, while the
		// track resource ids travel as extras; the spinner runs until PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status arrives.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder (this);
		builder.id = "Audio397005/playlist_813430_702461_397005";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio397005_PlaylistManager.setCurrentPlaylist (builder.build());
		// Add playlist-specific properties as extras
		intent.putExtra ("com.example.wannaone.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio397005_track_files);
		intent.putExtra ("com.example.wannaone.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio397005_track_titles);
		intent.putExtra ("com.example.wannaone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio397005_track_descriptions);
		intent.putExtra ("com.example.wannaone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio397005_track_types);
		// Add remote playlist settings
		intent.putExtra ("com.example.wannaone.PlaylistManager.extra.FILENAME", PLAYLIST_ID);
		intent.putExtra ("com.example.wannaone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService (intent);
		startRefreshAnimation();
	}

	/**
	 * Parks the request, then asks for confirmation. OK opens the system write-settings screen for
	 * this package and the result returns to onActivityResult; cancel or any other button clears
	 * the parked request.
	 */
	private void requestWriteSettings (int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingIndex = position;
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick (DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData (Uri.parse ("package:" + Audio397005.this.getPackageName()));
					startActivityForResult (intent, Audio397005.MODIFY_SETTINGS_REQ_CODE);
					break;
				default:
					pendingRequestCode = -1;
					pendingIndex = -1;
					break;
				}
			}

		};
		DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel (DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingIndex = -1;
			}

		};
		showConfirmDialog (getString (R.string.write_settings_permission_request),
				l, cl);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Write access is checked again on return, since the screen's result code does not report
		// it; if granted, the parked request goes on to the storage permission step.
		case MODIFY_SETTINGS_REQ_CODE:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 &&
						pendingIndex != -1) {
					setAsSoundWithPermission (pendingRequestCode, pendingIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
			break;
		}
		super.onActivityResult (requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		// Before API 23 no separate write-settings grant exists, so access is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite (this);
		}
		return true;
	}

	private void showConfirmDialog (String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener onCancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder (this)
			.setMessage (message)
			.setPositiveButton (android.R.string.ok, listener)
			.setNegativeButton (android.R.string.cancel, listener)
			.setOnCancelListener (onCancelListener)
			.create().show();
	}

	/**
	 * Without the storage permission this either shows a rationale dialog before requesting it or
	 * requests it directly, with the sound type as the request code; the pending fields stay set
	 * for onRequestPermissionsResult. With the permission, the sound is applied at once and the
	 * fields are cleared.
	 */
	private void setAsSoundWithPermission (int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingIndex = position;
		if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick (DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions (Audio397005.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingIndex = -1;
							break;
						}
					}

				};
				DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel (DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingIndex = -1;
					}

				};
				showConfirmDialog (getString (R.string.file_save_permission_request),
						l, cl);
			} else {
				// No explanation is needed, we can request the permission
				ActivityCompat.requestPermissions (this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}
		switch (requestCode) {
		case PERMISSION_TYPE_RINGTONE:
			setAsSound (position, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSION_TYPE_NOTIFICATION:
			setAsSound (position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSION_TYPE_ALARM:
			setAsSound (position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * Refuses without mounted external storage, an invalid index, a live stream, or, for
	 * ringtones, a device without a phone radio; otherwise it hands the item, playlist folder and
	 * type to SetRingtoneService, whose outcome comes back as a broadcast.
	 */
	private void setAsSound (int position, int type) {
		if (!Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState())) {
			String s = getString (R.string.unable_to_set_no_external_storage,
					getSoundTypeName (type));
			Toast.makeText (this, s, Toast.LENGTH_LONG).show();
			return;
		}
		Playlist playlist = this.playlist;
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex (position)) {
				item = playlist.getItem (position);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String s = getString (R.string.unable_to_set_live_stream,
							getSoundTypeName (type));
					Toast.makeText (this, s, Toast.LENGTH_LONG).show();
				} else {
					if (!isPhoneCapable() &&
							type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent i = new Intent (this, SetRingtoneService.class);
						i.putExtra ("com.selreria.wannaone.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra ("com.selreria.wannaone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra ("com.selreria.wannaone.SetRingtoneService.RINGTONE_TYPE", type);
						startService (i);
					}
				}
			} else {
				Toast.makeText (this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only PHONE_TYPE_NONE counts as not phone-capable; a missing TelephonyManager is treated as
	 * capable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tel = (TelephonyManager) getSystemService (TELEPHONY_SERVICE);
		if (tel != null &&
				tel.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Throws for anything other than the three RingtoneManager types that setAsSound is ever
	 * called with here.
	 */
	private String getSoundTypeName (int type) {
		int id = -1;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException ("Invalid type: " + type);
		}
		return (getString (id));
	}

	private SharedPreferences getPrefs() {
		// One preferences file holds the shuffle and repeat modes for this screen.
		return getSharedPreferences ("com.selreria.wannaone.AudioActivity",
				MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored name defaults to SEQUENTIAL, and valueOf throws IllegalArgumentException for
		// a name that is not a mode; the playlist and service fallbacks are reached only if the
		// preferences object is null.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf (prefs.getString ("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same lookup as getShuffleMode, with OFF as the default stored name.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf (prefs.getString ("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				repeatMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void setShuffleMode (Playlist.ShuffleMode mode, String message) {
		// The local playlist is reshuffled when shuffle turns on. The service's playlist gets the
		// mode too, but is reshuffled only when hasSameTracks reports that it differs from the
		// local one, so a matching playlist is not shuffled a second time.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean generate = true;
				if (playlist != null) {
					generate = !p.hasSameTracks (playlist);
				}
				if (generate) {
					p.shuffle();
				}
			}
		}
		// Update the UI
		updateShuffleIcon (mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString ("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right away.
				editor.commit();
			}
		}
		if (message != null &&
				message.length() > 0) {
			showToast (message);
		}
	}

	private void updateShuffleIcon (Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById (R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
			// SHUFFLE only changes the tint and keeps the current drawable; the other cases also
			// reset the drawable.
			case SHUFFLE:
				imageButton.setColorFilter (activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				imageButton.setImageDrawable (
						getResources().getDrawable (R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter (inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable (
						getResources().getDrawable (R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter (inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode (Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			// The service is told through its setter as well as through the local playlist, since
			// it may play from a different playlist object.
			audioService.setRepeatMode (mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Update the UI
		updateRepeatIcon (mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString ("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null &&
				message.length() > 0) {
			showToast (message);
		}
	}

	private void updateRepeatIcon (Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById (R.id.indicator_repeat);
		if (imageView != null) {
			// ONE_TRACK and ALL_TRACKS draw in the active tint with their own icons; OFF and any
			// other value use the plain repeat icon in the inactive tint.
			switch (repeatMode) {
			case ONE_TRACK:
				imageView.setImageDrawable (
						getResources().getDrawable (R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter (activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable (
						getResources().getDrawable (R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter (ThemeUtils.getAttrColor (this, R.attr.colorPrimary));
				imageView.setColorFilter (activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				imageView.setImageDrawable (
						getResources().getDrawable (R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter (inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable (
						getResources().getDrawable (R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter (inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updatePlayPauseButtons (boolean playing) {
		// The pause button shows only when playback is running on this playlist; playback of
		// another playlist shows play instead.
		boolean playingThis = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility (playingThis ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility (playingThis ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * With the menu item present the spinner layout replaces it now; otherwise progressWhenReady
	 * records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean start = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView (refreshMenuItem, R.layout.refresh_progress);
			start = false;
		}
		progressWhenReady = start;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView (refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * The adapter is created once, with this activity as its click and context-menu listener, and
	 * later calls only swap its playlist. The list then scrolls to the saved listIndex, and
	 * pending autoplay is consumed if the service is known.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// Create the adapter now
			recyclerView.setAdapter (new AudioListAdapter (this, this, this,
					playlist, R.layout.audio_list_row_audio397005));
		} else {
			AudioListAdapter adapter =
					(AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist (playlist);
			}
		}

		// Restore last scroll index
		SharedPreferences prefs = getPreferences (0);
		if (prefs != null) {
			int listIndex = prefs.getInt ("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition (listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// Example: with autoPlayTrackIndex 2 and the service stopped, track 2 plays; if the
			// service is paused on this playlist nothing plays, but the index is still cleared.
			if (autoPlayTrackIndex >= 0) {
				boolean playingThis = playlist.isSameAs (audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() &&
								!playingThis) {
					playTrack (autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (playFirstPending) {
				boolean playingThis = playlist.isSameAs (audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() &&
								!playingThis) {
					playTrack (0);
				}
			} else {
				return;
			}
			playFirstPending = false;
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is saved as row 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			// Capture playback state
			SharedPreferences prefs = getPreferences (MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt ("listIndex", listIndex);
					if (playlist != null) {
						editor.putString ("playerState", playlist.playbackState.name());
						editor.putInt ("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showToast (String message) {
		if (message != null &&
				message.length() > 0) {
			// A single Toast is reused so a new message replaces the shown one.
			if (toast == null) {
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText (message);
				toast.show();
			}
		}
	}

	/**
	 * A null uri is never new, and neither is one equal to the last saved lastBadHtml.
	 */
	private boolean isNewHtml (String html) {
		return html != null &&
				!html.equals (lastBadHtml);
	}

	/**
	 * Clears the pending fetch and posts the rest to the handler, so the progress dialog is
	 * removed and dialog 2 is shown on the handler's thread. Metadata counts only if it is not the
	 * shared empty instance.
	 */
	private void showTrackInfo (final AudioItem item, final TrackMetadata meta) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post (new Runnable() {

				@Override
				public final void run() {
					removeDialog (3);
					String shoutcast = "";
					if (meta != null &&
							meta != TrackMetadata.empty()) {
						String lineEnd = System.getProperty ("line.separator");
						// Example: item Radio with stream song S gives a title of Radio, a blank
						// line and then S; without a song title only Radio is used.
						trackInfoTitle =
								meta.getSongTitle().length() > 0 ?
										item.title + lineEnd + lineEnd + meta.getSongTitle() :
										item.title;
						// The stream block lists status (online when status is non-zero), current
						// and unique listeners, peak, maximum and bitrate, one per line.
						shoutcast = getString (meta.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) +
								lineEnd +
									getString (
											R.string.metadata_current_listeners,
											meta.currentListeners,
											meta.uniqueListeners) +
									lineEnd +
									getString (
											R.string.metadata_peak_listeners,
											meta.peakListeners) +
									lineEnd +
									getString (R.string.metadata_max_listeners,
											meta.maxListeners) +
									lineEnd +
									getString (R.string.metadata_bitrate,
											meta.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog (2);
					isNewHtml (item.uri);
				}

			});
		}
	}

	/** Matches the given playlist with the one held by the audio service and hands it over. */
	private void adoptPlaylist (Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				Playlist.checkState();
				if (!p.isEqualTo (this.playlist)) {
					if (!p.isSameAs (playlist)) {
						return;
					}
					int trackIndex = p.getCurrentIndex();
					// The service playlist's own index is trusted only if it still points at the
					// service's current item; otherwise the new list is searched by item, then by
					// uri. Example: the playing item moved from row 4 to row 2, so indexOf returns
					// 2.
					if (trackIndex == -1 ||
							!AudioItem.areSame (p.getItem (trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = playlist.indexOf (item);
							if (trackIndex == -1) {
								trackIndex = playlist.indexOfUri (item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (playlist.isValidIndex (trackIndex)) {
						playlist.setCurrentIndex (trackIndex);
					}
				}
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist (playlist);
			audioService.startPosition = 0;
		}
	}

	private static String getEventName() {
		// Always returns audio_event.
		return "Audio".toLowerCase() + "_event";
	}


	/* PlaylistManagerReceiver */

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * For PLAYLIST_LOADED, samePlaylist is worked out before the swap, against the old
		 * playlist; it is true when the service has no playlist or shares the old one's identity.
		 * The loaded list then gets the stored modes, is adopted, drawn, saved and, if
		 * samePlaylist, handed to the service again.
		 */
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.wannaone.Audio397005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs (playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio397005_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio397005.this.playlist = playlist;
					Audio397005.this.playlist.repeatMode = repeatMode;
					Audio397005.this.playlist.shuffleMode = shuffleMode;
					adoptPlaylist (Audio397005.this.playlist);
					refreshPlaylistView();
					updateShuffleIcon (getShuffleMode());
					updateRepeatIcon (getRepeatMode());
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist (Audio397005.this.playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.example.wannaone.Audio397005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals (action)) {
				// A saved copy that could not be loaded triggers a remote expansion instead.
				expandPlaylist();
			} else if ("com.example.wannaone.Audio397005.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals (action)) {
				// Expansion is handled like a load, except the result is not saved here (the
				// expand request already asked for that) and the spinner is stopped.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs (playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio397005_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio397005.this.playlist = playlist;
					Audio397005.this.playlist.repeatMode = repeatMode;
					Audio397005.this.playlist.shuffleMode = shuffleMode;
					adoptPlaylist (Audio397005.this.playlist);
					refreshPlaylistView();
					updateShuffleIcon (getShuffleMode());
					updateRepeatIcon (getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist (Audio397005.this.playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.example.wannaone.Audio397005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
				// Nothing to do
			} else if ("com.example.wannaone.Audio397005.PlaylistManager.broadcast.ERROR".equals (action)) {
				// The status extra holds a PlaylistStatus name; only an expansion error needs
				// action, which is removing the spinner so refresh can be tried again.
				String status = intent.getStringExtra ("com.example.wannaone.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus error = PlaylistStatus.valueOf (status);
					switch (error) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						// Remove refresh icon and let the user try again
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}

	}


	/* AudioCacheServiceReceiver */

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {
		}

	}


	/* AudioServiceReceiver */

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's playlist, so
			// another playlist's playback never touches these controls.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.selreria.wannaone.broadcast.STATE_CHANGED".equals (action)) {
				String playbackState = intent.getStringExtra ("com.selreria.wannaone.extra.STATE");
				intent.getIntExtra ("com.selreria.wannaone.extra.PLAYER_TYPE", 0);
				// Playing refreshes everything and stops blinking; Paused shows play and starts
				// blinking; Preparing shows the new title and resets the time; Stopped resets the
				// seek bar and time and clears the title unless it already reads no_track. Every
				// state change redraws the rows.
				switch (AudioService.PlaybackState.valueOf (playbackState)) {
				case Playing:
					updateControls();
					updatePlayPauseButtons (true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons (false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle (audioService.getNowPlayingText());
					}
					updatePlayPauseButtons (true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress (0);
					}
					setCurrentTime ("0:00");
					break;
				case Stopped:
					// The seek bar may have been cleared in onStop, so it is looked up again
					// before being reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById (R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress (0);
					}
					setCurrentTime ("0:00");
					updatePlayPauseButtons (false);
					stopBlinking();
					if (statusText != null &&
							!statusText.equals (getString (R.string.no_track))) {
						setTrackTitle ("");
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.selreria.wannaone.broadcast.POSITION_CHANGED".equals (action)) {
				// Position updates are applied only when the seek bar is cached; updateControls
				// caches it.
				if (seekBar != null) {
					int position = intent.getIntExtra ("com.selreria.wannaone.extra.SEEK_POSITION", 0);
					seekBar.setProgress (position);
					setCurrentTime (TimeFormatter.format (position));
				}
			} else if ("com.selreria.wannaone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
				String trackTitle =
						intent.getStringExtra ("com.selreria.wannaone.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text while the service is stopped
				// becomes empty, unless the title already reads no_track.
				if (trackTitle == null ||
						trackTitle.length() == 0) {
					trackTitle = getString (R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals (getString (R.string.no_track))) {
						// Just reset to empty text
						trackTitle = "";
					}
				}
				setTrackTitle (trackTitle);
			} else if ("com.selreria.wannaone.broadcast.TRACK_CHANGED".equals (action)) {
				// Nothing to do
			} else if ("com.selreria.wannaone.broadcast.ERROR".equals (action)) {
				String msg = intent.getStringExtra ("com.selreria.wannaone.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle (msg);
				}
			}
		}

	}


	/* SetRingtoneReceiver */

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selreria.wannaone.SetRingtoneService.RINGTONE_SET".equals (action)) {
				// Nothing to do
			} else if ("com.selreria.wannaone.SetRingtoneService.ERROR".equals (action)) {
				// Ignored
			}
		}

	}


	/* CacheSyncTask */

	/**
	 * An AsyncTask that syncs the cache to the current playlist.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by startCacheSync before execute; all reads go through it.
		 */
		Audio397005 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground (Object[] params) {
			boolean dataChanged = false;
			Playlist playlist = activity.playlist;
			if (playlist != null &&
					activity.cacheService != null) {
				boolean autoDelete = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Match cache states to the currently playing track
					boolean playingCurrentPlaylist = activity.playlist.isSameAs (activity.audioService.getPlaylist());
					AudioItem currentTrack = playingCurrentPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count &&
							!isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem (i);
						if (item != null) {
							String absoluteUrl = item.uri;
							boolean playingCurrentTrack = item.isSame (currentTrack);
							if (activity.cacheService.hasEntry (absoluteUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem (absoluteUrl);
								if (cacheItem.downloaded) {
									// Check that the file is still there and update the cache if it's not
									boolean fileFound = autoDelete;
									if (fileFound) {
										fileFound = activity.cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												(new File (activity.cacheService.getFilePath (
														cacheItem.fileName))
														.exists());
									}
									if (!fileFound) {
										activity.cacheService.setDownloaded (absoluteUrl, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileFound = autoDelete;
									if (fileFound) {
										fileFound = activity.cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												(new File (activity.cacheService.getFilePath (
														cacheItem.fileName))
														.exists());
									}
									if (fileFound) {
										activity.cacheService.setDownloaded (absoluteUrl, true);
									} else {
										activity.cacheService.setStatus (absoluteUrl,
												CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
								CacheItem.CacheState state =
										cacheItem.state;
								if (autoDownload &&
										state == CacheItem.CacheState.QUEUED) {
									final AudioCacheService cacheService = activity.cacheService;
									if (item.isCacheable() &&
											!item.type.isLiveStream()) {
										cacheService.queueDownload (item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)) {
									if ((!playingCurrentPlaylist ||
											!playingCurrentTrack)) {
										activity.cacheService.setStatus (absoluteUrl,
												CacheItem.CacheState.STOPPED);
										dataChanged = true;
									}
								}
							}
							// The row now playing in the service gets STREAMING or PLAYING while
							// playing, or PAUSED while paused.
							if (playingCurrentPlaylist &&
									playingCurrentTrack) {
								final String url = absoluteUrl;
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState status =
										activity.audioService.isStreaming() ?
												CacheItem.CacheState.STREAMING:
													CacheItem.CacheState.PLAYING;
									activity.cacheService.setStatus (url, status);
									dataChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus (url,
											CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run, since no row can be
					// matched to a playing track.
					final int count = activity.playlist.size();
					for (int i = 0; i < count &&
							!isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem (i);
						if (item != null) {
							String absoluteUrl = item.uri;
							if (activity.cacheService.hasEntry (absoluteUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem (absoluteUrl);
								if (cacheItem.downloaded) {
									// Check that the file is still there and update the cache if it's not
									boolean fileFound = autoDelete;
									if (fileFound) {
										fileFound = activity.cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												(new File (activity.cacheService.getFilePath (
														cacheItem.fileName))
														.exists());
									}
									if (!fileFound) {
										activity.cacheService.setDownloaded (absoluteUrl, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileFound = autoDelete;
									if (fileFound) {
										fileFound = activity.cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												(new File (activity.cacheService.getFilePath (
														cacheItem.fileName))
														.exists());
									}
									if (fileFound) {
										activity.cacheService.setDownloaded (absoluteUrl, true);
									} else {
										activity.cacheService.setStatus (absoluteUrl,
												CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean (dataChanged);
		}

		@Override
		protected final void onPostExecute (Object o) {
			Boolean result = (Boolean) o;
			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled()) {
				if (result) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

	}

	private void stopBlinking() {
		// Does nothing until the time view has been cached; otherwise it stops the runner and
		// forces the label visible so a pause does not leave it hidden.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility (View.VISIBLE);
		}
	}

	/**
	 * Updates the seek bar and time, then reschedules itself 1000 ms later only while the service
	 * is playing; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run () {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress (position);
						setCurrentTime (TimeFormatter.format (position));
					} else {
						seekBar.setProgress (position);
						setCurrentTime ("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed (progressUpdater, 1000);
					}
				}
			}
		}

	};

	private void updateControls() {
		// The seek bar is looked up again on every call because onStop clears the cached one.
		seekBar = (SeekBar) findViewById (R.id.seekbar);
		if (seekBar != null) {
			// For this playlist's playback the bar is enabled, its maximum set to the duration,
			// the times filled in and the progress updater started; any other case resets
			// everything to the no-track state.
			if (audioService != null &&
					isPlayingPlaylist()) {
				seekBar.setEnabled (true);
				if (audioService.isPrepared()) {
					seekBar.setMax (audioService.getDuration());
					// The title is refreshed from the service only when no view is cached or the
					// title is missing or reads no_track, so an error text set earlier is kept.
					if (titleView == null ||
							statusText == null ||
							statusText.equals (getString (R.string.no_track))) {
						setTrackTitle (audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String text;
					if (position != -1) {
						seekBar.setProgress (position);
						text = TimeFormatter.format (position);
					} else {
						seekBar.setProgress (0);
						text = "0:00";
					}
					setCurrentTime (text);
					int duration = audioService.getDuration();
					if (duration != -1) {
						text = TimeFormatter.format (duration);
					} else {
						text = "0:00";
					}
					setTotalTime (text);
					if (audioService.isPlaying()) {
						seekBar.postDelayed (progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress (0);
				}
				seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged (SeekBar seekBarLocal, int progress,
							boolean fromUser) {
						// Only user drags seek, and only while this playlist plays; progress set
						// from code does not send a seek back to the service.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo (progress);
							}
							setCurrentTime (TimeFormatter.format (progress));
						}
					}

					@Override
					public final void onStartTrackingTouch (SeekBar seekBarLocal) {
						// Do nothing
					}

					@Override
					public final void onStopTrackingTouch (SeekBar seekBarLocal) {
						// Do nothing
					}

				});
				updatePlayPauseButtons (audioService.isPlaying());
			} else {
				seekBar.setEnabled (false);
				seekBar.setProgress (0);
				updatePlayPauseButtons (false);
				setCurrentTime ("0:00");
				setTotalTime ("0:00");
				setTrackTitle (getString (R.string.no_track));
				stopBlinking();
				// Reset currently playing track to none
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
