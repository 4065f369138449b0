/*
 * Runs the shared ScreenTest suite for Audio397005, passing "Station Picks" and 6.
 */
package com.selreria.wannaone;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio397005Test extends ScreenTest<Audio397005> {

	public Audio397005Test() {
		super(Audio397005.class, "Station Picks", 6);
	}
}
