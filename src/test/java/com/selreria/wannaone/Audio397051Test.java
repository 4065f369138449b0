/*
 * Runs the shared ScreenTest checks on Audio397051 under Robolectric, without an emulator.
 */
package com.selreria.wannaone;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio397051Test extends ScreenTest<Audio397051> {

	public Audio397051Test() {
		// Hands the base test the screen class, a label and a number.
		super(Audio397051.class, "Weekend Radio", 6);
	}
}
