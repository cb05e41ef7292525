// Stand-in for com.demo.sdk.Controller (the camera module's SDK): sends a new password to the car over HTTP.
package com.demo.sdk;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Controller {

	public interface OnResultListener {
		void onResult(Enums.Action action, boolean result);
	}

	private final Module _module;
	private OnResultListener _listener;

	Controller(Module module) {
		_module = module;
	}

	public void setOnResultListener(OnResultListener listener) {
		_listener = listener;
	}

	public void updatePassword(final String password) {
		new Thread(() -> {
			boolean result;
			try {
				URL url = new URL("http://" + _module.getModuleIp() + ":" + _module.getControllerPort()
						+ "/password?value=" + URLEncoder.encode(password, "UTF-8"));
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				result = connection.getResponseCode() == 200;
				connection.disconnect();
			} catch (Exception e) {
				result = false;
			}
			final boolean ok = result;
			new Handler(Looper.getMainLooper()).post(() -> {
				if (_listener != null) {
					_listener.onResult(Enums.Action.UPDATE_PASSWORD, ok);
				}
			});
		}).start();
	}
}
