// Stand-in for com.nabto.api.RemoteTunnel (the remote-access service): a tunnel binds 127.0.0.1:localPort
// and forwards each connection to the car, the first address in the system property car.host, at remotePort.
package com.nabto.api;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class RemoteTunnel {

	public interface OnResultListener {
		void onResult(int tunnel, String result);
	}

	private volatile OnResultListener _listener;
	private final List<Closeable> _closeables = new ArrayList<Closeable>();

	public RemoteTunnel(Context context) {
	}

	public void setOnResultListener(OnResultListener listener) {
		_listener = listener;
	}

	public void openTunnel(final int tunnel, final int localPort, final int remotePort, String deviceId) {
		Thread thread = new Thread(() -> {
			String hosts = System.getProperty("car.host", "");
			ServerSocket server = null;
			if (!hosts.trim().isEmpty()) {
				try {
					server = new ServerSocket(localPort, 50, InetAddress.getByName("127.0.0.1"));
					keep(server);
				} catch (IOException e) {
					server = null;
				}
			}
			// Callers set the listener right after openTunnel.
			while (_listener == null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
			_listener.onResult(tunnel, server == null ? "FAILED" : "OK");
			String car = hosts.split(",")[0].trim();
			try {
				while (server != null) {
					Socket local = server.accept();
					keep(local);
					try {
						Socket remote = new Socket(car, remotePort);
						keep(remote);
						pump(local, remote);
						pump(remote, local);
					} catch (IOException e) {
						local.close();
					}
				}
			} catch (IOException e) {
				// closed
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public void close() {
		synchronized (_closeables) {
			for (Closeable closeable : _closeables) {
				close(closeable);
			}
			_closeables.clear();
		}
	}

	private void keep(Closeable closeable) {
		synchronized (_closeables) {
			_closeables.add(closeable);
		}
	}

	private static void close(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}

	// Copies one direction; when it ends, both sockets are closed.
	private static void pump(final Socket from, final Socket to) {
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[8192];
			try {
				InputStream in = from.getInputStream();
				OutputStream out = to.getOutputStream();
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} catch (IOException e) {
			}
			close(from);
			close(to);
		});
		thread.setDaemon(true);
		thread.start();
	}
}
