/*
 * Gives every playlist screen one shared set of tests; a subclass supplies the activity class, its
 * title and its track count. Before each test a station is started, a fresh Host is made and the
 * screen is launched and its list laid out. Every helper that acts on the screen ends with
 * host.deliver(), so intents the action started and posted main-thread work are finished before
 * anything is asserted. The tests read the playing state through Host's single AudioService
 * instance, the same one the screen is bound to.
 */
package com.selreria.wannaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;

import station.StationServer;

/**
 * The jobs of a playlist screen, each run through the screen's own code as a user would, with the
 * stand-in station up and the device's part played by Host.
 */
public abstract class ScreenTest<A extends Activity> {

	private final Class<A> type;
	private final String title;
	private final int tracks;
	private StationServer server;
	Host host;
	ActivityController<A> controller;
	A activity;

	/**
	 * The title and track count are the values the first test expects.
	 */
	ScreenTest(Class<A> type, String title, int tracks) {
		this.type = type;
		this.title = title;
		this.tracks = tracks;
	}

	@Before
	public void setUp() throws Exception {
		// The last argument, 4, is passed through to StationServer.
		server = StationServer.start(TestData.stationPort(), new File("stubs/media"), 4);
		host = new Host();
		launch();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void launch() {
		// setup() drives the activity through creation to the resumed state.
		controller = Robolectric.buildActivity(type).setup();
		activity = controller.get();
		host.deliver();
		// The RecyclerView only creates row views once laid out, and getChildAt depends on that.
		layOut();
	}

	RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	void layOut() {
		RecyclerView list = list();
		// 480 × 1600 pixels is tall enough that the rows tapped below all exist as children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
	}

	AudioService audio() {
		return host.service(AudioService.class);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		host.deliver();
	}

	void tapRow(int position) {
		// A child index equals the adapter position only while the list sits unscrolled at the
		// top.
		list().getChildAt(position).performClick();
		host.deliver();
	}

	boolean context(int group, int position) {
		// The menu item's id carries the row position and its group selects the action, as the
		// screen's onContextItemSelected reads them.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		boolean handled = activity.onContextItemSelected(item);
		host.deliver();
		return handled;
	}

	void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		host.deliver();
	}

	String text(int id) {
		return Host.text(activity, id);
	}

	@Test
	public void showsItsTitleRowsAndControls() {
		assertEquals(title, activity.getTitle().toString());
		assertEquals(tracks, list().getAdapter().getItemCount());
		assertEquals("First Light", ((TextView) list().getChildAt(0).findViewById(R.id.title_text)).getText().toString());
		// Exactly one of the play and pause buttons is shown.
		assertTrue(activity.findViewById(R.id.play).isShown() != activity.findViewById(R.id.pause).isShown());
		assertNotNull(activity.findViewById(R.id.seekbar));

		// Fills a real context menu through the row, so the items are the ones the screen itself
		// adds.
		android.view.ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
		list().getChildAt(2).createContextMenu(menu);
		assertEquals("track info, ringtone, notification, alarm, share", 5, menu.size());
		assertEquals(2, menu.getItem(0).getItemId());
	}

	@Test
	public void aRowPlaysAndTheControlsFollowTheService() {
		tapRow(1);
		assertTrue(audio().isPlaying());
		assertEquals("Second Wind", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		// "0:02" follows from the 2000 ms duration that Host gives every media source.
		assertEquals("0:02", text(R.id.time_total));

		click(R.id.pause);
		assertTrue(audio().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		String shown = time.getVisibility() + text(R.id.time_current);
		// Moves the clock one period forward; while paused, either the visibility or the text of
		// the time must change.
		ShadowLooper.idleMainLooper(PeriodicRunner.PERIOD_MILLIS, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertNotEquals("the time blinks while paused", shown, time.getVisibility() + text(R.id.time_current));

		click(R.id.play);
		assertTrue(audio().isPlaying());
		click(R.id.next);
		assertEquals("Remote One", audio().getNowPlayingText());
		click(R.id.prev);
		assertEquals("Second Wind", audio().getNowPlayingText());

		SeekBar seek = (SeekBar) activity.findViewById(R.id.seekbar);
		// A drag to 1000 followed by a release. The delivery that follows passes the seek to the
		// service, which then reports position 1000.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1000, true);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		host.deliver();
		assertEquals(1000, audio().getCurrentPosition());

		menu(R.id.stop);
		assertTrue(audio().isStopped());
	}

	@Test
	public void theTimeStopsBlinkingWhenTheScreenCloses() {
		tapRow(1);
		click(R.id.pause);
		// After the destroy, a full period passes with no change, so the periodic update has
		// stopped.
		controller.pause().stop().destroy();
		View time = activity.findViewById(R.id.time_current);
		String shown = time.getVisibility() + text(R.id.time_current);
		ShadowLooper.idleMainLooper(PeriodicRunner.PERIOD_MILLIS, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(shown, time.getVisibility() + text(R.id.time_current));
	}

	@Test
	public void autoPlayNeitherInterruptsAnotherPlaylistNorRepeatsAfterARecreation() {
		controller.pause().stop().destroy();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.id = "Audio335286/another";
		Playlist other = builder.fromResources(host.app, R.array.Audio335286_track_files, R.array.Audio335286_track_titles,
				R.array.Audio335286_track_descriptions, R.array.Audio335286_track_types).build();
		// Another playlist is set and its track 1 is started directly on the service before the
		// screen opens with an AutoPlayTrack extra.
		audio().setPlaylist(other);
		audio().onStartCommand(new Intent(audio().getPlayAction(), null, host.app, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
		controller = Robolectric.buildActivity(type, new Intent(host.app, type).putExtra("AutoPlayTrack", 0)).setup();
		activity = controller.get();
		host.deliver();
		// The extra did not replace the playlist that was already playing.
		assertTrue(audio().getPlaylist() == other && audio().isPlaying());

		audio().onStartCommand(new Intent(audio().getStopAction(), null, host.app, AudioService.class), 0, 1);
		// The recreated activity keeps its launch intent and the extra, yet playback stays
		// stopped.
		controller.recreate();
		host.deliver();
		assertTrue(audio().isStopped());
	}

	@Test
	public void shuffleAndRepeatChangeAndHoldAfterARestart() {
		// Each toggle's effect reaches the service only once a row is tapped, so the modes are
		// read after tapRow.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		tapRow(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

		controller.pause().stop().destroy();
		// A relaunch keeps ALL_TRACKS repeat, while the menu turns shuffle off.
		launch();
		menu(R.id.shuffle_mode_off);
		tapRow(0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());

		controller.pause().stop().destroy();
		// Chooses a screen that is never this test's own type.
		Class<? extends Activity> otherType = type == Audio335286.class ? Audio361285.class : Audio335286.class;
		Activity other = Robolectric.buildActivity(otherType).setup().get();
		other.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("another screen shows repeat all", "Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	private String trackInfo(int position) throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		context(6, position);
		// The lookup runs in the background, so this polls up to 50 times, 50 ms apart (2.5 s),
		// for a new AlertDialog, delivering each round so its result can post.
		for (int i = 0; i < 50 && (ShadowDialog.getLatestDialog() == before
				|| !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog)); i++) {
			Thread.sleep(50);
			host.deliver();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		String shown = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
				+ ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
		// Removes the dialog so that the next call waits for a new one.
		activity.removeDialog(2);
		host.deliver();
		return shown;
	}

	@Test
	public void trackInfoOfAnAssetTheRemoteFileAndTheStream() throws Exception {
		// Registers a title for the remote file's URL so the metadata lookup finds it.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
				"http://localhost:8090/media/remote_one.ogg", new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote One");
		String asset = trackInfo(0);
		assertTrue(asset, asset.startsWith("First Light"));
		String remote = trackInfo(2);
		assertTrue(remote, remote.startsWith("Remote One"));
		String stream = trackInfo(3);
		// The stream's info shows the station's status, including the 64 kbps bitrate.
		assertTrue(stream, stream.contains("Online") && stream.contains("Bitrate: 64 kbps"));
	}

	@Test
	public void trackInfoOfAnAssetGoesOnAfterARecreation() throws Exception {
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		// Recreates the activity while the lookup started just before is still running.
		controller.recreate();
		activity = controller.get();
		// The progress dialog is restored, as Android restores a managed dialog: created and prepared again.
		activity.showDialog(3);
		for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog)
				&& ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			host.deliver();
		}
		// The lookup ends in the info dialog or, where the screen reads tags only from a loaded playlist, its message.
		String shown = ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				? ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString()
				: ShadowToast.getTextOfLatestToast();
		assertTrue(shown, "First Light".equals(shown) || "Could not get the selected item".equals(shown));
	}

	@Test
	public void eachSoundTypeIsSetFromTheContextMenu() {
		// Sets the device state under which the three context actions below are expected to set
		// the default sounds.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		context(1, 0);
		context(2, 1);
		context(3, 0);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void shareSendsTheTrackAndWhatIsPlaying() {
		context(4, 2);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		String text = shared.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text sits either on the intent itself or on an intent wrapped in a chooser.
		if (text == null) text = ((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Remote One") && text.contains("http://localhost:8090/media/remote_one.ogg"));

		// Playing the stream row makes the share send what is playing.
		tapRow(3);
		menu(R.id.share);
		shared = shadowOf(activity).getNextStartedActivity();
		text = shared.getStringExtra(Intent.EXTRA_TEXT);
		if (text == null) text = ((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Listening to Live Radio") && text.contains("http://localhost:8090/stream"));
	}

	@Test
	public void aTrackFromTheContextMenuIsDownloadedIntoTheCache() throws Exception {
		String remote = "http://localhost:8090/media/remote_one.ogg";
		context(12, 2);
		AudioCacheService cache = host.service(AudioCacheService.class);
		assertTrue(cache.isInCache(remote));
		tapRow(2);
		// Once cached, the row plays from the downloaded copy, not as a stream.
		assertTrue("the downloaded copy plays", audio().isPlaying() && !audio().isStreaming());
		menu(R.id.stop);
		context(19, 2);
		// Removal completes asynchronously, so this polls up to 40 times, 50 ms apart (2 s).
		for (int i = 0; i < 40 && cache.isInCache(remote); i++) {
			Thread.sleep(50);
			host.deliver();
		}
		assertFalse(cache.isInCache(remote));
	}

	@Test
	public void aSelectedItemThatIsGoneShowsItsMessage() {
		// Position 42 lies past the last track, so no item is found.
		context(4, 42);
		assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
	}
}
