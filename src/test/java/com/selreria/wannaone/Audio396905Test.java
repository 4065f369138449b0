/*
 * Runs the shared ScreenTest suite for Audio396905, passing "Evening Chill" and 4.
 */
package com.selreria.wannaone;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio396905Test extends ScreenTest<Audio396905> {

	public Audio396905Test() {
		super(Audio396905.class, "Evening Chill", 4);
	}
}
