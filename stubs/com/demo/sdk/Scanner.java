// Stand-in for com.demo.sdk.Scanner (the camera module's SDK): asks each address in the system property
// car.host for its id over HTTP and reports those that answer.
package com.demo.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Scanner {

	public interface OnScanOverListener {
		void onResult(Map<InetAddress, String> data, InetAddress inetAddress);
	}

	private OnScanOverListener _listener;

	public Scanner(Context context) {
	}

	public void setOnScanOverListener(OnScanOverListener listener) {
		_listener = listener;
	}

	public void scanAll() {
		new Thread(() -> {
			final Map<InetAddress, String> data = new HashMap<InetAddress, String>();
			for (String host : System.getProperty("car.host", "").split(",")) {
				host = host.trim();
				if (host.isEmpty()) {
					continue;
				}
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + "/id").openConnection();
					connection.setConnectTimeout(1000);
					connection.setReadTimeout(1000);
					if (connection.getResponseCode() == 200) {
						String id = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
						data.put(InetAddress.getByName(host), id);
					}
					connection.disconnect();
				} catch (Exception e) {
					// no car there
				}
			}
			new Handler(Looper.getMainLooper()).post(() -> {
				if (_listener != null) {
					_listener.onResult(data, null);
				}
			});
		}).start();
	}
}
