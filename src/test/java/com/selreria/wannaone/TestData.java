/*
 * Test helpers: one clears the LocalBroadcastManager singleton by reflection, the other reads the
 * station port from the URI at index 3 of the Audio397005_track_files array.
 */
package com.selreria.wannaone;

import org.robolectric.RuntimeEnvironment;

import java.net.URI;

/** Where the app's data expects the stand-in station. */
final class TestData {

	private TestData() {
	}

	/**
	 * LocalBroadcastManager keeps its instance, and so the receivers of earlier tests' services,
	 * in a static field; each test starts with a new one.
	 */
	static void newBroadcastManager() {
		try {
			java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			// With the static field set to null, the next getInstance call builds a fresh manager.
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static int stationPort() {
		String stream = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio397005_track_files)[3];
		// getPort returns -1 when that URI names no port.
		return URI.create(stream).getPort();
	}
}
