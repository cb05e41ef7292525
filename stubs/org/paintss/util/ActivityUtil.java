// Stand-in for org.paintss.util.ActivityUtil (a helper library): locks or releases the screen orientation.
package org.paintss.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

public class ActivityUtil {

	public static void lockScreenOrientation(Activity activity, boolean lock) {
		activity.setRequestedOrientation(lock ? getScreenOrientation(activity) : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	public static int getScreenOrientation(Context context) {
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		// The device is naturally portrait when its height is the long side at rotation 0.
		boolean naturalPortrait = turned ? metrics.widthPixels > metrics.heightPixels : metrics.heightPixels > metrics.widthPixels;
		switch (rotation) {
		case Surface.ROTATION_90:
			return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		case Surface.ROTATION_180:
			return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		case Surface.ROTATION_270:
			return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		default:
			return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
	}
}
