/*
 * Drives AudioCacheService directly through onStartCommand and its public methods, then runs each
 * helper IntentService it starts by hand on the test thread. A receiver records every AudioCache
 * broadcast by its last name segment. A local StationServer serves the files in stubs/media for
 * downloads. The tests cover a download with autoplay, saving and reloading the cache map, a
 * download that fails after another cache is selected, merging a screen's own cache file, and
 * cancelling a running transfer.
 */
package com.selreria.wannaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

/** AudioCacheService with its helper services, driven by the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	private static final String PREFIX = "com.selreria.wannaone.";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();
	private final List<Intent> others = new ArrayList<>();
	private StationServer server;
	private AudioCacheService cache;
	private String remote;

	@Before
	public void setUp() throws Exception {
		// Gives each test a new broadcast manager before any receiver is registered.
		TestData.newBroadcastManager();
		// Puts null under this cache name before each test; the reload test does the same, so its
		// new service has to load the map again.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		server = StationServer.start(TestData.stationPort(), new File("stubs/media"), 4);
		// The third entry of Audio335286's track files is the remote file used throughout; its
		// size is compared with stubs/media/remote_one.ogg.
		remote = context.getResources().getStringArray(R.array.Audio335286_track_files)[2];
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR", "ALREADY_IN_CACHE", "CANCELLED"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Keeps only the text after the last dot, since the greedy pattern runs to it,
				// e.g. "com.selreria.wannaone.AudioCache.broadcast.SAVED" becomes "SAVED".
				heard.add(intent.getAction().replaceFirst(".*\\.", ""));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void send(String action, String uri) {
		Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, context, AudioCacheService.class);
		intent.putExtra(PREFIX + "extra.FROM_URI", uri);
		// Calls onStartCommand directly, with flags 0 and start id 1.
		cache.onStartCommand(intent, 0, 1);
	}

	/** Runs the helper services the cache started, as their worker threads would. */
	private void runStartedServices() throws Exception {
		Intent started;
		// Drains the started services in start order; any service a run starts is picked up by the
		// same loop.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<?> type = Class.forName(started.getComponent().getClassName());
			// Only IntentServices are run, skipping SetRingtoneService and any PlaylistManager;
			// those and all other services are kept in others for the test to inspect.
			if (IntentService.class.isAssignableFrom(type) && type != SetRingtoneService.class && !type.getSimpleName().endsWith("PlaylistManager")) {
				IntentService helper = Robolectric.buildService(type.asSubclass(IntentService.class), started).create().get();
				// onHandleIntent is protected, so reflection calls it synchronously on the test
				// thread; each helper class must declare its own onHandleIntent, or
				// getDeclaredMethod throws.
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(helper, started);
			} else {
				others.add(started);
			}
			// Idling the main looper delivers the broadcasts and posted work of one helper before
			// the next helper runs.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aDownloadWithThePlayIntentCachesTheFileAndPlays() throws Exception {
		Intent play = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", 2);
		Intent download = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
		download.putExtra(PREFIX + "extra.FROM_URI", remote);
		download.putExtra(PREFIX + "extra.AUTOPLAY", true);
		// The PendingIntent wraps the PLAY intent for track 2, which must arrive as the first
		// entry of others once the download is done.
		download.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getService(context, 7, play, 0));
		cache.onStartCommand(download, 0, 1);
		runStartedServices();

		assertEquals("[DOWNLOADING, DOWNLOADED]", heard.toString());
		assertTrue(cache.isInCache(remote));
		File file = new File(cache.getFilePath(remote));
		assertEquals(new File("stubs/media/remote_one.ogg").length(), file.length());
		assertEquals(file.getPath(), cache.getFilePath(cache.getItem(remote).fileName));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(remote).state);
		assertEquals(PREFIX + "audio.action.PLAY", others.get(0).getAction());

		// A second DOWNLOAD of a cached uri only adds ALREADY_IN_CACHE, and a DOWNLOAD with no uri
		// adds nothing, as the next assertion shows.
		send("DOWNLOAD", remote);
		send("DOWNLOAD", null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE]", heard.toString());
		assertTrue("no download runs, so the service leaves the foreground", shadowOf(cache).isForegroundStopped());

		send("DELETE", remote);
		// The wait and the idle let the DELETED broadcast arrive before the checks.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("DELETED", heard.get(heard.size() - 1));
		assertFalse(file.exists());
		assertFalse(cache.isInCache(remote));
		// After deletion the item stays known but goes back to READY.
		assertEquals(CacheItem.CacheState.READY, cache.getItem(remote).state);
	}

	@Test
	public void theCacheMapIsSavedAndLoadsInANewService() throws Exception {
		cache.selectCache("audio_cache.dat");
		runStartedServices();
		cache.queueDownload(remote);
		runStartedServices();
		assertTrue(new File(context.getFilesDir(), "audio_cache.dat").exists());
		assertTrue(heard.contains("SAVED"));

		cache.onDestroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		// The new service holds no map in memory, so isInCache stays false until the started load
		// runs and broadcasts LOADED.
		next.selectCache("audio_cache.dat");
		assertFalse(next.isInCache(remote));
		runStartedServices();
		assertTrue(next.isInCache(remote));
		assertEquals("LOADED", heard.get(heard.size() - 1));
	}

	@Test
	public void aDownloadThatFailsAfterAnotherCacheIsSelectedIsDone() throws Exception {
		cache.selectCache("audio_cache.dat");
		runStartedServices();
		// With the server stopped, the queued download must fail.
		server.stop();
		cache.queueDownload(remote);
		// Switching caches before the failure is handled checks that the error still clears the
		// pending entry and leaves the foreground.
		cache.selectCache("other_cache.dat");
		runStartedServices();
		assertTrue(heard.contains("ERROR"));
		assertFalse(cache.isPendingDownload(remote));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aScreensOwnCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
		// Builds a screen's own cache map that marks the remote file as downloaded, and writes it
		// to Audio335286_cache.dat in the files folder.
		AudioCacheMap own = new AudioCacheMap(null);
		own.setPath(remote, new File(context.getFilesDir(), "own.ogg").getPath());
		own.setDownloaded(remote, true);
		File ownFile = context.getFileStreamPath("Audio335286_cache.dat");
		own.write(ownFile);
		cache.selectCache("audio_cache.dat");
		cache.mergeAndDelete("Audio335286_cache.dat");
		runStartedServices();
		// Polls up to 40 times, 50 ms apart, for the screen's own file to disappear, idling the
		// looper each time.
		for (int i = 0; i < 40 && ownFile.exists(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(cache.isInCache(remote));
		assertFalse(ownFile.exists());
		// A second merge of the file, now deleted, must start no service.
		cache.mergeAndDelete("Audio335286_cache.dat");
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void aCancelStopsARunningTransfer() throws Exception {
		// Track index 3 gives a transfer that is still running 700 ms in, when the canceller acts.
		String stream = context.getResources().getStringArray(R.array.Audio335286_track_files)[3];
		cache.queueDownload(stream);
		Intent transfer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The cancel comes from a second thread, because onHandleIntent blocks the test thread
		// until the transfer ends.
		Thread canceller = new Thread(() -> {
			try {
				Thread.sleep(700);
			} catch (InterruptedException e) {
				return;
			}
			cache.cancelDownload(stream);
			Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			// The cancel intent is handed to onStartCommand of a separate FileDownloader while the
			// first one is still inside onHandleIntent.
			new FileDownloader().onStartCommand(cancel, 0, 2);
		});
		// The item is marked DOWNLOADING by hand before the transfer starts.
		cache.setStatus(stream, CacheItem.CacheState.DOWNLOADING);
		canceller.start();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, transfer).create().get();
		downloader.onHandleIntent(transfer);
		canceller.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(stream).state);
		assertFalse(cache.isInCache(stream));
		// No .part file may remain for the cancelled uri.
		assertFalse(new File(cache.getFilePath(stream) + ".part").exists());
	}
}
