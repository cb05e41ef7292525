/*
 * Builds param.cgi list URLs for the car's ip and sends them as authenticated POSTs on a fresh
 * thread per call. Every outcome, success or failure, is wrapped in a Response and handed to the
 * single listener on the main thread. The listener tells folder-list answers from file-list
 * answers by Response.type, because both calls share it.
 */
package com.soldavo.cloudcompanion.activity;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Asks the car at ip for its video folders (type 16) and a folder's videos (type 17). Each request
 * runs on its own thread and the answer comes back on the main thread.
 */
public class Lx520 {

	/**
	 * type echoes the request code (16 folders, 17 files); statusCode is the HTTP status and body
	 * is the whole response text.
	 */
	public static class Response {
		public int statusCode;
		public int type;
		public String body;
	}

	public static interface OnResultListener {
		public void onResult(Response result);
	}

	private String _ip;
	private String _psk;
	private OnResultListener _onResultListener;
	/**
	 * Bound to the main looper at construction, so delivery reaches the main thread whichever
	 * thread created this object.
	 */
	private Handler _mainHandler = new Handler(Looper.getMainLooper());

	public Lx520(String ip, String psk) {
		_ip = ip;
		_psk = psk;
	}

	/**
	 * The listener is read on the main thread at delivery time, so replacing it redirects answers
	 * still pending; null drops them.
	 */
	public void setOnResultListener(OnResultListener listener) {
		_onResultListener = listener;
	}

	public void Get_Video_Folder_List() {
		request("http://" + _ip + "/param.cgi?action=list&group=videodir&fmt=link&pipe=0&type=0", 16);
	}

	public void Get_Video_List(String folder) {
		request("http://" + _ip + "/param.cgi?action=list&group=file&fmt=link&pipe=0&type=0&folder=" + folder, 17);
	}

	/**
	 * A failed request answers with status code 0 and a null body.
	 */
	private void request(final String url, final int type) {
		// Each call gets its own thread, so concurrent requests may answer in any order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Response response = new Response();
				response.type = type;
				try {
					HttpPost httpPost = new HttpPost(url);

					DefaultHttpClient httpClient = new DefaultHttpClient();
					// basic认证
					BasicCredentialsProvider bcp = new BasicCredentialsProvider();
					// The user name admin and the psk are offered for any host and realm that asks
					// for basic authentication.
					bcp.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("admin", _psk));
					httpClient.setCredentialsProvider(bcp);

					HttpResponse httpResponse = httpClient.execute(httpPost);
					StringBuilder builder = new StringBuilder();
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							httpResponse.getEntity().getContent()));
					// readLine strips line breaks, so body holds the lines joined with no
					// separator.
					String s = reader.readLine();
					while (s != null) {
						builder.append(s);
						s = reader.readLine();
					}
					response.body = builder.toString();
					// Set after the body, so an exception anywhere earlier leaves statusCode at 0.
					response.statusCode = httpResponse.getStatusLine().getStatusCode();
				} catch (Exception ex) {
				}
				// Posted after the catch as well, so a failed request still produces one answer.
				_mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (_onResultListener != null) {
							_onResultListener.onResult(response);
						}
					}
				});
			}
		}).start();
	}
}
