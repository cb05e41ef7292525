// Stand-in for org.paintss.common.Toast (a helper library): a short Android toast, shown on the main thread.
package org.paintss.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Toast {

	public static void show(final Context context, final String text) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(() -> show(context, text));
			return;
		}
		android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
	}
}
