/*
 * Runs the shared ScreenTest suite for Audio335286, passing "Morning Mix" and 4.
 */
package com.selreria.wannaone;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio335286Test extends ScreenTest<Audio335286> {

	public Audio335286Test() {
		super(Audio335286.class, "Morning Mix", 4);
	}
}
