/*
 * Runs each info task against a real local station or against Robolectric's metadata retriever,
 * and records every listener callback in the order it arrives. Successes add a TrackMetadata to
 * heard and failures add the Integer code, so one list shows both the outcome and the order. The
 * run helper waits for the background work and then flushes the main looper, where the callbacks
 * land. A station started by a test is stopped after it, so the next test finds the port free.
 */
package com.selreria.wannaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest {

	/**
	 * Holds TrackMetadata values and Integer error codes mixed together. Null entries come from
	 * onInfoAvailable being called with null.
	 */
	private final List<Object> heard = new ArrayList<>();
	private final InfoTask.Listener listener = new InfoTask.Listener() {
		@Override
		public void onInfoAvailable(TrackMetadata metadata) {
			heard.add(metadata);
		}

		@Override
		public void onError(String url, int code) {
			heard.add(code);
		}
	};
	private StationServer server;

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	/**
	 * get() blocks until the background work ends. The main looper must then be idled, because the
	 * listener is called from there and heard would otherwise stay empty.
	 */
	private <P> void run(InfoTask<P> task, P[] input) throws Exception {
		task.execute(input);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String stream() {
		// Index 3 of the Audio335286 track files; PlaylistTest shows that entry is the live
		// stream.
		return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio335286_track_files)[3];
	}

	@Test
	public void streamStatusComesFromTheStationsStatusPage() throws Exception {
		// The last argument, 5, comes back as maxListeners in the status asserted below.
		server = StationServer.start(TestData.stationPort(), new File("stubs/media"), 5);
		// Both connections stay open and are read once while the task runs, so the status page
		// reports 2 current listeners and a peak of 2.
		try (InputStream first = new URL(stream()).openStream(); InputStream second = new URL(stream()).openStream()) {
			first.read();
			second.read();
			run(new StreamInfoTask(listener), new String[] {stream()});
		}
		TrackMetadata status = (TrackMetadata) heard.get(0);
		assertEquals(1, heard.size());
		assertEquals(2, status.currentListeners);
		assertEquals(1, status.status);
		assertEquals(2, status.peakListeners);
		assertEquals(5, status.maxListeners);
		assertEquals(1, status.uniqueListeners);
		assertEquals(64, status.bitrate);
		assertEquals("remote one", status.getSongTitle());
	}

	@Test
	public void aStationThatIsDownOrAPageThatIsNoStatusFails() throws Exception {
		// No station is running yet, so this first run fails to connect.
		run(new StreamInfoTask(listener), new String[] {stream()});
		// A plain HTML page on the station's port, so the second run reaches a server whose page
		// carries no status.
		HttpServer web = HttpServer.create(new InetSocketAddress("localhost", TestData.stationPort()), 0);
		web.createContext("/", exchange -> {
			byte[] page = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		web.start();
		try {
			run(new StreamInfoTask(listener), new String[] {stream()});
		} finally {
			web.stop(0);
		}
		// Each failure adds two entries: the code from onError, then null from onInfoAvailable.
		// That makes -1, null for the station that is down and -3, null for the page without a
		// status.
		assertEquals(-1, heard.get(0));
		assertNull(heard.get(1));
		assertEquals(-3, heard.get(2));
		assertNull(heard.get(3));
	}

	@Test
	public void tagsOfAnAssetAndOfARemoteFile() throws Exception {
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio335286/first_light.ogg");
		// The retriever only answers for a registered source, so the key must be built from the
		// same descriptor, offset and length the task hands it.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "First Light");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Placeholders");
		run(new AssetInfoTask(listener), new AssetFileDescriptor[] {asset});

		String remote = "http://localhost:8090/media/remote_one.ogg";
		// A URL source is keyed with its header map, here empty, and must match how the task sets
		// the retriever.
		DataSource url = DataSource.toDataSource(remote, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Tones");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		run(new LocalInfoTask(listener), new String[] {remote});

		TrackMetadata assetTags = (TrackMetadata) heard.get(0);
		assertEquals("First Light", assetTags.title);
		assertEquals("The Placeholders", assetTags.artist);
		TrackMetadata remoteTags = (TrackMetadata) heard.get(1);
		assertEquals("Remote Tones", remoteTags.album);
		assertEquals("2026", remoteTags.year);
	}

	@Test
	public void aCancelledTaskCallsNothingBack() throws Exception {
		StreamInfoTask task = new StreamInfoTask(listener);
		task.execute(new String[] {stream()});
		// Cancelled right after execute, before the task can finish.
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		// Gives the background thread time to end. The second idle flushes anything it posted, so
		// the empty check also covers late callbacks.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard.isEmpty());
	}
}
