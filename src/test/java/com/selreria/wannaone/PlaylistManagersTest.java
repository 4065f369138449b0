/*
 * Tests the ten playlist managers by building each IntentService through its class name and
 * calling its handler directly, one action at a time. Manager reads the static action prefix by
 * reflection and derives the extra-key prefix from it. It registers a local receiver for the five
 * broadcast kinds and reaches the static current playlist through whichever getter and setter
 * match by name. handle() runs the intent on the test thread and then idles the main looper, where
 * local broadcasts are delivered. It returns the last broadcast, which carries the result status.
 * Each test starts a fresh broadcast manager and station; the ones that stop the station rely on
 * the port being free.
 */
package com.selreria.wannaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

/** Each of the ten PlaylistManagers, sent its intents as a screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * The numbers of the AudioNNN classes; each names the class Audio + number + _PlaylistManager.
	 */
	private static final String[] MANAGERS = {"335286", "335446", "356697", "361285", "396905", "396945",
			"397005", "397017", "397049", "397051"};
	private StationServer server;

	@Before
	public void startServer() throws Exception {
		TestData.newBroadcastManager();
		server = StationServer.start(TestData.stationPort(), new File("stubs/media"), 4);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static class Manager {
		final Class<?> type;
		final IntentService service;
		final String prefix;
		final String extra;
		/**
		 * Filled by the receiver and cleared at the start of every handle().
		 */
		final List<Intent> received = new ArrayList<>();

		Manager(String number) throws Exception {
			type = Class.forName("com.selreria.wannaone.Audio" + number + "_PlaylistManager");
			Method getPrefix = type.getDeclaredMethod("getActionPrefix");
			getPrefix.setAccessible(true);
			// Invoked with a null target, so getActionPrefix must be static.
			prefix = (String) getPrefix.invoke(null);
			// Drops the first "Audio", digits and dot, then adds "extra.". For example, a prefix
			// "Audio1.list." gives "list.extra.".
			extra = prefix.replaceFirst("Audio\\d+\\.", "") + "extra.";
			service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
			IntentFilter filter = new IntentFilter();
			for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(prefix + "broadcast." + b);
			}
			// A filter rejects any intent that carries a category the filter lacks, so this lets
			// broadcasts with the default category through.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					received.add(intent);
				}
			}, filter);
		}

		Playlist current() throws Exception {
			for (Method m : type.getDeclaredMethods()) {
				// Takes the first static, parameterless method whose name starts with get and ends
				// with Playlist.
				if (m.getName().startsWith("get") && m.getName().endsWith("Playlist") && m.getParameterTypes().length == 0) {
					m.setAccessible(true);
					return (Playlist) m.invoke(null);
				}
			}
			throw new AssertionError("no playlist getter");
		}

		void setCurrent(Playlist playlist) throws Exception {
			for (Method m : type.getDeclaredMethods()) {
				// Needs exactly one Playlist parameter; invoked statically as well.
				if (m.getName().startsWith("set") && m.getName().endsWith("Playlist") && m.getParameterTypes().length == 1
						&& m.getParameterTypes()[0] == Playlist.class) {
					m.setAccessible(true);
					m.invoke(null, playlist);
					return;
				}
			}
			throw new AssertionError("no playlist setter");
		}

		Intent intent(String action, String fileName) {
			// An explicit intent, addressed to the manager class.
			Intent intent = new Intent(prefix + "action." + action, null, service, type);
			intent.putExtra(extra + "FILENAME", fileName);
			return intent;
		}

		/** Handles the intent as the worker thread would, and returns the last broadcast. */
		Intent handle(Intent intent) throws Exception {
			received.clear();
			Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, intent);
			// Local broadcasts reach the receiver only when the main looper runs, so without this
			// received would stay empty.
			shadowOf(Looper.getMainLooper()).idle();
			return received.isEmpty() ? null : received.get(received.size() - 1);
		}

		Intent expand(String fileName) throws Exception {
			Intent expand = intent("EXPAND", fileName);
			// Every manager gets the Audio397005 arrays, which PlaylistTest shows are expandable.
			expand.putExtra(extra + "FILES_RES_ID", R.array.Audio397005_track_files);
			expand.putExtra(extra + "TITLES_RES_ID", R.array.Audio397005_track_titles);
			expand.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio397005_track_descriptions);
			expand.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio397005_track_types);
			// Saving after expanding makes PLAYLIST_EXPANDED the first broadcast and
			// PLAYLIST_SAVED the last.
			expand.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
			return handle(expand);
		}

		String broadcast(Intent intent) {
			// Strips prefix plus "broadcast." to leave only the broadcast name.
			return intent.getAction().substring(prefix.length() + "broadcast.".length());
		}
	}

	private static Playlist template(String number) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		// The template's folder derives from this id; the loaded playlist later reports "Audio" +
		// number.
		builder.id = "Audio" + number + "/playlist";
		builder.ownerClassName = "com.selreria.wannaone.Audio" + number;
		return builder.build();
	}

	@Test
	public void eachManagerExpandsSavesAndLoads() throws Exception {
		for (String number : MANAGERS) {
			Manager manager = new Manager(number);
			String file = "Audio" + number + "_playlist.json";
			manager.setCurrent(template(number));

			manager.expand(file);
			assertEquals(number, "PLAYLIST_SAVED", manager.broadcast(manager.received.get(manager.received.size() - 1)));
			assertEquals(number, "PLAYLIST_EXPANDED", manager.broadcast(manager.received.get(0)));
			Playlist expanded = manager.current();
			// Expanding yields 6 items, and the one at index 4 has its title from the local
			// station.
			assertEquals(number, 6, expanded.size());
			assertEquals(number, "remote one", expanded.getItem(4).title);
			assertEquals(number, "Audio" + number + "/playlist", expanded.id);

			Intent load = manager.intent("LOAD", file);
			// A maximum age of 86400000 ms; a freshly saved file is well within it.
			load.putExtra(manager.extra + "MAX_AGE_MILLISECS", 86400000L);
			// Clearing the current playlist first proves the LOAD rebuilds it from the file.
			manager.setCurrent(null);
			assertEquals(number, "PLAYLIST_LOADED", manager.broadcast(manager.handle(load)));
			Playlist loaded = manager.current();
			assertEquals(number, expanded.getUri(5), loaded.getUri(5));
			assertEquals(number, "Audio" + number, loaded.folder);
			// Checks by identity that the loaded playlist is the one AudioService finds under its
			// id.
			assertTrue(number, AudioService.findPlaylist(loaded.id) == loaded);
		}
	}

	@Test
	public void aStaleOrMissingFileDoesNotLoad() throws Exception {
		for (String number : MANAGERS) {
			Manager manager = new Manager(number);
			String file = "Audio" + number + "_stale.json";
			manager.setCurrent(template(number));
			manager.handle(manager.intent("SAVE", file));
			File saved = new File(manager.service.getFilesDir(), file);
			String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
			// Rewrites the saved time to 1000, which is far older than the maximum age allowed.
			Files.write(saved.toPath(), json.replaceFirst("\"saved\":\\d+", "\"saved\":1000").getBytes(StandardCharsets.UTF_8));

			Intent load = manager.intent("LOAD", file);
			load.putExtra(manager.extra + "MAX_AGE_MILLISECS", 86400000L);
			Intent stale = manager.handle(load);
			assertEquals(number, "PLAYLIST_NOT_LOADED", manager.broadcast(stale));
			assertEquals(number, "STALE", stale.getStringExtra(manager.extra + "STATUS"));

			// A LOAD for a file that was never saved reports NOT_FOUND; this one carries no
			// maximum age.
			Intent missing = manager.handle(manager.intent("LOAD", "Audio" + number + "_none.json"));
			assertEquals(number, "NOT_FOUND", missing.getStringExtra(manager.extra + "STATUS"));
		}
	}

	@Test
	public void aCancelDuringTheExpansionYieldsNoPlaylist() throws Exception {
		// Frees the station port so the silent socket below can bind it.
		server.stop();
		for (String number : MANAGERS) {
			Manager manager = new Manager(number);
			Playlist template = template(number);
			manager.setCurrent(template);
			// A station that accepts the playlist request and never answers; the CANCEL comes then.
			try (ServerSocket silent = new ServerSocket(TestData.stationPort(), 50, InetAddress.getByName("localhost"))) {
				Thread canceller = new Thread(() -> {
					// accept() returns only once the expansion has connected. That makes the
					// CANCEL arrive while onHandleIntent is still blocked on the test thread.
					try (Socket request = silent.accept()) {
						manager.service.onStartCommand(manager.intent("CANCEL", null), 0, 1);
						// Keeps the request's socket open a while after the cancel, so the
						// expansion is still waiting when the cancel lands.
						Thread.sleep(200);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				});
				canceller.start();
				Intent result = manager.expand("Audio" + number + "_cancelled.json");
				canceller.join();
				assertEquals(number, "CANCELLED_EXPANDING", result.getStringExtra(manager.extra + "STATUS"));
				// Identity check: a cancelled expansion leaves the template in place.
				assertTrue(number, manager.current() == template);
			}
		}
	}

	@Test
	public void aServerThatIsDownFailsTheExpansion() throws Exception {
		server.stop();
		try {
			Manager manager = new Manager("397005");
			manager.setCurrent(template("397005"));
			Intent result = manager.expand("Audio397005_down.json");
			assertEquals("ERROR_EXPANDING", result.getStringExtra(manager.extra + "STATUS"));
			// A failed expansion writes no file, even though saving was asked for.
			assertFalse(new File(manager.service.getFilesDir(), "Audio397005_down.json").exists());
		} finally {
			// Restarted so that stopServer has a running station to stop.
			server = StationServer.start(TestData.stationPort(), new File("stubs/media"), 4);
		}
	}
}
