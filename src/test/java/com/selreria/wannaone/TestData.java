package com.selreria.wannaone;

import org.robolectric.RuntimeEnvironment;

import java.net.URI;

/** Where the app's data expects the stand-in station. */
final class TestData {

	private TestData() {
	}

	static int stationPort() {
		String stream = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio397005_track_files)[3];
		return URI.create(stream).getPort();
	}
}
