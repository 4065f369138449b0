package com.selreria.wannaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class Audio335286Test {

	private StationServer server;
	private Host host;

	@Before
	public void setUp() throws Exception {
		server = StationServer.start(TestData.stationPort(), new File("stubs/media"), 4);
		host = new Host();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void showsItsPlaylistAndPlaysARow() {
		ActivityController<Audio335286> controller = Robolectric.buildActivity(Audio335286.class).setup();
		Audio335286 activity = controller.get();
		host.deliver();
		assertEquals("Morning Mix", activity.getTitle().toString());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("First Light", Host.text(activity, R.id.title_text));

		list.getChildAt(1).performClick();
		host.deliver();
		AudioService audio = host.service(AudioService.class);
		assertTrue(audio.isPlaying());
		assertEquals("Second Wind", Host.text(activity, R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}
}
