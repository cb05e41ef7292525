/*
 * Fetches the URL with a GET on a new thread and streams the body to filePath in 8 KB chunks.
 * Progress and outcome go to the caller's Handler as messages, in the order start, percent
 * updates, then done or failed.
 */
package com.soldavo.cloudcompanion.component;

import android.os.Handler;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Downloads a video from the car into a file on its own thread. Handler messages: 4097 start,
 * 4100 + position with the percent (Integer in obj) when it changes, 4098 done, 4099 failed.
 */
public class Mp4Download {

	public static void downloadMp4ToFile(final String url, final String filePath, final Handler handler,
			final int position) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Sent before connecting, so every later failure is still preceded by a start
				// message.
				handler.sendEmptyMessage(4097);
				try {
					HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
					// Any status other than 200 fails before the file is opened.
					if (response.getStatusLine().getStatusCode() != 200) {
						handler.sendEmptyMessage(4099);
						return;
					}
					HttpEntity entity = response.getEntity();
					long total = entity.getContentLength();
					InputStream in = entity.getContent();
					FileOutputStream out = new FileOutputStream(filePath);
					byte[] buf = new byte[8192];
					long done = 0;
					int last = -1;
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						done += n;
						// Without a known length, getContentLength returns a negative value, and
						// every chunk gives 0. For example, with total = 16384, reading 8192 gives
						// 50.
						int percent = total > 0 ? (int) (done * 100 / total) : 0;
						// Only changes are sent, so at most one message per percent value is sent.
						if (percent != last) {
							last = percent;
							// what = 4100 + position, with position ≥ 0, never collides with
							// 4097..4099, and tells the handler which row to update.
							handler.sendMessage(handler.obtainMessage(4100 + position, percent));
						}
					}
					out.close();
					in.close();
					// Guarantees a closing 100 when the length was unknown or the last chunk left
					// the percent short.
					if (last != 100) {
						handler.sendMessage(handler.obtainMessage(4100 + position, 100));
					}
					handler.sendEmptyMessage(4098);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(4099);
				}
			}
		}).start();
	}
}
