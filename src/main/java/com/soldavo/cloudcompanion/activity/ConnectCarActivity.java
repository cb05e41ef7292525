/*
 * Runs a connect sequence on the main thread. onCreate reads the car extra and either shows the
 * password form or calls connect at once. connect fills the car's ports and type, configures the
 * app-wide module, and opens one RemoteTunnel per needed channel. Each tunnel's answer is posted
 * back to onTunnelResult, which counts down _tunnelsWaiting and either aborts or launches
 * CarActivity. The tunnels stay in _tunnels while CarActivity runs above this screen, and are
 * closed when this screen is destroyed.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.demo.sdk.Module;
import com.nabto.api.RemoteTunnel;
import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.core.App;
import com.soldavo.cloudcompanion.core.Database;
import com.soldavo.cloudcompanion.entity.CarEntity;

import java.util.ArrayList;

import org.paintss.common.Toast;

/**
 * Between the car list and CarActivity: gets the car's password (stored under "carpwd_" + id, else
 * asked here), saves the car under "car_" + id, sets up the module and opens the tunnels, then
 * starts CarActivity and finishes when it returns. Tunnel 2 carries the control channel (car port
 * 80) for every car; a remote car also gets tunnel 1 for the video (car port 554).
 */
public class ConnectCarActivity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy, so self() returns the live instance or null when
	 * none exists.
	 */
	private static ConnectCarActivity _self;

	private CarEntity _carEntity;
	private TextView _headerTextView;
	private LinearLayout _pwdLayout;
	private EditText _pwdEditText;
	private Button _okButton;
	private Handler _mainHandler;
	/**
	 * Every tunnel opened by openTunnel, kept so closeTunnels can close them on failure or on
	 * destroy.
	 */
	private ArrayList<RemoteTunnel> _tunnels = new ArrayList<RemoteTunnel>();
	/**
	 * Number of tunnel answers still needed before CarActivity starts: 1 for a local car, 2 for a
	 * remote one.
	 */
	private int _tunnelsWaiting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		_self = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect_car);
		_mainHandler = new Handler(getMainLooper());
		// The caller must supply the "car" extra; CarListView does so for every row that has an
		// id.
		_carEntity = (CarEntity) getIntent().getExtras().getSerializable("car");

		_headerTextView = (TextView) findViewById(R.id.headerTextView);
		_pwdLayout = (LinearLayout) findViewById(R.id.pwdLayout);
		_pwdEditText = (EditText) findViewById(R.id.connectPwdEditText);
		_okButton = (Button) findViewById(R.id.connectOkButton);
		_headerTextView.setText(_carEntity.name + " (" + _carEntity.ip + ")");

		_okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = _pwdEditText.getText().toString();
				// An empty password is rejected, as in CarSettingActivity.
				if (password.matches("")) {
					Toast.show(getApplicationContext(), getString(R.string.car_pwd_err));
					return;
				}
				Database db = new Database(getApplicationContext());
				// The password is saved before connecting, so the next visit to this car skips the
				// form even if this attempt fails.
				db.put("carpwd_" + _carEntity.id, password);
				db.close();
				connect(password);
			}
		});

		Database db = new Database(getApplicationContext());
		String password = db.get("carpwd_" + _carEntity.id);
		db.close();
		// No saved password means the form stays visible and connect waits for the OK button.
		if (password == null) {
			_pwdLayout.setVisibility(View.VISIBLE);
		} else {
			connect(password);
		}
	}

	private void connect(String password) {
		_pwdLayout.setVisibility(View.GONE);
		_carEntity.password = password;

		Module module = ((App) getApplication()).getModule();
		module.setPassword(password);
		// genPort gives a local port in 5000..65530, e.g. 5000 + (int)(0.5 * 60531) = 35265.
		_carEntity.controlPort = genPort();
		if (!_carEntity.remote) {
			_carEntity.type = 0;
			_carEntity.playPort = 554;
			// A local car is reached directly: the module talks to the car's own ip on port 80,
			// and video uses port 554 there.
			module.setModuleIp(_carEntity.ip);
			module.setControllerPort(80);
			_tunnelsWaiting = 1;
		} else {
			_carEntity.type = 1;
			_carEntity.playPort = genPort();
			module.setModuleIp("127.0.0.1");
			module.setControllerPort(_carEntity.controlPort);
			// Set before any tunnel opens. Answers are posted to the main thread, so none is
			// counted before connect returns.
			_tunnelsWaiting = 2;
			openTunnel(1, _carEntity.playPort, 554);
		}
		openTunnel(2, _carEntity.controlPort, 80);

		Database db = new Database(getApplicationContext());
		// The entity is stored with the generated ports, type and password, replacing any earlier
		// record for this id.
		db.putJson("car_" + _carEntity.id, _carEntity);
		db.close();
	}

	private void openTunnel(int tunnel, int localPort, int remotePort) {
		RemoteTunnel remoteTunnel = new RemoteTunnel(getApplicationContext());
		_tunnels.add(remoteTunnel);
		remoteTunnel.openTunnel(tunnel, localPort, remotePort, _carEntity.id);
		// The callback may arrive on another thread; posting to _mainHandler keeps onTunnelResult,
		// _tunnelsWaiting and the UI on the main thread.
		remoteTunnel.setOnResultListener(new RemoteTunnel.OnResultListener() {
			@Override
			public void onResult(int serverPort, final String result) {
				_mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onTunnelResult(result);
					}
				});
			}
		});
	}

	/**
	 * The first failure ends the screen; CarActivity starts once every tunnel has answered "OK".
	 */
	private void onTunnelResult(String result) {
		// After a failure has finished the screen, later answers from the other tunnel are
		// ignored, so only one error toast appears.
		if (isFinishing()) {
			return;
		}
		if (!result.equals("OK")) {
			Toast.show(getApplicationContext(), getString(R.string.connect_car_err) + ": " + result);
			closeTunnels();
			finish();
			return;
		}
		_tunnelsWaiting--;
		if (_tunnelsWaiting == 0) {
			Intent intent = new Intent(ConnectCarActivity.this, CarActivity.class);
			intent.putExtra("car", _carEntity);
			// startActivityForResult keeps this activity, and so its tunnels, alive until
			// CarActivity returns.
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from CarActivity, whatever the code, ends this screen, which then closes the
		// tunnels in onDestroy.
		finish();
	}

	@Override
	protected void onDestroy() {
		closeTunnels();
		_self = null;
		super.onDestroy();
	}

	public static ConnectCarActivity self() {
		return _self;
	}

	public void closeTunnels() {
		for (RemoteTunnel remoteTunnel : _tunnels) {
			remoteTunnel.close();
		}
		// Clearing makes a second call, e.g. a failure followed by onDestroy, close nothing twice.
		_tunnels.clear();
	}

	final int genPort() {
		return 5000 + (int) (Math.random() * 60531);
	}
}
