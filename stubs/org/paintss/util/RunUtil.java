// Stand-in for org.paintss.util.RunUtil (a helper library): runs a task on the main thread after a delay.
package org.paintss.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class RunUtil {

	public static void delayRun(Runnable task, long delay, TimeUnit unit) {
		new Handler(Looper.getMainLooper()).postDelayed(task, unit.toMillis(delay));
	}
}
