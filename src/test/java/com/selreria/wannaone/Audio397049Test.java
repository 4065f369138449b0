/*
 * Runs the shared ScreenTest suite for Audio397049 with "Late Night" and 6, and adds a check that
 * a failed tag read ends in a toast.
 */
package com.selreria.wannaone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Audio397049Test extends ScreenTest<Audio397049> {

	public Audio397049Test() {
		super(Audio397049.class, "Late Night", 6);
	}

	@Test
	public void trackInfoOfAFileWithUnreadableTagsSaysSo() throws Exception {
		// The shadow retriever throws for exactly this data source, so the tag task fails on it.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
				"http://localhost:8090/media/remote_one.ogg", new HashMap<String, String>()), new RuntimeException("unreadable"));
		context(6, 2);
		// Polls up to 50 times, 50 ms apart (about 2.5 s), calling host.deliver() each time until
		// some toast appears.
		for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			host.deliver();
		}
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
