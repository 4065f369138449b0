/*
 * Builds each launcher activity found, hands service traffic to a Host, and renders the window
 * offscreen. After setup(), deliver() runs the started services so the screen shows their state
 * before it is measured and drawn. The decor view is laid out at a fixed pixel size, the adapter's
 * rows are printed, and the view is drawn into a bitmap. Every screen is torn down and its intents
 * delivered before the next starts, so one Host and its service instances carry over from screen
 * to screen.
 */
package com.selreria.wannaone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The start: does a launcher's part under Robolectric. It starts every MAIN/LAUNCHER activity of
 * the manifest, prints its title and rows, and draws it to target/screens/NAME.png. It is not one
 * of the tests (its name does not end in Test); the README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

	@Test
	public void startEveryScreen() throws Exception {
		Host host = new Host();
		// setPackage limits the query to this app's own activities.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(main, 0);
		File screens = new File("target/screens");
		screens.mkdirs();
		for (ResolveInfo entry : entries) {
			// Keeps the MAIN action and LAUNCHER category of the query and adds the explicit
			// class, so each activity starts with a launcher-like intent.
			Intent start = new Intent(main).setClassName(host.app, entry.activityInfo.name);
			Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, start).setup();
			host.deliver();
			Activity activity = controller.get();
			View root = activity.getWindow().getDecorView();
			// 720 × 1280 pixels equals the configured 360 × 640 dp at the 2× density of xhdpi.
			root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 720, 1280);
			System.out.println("== " + activity.getTitle() + " (" + entry.activityInfo.name + ")");
			RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
			// A screen whose list has no adapter prints no rows.
			for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
				AudioItem item = adapter.getItem(i);
				System.out.println("   " + (i + 1) + ". " + item.title + " - " + item.description);
			}
			Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			File png = new File(screens, type.getSimpleName() + ".png");
			try (OutputStream out = new FileOutputStream(png)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   screen: " + png);
			controller.pause().stop().destroy();
			// Delivers what the teardown started, so the next screen does not receive this one's
			// intents.
			host.deliver();
		}
	}
}
