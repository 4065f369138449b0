/*
 * Runs the shared ScreenTest suite for Audio361285, passing "Road Trip" and 4.
 */
package com.selreria.wannaone;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio361285Test extends ScreenTest<Audio361285> {

	public Audio361285Test() {
		super(Audio361285.class, "Road Trip", 4);
	}
}
