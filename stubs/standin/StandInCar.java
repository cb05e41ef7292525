// Stand-in for the camera car itself: one TCP server on car.host:car.port. A connection whose first byte is
// 0x01 is the control channel (11-byte packets in, 9-byte answers out); anything else is HTTP (video lists,
// video files, audio upload, id, password). Settings: car.host, car.port, car.id, car.battery, car.charging,
// car.media. Run it with: java -Dcar.host=127.0.0.2 standin.StandInCar
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInCar {

	private static StandInCar _car;

	private final ServerSocket _server;
	private final String _id;
	private final File _media;
	private volatile int _battery;
	private volatile boolean _charging;
	private volatile String _password;
	private volatile int _audioBytes = -1;
	private final List<byte[]> _packets = new ArrayList<byte[]>();

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	public static synchronized StandInCar start() {
		if (_car == null) {
			try {
				_car = new StandInCar();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return _car;
	}

	private StandInCar() throws IOException {
		String host = System.getProperty("car.host", "").split(",")[0].trim();
		int port = Integer.getInteger("car.port", 80);
		_id = System.getProperty("car.id", "RLC-000001");
		_battery = Integer.getInteger("car.battery", 80);
		_charging = Boolean.getBoolean("car.charging");
		String media = System.getProperty("car.media");
		_media = media != null ? new File(media) : new File(System.getProperty("java.io.tmpdir"), "car-media");
		_media.mkdirs();
		InetAddress address = host.isEmpty() ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host);
		_server = new ServerSocket(port, 50, address);
		daemon(() -> {
			try {
				while (true) {
					Socket socket = _server.accept();
					daemon(() -> serve(socket));
				}
			} catch (IOException e) {
				// server closed
			}
		});
		System.out.println("car " + _id + " listening on " + address.getHostAddress() + ":" + port + ", media " + _media);
	}

	public String password() {
		return _password;
	}

	public int audioBytes() {
		return _audioBytes;
	}

	public List<byte[]> packets() {
		synchronized (_packets) {
			return new ArrayList<byte[]>(_packets);
		}
	}

	public void setBattery(int battery) {
		_battery = battery;
	}

	public void setCharging(boolean charging) {
		_charging = charging;
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			in.mark(1);
			int first = in.read();
			in.reset();
			if (first == 1) {
				control(new DataInputStream(in), s.getOutputStream());
			} else if (first >= 0) {
				http(in, s.getOutputStream());
			}
		} catch (IOException e) {
			// the other side went away
		}
	}

	private void control(DataInputStream in, OutputStream out) throws IOException {
		while (true) {
			byte[] p = new byte[11];
			in.readFully(p);
			synchronized (_packets) {
				_packets.add(p);
			}
			int type = p[4];
			if (type == 3) {
				System.out.println("control type=3 speed left=" + p[5] + " right=" + p[6]);
			} else {
				System.out.println("control type=" + type + " left=" + p[5] + " camera=" + p[6] + " right=" + p[7] + " light=" + p[9]);
			}
			int a = 0;
			int b = 0;
			if (type == 1) {
				a = _battery;
				b = _charging ? 1 : 0;
			} else if (type == 3 || type == 4) {
				a = type == 3 ? 1 : 2;
				b = 1;
			}
			byte[] answer = { 1, 85, (byte) 0x92, 7, (byte) type, (byte) a, (byte) b, 0, 0 };
			answer[8] = (byte) (answer[3] ^ answer[4] ^ answer[5] ^ answer[6] ^ answer[7]);
			out.write(answer);
			out.flush();
		}
	}

	private void http(InputStream in, OutputStream out) throws IOException {
		String[] request = readLine(in).split(" ");
		if (request.length < 2) {
			return;
		}
		String method = request[0];
		int length = 0;
		for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
			int colon = header.indexOf(':');
			if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
				length = Integer.parseInt(header.substring(colon + 1).trim());
			}
		}
		byte[] body = in.readNBytes(length);
		System.out.println("http " + method + " " + request[1]);

		String path = request[1];
		Map<String, String> params = new HashMap<String, String>();
		int q = path.indexOf('?');
		if (q >= 0) {
			for (String pair : path.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			path = path.substring(0, q);
		}
		path = URLDecoder.decode(path, "UTF-8");

		int status = 200;
		String type = "text/plain";
		byte[] reply = "OK".getBytes(StandardCharsets.UTF_8);
		if (path.equals("/param.cgi") && "videodir".equals(params.get("group"))) {
			type = "application/json";
			reply = list(_media, true, null);
		} else if (path.equals("/param.cgi") && "file".equals(params.get("group"))) {
			type = "application/json";
			reply = list(new File(_media, params.get("folder")), false, params.get("folder"));
		} else if (path.startsWith("/link/") && new File(_media, path.substring(6)).isFile()) {
			type = "video/mp4";
			reply = Files.readAllBytes(new File(_media, path.substring(6)).toPath());
		} else if (method.equals("POST") && path.equals("/audio.input")) {
			_audioBytes = body.length;
			System.out.println("audio " + body.length + " bytes");
		} else if (path.equals("/id")) {
			reply = _id.getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/password") && params.get("value") != null && !params.get("value").isEmpty()) {
			_password = params.get("value");
			System.out.println("password set");
		} else if (path.equals("/password")) {
			status = 400;
			reply = "Bad Request".getBytes(StandardCharsets.UTF_8);
		} else {
			status = 404;
			reply = "Not Found".getBytes(StandardCharsets.UTF_8);
		}
		String head = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : status == 400 ? "Bad Request" : "Not Found") + "\r\n"
				+ "Content-Type: " + type + "\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(reply);
		out.flush();
	}

	// The folders (dirs) or the files of a folder, sorted by name, as the car's JSON list.
	private static byte[] list(File folder, boolean dirs, String name) {
		String[] names = folder.list();
		names = names == null ? new String[0] : names;
		Arrays.sort(names);
		StringBuilder json = new StringBuilder("[");
		for (String entry : names) {
			File file = new File(folder, entry);
			if (dirs ? file.isDirectory() : file.isFile()) {
				json.append(json.length() > 1 ? "," : "");
				json.append(dirs ? "{\"folder\":\"" + entry + "\"}" : "{\"folder\":\"" + name + "\",\"filename\":\"" + entry + "\"}");
			}
		}
		return json.append("]").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}
}
