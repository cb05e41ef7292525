/*
 * Starts the app on a 360x640dp xhdpi screen with native rendering, after CarHost.start() brings
 * up the car. It waits until the car list has filled in, prints the visible TextView texts of each
 * row, then renders the whole window into a bitmap and writes it out as a PNG.
 */
package com.soldavo.cloudcompanion;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test): launches the app's launcher activity from the manifest against the
 * stand-in car, prints the car list's rows and saves a screenshot to target/car-list.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		CarHost.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is taken from the manifest's launch intent rather than a fixed name,
		// so whichever activity the manifest marks as launcher is the one started, with that same
		// intent.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.carListView);
		// Polls until the adapter has rows and each row has a child view; reading earlier would
		// print a partial list, since getChildAt only reaches rows that already exist as views.
		CarHost.idleUntil(() -> list.getCount() > 0 && list.getChildCount() == list.getCount());

		System.out.println("car list:");
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder row = new StringBuilder("  ");
			ViewGroup item = (ViewGroup) list.getChildAt(i);
			for (int j = 0; j < item.getChildCount(); j++) {
				View child = item.getChildAt(j);
				if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
					row.append(((TextView) child).getText()).append("  ");
				}
			}
			System.out.println(row);
		}

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which setup() measured on the
		// configured screen; NATIVE graphics mode is what makes draw() produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so if the target folder is missing,
		// FileOutputStream throws instead of writing.
		try (FileOutputStream out = new FileOutputStream("target/car-list.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/car-list.png");
	}
}
