/*
 * Background player that owns one MediaPlayer at a time. play releases the old player, sets the
 * source from an asset, a downloaded copy in the shared cache or the network, and prepares
 * asynchronously; onPrepared seeks and starts. Every state change goes through setState, which
 * copies it into the playlist, broadcasts it locally and moves the service in or out of the
 * foreground, stopping the service on Stopped. A static table of playlists by id lets a PLAY
 * intent find its playlist with no screen present, or wait for its manager's load broadcast.
 */
package com.selreria.wannaone;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a Playlist in the background through MediaPlayer. It is started with the actions its
 * getters name and bound by the screens, which read its state and follow its broadcasts. Playback
 * goes on while no screen is bound; a foreground notification reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static final String PREFIX = "com.selreria.wannaone.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/** The playlists the PlaylistManagers loaded or the screens handed over, by id; a PLAY intent finds its playlist here. */
	private static final Map<String, Playlist> knownPlaylists = new HashMap<>();

	/** The position in ms that the next prepared track starts at. */
	public int startPosition;
	private boolean autoResume;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem playerItem;
	/** The asset folder of the playlist that playerItem came from. */
	private String playerFolder;
	/** The track plays from its downloaded copy. */
	private boolean playingFromCache;
	private PlaybackState state = PlaybackState.Stopped;
	private LocalBroadcastManager broadcastManager;
	private BroadcastReceiver loadReceiver;

	/** A PlaylistManager loaded this playlist from its file (on the manager's worker thread). */
	static void onPlaylistLoaded(Playlist playlist) {
		if (playlist == null) return;
		synchronized (knownPlaylists) {
			knownPlaylists.put(playlist.id, playlist);
		}
	}

	/** A PlaylistManager expanded this playlist into a new one, which replaces it. */
	static void onPlaylistExpanded(Playlist oldPlaylist) {
		if (oldPlaylist == null) return;
		synchronized (knownPlaylists) {
			// The entry is removed only when it is this very instance, so a playlist that has
			// taken the id since then stays.
			if (knownPlaylists.get(oldPlaylist.id) == oldPlaylist) knownPlaylists.remove(oldPlaylist.id);
		}
	}

	static Playlist findPlaylist(String id) {
		synchronized (knownPlaylists) {
			return knownPlaylists.get(id);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent counts as no action, and then nothing happens.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			onPlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// A track plays only when next reports that it moved.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentIndex());
		} else if (ACTION_PREVIOUS.equals(action)) {
			// previous is called only on a non-empty playlist, and the index it leaves is always
			// played.
			if (playlist != null && playlist.size() > 0) {
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		// If the process is killed, the system does not recreate the service to redeliver a
		// command.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The pending load receiver is unregistered so it does not outlive the service.
		if (loadReceiver != null) broadcastManager.unregisterReceiver(loadReceiver);
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Plays TRACK_INDEX of the playlist. A PLAY that names another playlist (fired after a
	 * download, maybe with no screen left) takes it from the record of known playlists, or sends the load
	 * intent and plays once the manager has loaded it.
	 */
	private void onPlay(Intent intent) {
		final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		final String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A switch happens only when an id is named and differs from the held playlist's; with no
		// id the held playlist is used.
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			Playlist known = findPlaylist(id);
			if (known != null) {
				setPlaylist(known);
			} else {
				String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
				PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				// Without a manager prefix or a load intent, the PLAY is dropped; either way the
				// method returns here.
				if (managerPrefix != null && load != null) {
					// The receiver is registered before the load intent is sent, so a load
					// broadcast that follows at once is not missed.
					waitForPlaylist(managerPrefix, id, index);
					try {
						load.send();
					} catch (PendingIntent.CanceledException e) {
						broadcastError(e.toString());
					}
				}
				return;
			}
		}
		if (playlist == null) return;
		// An index of -1, meaning no extra was given, falls back to the current index.
		int track = index >= 0 ? index : playlist.getCurrentIndex();
		// The track in the player resumes when paused and goes on when playing; an asset of another folder is another file.
		if (state != PlaybackState.Stopped && (track < 0 || AudioItem.areSame(playerItem, playlist.getItem(track))
				&& (!playerItem.isAsset() || TextUtils.equals(playerFolder, playlist.folder)))) {
			// Example: while paused on track 2, a PLAY for 2 resumes it and a PLAY for 3 goes on
			// to prepare 3; while playing with no index and no current track, nothing happens.
			if (state == PlaybackState.Paused) resume();
			return;
		}
		// With no index and no current track, next is asked for a track to play.
		if (track >= 0) play(track);
		else if (playlist.next(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentIndex());
	}

	private void waitForPlaylist(String managerPrefix, final String id, final int index) {
		// Only one wait is kept: a newer PLAY replaces the older receiver.
		if (loadReceiver != null) broadcastManager.unregisterReceiver(loadReceiver);
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Every PLAYLIST_LOADED from that manager arrives here; the id lookup ignores
				// other loads until this playlist is in the table.
				Playlist loaded = findPlaylist(id);
				if (loaded == null) return;
				broadcastManager.unregisterReceiver(this);
				loadReceiver = null;
				setPlaylist(loaded);
				// A missing index starts at the first track.
				play(index < 0 ? 0 : index);
			}
		};
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(loadReceiver, filter);
	}

	/** Prepares and plays a track of the playlist, starting at startPosition. */
	private void play(int index) {
		AudioItem item = playlist.getItem(index);
		// A null item leaves the current index and the player as they were.
		if (item == null) return;
		playlist.setCurrentIndex(index);
		// The old player is released before the new one is made, so at most one MediaPlayer is
		// held.
		releasePlayer();
		playerItem = item;
		playerFolder = playlist.folder;
		playingFromCache = false;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				try (AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder))) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				// A downloaded copy in the screens' shared cache plays instead of the network.
				File copy = AudioCacheMap.downloadedCopy(item.uri);
				playingFromCache = copy != null;
				player.setDataSource(playingFromCache ? copy.getPath() : item.uri);
			}
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(e.toString());
			return;
		}
		// getNowPlayingText reads playerItem, which is already set, so the text broadcast names
		// the new track; prepareAsync comes last and onPrepared continues from there.
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startPosition > 0) mp.seekTo(startPosition);
		startPosition = 0;
		resume();
	}

	private void resume() {
		// This runs after preparing and when leaving Paused; onPlay resumes only in Paused, where
		// a player exists.
		player.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// At the end of a track the playlist decides, with reason COMPLETED, whether another track
		// follows; otherwise playback stops and the service ends.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError("MediaPlayer error " + what + " (" + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void pause() {
		// Outside Playing, for example during Preparing, pausing does nothing.
		if (state != PlaybackState.Playing) return;
		player.pause();
		setState(PlaybackState.Paused);
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// The state is copied into the held playlist, and setPlaylist copies it into a newly held
		// one.
		if (playlist != null) playlist.playbackState = newState;
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
		if (newState == PlaybackState.Stopped) {
			// Stopped removes the notification and asks the service to end; a bound service ends
			// only after its last unbind.
			stopForeground(true);
			stopSelf();
		} else {
			startForeground(NOTIFICATION_ID, buildNotification());
			// Paused keeps the notification but drops the foreground status, and the notification
			// is no longer ongoing, so the user can dismiss it.
			if (newState == PlaybackState.Paused) stopForeground(false);
		}
	}

	/** Shows what plays; a tap reopens the playlist's screen. */
	private android.app.Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentText(getString(state == PlaybackState.Paused ? R.string.audio_notification_paused : R.string.audio_notification_playing))
				.setOngoing(state != PlaybackState.Paused);
		try {
			// The class comes from the playlist's owner name; a null playlist or name, or a class
			// that does not load, leaves the notification without a tap action.
			Class<?> owner = Class.forName(playlist.ownerClassName);
			Intent open = new Intent(this, owner).putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same
			// PendingIntent, whose extras are replaced each time.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		} catch (ClassNotFoundException | NullPointerException e) {
			// No screen to reopen.
		}
		return builder.build();
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Holds this playlist, which a later PLAY that names it finds; the track that plays goes on playing. */
	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		// Registering it lets a later PLAY with its id find it; a null playlist is ignored there.
		onPlaylistLoaded(newPlaylist);
		if (playlist == null) return;
		// The new playlist takes the service's state even when a track from another playlist
		// plays.
		playlist.playbackState = state;
		// With autoResume on and nothing playing, the playlist's current track starts; -1 means
		// there is no current track.
		if (autoResume && state == PlaybackState.Stopped && playlist.getCurrentIndex() != -1) play(playlist.getCurrentIndex());
	}

	/** Whether a playlist handed over with setPlaylist starts playing its current track. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/** The title of the track that plays, or no_track. */
	public String getNowPlayingText() {
		if (playerItem == null || state == PlaybackState.Stopped) return getString(R.string.no_track);
		// A null title falls back to the uri.
		return playerItem.title != null ? playerItem.title : playerItem.uri;
	}

	public boolean isPrepared() {
		// Position and duration are read only in Playing or Paused, where the player is prepared,
		// so Preparing gives -1.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** The position in ms, -1 when unknown. */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** The duration in ms, -1 when unknown. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Plays from the network rather than from a file on the device. */
	public boolean isStreaming() {
		// True only while playing a track that is neither an asset nor a downloaded copy; a paused
		// stream gives false.
		return isPlaying() && playerItem != null && !playerItem.isAsset() && !playingFromCache;
	}

	public void seekTo(int millis) {
		// Before the track is prepared the seek is ignored and nothing is broadcast.
		if (!isPrepared()) return;
		player.seekTo(millis);
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
	}

	public AudioItem getCurrentItem() {
		// Null once stopped, although playerItem still holds the last track.
		return state == PlaybackState.Stopped ? null : playerItem;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// With no playlist the mode is dropped.
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
