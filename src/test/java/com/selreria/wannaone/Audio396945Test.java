/*
 * Runs the shared ScreenTest suite for Audio396945, passing "Workout" and 4.
 */
package com.selreria.wannaone;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio396945Test extends ScreenTest<Audio396945> {

	public Audio396945Test() {
		super(Audio396945.class, "Workout", 4);
	}
}
