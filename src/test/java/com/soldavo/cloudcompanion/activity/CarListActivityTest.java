/*
 * Walks the car list, the password screen and the opening of CarActivity against the car that
 * CarHost.start() serves. The scan result is steered through the car.host system property, and
 * saved cars are seeded in Database. Every activity opened through open() is collected in _open
 * and torn down after the test, and car.host is put back. Rows are read as CarEntity items, and
 * drive() treats a new packet at the car as proof that control works.
 */
package com.soldavo.cloudcompanion.activity;

import static com.soldavo.cloudcompanion.CarHost.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.demo.sdk.Enums;
import com.demo.sdk.Module;
import com.soldavo.cloudcompanion.CarHost;
import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.core.App;
import com.soldavo.cloudcompanion.core.Database;
import com.soldavo.cloudcompanion.entity.CarEntity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCar;

@RunWith(RobolectricTestRunner.class)
public class CarListActivityTest {
	private StandInCar _car;
	/**
	 * _id comes from the car.id property, with RLC-000001 as the default; _host is read in setUp
	 * because several tests overwrite car.host.
	 */
	private String _host, _id = System.getProperty("car.id", "RLC-000001");
	private List<ActivityController<?>> _open = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		_car = CarHost.start();
		_host = System.getProperty("car.host");
	}

	@After
	public void tearDown() {
		System.setProperty("car.host", _host);
		for (ActivityController<?> c : _open) {
			c.pause().stop().destroy();
		}
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		_open.add(c);
		return c.get();
	}

	private ListView list(int rows) throws Exception {
		ListView lv = open(CarListActivity.class, null).findViewById(R.id.carListView);
		// Waits until the adapter count and the laid-out child views both equal rows, so row views
		// exist before any tap.
		idleUntil(() -> lv.getCount() == rows && lv.getChildCount() == rows);
		return lv;
	}

	private CarEntity row(ListView lv, int i) {
		return (CarEntity) lv.getItemAtPosition(i);
	}

	private ConnectCarActivity tap(ListView lv, int i) {
		// The list's next started intent is what the tap launched, and it opens the connect
		// screen.
		shadowOf(lv).performItemClick(i);
		return open(ConnectCarActivity.class, shadowOf((Activity) lv.getContext()).getNextStartedActivity());
	}

	private CarActivity drive(ConnectCarActivity c) throws Exception {
		// Peeking leaves the intent in place for the getNextStartedActivity below.
		idleUntil(() -> shadowOf(c).peekNextStartedActivity() != null);
		int n = _car.packets().size();
		CarActivity a = open(CarActivity.class, shadowOf(c).getNextStartedActivity());
		// The packet count is taken before CarActivity opens, so only a packet it sends satisfies
		// the wait.
		idleUntil(() -> _car.packets().size() > n);
		return a;
	}

	private void save(String id, String ip) {
		Database db = new Database(RuntimeEnvironment.getApplication());
		db.putJson("car_" + id, new CarEntity(id, ip, CarEntity.getCarNameFromId(id), false, false));
		// A stored password means the connect screen skips asking, as the second tap in
		// tapAsksPasswordOnceAndOpensCar shows.
		db.put("carpwd_" + id, "pw");
		db.close();
	}

	private String db(String key) {
		Database db = new Database(RuntimeEnvironment.getApplication());
		String v = db.get(key);
		db.close();
		return v;
	}

	private void ok(Activity a, String pwd) {
		((EditText) a.findViewById(R.id.connectPwdEditText)).setText(pwd);
		a.findViewById(R.id.connectOkButton).performClick();
		// Runs the main-looper work that the OK click posted, before the test checks toasts or
		// storage.
		shadowOf(a.getMainLooper()).idle();
	}

	// the list shows the scanned car and "add car"; refresh rescans, the tip shows when none is found
	@Test
	public void listShowsScannedCarAndRefreshRescans() throws Exception {
		ListView lv = list(2);
		Activity a = (Activity) lv.getContext();
		assertEquals(_id, row(lv, 0).id);
		assertEquals(_host, row(lv, 0).ip);
		assertFalse(row(lv, 0).remote);
		assertNull(row(lv, 1).id);
		assertEquals(a.getString(R.string.add_car), row(lv, 1).name);
		assertEquals(View.GONE, a.findViewById(R.id.tipView).getVisibility());
		// An address where no car answers, so the rescan finds nothing and only the add-car row is
		// left.
		System.setProperty("car.host", "127.0.0.99");
		a.findViewById(R.id.refreshButton).performClick();
		assertFalse(a.findViewById(R.id.refreshButton).isEnabled());
		idleUntil(() -> lv.getCount() == 1);
		assertNull(row(lv, 0).id);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tipView).getVisibility());
		assertTrue(a.findViewById(R.id.refreshButton).isEnabled());
	}

	// a resume while the scan's dialog shows (e.g. back from the background) leaves no dialog behind
	@Test
	public void resumeDuringScanLeavesNoDialog() throws Exception {
		// Nothing ever calls accept, so connections wait in the backlog and the scan stays busy
		// with its dialog up while pause and resume run.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			System.setProperty("car.host", "127.0.0.1:" + silent.getLocalPort());
			ActivityController<CarListActivity> c = Robolectric.buildActivity(CarListActivity.class).setup();
			_open.add(c);
			c.pause().resume();
			idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		}
	}

	// the language toggle switches en/jp, stores it, the list and other screens follow
	@Test
	public void languageToggleSwitchesAndIsStored() throws Exception {
		ListView lv = list(2);
		Activity a = (Activity) lv.getContext();
		TextView header = a.findViewById(R.id.headerTextView);
		// No appLanguage is stored here, so the screen starts in Japanese; each toggle click flips
		// the language and stores it.
		assertEquals("車を選択", header.getText().toString());
		a.findViewById(R.id.imageBtn_changeLanguage).performClick();
		assertEquals("en", a.getSharedPreferences("data", Context.MODE_PRIVATE).getString("appLanguage", null));
		assertEquals("Choose a car", header.getText().toString());
		idleUntil(() -> row(lv, lv.getCount() - 1).name.startsWith("Add a car"));
		a.findViewById(R.id.imageBtn_changeLanguage).performClick();
		assertEquals("jp", a.getSharedPreferences("data", Context.MODE_PRIVATE).getString("appLanguage", null));
		assertEquals("車を選択", header.getText().toString());
		idleUntil(() -> row(lv, lv.getCount() - 1).name.startsWith("車を追加"));
		a.findViewById(R.id.imageBtn_changeLanguage).performClick();
		a.findViewById(R.id.helpButton).performClick();
		// The stored en wins over the ja locale qualifier on a screen opened afterwards.
		RuntimeEnvironment.setQualifiers("ja");
		Activity s = open(SettingActivity.class, shadowOf(a).getNextStartedActivity());
		assertEquals("Choose a car", s.getString(R.string.choose_car));
	}

	// a tap asks the password once, stores it and the car, and CarActivity's control reaches the car
	@Test
	public void tapAsksPasswordOnceAndOpensCar() throws Exception {
		ListView lv = list(2);
		ConnectCarActivity c = tap(lv, 0);
		assertEquals(View.VISIBLE, c.findViewById(R.id.pwdLayout).getVisibility());
		ok(c, "secret");
		assertEquals("secret", db("carpwd_" + _id));
		assertTrue(db("car_" + _id).contains(_host));
		CarActivity car = drive(c);
		// A scanned car is opened as type 0; the second tap finds the stored password and hides
		// the field.
		assertEquals(0, ((CarEntity) car.getIntent().getSerializableExtra("car")).type);
		c = tap(list(2), 0);
		assertEquals(View.GONE, c.findViewById(R.id.pwdLayout).getVisibility());
		drive(c);
	}

	// a saved car the scan misses is listed as remote and connects through the tunnels
	@Test
	public void savedCarNotScannedConnectsRemote() throws Exception {
		save(_id, _host);
		System.setProperty("car.host", "127.0.0.99");
		ListView lv = list(2);
		assertEquals(_id, row(lv, 0).id);
		// A saved car that the scan missed is listed as remote, at the loopback address of its
		// tunnel.
		assertEquals("127.0.0.1", row(lv, 0).ip);
		assertTrue(row(lv, 0).remote);
		System.setProperty("car.host", _host);
		CarEntity e = (CarEntity) drive(tap(lv, 0)).getIntent().getSerializableExtra("car");
		Module m = ((App) RuntimeEnvironment.getApplication()).getModule();
		assertEquals(1, e.type);
		assertEquals("127.0.0.1", m.getModuleIp());
		// Type 1, with the module pointed at the tunnel's loopback address and control port.
		assertEquals(e.controlPort, m.getControllerPort());
	}

	// back from CarActivity stops the player, closes the tunnels and returns to the list
	@Test
	public void backStopsPlayerClosesTunnelsAndReturns() throws Exception {
		save(_id, _host);
		ConnectCarActivity c = tap(list(2), 0);
		CarActivity car = drive(c);
		int port = ((CarEntity) car.getIntent().getSerializableExtra("car")).controlPort;
		// One connection to the tunnel's control port before back; after back the same port must
		// refuse connections.
		new Socket("127.0.0.1", port).close();
		car.onBackPressed();
		shadowOf(car.getMainLooper()).idle();
		assertTrue(car.isFinishing());
		assertEquals(Enums.State.IDLE, ((App) car.getApplication()).getModule().getPlayer().getState());
		// a closed listening socket can take a connection until its accepting thread wakes, so wait for the refusal
		idleUntil(() -> {
			try {
				new Socket("127.0.0.1", port).close();
				return false;
			} catch (IOException e) {
				return true;
			}
		});
		assertFalse(c.isFinishing());
		// A cancelled result from CarActivity finishes the connect screen as well.
		shadowOf(c).receiveResult(car.getIntent(), Activity.RESULT_CANCELED, null);
		assertTrue(c.isFinishing());
	}

	// saved and scanned cars merge by id; "add car" only when the Wi-Fi gateway is no listed car
	@Test
	public void mergesSavedAndScannedCars() throws Exception {
		save(_id, "10.0.0.9");
		save("RLC-000777", "10.0.0.8");
		ListView lv = list(3);
		for (int i = 0; i < 2; i++) {
			CarEntity e = row(lv, i);
			assertEquals(e.id.equals(_id) ? _host : "127.0.0.1", e.ip);
			assertEquals(!e.id.equals(_id), e.remote);
		}
		assertNull(row(lv, 2).id);
		assertEquals(View.GONE, ((Activity) lv.getContext()).findViewById(R.id.tipView).getVisibility());
		DhcpInfo d = new DhcpInfo();
		byte[] b = InetAddress.getByName(_host).getAddress();
		d.gateway = (b[0] & 255) | (b[1] & 255) << 8 | (b[2] & 255) << 16 | (b[3] & 255) << 24;
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(d);
		((Activity) lv.getContext()).findViewById(R.id.refreshButton).performClick();
		// With the gateway being a listed car, the rescan drops the add-car row, leaving two car
		// rows.
		idleUntil(() -> lv.getCount() == 2);
		assertNotNull(row(lv, 1).id);
	}

	// an empty password is refused; a failed tunnel shows connect_car_err and ends the screen
	@Test
	public void emptyPasswordAndFailedTunnel() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ConnectCarActivity.class)
				.putExtra("car", new CarEntity(_id, _host, "x", false, false));
		ConnectCarActivity c = open(ConnectCarActivity.class, i);
		ok(c, "");
		assertEquals(c.getString(R.string.car_pwd_err), ShadowToast.getTextOfLatestToast());
		// An empty password is neither stored nor closes the field.
		assertNull(db("carpwd_" + _id));
		assertEquals(View.VISIBLE, c.findViewById(R.id.pwdLayout).getVisibility());
		// With car.host cleared, opening the tunnel fails, so the screen finishes with the error
		// toast and starts no activity.
		System.clearProperty("car.host");
		ok(c, "pw");
		idleUntil(c::isFinishing);
		assertEquals(c.getString(R.string.connect_car_err) + ": FAILED", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(c).getNextStartedActivity());
	}
}
