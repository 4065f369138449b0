package com.selreria.wannaone;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio397049Test extends ScreenTest<Audio397049> {

	public Audio397049Test() {
		super(Audio397049.class, "Late Night", 6);
	}
}
