/*
 * Drives the car settings screen and the playback screens reached from it under Robolectric. The
 * checks run against a car object started by CarHost and, in some playback tests, against a small
 * HTTP server on a background thread. Most tests reach settings as a user would: toSetting opens
 * the car list, connects with password pw1, starts CarActivity and taps its setting button. It
 * keeps each intent so that back can later hand a screen's result code and data to its parent.
 * Every activity built through start is recorded and destroyed after the test. Background work is
 * awaited with idleUntil, and the main looper is advanced by hand where a timeout must pass.
 */
package com.soldavo.cloudcompanion.activity;

import static com.soldavo.cloudcompanion.CarHost.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.soldavo.cloudcompanion.CarHost;
import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.AdapterList;
import com.soldavo.cloudcompanion.core.Database;
import com.soldavo.cloudcompanion.entity.CarEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInCar;

@RunWith(RobolectricTestRunner.class)
public class CarSettingActivityTest {
	/**
	 * Car object started fresh for each test; its packets() and password() show what actually
	 * reached it.
	 */
	private StandInCar _car;
	/**
	 * Host read from the car.host system property at setup; speedWithoutAnswerFails changes that
	 * property and restores it from this value.
	 */
	private String _host;
	/**
	 * Controllers of every activity built through start, kept so tearDown can destroy them.
	 */
	private final List<ActivityController<?>> _started = new ArrayList<>();
	private ConnectCarActivity _connect;
	private CarActivity _carActivity;
	/**
	 * Requests that started CarActivity, CarSettingActivity and PlayBackActivity, kept so back can
	 * deliver results as answers to those exact requests.
	 */
	private Intent _carIntent, _settingIntent, _playIntent;

	@Before
	public void setUp() throws Exception {
		_car = CarHost.start();
		_host = System.getProperty("car.host");
		// Committed synchronously so the language is stored before any activity reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit().putString("appLanguage", "en").commit();
	}

	@After
	public void tearDown() {
		// Reverse order destroys each screen before the one that launched it.
		for (int i = _started.size() - 1; i >= 0; i--) {
			_started.get(i).destroy();
		}
	}

	// wheel speed: bar and box follow each other, modify sends type 3 through CarActivity, the car's answer closes with 14
	@Test
	public void speedReachesCarAndAnswerCloses() throws Exception {
		CarSettingActivity s = toSetting();
		SeekBar l = s.findViewById(R.id.leftWheelSeekBar), r = s.findViewById(R.id.rightWheelSeekBar);
		l.setProgress(30);
		assertEquals("30", text(s, R.id.leftWheelEditText));
		((EditText) s.findViewById(R.id.rightWheelEditText)).setText("70");
		assertEquals(70, r.getProgress());
		// Packets already received are counted so only those sent after the click are searched.
		int n = _car.packets().size();
		s.findViewById(R.id.modifySpeedButton).performClick();
		// The settings screen finishes only once the car's answer has been handled.
		idleUntil(s::isFinishing);
		// Looks for a new packet with byte 4 equal to 3 and bytes 5 to 8 equal to 30, 70, 15 and
		// 35.
		assertTrue(_car.packets().subList(n, _car.packets().size()).stream()
				.anyMatch(p -> p[4] == 3 && p[5] == 30 && p[6] == 70 && p[7] == 15 && p[8] == 35));
		assertEquals(s.getString(R.string.change_car_speed_success), getTextOfLatestToast());
		assertEquals(14, shadowOf(s).getResultCode());
	}

	// wheel speed: control channel gone (playback stops the player, tunnels close) and the new tunnel finds no car, no
	// answer: failure toast after 10 s
	@Test
	public void speedWithoutAnswerFails() throws Exception {
		CarSettingActivity s = toSetting();
		// Waits for CarActivity's control socket to exist, so its closing can be observed
		// afterwards.
		idleUntil(() -> _carActivity._socket != null);
		Socket old = _carActivity._socket;
		// New connections go to an address where no car answers; the finally block restores the
		// host so later tests still connect.
		System.setProperty("car.host", "127.0.0.3");
		try {
			s.findViewById(R.id.playbackButton).performClick();
			idleUntil(old::isClosed);
			s.findViewById(R.id.modifySpeedButton).performClick();
			// A real sleep lets the background send attempt run before the main looper is advanced
			// 11 seconds, past the 10-second wait.
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		} finally {
			System.setProperty("car.host", _host);
		}
		assertEquals(s.getString(R.string.change_car_speed_fail), getTextOfLatestToast());
		assertFalse(s.isFinishing());
	}

	// password: empty refused; a new one goes to the car, the stored one is removed, 13 hands it to CarActivity
	@Test
	public void passwordChange() throws Exception {
		CarSettingActivity s = toSetting();
		// The stored password key is carpwd_ followed by the id of the car entity that opened
		// settings.
		String key = "carpwd_" + ((CarEntity) _settingIntent.getSerializableExtra("car")).id;
		assertEquals("pw1", stored(key));
		// With the password box still empty, the click is refused.
		s.findViewById(R.id.modifyButton).performClick();
		assertEquals(s.getString(R.string.car_pwd_err), getTextOfLatestToast());
		assertFalse(s.isFinishing());
		((EditText) s.findViewById(R.id.pwdEditText)).setText("t6new");
		s.findViewById(R.id.modifyButton).performClick();
		idleUntil(s::isFinishing);
		assertEquals("t6new", _car.password());
		assertNull(stored(key));
		assertEquals(13, shadowOf(s).getResultCode());
		assertEquals("t6new", shadowOf(s).getResultIntent().getStringExtra("password"));
		// Delivers the settings result to CarActivity; the next settings intent it starts must
		// carry the new password in its car entity.
		back(s, _carActivity, _settingIntent);
		_carActivity.findViewById(R.id.settingActionButton).performClick();
		assertEquals("t6new", ((CarEntity) shadowOf(_carActivity).getNextStartedActivity().getSerializableExtra("car")).password);
	}

	// playback: shown on 200, pages of two folders, a tap plays the video, download saves it with its progress
	@Test
	public void playbackPagesPlaysDownloads() throws Exception {
		CarSettingActivity s = toSetting();
		// The settings intent carries hasSDCard 200, the value that shows the playback row;
		// speedBoxRules uses 404 and sees it hidden.
		assertEquals(200, _settingIntent.getIntExtra("hasSDCard", 0));
		assertEquals(View.VISIBLE, s.findViewById(R.id.linearLayout_playBack).getVisibility());
		PlayBackActivity p = playback(s);
		ListView lv = p.findViewById(R.id.listVideo);
		// The first page holds four rows and the second two; the label reads current page over
		// total.
		idleUntil(() -> lv.getCount() == 4);
		assertEquals("1/2", text(p, R.id.textPage));
		p.findViewById(R.id.nextPage).performClick();
		idleUntil(() -> lv.getCount() == 2);
		assertEquals("2/2", text(p, R.id.textPage));
		assertEquals("20260103", path(lv, 1));
		p.findViewById(R.id.prePage).performClick();
		idleUntil(() -> lv.getCount() == 4);
		assertEquals("1/2", text(p, R.id.textPage));
		// Row 2 of the first page opens PlayVideoActivity, whose video path is built from the host
		// and the row's link path.
		lv.performItemClick(null, 2, 2);
		PlayVideoActivity v = start(PlayVideoActivity.class, shadowOf(p).getNextStartedActivity());
		assertEquals("http://" + _host + "/link/20260102/a20260102.mp4", shadowOf((VideoView) v.findViewById(R.id.showvideo)).getVideoPath());
		// Downloading row 1 must write 2048 bytes under runninglivecamera/video and set that row's
		// progress text to 100%.
		AdapterList a = download(lv, 1);
		File f = new File(Environment.getExternalStorageDirectory(), "runninglivecamera/video/b20260101.mp4");
		idleUntil(() -> f.length() == 2048 && "100%".equals(((TextView) a.getView(1, null, lv).findViewById(R.id.Video_progress)).getText().toString()));
		// a page turn while the download's progress is still on its way
		download(lv, 0);
		File g = new File(f.getParentFile(), "a20260101.mp4");
		// Polls for up to about 5 seconds until the second file is full size, then waits a little
		// more so a progress update can still be pending when the page turns.
		for (int i = 0; i < 500 && g.length() < 2048; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(200);
		p.findViewById(R.id.nextPage).performClick();
		idleUntil(() -> lv.getCount() == 2);
		// The page turn must leave the finished file intact.
		assertEquals(2048, g.length());
	}

	// playback: "downloaded" opens the downloaded list; back passes 16 up through the screens to the car list
	@Test
	public void playbackDownloadedAndBack() throws Exception {
		CarSettingActivity s = toSetting();
		PlayBackActivity p = playback(s);
		p.findViewById(R.id.downlaodedButton).performClick();
		// Only the started intent is checked; DownloadVideoActivity itself is not built.
		assertEquals(DownloadVideoActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		p.findViewById(R.id.headerBackButton).performClick();
		// Each back hands the child's result to its parent; each parent is then expected to finish
		// in turn, up to ConnectCarActivity.
		back(p, s, _playIntent);
		assertTrue(s.isFinishing());
		back(s, _carActivity, _settingIntent);
		assertTrue(_carActivity.isFinishing());
		back(_carActivity, _connect, _carIntent);
		assertTrue(_connect.isFinishing());
	}

	// boxes clamp to 0..100, an emptied box gives 0, bar and box keep following each other (also after a clamp);
	// no playback without 200
	@Test
	public void speedBoxRules() {
		// Built directly from a car entity and hasSDCard 404, without the car list.
		CarSettingActivity s = start(CarSettingActivity.class, new Intent()
				.putExtra("car", new CarEntity("RLC-000001", _host, "car", false, false)).putExtra("hasSDCard", 404));
		assertEquals(View.GONE, s.findViewById(R.id.linearLayout_playBack).getVisibility());
		SeekBar l = s.findViewById(R.id.leftWheelSeekBar);
		EditText e = s.findViewById(R.id.leftWheelEditText);
		// Each pair is the typed text and the text expected afterwards: 150 becomes 100, -5
		// becomes 0, and an empty box stays empty while the bar goes to 0.
		String[][] cases = { { "150", "100" }, { "-5", "0" }, { "40", "40" }, { "", "" } };
		for (String[] c : cases) {
			e.setText(c[0]);
			assertEquals(c[1], e.getText().toString());
			assertEquals(c[1].isEmpty() ? 0 : Integer.parseInt(c[1]), l.getProgress());
			// Moving the bar after each case checks the box still follows it after a clamp has
			// rewritten the text.
			l.setProgress(30);
			assertEquals("30", e.getText().toString());
		}
		l.setProgress(60);
		assertEquals("60", e.getText().toString());
		e.setText("25");
		assertEquals(25, l.getProgress());
		l.setProgress(80);
		assertEquals("80", e.getText().toString());
	}

	// 5 folders make 3 pages, the last with one folder, paging stops at both ends; a failed listing only closes the dialog,
	// and so does an empty one
	@Test
	public void pagingAndFailedListing() throws Exception {
		// The folder listing answers folders 0 to 4, and each folder= query returns one file, so
		// each folder gives one row whose path is the folder name.
		PlayBackActivity p = playbackAt(serve(q -> q.contains("folder=")
				? "[{\"folder\":\"" + q.substring(q.indexOf("folder=") + 7) + "\",\"filename\":\"v.mp4\"}]"
				: "[{\"folder\":\"0\"},{\"folder\":\"1\"},{\"folder\":\"2\"},{\"folder\":\"3\"},{\"folder\":\"4\"}]"));
		ListView lv = p.findViewById(R.id.listVideo);
		// Each step gives the button to press (n next, p previous, empty none), then the expected
		// label, row count and last row's path. Page 3 holds only folder 4, and extra presses at
		// either end change nothing.
		String[][] steps = { { "", "1/3", "2", "1" }, { "n", "2/3", "2", "3" }, { "n", "3/3", "1", "4" }, { "n", "3/3", "1", "4" },
				{ "p", "2/3", "2", "3" }, { "p", "1/3", "2", "1" }, { "p", "1/3", "2", "1" } };
		for (String[] st : steps) {
			if (!st[0].isEmpty()) {
				p.findViewById(st[0].equals("n") ? R.id.nextPage : R.id.prePage).performClick();
			}
			idleUntil(() -> lv.getCount() == Integer.parseInt(st[2]));
			assertEquals(st[1], text(p, R.id.textPage));
			assertEquals(st[3], path(lv, lv.getCount() - 1));
		}
		// Port 1 on the host gives a failed listing; the progress dialog must still close and the
		// list stay empty.
		PlayBackActivity f = playbackAt(_host + ":1");
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, ((ListView) f.findViewById(R.id.listVideo)).getCount());
		playbackAt(serve(q -> "[]"));
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	// a listed file name with "../" is not written outside the video folder, a plain one is
	@Test
	public void downloadStaysInVideoFolder() throws Exception {
		// Paths starting with /link answer the five-byte body video; the listing has one folder d
		// holding ../x.mp4 and y.mp4.
		PlayBackActivity p = playbackAt(serve(q -> q.startsWith("/link") ? "video" : q.contains("folder=")
				? "[{\"folder\":\"d\",\"filename\":\"../x.mp4\"},{\"folder\":\"d\",\"filename\":\"y.mp4\"}]" : "[{\"folder\":\"d\"}]"));
		ListView lv = p.findViewById(R.id.listVideo);
		idleUntil(() -> lv.getCount() == 2);
		download(lv, 0);
		download(lv, 1);
		File dir = new File(Environment.getExternalStorageDirectory(), "runninglivecamera");
		// Waits for the plain file to be complete, then gives the other download time before
		// checking that no x.mp4 appeared in runninglivecamera.
		idleUntil(() -> new File(dir, "video/y.mp4").length() == 5);
		Thread.sleep(300);
		assertFalse(new File(dir, "x.mp4").exists());
	}

	/**
	 * Stores _connect, _carIntent, _carActivity and _settingIntent on the way, for later back
	 * calls.
	 */
	private CarSettingActivity toSetting() throws Exception {
		CarListActivity list = Robolectric.buildActivity(CarListActivity.class).setup().get();
		ListView lv = list.findViewById(R.id.carListView);
		// Waits until the car list holds more than one row before tapping row 0.
		idleUntil(() -> lv.getCount() > 1);
		lv.performItemClick(null, 0, 0);
		_connect = start(ConnectCarActivity.class, shadowOf(list).getNextStartedActivity());
		((EditText) _connect.findViewById(R.id.connectPwdEditText)).setText("pw1");
		_connect.findViewById(R.id.connectOkButton).performClick();
		// Connecting is asynchronous; peek waits without consuming the intent that the next get
		// takes.
		idleUntil(() -> shadowOf(_connect).peekNextStartedActivity() != null);
		_carIntent = shadowOf(_connect).getNextStartedActivity();
		_carActivity = start(CarActivity.class, _carIntent);
		View b = _carActivity.findViewById(R.id.settingActionButton);
		// The click is made only after the setting button has become enabled.
		idleUntil(b::isEnabled);
		b.performClick();
		_settingIntent = shadowOf(_carActivity).getNextStartedActivity();
		return start(CarSettingActivity.class, _settingIntent);
	}

	private PlayBackActivity playback(CarSettingActivity s) {
		s.findViewById(R.id.playbackButton).performClick();
		_playIntent = shadowOf(s).getNextStartedActivity();
		return start(PlayBackActivity.class, _playIntent);
	}

	/**
	 * Opens PlayBackActivity directly with an ip extra, which may include a port, and password pw,
	 * bypassing the car screens.
	 */
	private PlayBackActivity playbackAt(String ip) {
		return start(PlayBackActivity.class, new Intent().putExtra("ip", ip).putExtra("psk", "pw"));
	}

	/**
	 * Builds and sets up the activity from the intent and records its controller for teardown.
	 */
	private <T extends Activity> T start(Class<T> c, Intent i) {
		ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
		_started.add(ac);
		return ac.get();
	}

	/**
	 * Hands from's result code and data to to, as the answer to request.
	 */
	private static void back(Activity from, Activity to, Intent request) {
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/**
	 * Clicks the download button in a freshly built view for row i; the adapter is returned so
	 * progress can be read from later views.
	 */
	private static AdapterList download(ListView lv, int i) {
		AdapterList a = (AdapterList) lv.getAdapter();
		a.getView(i, null, lv).findViewById(R.id.Video_download).performClick();
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String path(ListView lv, int i) {
		return ((Map<?, ?>) lv.getItemAtPosition(i)).get("path").toString();
	}

	/**
	 * Opens a separate Database on the application context, reads one key and closes it again.
	 */
	private String stored(String key) {
		Database db = new Database(RuntimeEnvironment.getApplication());
		String v = db.get(key);
		db.close();
		return v;
	}

	/**
	 * Serves HTTP on a free port of the test host and returns host:port in the form the ip extra
	 * takes.
	 */
	private String serve(Function<String, String> answer) throws Exception {
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName(_host));
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket c = ss.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
					// Keeps the second space-separated token of the request line, the path with
					// its query, as the key for answer.
					String q = in.readLine().split(" ")[1];
					// Reads headers up to the blank line and ignores them.
					while (!in.readLine().isEmpty()) {
					}
					byte[] b = answer.apply(q).getBytes();
					OutputStream out = c.getOutputStream();
					// Each reply has a Content-Length body and closes its connection; an error on
					// one connection is dropped and the loop accepts the next.
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes());
					out.write(b);
				} catch (Exception e) {
				}
			}
		});
		// A daemon thread, so the endless accept loop does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return _host + ":" + ss.getLocalPort();
	}
}
