/*
 * Robolectric tests of AudioService driven through onStartCommand, with a fake MediaPlayer whose
 * tracks last 2000 ms; a receiver records each STATE_CHANGED state in order. They cover play,
 * pause, skip and stop with the foreground notification, and playlists that share asset names.
 * They also cover finding a held playlist by id, the repeat modes at a track's end, loading a
 * saved playlist through a PlaylistManager before playing, and SetRingtoneService for all three
 * sound types plus one refused item.
 */
package com.selreria.wannaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> states = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		TestData.newBroadcastManager();
		// The device's part: each track plays for two seconds and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		IntentFilter filter = new IntentFilter("com.selreria.wannaone.broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				states.add(intent.getStringExtra("com.selreria.wannaone.extra.STATE"));
			}
		}, filter);
	}

	private Playlist playlist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		// The part of the id before the slash matches the activity that the notification opens, as
		// checked below.
		builder.id = "Audio335286/playlist_813430_702461_335286";
		return builder.fromResources(context, R.array.Audio335286_track_files, R.array.Audio335286_track_titles,
				R.array.Audio335286_track_descriptions, R.array.Audio335286_track_types).build();
	}

	/** Road Trip's playlist: the same asset names as Morning Mix's, in its own folder. */
	private Playlist roadTrip(String id) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.id = id;
		return builder.fromResources(context, R.array.Audio361285_track_files, R.array.Audio361285_track_titles,
				R.array.Audio361285_track_descriptions, R.array.Audio361285_track_types).build();
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action, null, context, AudioService.class);
		// -2 sends no TRACK_INDEX extra at all, as the pause, next, previous and stop intents do
		// here.
		if (index != -2) intent.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		// Idling after each intent lets posted playback steps and broadcasts finish before the
		// next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsPausesSkipsAndStops() {
		Playlist playlist = playlist();
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		// Preparing is followed at once by Playing because the preparation delay is zero.
		assertEquals("[Preparing, Playing]", states.toString());
		assertTrue(service.isPlaying());
		assertEquals("Second Wind", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		// The duration is the 2000 ms that the media info provider gives every track.
		assertEquals(2000, service.getDuration());

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Second Wind", shadowOf(notification).getContentTitle());
		// The content intent reopens the playlist's screen and marks that it came from the
		// notification.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.selreria.wannaone.Audio335286", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		send(service.getPauseAction(), -2);
		assertTrue(service.isPaused() && service.isPrepared());
		send(service.getPlayAction(), 1);
		assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());
		send(service.getPauseAction(), -2);
		// Setting the index by hand while paused, then sending PLAY with index 0, switches to the
		// first track.
		playlist.setCurrentIndex(0);
		send(service.getPlayAction(), 0);
		assertEquals("First Light", service.getNowPlayingText());
		send(service.getPlayAction(), 1);

		// Next from track 1 goes to track 2, which streams, and previous comes back to track 1.
		send(service.getNextAction(), -2);
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isStreaming());
		send(service.getPreviousAction(), -2);
		assertEquals(1, playlist.getCurrentIndex());

		send(service.getStopAction(), -2);
		assertTrue(service.isStopped());
		// After a stop no item is current, and the position reads -1.
		assertNull(service.getCurrentItem());
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void anAssetOfAnotherScreenWithTheSameNameIsAnotherTrack() {
		service.setPlaylist(playlist());
		send(service.getPlayAction(), 0);
		service.setPlaylist(roadTrip("Audio361285/playlist_813430_702461_361285"));
		send(service.getPlayAction(), 0);
		assertEquals("[Preparing, Playing, Preparing, Playing]", states.toString());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("com.selreria.wannaone.Audio361285",
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aPlayIntentFindsAPlaylistTheServiceHeldBefore() {
		// Setting another playlist afterwards leaves held as an earlier one only; the PLAYLIST_ID
		// extra must bring it back.
		Playlist held = roadTrip("Audio361285/held_by_the_service");
		service.setPlaylist(held);
		service.setPlaylist(playlist());
		send(service.getPlayAction(), 1);
		Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
		play.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", 2);
		play.putExtra("com.selreria.wannaone.extra.PLAYLIST_ID", held.id);
		service.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(held, service.getPlaylist());
		assertEquals("Remote One", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}

	@Test
	public void anEndedTrackFollowsRepeatAndShuffle() {
		Playlist playlist = playlist();
		service.setPlaylist(playlist);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 0);
		// 2500 ms covers one 2000 ms track end; ONE_TRACK restarts index 0, which gives a second
		// Preparing, Playing pair.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("[Preparing, Playing, Preparing, Playing]", states.toString());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat OFF, the end of track 3 stops the service.
		send(service.getPlayAction(), 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertTrue(service.isStopped());

		// ALL_TRACKS wraps from track 3 to index 0 and keeps playing.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aPlayIntentAfterADownloadLoadsItsPlaylist() throws Exception {
		Playlist saved = playlist();
		// The playlist is saved to a file, so only a PlaylistManager load can supply it.
		new Playlist.PlaylistLoader(saved).save(context, "Audio335286_playlist.json");
		Intent play = new Intent("com.selreria.wannaone.audio.action.PLAY", null, context, AudioService.class);
		play.putExtra("com.selreria.wannaone.extra.TRACK_INDEX", 2);
		play.putExtra("com.selreria.wannaone.extra.PLAYLIST_ID", saved.id);
		// The manager prefix and the load PendingIntent let the service request a playlist it does
		// not hold.
		play.putExtra("com.selreria.wannaone.extra.PLAYLIST_MANAGER_PREFIX", Audio335286_PlaylistManager.getActionPrefix());
		play.putExtra("com.selreria.wannaone.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
				Audio335286_PlaylistManager.createLoadIntent(context, "Audio335286_playlist.json"), 0));
		service.onStartCommand(play, 0, 1);
		// Nothing plays until the playlist has been loaded.
		assertFalse(service.isPlaying());

		// The service has started the load intent, and the test runs that manager synchronously.
		Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Audio335286_PlaylistManager manager = Robolectric.buildService(Audio335286_PlaylistManager.class, load).create().get();
		manager.onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(saved.id, service.getPlaylist().id);
		assertTrue(service.isPlaying());
		assertEquals("Remote One", service.getNowPlayingText());
	}

	@Test
	public void setRingtoneServiceSetsTheDefaultSound() {
		List<String> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.selreria.wannaone.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.selreria.wannaone.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				results.add(intent.getAction().replaceFirst(".*\\.", ""));
			}
		}, filter);
		Playlist playlist = playlist();
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra("com.selreria.wannaone.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0));
		intent.putExtra("com.selreria.wannaone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
		// Sets one type per pass on the same service instance, overwriting the type extra each
		// time.
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			intent.putExtra("com.selreria.wannaone.SetRingtoneService.RINGTONE_TYPE", type);
			ringtones.onHandleIntent(intent);
			// Each type must end with a default uri set.
			assertTrue(RingtoneManager.getActualDefaultRingtoneUri(context, type) != null);
		}

		// Item 3 is refused by the service, which gives the single ERROR broadcast at the end.
		intent.putExtra("com.selreria.wannaone.SetRingtoneService.AUDIO_ITEM", playlist.getItem(3));
		ringtones.onHandleIntent(intent);
		// Idling delivers the queued local broadcasts before the results are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET, ERROR]", results.toString());
	}
}
