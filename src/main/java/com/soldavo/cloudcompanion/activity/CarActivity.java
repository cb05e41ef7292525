/*
 * Drives a remote car from an Android screen: it shows the car's video through the SDK Player held
 * by the App's module, turns touch, joystick, D-pad, gamepad and tilt input into shared fields,
 * and streams those fields to the car over a local TCP socket. A sender thread builds an 11-byte
 * control packet every 300 ms from the direction, camera tilt, light, recharge and speed-change
 * fields, while a receiver thread parses 9-byte replies into battery level, charging state and
 * speed-change acknowledgements. Photos, recordings, push-to-talk, stream switching and a VR view
 * are driven from the same activity, and child activities report back through result codes or
 * through Handlers stored in App. initView needs _carEntity to be set first, and
 * onConfigurationChanged runs it again.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.demo.sdk.DisplayView;
import com.demo.sdk.Enums;
import com.demo.sdk.Enums.Pipe;
import com.demo.sdk.Enums.State;
import com.demo.sdk.Enums.Transport;
import com.demo.sdk.Player;
import com.demo.sdk.Player.OnRecordStateChangedListener;
import com.demo.sdk.Player.OnStateChangedListener;
import com.demo.sdk.Player.OnVideoReceivedListener;
import com.nabto.api.RemoteTunnel;
import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.ActionButtonView;
import com.soldavo.cloudcompanion.component.BatteryView;
import com.soldavo.cloudcompanion.component.DirectionControlView;
import com.soldavo.cloudcompanion.component.HeaderButtonView;
import com.soldavo.cloudcompanion.component.JoystickView;
import com.soldavo.cloudcompanion.component.RecordView;
import com.soldavo.cloudcompanion.core.App;
import com.soldavo.cloudcompanion.core.RecordAudio;
import com.soldavo.cloudcompanion.entity.CarEntity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.paintss.common.Toast;
import org.paintss.util.ActivityUtil;
import org.paintss.util.SystemUtil;

/**
 * 小车操作Activity
 * 
 */
public class CarActivity extends Activity implements SensorEventListener {

	/**
	 * Bound to the main looper; worker threads use it to post record-view updates, and speed
	 * changes use it for their 10 s timeouts and result callbacks.
	 */
	private Handler _mainHandler;
	/**
	 * Static handle returned by self(); set in onCreate and cleared in onDestroy.
	 */
	private static CarActivity _self;

	/**
	 * Static, so every instance sees the same recording state; set by the player's record callback
	 * and re-read from the player in initView.
	 */
	private static boolean _recording = false;
	/**
	 * Start of the current recording in ms since the epoch; UpdateRecordViewRunnable subtracts it
	 * from the current time to show the elapsed time.
	 */
	private static long _beginRecordTime;
	/**
	 * Full .mp4 path shown in the toast when recording ends; built from the same directory and
	 * millisecond name that are passed to the player.
	 */
	private static String _recordFilename;

	/**
	 * Direction code read by SocketRunnable on every tick: 0 stops, 3 and 7 are what D-pad up and
	 * down set, 5 and 1 left and right, and 2, 4, 6, 8 are the diagonals the sender labels
	 * right-front, left-front, left-back and right-back.
	 */
	private int _directionMessage = 0;
	private int _lightMessage = 0; // 1 灯已开, 0 灯已灭
	/**
	 * Camera tilt, sent as byte 6 of each default packet: 1 while camera-up is held, 2 while
	 * camera-down is held, 0 otherwise.
	 */
	private int _cameraRollMessage = 0;

	private File _storagePath = Environment.getExternalStorageDirectory();
	/**
	 * Directory for photos and recordings; each photo write creates it with mkdirs first.
	 */
	private File _projectPath = new File(_storagePath.getPath()
			+ "/runninglivecamera");

	private LinearLayout _carView;
	private ActionButtonView _lockActionButton;
	private ActionButtonView _settingActionButton;
	private ActionButtonView _lightActionButton;
	private ActionButtonView _gravityActionButton;
	private ActionButtonView _cameraPhotographActionButton;
	private ActionButtonView _cameraShootingActionButton;
	private ActionButtonView _cameraUpActionButton;
	private ActionButtonView _cameraDownActionButton;
	private ImageView _ivAudioView;
	private BatteryView _batteryView;
	protected JoystickView _joystickView;
	private HeaderButtonView _headerChangeCarButton;
	private ActionButtonView _changeCarActionButton;
	private TextView _headerTextView;
	private ProgressBar _videoProgressBar;
	private DirectionControlView _directionControlView;
	private RecordView _recordView;
	protected ImageButton _btnLeft;
	protected ImageButton _btnRight;
	protected ImageButton _btnFront;
	protected ImageButton _btnBottom;
	private DisplayView _displayView;

	private ActionButtonView _voiceButton;
	private TextView _voiceTextView;
	private com.demo.sdk.Module _module;
	private Player _player;
	private int _type;
	private Pipe _pipe;

	private CarEntity _carEntity;
	private String _carName;
	private String _carId;
	private String _password;

	private MediaPlayer _photoMediaPlayer;
	private MediaPlayer _beginRecordMediaPlayer;
	private MediaPlayer _endRecordMediaPlayer;

	private SensorManager _sensorManager;
	private AudioManager _audioManager;
	/**
	 * Local end of the control tunnel. The reconnect thread in SocketRunnable replaces it, and
	 * both worker threads read it through this field on every pass, so they pick up the new
	 * socket.
	 */
	Socket _socket;
	private int _maxVolume;
	/**
	 * Output stream of _socket; replaced together with it on reconnect.
	 */
	DataOutputStream dataStream;
	private TimerTask reChargeTask;
	private Timer reChargeTimer;

	/**
	 * Local port the control socket connects to; initView overwrites the 80 with the car entity's
	 * port, and later runs or reconnects overwrite it with genPort.
	 */
	private int _controlPort = 80;

	/**
	 * Ids for the three-argument onCreateDialog: the first lists recording date folders, the
	 * second the files in one folder.
	 */
	private static final int VIDEO_DATE_FOLDER_DIALOG = 1;
	private static final int VIDEO_FOLDER_DIALOG = 2;

	/**
	 * Sender and current receiver; initView starts each only while its field is null, so
	 * re-running initView after rotation does not start second copies.
	 */
	private SocketRunnable _socketRunnable;
	private SocketReceiveRunnable _socketReceiveRunnable;

	/******************** 修改小车马达速度调用的值 ********************************/
	private boolean _changeWheelSpeed = false;
	/**
	 * Wheel speeds for the type 3 packet; the sender also sends half of each, so 100 and 80 go out
	 * as bytes 100, 80, 50, 40.
	 */
	private int _leftWheelSpeed = 0;
	private int _rightWheelSpeed = 0;
	/**
	 * Pending 10 s timeout that reports failure if no acknowledgement arrives;
	 * changeWheelSpeedDone removes it.
	 */
	private Runnable _changeWheelSpeedTimeoutRunnable;
	private OnChangeWheelSpeedDoneListener _onChangeWheelSpeedDoneListener;

	/**************** 回充速度 ***************************/
	private boolean _changeAutoRechargeSpeed = false;
	/**
	 * Speed sent as byte 7 of the recharge-speed packet while _changeAutoRechargeSpeed is true.
	 */
	private int _autoRechargeSpeed = 0;

	private Runnable _changeAutoRechargeSpeedTimeoutRunnable;
	private OnChangeAutoRechargeSpeedDoneListener _onChangeAutoRechargeSpeedDoneListener;

	/****************** 录音功能 **************************/
	private RecordAudio _recordAudio = new RecordAudio();
	/**
	 * Time the current push-to-talk began; the voice timer shows the time elapsed since then.
	 */
	private long _startTime = 0;
	private Timer _voiceTimer = new Timer();

	/**
	 * Port of the newest stream-switch request. A tunnel callback plays only if its own port still
	 * matches, so an older, slower request cannot start playback after a newer tap.
	 */
	private int _theLastChangingPipePort;
	/**
	 * Handlers registered in App so another activity can send actions back to this screen; each
	 * one is recreated when its button is pressed.
	 */
	private Handler _vrHandler;
	private Handler _replayHandler;

	/**
	 * Battery flags shared by both threads: the sender clears _ifUpdateBattery while both wheels
	 * are driven and sets _stopUpdatingBattery, and the receiver parses battery frames only while
	 * _ifUpdateBattery is true.
	 */
	private boolean _ifUpdateBattery = true;
	private boolean _stopUpdatingBattery = false;
	private boolean _firstUpdatingBattery = true;
	/**
	 * Set before close so a pending stream-switch callback interrupts its thread instead of
	 * starting playback.
	 */
	private boolean _ActivityIsClose = false;

	private int _volume = 0;

	/**
	 * Thread that opens the RTSP tunnel for a stream switch; it is interrupted when its result is
	 * stale or the activity is closing.
	 */
	private Thread _reOpenRemoteTunnelThread;
	/**
	 * Last battery level reported by the car; 100 until the first battery frame arrives.
	 */
	private int _batteryAmount = 100;

	/**
	 * Recharge handshake flags. The sender sends the start packet once when _reChargeState and
	 * _reChargingState are set, and the cancel packet once when _reChargeState and
	 * _reChargeCancelState are set and the car is not charging. charging mirrors byte 6 of the
	 * latest status frame.
	 */
	boolean _reChargeState = false;
	boolean _reChargingState = false;
	boolean _reChargeCancelState = false;
	boolean charging;

	private boolean _isInfraredControl = false;
	/**
	 * Running elapsed-time updater for the record view; onDestroy stops it.
	 */
	private UpdateRecordViewRunnable _updateRecordViewRunnable;
	private ImageView _iV_changePipe;
	private ImageView _iV_changeVR;

	private boolean _isInfraredStudy = false;
	private boolean _cancelInfraredStudy = false;
	private int _sendInfraredbtn = 0;

	/**
	 * reConnectState is 1 when a reconnect may start and 2 while one is running. firstSocketRun
	 * stays 1 until the first SocketRunnable run.
	 */
	int reConnectState = 1;
	int firstSocketRun = 1;
	int firstGetResolution = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("2222222   " + requestCode);

		// For example, result 11 replaces _carEntity, switches the player to the entity's pipe and
		// toasts 640x320.
		if (resultCode == 10 || resultCode == 11 || resultCode == 12) {
			_carEntity = (CarEntity) data.getExtras().getSerializable("car");
			String resolution = "";
			switch (resultCode) {
			case 10:
				resolution = "320x240";
				break;
			case 11:
				resolution = "640x320";
				break;
			case 12:
				resolution = "1280x720";
				break;
			default:
				break;
			}
			_module.setPlayerPort(_carEntity.playPort);
			_player.changePipe(_carEntity.pipe);
			Log.e("_carEntity.playPort==>", _carEntity.playPort + "");

			Toast.show(getApplicationContext(), getString(R.string.resolution_to)
					+ ": " + resolution);
		}
		if (resultCode == 13) {
			_password = data.getExtras().getString("password");
			// Stored both in the entity passed to later child activities and in the module.
			_carEntity.password = _password;
			_module.setPassword(_password);
		}
		if (resultCode == 14) {
			_module.setPlayerPort(_carEntity.playPort);
			Log.e("_carEntity.playPort==>", _carEntity.playPort + "");
			// Only an idle player is started; a player that is already running is left alone.
			if (_player.getState() == State.IDLE) {
				// Type 0 plays over UDP, and any other type plays over TCP.
				_player.play(_carEntity.pipe,
						_carEntity.type == 0 ? Transport.UDP : Transport.TCP);
			}
		}

		if (resultCode == 15) {
			_player.setDisplayView(getApplication(), _displayView, null, 0);
		}

		if (resultCode == 16) {
			finish();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.activity_car);
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.activity_car);
		}
		initView();
		if (_lightMessage == 1) {
			_lightActionButton.setSelected(true);
		} else {
			_lightActionButton.setSelected(false);
		}
	}

	/**
	 * Returns the HTTP status of a video-directory listing request to the module, or 0 if the
	 * request throws. The settings button passes the value to CarSettingActivity as hasSDCard.
	 */
	private int checkSDCard() {
		String url = "http://" + _module.getModuleIp()
				+ "/param.cgi?action=list&group=videodir&fmt=link&pipe=0&type=0";

		try {
			HttpPost httpPost = new HttpPost(url);

			DefaultHttpClient httpClient = new DefaultHttpClient();
			// basic认证
			BasicCredentialsProvider bcp = new BasicCredentialsProvider();

			String userName = "admin";
			String password = "admin";

			bcp.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
					userName, password));
			httpClient.setCredentialsProvider(bcp);

			// The body is not read; only the status line is used.
			HttpResponse httpResponse = httpClient.execute(httpPost);
			return httpResponse.getStatusLine().getStatusCode();
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * Fetches the JSON list of recording date folders from the module and shows them in a dialog.
	 * Each array entry must carry a folder field. JSON errors are swallowed, and in that case no
	 * dialog appears.
	 */
	private void getVideoDateFolder() {
		String url = "http://" + _module.getModuleIp()
				+ "/param.cgi?action=list&group=videodir&fmt=link&pipe=0&type=0";
		String result = null;
		try {
			HttpPost httpPost = new HttpPost(url);

			DefaultHttpClient httpClient = new DefaultHttpClient();
			// basic认证
			BasicCredentialsProvider bcp = new BasicCredentialsProvider();

			String userName = "admin";
			String password = "admin";

			bcp.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
					userName, password));
			httpClient.setCredentialsProvider(bcp);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					httpResponse.getEntity().getContent()));
			String s = reader.readLine();
			while (s != null) {
				builder.append(s);
				s = reader.readLine();
			}
			result = builder.toString();
		} catch (Exception ex) {
		}
		try {

			// Expects a top-level array of objects; two objects give a two-item dialog in the same
			// order.
			JSONArray arr = new JSONArray(result);
			String[] arrString_folder = new String[arr.length()];

			for (int i = 0; i < arr.length(); i++) {
				JSONObject temp = (JSONObject) arr.get(i);
				arrString_folder[i] = temp.getString("folder");
			}

			Dialog dialog = onCreateDialog(VIDEO_DATE_FOLDER_DIALOG,
					arrString_folder, null);
			dialog.show();
		} catch (JSONException e) {
		}
	}

	/**
	 * Lists the files in one date folder and shows them. The folder and filename arrays are filled
	 * in the same loop, so index i of both describes the same file, which the dialog's click
	 * handler relies on.
	 */
	private void getVideoFolder(String dateFolderName) {
		String url = "http://"
				+ _module.getModuleIp()
				+ "/param.cgi?action=list&group=file&fmt=link&pipe=0&type=0&folder="
				+ dateFolderName;
		String result = null;
		try {
			HttpPost httpPost = new HttpPost(url);

			DefaultHttpClient httpClient = new DefaultHttpClient();
			// basic认证
			BasicCredentialsProvider bcp = new BasicCredentialsProvider();

			String userName = "admin";
			String password = "admin";

			bcp.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
					userName, password));
			httpClient.setCredentialsProvider(bcp);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					httpResponse.getEntity().getContent()));
			String s = reader.readLine();
			while (s != null) {
				builder.append(s);
				s = reader.readLine();
			}
			result = builder.toString();
		} catch (Exception ex) {
		}
		try {

			JSONArray arr = new JSONArray(result);
			String[] arrString_folder = new String[arr.length()];
			String[] arrString_fileName = new String[arr.length()];

			for (int i = 0; i < arr.length(); i++) {
				JSONObject temp = (JSONObject) arr.get(i);
				arrString_folder[i] = temp.getString("folder");
				arrString_fileName[i] = temp.getString("filename");
			}

			Dialog dialog = onCreateDialog(VIDEO_FOLDER_DIALOG,
					arrString_folder, arrString_fileName);
			dialog.show();
		} catch (JSONException e) {
		}
	}

	/**
	 * Sends a POST for one file under /link/ on the module and ignores both the response and any
	 * error.
	 */
	private void playTFCardVideo(String folderPath, String fileName) {
		String url = "http://" + _module.getModuleIp() + "/link/" + folderPath
				+ "/" + fileName;
		try {
			HttpPost httpPost = new HttpPost(url);

			DefaultHttpClient httpClient = new DefaultHttpClient();
			// basic认证
			BasicCredentialsProvider bcp = new BasicCredentialsProvider();

			String userName = "admin";
			String password = "admin";

			bcp.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
					userName, password));
			httpClient.setCredentialsProvider(bcp);

			httpClient.execute(httpPost);
		} catch (Exception ex) {
		}
	}

	/**
	 * Builds one of the two list dialogs and returns null for any other id. This three-argument
	 * overload is separate from the framework's onCreateDialog(int).
	 */
	protected Dialog onCreateDialog(int id, final String[] arrString_folder,
			final String[] arrString_fileName) {
		Dialog dialog = null;
		switch (id) {
		case VIDEO_DATE_FOLDER_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("录像日期列表");
			// Picking a date fetches that folder's file list, which opens the second dialog.
			builder.setItems(arrString_folder, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String folder = arrString_folder[which];
					getVideoFolder(folder);
				}
			});
			dialog = builder.create();
			break;

		case VIDEO_FOLDER_DIALOG:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle("录像列表");
			// Item titles come from the file names, and the same index picks the folder, so the
			// two arrays must be parallel.
			builder2.setItems(arrString_fileName, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String folder = arrString_folder[which];
					String fileName = arrString_fileName[which];

					Intent intent = new Intent(CarActivity.this,
							PlayVideoActivity.class);
					intent.putExtra("folder", folder);
					intent.putExtra("fileName", fileName); // 将文件名传递到下一个Activity
					intent.putExtra("ip", _module.getModuleIp());
					// Uses request code 1 like the other child screens; onActivityResult acts only
					// on result codes.
					startActivityForResult(intent, 1);
				}
			});
			dialog = builder2.create();
			break;

		default:
			break;
		}

		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_car);
		this.getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		_mainHandler = new Handler(this.getMainLooper());
		_self = this;
		_carEntity = (CarEntity) getIntent().getExtras().getSerializable("car");

		initView();
	}

	/**
	 * Wires the current layout to the player and the shared control state; called from onCreate
	 * and again after each configuration change. Controls stay disabled and the orientation locked
	 * until the first video frame arrives, unless the player is already playing. Socket threads
	 * and sound players are created only on the first call, while the sensor registration and the
	 * voice timer task are repeated on every call.
	 */
	void initView() {
		_controlPort = _carEntity.controlPort;
		_type = _carEntity.type;
		_carName = _carEntity.name;
		_carId = _carEntity.id;
		_pipe = _carEntity.pipe;

		_carView = (LinearLayout) findViewById(R.id.carView);
		_lockActionButton = (ActionButtonView) findViewById(R.id.lockActionButton);
		_lightActionButton = (ActionButtonView) findViewById(R.id.lightActionButton);
		_gravityActionButton = (ActionButtonView) findViewById(R.id.gravityActionButton);
		_cameraPhotographActionButton = (ActionButtonView) findViewById(R.id.cameraPhotographActionButton);
		_cameraShootingActionButton = (ActionButtonView) findViewById(R.id.cameraShootingActionButton);
		_cameraUpActionButton = (ActionButtonView) findViewById(R.id.cameraUpActionButton);
		_cameraDownActionButton = (ActionButtonView) findViewById(R.id.cameraDownActionButton);
		_ivAudioView = (ImageView) findViewById(R.id.iv_audio);
		_batteryView = (BatteryView) findViewById(R.id.batteryView);
		_joystickView = (JoystickView) findViewById(R.id.joystickView);
		_headerChangeCarButton = (HeaderButtonView) findViewById(R.id.headerChangeCarButton);
		_changeCarActionButton = (ActionButtonView) findViewById(R.id.changeCarActionButton);
		_settingActionButton = (ActionButtonView) findViewById(R.id.settingActionButton);
		_headerTextView = (TextView) findViewById(R.id.headerTextView);
		_videoProgressBar = (ProgressBar) findViewById(R.id.videoProgressBar);
		_directionControlView = (DirectionControlView) findViewById(R.id.directionControlView);
		_recordView = (RecordView) findViewById(R.id.recordView);
		_displayView = (DisplayView) findViewById(R.id.displayView);
		_voiceButton = (ActionButtonView) findViewById(R.id.voiceButton);
		_voiceTextView = (TextView) findViewById(R.id.voiceTextView);
		_iV_changePipe = (ImageView) findViewById(R.id.iV_changePipe);
		_iV_changeVR= (ImageView) findViewById(R.id.iV_changeVR);
		

		// The pipe icon shows the 720p art for the primary H.264 pipe and the VGA art otherwise.
		if (_carEntity.pipe == Pipe.H264_PRIMARY) {
			_iV_changePipe.setImageResource(R.drawable.bg_changepipe_720p);
		} else {
			_iV_changePipe.setImageResource(R.drawable.bg_changepipe_vga);
		}

		_lockActionButton.setEnabled(false);
		_lightActionButton.setEnabled(false);
		_gravityActionButton.setEnabled(false);
		_cameraPhotographActionButton.setEnabled(false);
		_cameraShootingActionButton.setEnabled(false);
		_cameraUpActionButton.setEnabled(false);
		_cameraDownActionButton.setEnabled(false);

		if (_joystickView != null) {
			_joystickView.setEnabled(false);
		}

		_settingActionButton.setEnabled(false);
		_voiceButton.setEnabled(false);

		ActivityUtil.lockScreenOrientation(this, true);

		_module = ((App) getApplication()).getModule();
		_module.setPlayerPort(_carEntity.playPort);
		Log.e("==>", _module.getPlayerPort() + "");
		_player = _module.getPlayer();
		_player.setRecordFrameRate(10);
		// The player is already streaming, for example after a rotation re-runs this method, so
		// controls are enabled now without waiting for a frame callback.
		if (_player.getState() == State.PLAYING) {
			_videoProgressBar.setVisibility(View.INVISIBLE);

			_lockActionButton.setEnabled(true);
			_lightActionButton.setEnabled(true);
			_gravityActionButton.setEnabled(true);
			_cameraPhotographActionButton.setEnabled(true);
			_cameraShootingActionButton.setEnabled(true);
			_cameraUpActionButton.setEnabled(true);
			_cameraDownActionButton.setEnabled(true);

			if (_joystickView != null) {
				_joystickView.setEnabled(true);
			}

			_settingActionButton.setEnabled(true);
			_voiceButton.setEnabled(true);

			ActivityUtil.lockScreenOrientation(this, false);
		}

		// Fires when video arrives. It enables every control and unlocks the orientation, undoing
		// the disabled state set above or by a stream switch.
		_player.setOnVideoReceivedListener(new OnVideoReceivedListener() {
			@Override
			public void onReceived() {
				_videoProgressBar.setVisibility(View.INVISIBLE);

				_lockActionButton.setEnabled(true);
				_lightActionButton.setEnabled(true);
				_gravityActionButton.setEnabled(true);
				_cameraPhotographActionButton.setEnabled(true);
				_cameraShootingActionButton.setEnabled(true);
				_cameraUpActionButton.setEnabled(true);
				_cameraDownActionButton.setEnabled(true);

				if (_joystickView != null) {
					_joystickView.setEnabled(true);
				}

				_settingActionButton.setEnabled(true);
				_voiceButton.setEnabled(true);

				ActivityUtil.lockScreenOrientation(CarActivity.this, false);
			}
		});
		// Tracks recording as reported by the player. On start it stores the time and launches a
		// view updater; the record view is hidden by the handlers that end recording.
		_player.setOnRecordStateChangedListener(new OnRecordStateChangedListener() {
			@Override
			public void onStateChanged(boolean recording) {
				_recording = recording;
				if (_recording) {
					_beginRecordTime = System.currentTimeMillis();
					_recordView.setVisibility(View.VISIBLE);
					_updateRecordViewRunnable = new UpdateRecordViewRunnable();
					new Thread(_updateRecordViewRunnable).start();

				}
			}
		});
		_player.setDisplayView(getApplication(), _displayView, null, 0);

		// Starts the stream only when the player is idle, so re-running initView does not restart
		// an active stream.
		if (_player.getState() == State.IDLE) {
			_player.play(_pipe, _carEntity.type == 0 ? Transport.UDP : Transport.TCP);
		}

		_player.setOnStateChangedListener(new OnStateChangedListener() {
			@Override
			public void onStateChanged(Enums.State state) {
				// When playback goes idle, the tunnels owned by ConnectCarActivity are closed if
				// that activity still exists.
				switch (state) {
				case IDLE:
					ConnectCarActivity activity = ConnectCarActivity.self();
					if (activity != null) {
						ConnectCarActivity.self().closeTunnels();
					}
					break;
				default:
					break;
				}
			}
		});

		// Picks up a recording the player is already making, for example after rotation, and
		// resumes the elapsed-time display.
		_recording = _player.isRecording();
		if (_recording) {
			_recordView.setVisibility(View.VISIBLE);
			_updateRecordViewRunnable = new UpdateRecordViewRunnable();
			new Thread(_updateRecordViewRunnable).start();
		}

		_settingActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Message 1 posted to this handler through App stops the player.
				_replayHandler = new Handler() {
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 1:
							_player.stop();
							break;
						default:
							super.handleMessage(msg);
						}
					}
				};
				((App) getApplication()).setHandler(_replayHandler);

				// Runs the HTTP status check on the calling thread before settings opens.
				int hasSDCard = checkSDCard();
				Intent intent = new Intent(CarActivity.this,
						CarSettingActivity.class);
				intent.putExtra("car", _carEntity);
				intent.putExtra("hasSDCard", hasSDCard);
				// Fills in the resolution from the player only when the entity has none.
				if (_carEntity.resolution == null) {
					_carEntity.resolution = _player.getResolution();
				}
				startActivityForResult(intent, 1);
			}
		});

		_ivAudioView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Toggles audio output. When turning it on, the icon follows the music volume: 0
				// shows voice_0, 1 to 4 voice_1, 5 to 9 voice_2, and 10 and above voice_3.
				if (_player.getAudioOutput()) { // 如果当前声音开启
					_player.setAudioOutput(false);
					_ivAudioView.setImageResource(R.drawable.voice_0);
				} else {
					_player.setAudioOutput(true);

					int volume = _audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					if (volume == 0) {
						_ivAudioView.setImageResource(R.drawable.voice_0);
					} else if (volume > 0 && volume < 5) {
						_ivAudioView.setImageResource(R.drawable.voice_1);
					} else if (volume >= 5 && volume < 10) {
						_ivAudioView.setImageResource(R.drawable.voice_2);
					} else {
						_ivAudioView.setImageResource(R.drawable.voice_3);
					}
				}
			}

		});

		// Switches between the primary and secondary pipes and disables the controls until the
		// next frame arrives.
		_iV_changePipe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (_carEntity.pipe == Pipe.H264_PRIMARY) {
					_carEntity.pipe = Pipe.H264_SECONDARY;
					_iV_changePipe.setImageResource(R.drawable.bg_changepipe_vga);
				} else {
					_carEntity.pipe = Pipe.H264_PRIMARY;
					_iV_changePipe.setImageResource(R.drawable.bg_changepipe_720p);
				}
				_videoProgressBar.setVisibility(View.VISIBLE);
				_lockActionButton.setEnabled(false);
				_lightActionButton.setEnabled(false);
				_gravityActionButton.setEnabled(false);
				_cameraPhotographActionButton.setEnabled(false);
				_cameraShootingActionButton.setEnabled(false);
				_cameraUpActionButton.setEnabled(false);
				_cameraDownActionButton.setEnabled(false);
				if (_joystickView != null) {
					_joystickView.setEnabled(false);
				}
				_settingActionButton.setEnabled(false);
				_voiceButton.setEnabled(false);
				ActivityUtil.lockScreenOrientation(CarActivity.this, true);
				// Type 0 (the UDP case) switches the pipe in place and starts another receiver
				// thread.
				if (_carEntity.type == 0) {
					_player.changePipe(_carEntity.pipe);
					_socketReceiveRunnable = new SocketReceiveRunnable();
					new Thread(_socketReceiveRunnable).start();
					return;
				}
				// 远程连接：用新端口重新打开 RTSP 隧道后再播放
				final int rtspPort = genPort();
				_module.setPlayerPort(rtspPort);
				_player.stop();
				_reOpenRemoteTunnelThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Stored when the thread starts, so a later tap overwrites it. For
						// example, if taps pick 12000 and then 40000, the 12000 callback sees
						// 40000 and interrupts instead of playing.
						_theLastChangingPipePort = rtspPort;
						RemoteTunnel _remoteTunnel = new RemoteTunnel(
								getApplicationContext());
						_remoteTunnel.openTunnel(1, rtspPort,
								554, _carEntity.id);
						_remoteTunnel.setOnResultListener(new RemoteTunnel.OnResultListener() {
							@Override
							public void onResult(final int serverPort, String result) {
								// Any of these four results counts as failure: a toast is shown
								// and playback is not restarted.
								if (result.equals("CONNECT_TIMEOUT")
										|| result.equals("NTCS_CLOSED")
										|| result.equals("NTCS_UNKNOWN")
										|| result.equals("FAILED")) {
									Toast.show(
											getApplicationContext(),getString(R.string.connect_car_err)
													+ ": " + result
													+ "]");
									return;
								}
								// Only serverPort 1 is handled, which is the id this tunnel was
								// opened with.
								switch (serverPort) {
								case 1:
									if (_ActivityIsClose) {
										_reOpenRemoteTunnelThread.interrupt();
										return;
									}
									if (_theLastChangingPipePort == rtspPort) {
										_player.play(_carEntity.pipe,_carEntity.type == 0 ? Transport.UDP: Transport.TCP);
										_socketReceiveRunnable = new SocketReceiveRunnable();
										new Thread(_socketReceiveRunnable).start();
									} else {
										_reOpenRemoteTunnelThread.interrupt();
									}
									break;
								}
							}
						});
					}
				});
				_reOpenRemoteTunnelThread.start();
			}
		});

		// Opens VRActivity after registering a handler that lets it drive this screen. Message
		// codes equal KeyEvent key codes for releases (19 to 22 D-pad, 99 X, 100 Y, 103 R1, 104
		// L2, 105 R2) and key code × 100 for presses (1900 to 2200 D-pad, 10200 L1, 10300 R1,
		// 10400 L2, 10500 R2). Each case mirrors what onKeyUp or onKeyDown does for that key.
		_iV_changeVR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_vrHandler = new Handler() {
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 99:
							_cameraPhotographActionButton.setEnabled(false);
							_photoMediaPlayer.start();

							Bitmap photo = _player.takePhoto();
							if (photo == null) {
								_cameraPhotographActionButton.setEnabled(true);
								break;
							}

							String path1 = _projectPath.getPath();
							String filename1 = path1
									+ "/"
									+ Long.toString(System.currentTimeMillis())
									+ ".jpeg";

							File dir = new File(path1);
							dir.mkdirs();

							FileOutputStream out1 = null;
							try {
								out1 = new FileOutputStream(filename1);
								photo.compress(Bitmap.CompressFormat.JPEG, 100,
										out1);
							} catch (IOException e) {

							} finally {
								if (out1 != null) {
									try {
										out1.close();
									} catch (IOException e) {
									}
								}
							}
							Toast.show(getApplicationContext(), getString(R.string.photo_save_to) + filename1);
							_cameraPhotographActionButton.setEnabled(true);

							_directionMessage = 0;
							break;
						case 100:
							if (_recording) {
								_endRecordMediaPlayer.start();
								_player.endRecord();
								Toast.show(getApplicationContext(), getString(R.string.video_save_to)
										+ _recordFilename);
								_recordView.setVisibility(View.INVISIBLE);

							} else {
								_beginRecordMediaPlayer.start();
								String path2 = _projectPath.getPath();
								String filename2 = Long.toString(System.currentTimeMillis());
								_recordFilename = path2 + "/" + filename2 + ".mp4";
								_player.beginRecord0(path2, filename2);
							}
							break;

						// Space and delete releases are consumed without any action, as in
						// onKeyUp.
						case 62:
						case 67:
							break;
						case 19:
							_directionMessage = 0;
							break;
						case 20:
							_directionMessage = 0;
							break;
						case 21:
							_directionMessage = 0;
							break;
						case 22:
							_directionMessage = 0;
							break;
						case 104:
							_recordAudio.stop();
							_voiceTextView.setVisibility(View.GONE);
							break;
						case 105:
							_cameraRollMessage = 0;
							break;
						case 103:
							_cameraRollMessage = 0;
							break;

						case 10200:
							boolean on = !_lightActionButton.isSelected();
							_lightActionButton.setSelected(on);
							_lightMessage = (on ? 1 : 0);
							break;

						case 2100:
							_directionMessage = 5;
							break;
						case 2200:
							_directionMessage = 1;
							break;
						case 10300:
							_cameraRollMessage = 1;
							break;
						case 10500:
							_cameraRollMessage = 2;
							break;
						case 2000:
							_directionMessage = 7;
							break;
						case 1900:
							_directionMessage = 3;
							break;
						case 10400:
							_recordAudio.setIp(_module.getModuleIp());
							_recordAudio.setPort(_module.getControllerPort());
							_recordAudio.begin();

							_voiceTextView.setVisibility(View.VISIBLE);
							_startTime = System.currentTimeMillis();
							_voiceTextView.setText("00:00");
							break;
						default:
							super.handleMessage(msg);
						}
					}
				};
				((App) getApplication()).setHandler(_vrHandler);
				Intent intent = new Intent();
				intent.setClass(CarActivity.this,VRActivity.class);
				intent.putExtra("ip", _carEntity.ip);
				intent.putExtra("port", _carEntity.playPort);
				intent.putExtra("psk", _carEntity.password);
				startActivityForResult(intent, 1);
			}
		});
		// Holding the button tilts the camera up. Returning false leaves the touch to the view's
		// own handling.
		_cameraUpActionButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					_cameraRollMessage = 1;
					break;
				case MotionEvent.ACTION_UP:
					_cameraRollMessage = 0;
					break;
				}
				return false;
			}
		});

		_cameraDownActionButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					_cameraRollMessage = 2;
					break;

				case MotionEvent.ACTION_UP:
					_cameraRollMessage = 0;
					break;
				}
				return false;
			}
		});

		// Toggles the orientation lock; turning it off also stops the joystick from using the
		// sensor.
		_lockActionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean on = !_lockActionButton.isSelected();
				_lockActionButton.setSelected(on);
				if (!on) {
					_lockActionButton.setSelected(false);
					if (_joystickView != null) {
						_joystickView.setUseSensor(false);
					}
				}
				ActivityUtil.lockScreenOrientation(CarActivity.this, on);
			}
		});

		_lightActionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean on = !_lightActionButton.isSelected();
				_lightActionButton.setSelected(on);
				_lightMessage = (on ? 1 : 0);
			}
		});

		// Tilt steering. While it is selected, onSensorChanged sets the direction, so the manual
		// controls are disabled and the orientation is locked, because the tilt mapping depends on
		// the screen orientation. Deselecting it sends a stop.
		_gravityActionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean on = !_gravityActionButton.isSelected();
				_gravityActionButton.setSelected(on);

				if (_joystickView != null) {
					_joystickView.setEnabled(!on);
				}

				if (_directionControlView != null) {
					_directionControlView.setEnabled(!on);
				}

				_lockActionButton.setSelected(on);
				ActivityUtil.lockScreenOrientation(CarActivity.this, on);
				if (_btnLeft != null) {
					_btnLeft.setEnabled(!on);
					_btnRight.setEnabled(!on);
					_btnFront.setEnabled(!on);
					_btnBottom.setEnabled(!on);
				}

				if (!on) {
					_directionMessage = 0;
				}
			}
		});

		if (_joystickView != null) {
			// The joystick and the direction pad write the same codes as the D-pad and tilt, so
			// whichever input changed last is what the sender uses.
			_joystickView.set_onJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {
				@Override
				public void onValueChanged(int angle, int power, int direction) {
					_directionMessage = direction;
				}
			});
		}

		if (_directionControlView != null) {
			_directionControlView.setOnDirectionUpdateListener(new DirectionControlView.OnDirectionUpdateListener() {
				@Override
				public void onValueChanged(int direction) {
					_directionMessage = direction;
				}
			});
		}

		if (_headerChangeCarButton != null) {
			_headerChangeCarButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabled first so a second tap does nothing. _ActivityIsClose tells a
					// pending stream-switch callback not to play.
					_headerChangeCarButton.setEnabled(false);
					_ActivityIsClose = true;
					close();
				}
			});
		}
		if (_changeCarActionButton != null) {
			_changeCarActionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_changeCarActionButton.setEnabled(false);
					_ActivityIsClose = true;
					close();

				}
			});
		}

		// Grabs a frame from the player and writes it as a quality-100 JPEG named by
		// System.currentTimeMillis. The button is disabled during the write; a null frame
		// re-enables it and stops.
		_cameraPhotographActionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_cameraPhotographActionButton.setEnabled(false);
				_photoMediaPlayer.start();

				Bitmap photo = _player.takePhoto();
				if (photo == null) {
					_cameraPhotographActionButton.setEnabled(true);
					return;
				}

				String path = _projectPath.getPath();
				String filename = path + "/"
						+ Long.toString(System.currentTimeMillis()) + ".jpeg";

				File dir = new File(path);
				dir.mkdirs();

				FileOutputStream out = null;
				try {
					out = new FileOutputStream(filename);
					photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
				} catch (IOException e) {

				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}
				Toast.show(getApplicationContext(), getString(R.string.photo_save_to) + filename);
				_cameraPhotographActionButton.setEnabled(true);
			}
		});

		// Toggles recording on the player. The record view is shown by the record callback and
		// hidden here when recording ends.
		_cameraShootingActionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (_recording) {
					_endRecordMediaPlayer.start();

					_player.endRecord();
					Toast.show(getApplicationContext(), getString(R.string.video_save_to)
							+ _recordFilename);
					_recordView.setVisibility(View.INVISIBLE);
				} else {
					_beginRecordMediaPlayer.start();

					String path = _projectPath.getPath();
					String filename = Long.toString(System.currentTimeMillis());
					_recordFilename = path + "/" + filename + ".mp4";
					_player.beginRecord0(path, filename);
				}
			}
		});

		_batteryView.setAmount(_batteryAmount);

		if (_headerTextView != null) {
			_headerTextView.setText(CarEntity.getCarNameFromId(_carId) + " ("
					+ _carEntity.ip + ")");
		}

		// Hardware volume keys act on the music stream, which is the stream the shutter and record
		// sounds use and the icon thresholds read.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		_maxVolume = _audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Created on the first call only, so re-running initView after rotation keeps the same
		// three players that onDestroy releases.
		if (_photoMediaPlayer == null) {
			_photoMediaPlayer = MediaPlayer.create(getApplicationContext(),
					R.raw.shutter);
			_photoMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_photoMediaPlayer.setVolume(1, 1);

			_beginRecordMediaPlayer = MediaPlayer.create(getApplicationContext(),
					R.raw.begin_record);
			_beginRecordMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_beginRecordMediaPlayer.setVolume(1, 1);

			_endRecordMediaPlayer = MediaPlayer.create(getApplicationContext(),
					R.raw.end_record);
			_endRecordMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_endRecordMediaPlayer.setVolume(1, 1);
		}

		updateVolume();

		_sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Accelerometer events arrive at game rate; onSensorChanged ignores them unless tilt
		// steering is selected.
		_sensorManager.registerListener(this, _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);

		if (_socketRunnable == null) {
			_socketRunnable = new SocketRunnable();
			new Thread(_socketRunnable).start();
		}

		if (_socketReceiveRunnable == null) {
			_socketReceiveRunnable = new SocketReceiveRunnable();
			new Thread(_socketReceiveRunnable).start();
		}

		// Push-to-talk. Pressing starts streaming recorded audio to the module's IP and controller
		// port and shows a 00:00 timer; releasing stops it. Both events are consumed.
		_voiceButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					_recordAudio.setIp(_module.getModuleIp());
					_recordAudio.setPort(_module.getControllerPort());
					_recordAudio.begin();

					_voiceTextView.setVisibility(View.VISIBLE);
					_startTime = System.currentTimeMillis();
					_voiceTextView.setText("00:00");
					return true;

				case MotionEvent.ACTION_UP:
					_recordAudio.stop();
					_voiceTextView.setVisibility(View.GONE);
					return true;
				}

				return false;
			}
		});

		// Every 500 ms from scheduling, rewrites the voice timer text on the UI thread from
		// _startTime, even while the text is hidden.
		class VoiceTimerTask extends TimerTask {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						final long time = System.currentTimeMillis() - _startTime;
						if (_voiceTextView != null) {
							_voiceTextView.setText(SystemUtil.convertDate(time,
									"mm:ss"));
						}
					}
				});
			}
		}

		_voiceTimer.schedule(new VoiceTimerTask(), 0, 500);
	}

	@Override
	public void onBackPressed() {
		_ActivityIsClose = true;
		close();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		boolean top = false;
		boolean bottom = false;
		boolean left = false;
		boolean right = false;
		if (_gravityActionButton.isSelected()) {
			float gX = event.values[0];
			float gY = event.values[1];

			int v = 2;

			// Any orientation other than the four listed marks no side, which results in 0.
			int so = ActivityUtil.getScreenOrientation(getApplicationContext());
			switch (so) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				if (gY > v) {
					right = true;
				}
				if (gY < -v) {
					left = true;
				}
				if (gX > v) {
					bottom = true;
				}
				if (gX < -v) {
					top = true;
				}
				break;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				if (gY > v) {
					bottom = true;
				}
				if (gY < -v) {
					top = true;
				}
				if (gX > v) {
					left = true;
				}
				if (gX < -v) {
					right = true;
				}
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				if (gY > v) {
					left = true;
				}
				if (gY < -v) {
					right = true;
				}
				if (gX > v) {
					top = true;
				}
				if (gX < -v) {
					bottom = true;
				}
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				if (gY > v) {
					top = true;
				}
				if (gY < -v) {
					bottom = true;
				}
				if (gX > v) {
					right = true;
				}
				if (gX < -v) {
					left = true;
				}
				break;
			default:
				break;
			}

			// The horizontal side is tested first, and the vertical side then picks the diagonal;
			// with no horizontal side, top and bottom give straight forward or back.
			if (left) {
				if (top) {
					_directionMessage = 4;
				} else if (bottom) {
					_directionMessage = 6;
				} else {
					_directionMessage = 5;
				}
			} else if (right) {
				if (top) {
					_directionMessage = 2;
				} else if (bottom) {
					_directionMessage = 8;
				} else {
					_directionMessage = 1;
				}
			} else if (top) {
				_directionMessage = 3;
			} else if (bottom) {
				_directionMessage = 7;
			} else {
				_directionMessage = 0;
			}
		}
	}

	@Override
	protected void onDestroy() {
		_sensorManager.unregisterListener(this);
		if (_updateRecordViewRunnable != null) {
			_updateRecordViewRunnable.stop();
		}
		if (_socketRunnable != null) {
			_socketRunnable.stop();
		}
		if (_socketReceiveRunnable != null) {
			_socketReceiveRunnable.stop();
		}
		_voiceTimer.cancel();
		if (_photoMediaPlayer != null) {
			_photoMediaPlayer.reset();
			_photoMediaPlayer.release();
		}

		if (_beginRecordMediaPlayer != null) {
			_beginRecordMediaPlayer.reset();
			_beginRecordMediaPlayer.release();
		}

		if (_endRecordMediaPlayer != null) {
			_endRecordMediaPlayer.reset();
			_endRecordMediaPlayer.release();
		}

		_self = null;

		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			_directionMessage = 0;
			result = true;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			_directionMessage = 0;
			result = true;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			_directionMessage = 0;
			result = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			_directionMessage = 0;
			result = true;
			break;

		case KeyEvent.KEYCODE_BUTTON_X:

			_cameraPhotographActionButton.setEnabled(false);
			_photoMediaPlayer.start();

			Bitmap photo = _player.takePhoto();
			if (photo == null) {
				_cameraPhotographActionButton.setEnabled(true);
				result = true;
				break;
			}

			String path = _projectPath.getPath();
			String filename = path + "/"
					+ Long.toString(System.currentTimeMillis()) + ".jpeg";

			File dir = new File(path);
			dir.mkdirs();

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(filename);
				photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} catch (IOException e) {

			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
			Toast.show(getApplicationContext(), getString(R.string.photo_save_to) + filename);
			_cameraPhotographActionButton.setEnabled(true);

			_directionMessage = 0;
			result = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:

			if (_recording) {
				_endRecordMediaPlayer.start();

				_player.endRecord();
				Toast.show(getApplicationContext(), getString(R.string.video_save_to)
						+ _recordFilename);
				_recordView.setVisibility(View.INVISIBLE);
			} else {
				_beginRecordMediaPlayer.start();

				String pathRecording = _projectPath.getPath();
				String filenameRecording = Long.toString(System
						.currentTimeMillis());
				_recordFilename = pathRecording + "/" + filenameRecording
						+ ".mp4";
				_player.beginRecord(pathRecording, filenameRecording);
			}

			result = true;
			break;

		case KeyEvent.KEYCODE_BUTTON_L2:
			_recordAudio.stop();

			_voiceTextView.setVisibility(View.GONE);
			result = true;
			break;

		case KeyEvent.KEYCODE_BUTTON_R1:
			_cameraRollMessage = 0;
			result = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_R2:
			_cameraRollMessage = 0;
			result = true;
			break;

		case KeyEvent.KEYCODE_SPACE:
		case KeyEvent.KEYCODE_DEL:
		case KeyEvent.KEYCODE_MENU:
			result = true;
			break;

		default:
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			_directionMessage = 3;
			result = true;
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			_directionMessage = 7;
			result = true;
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			_directionMessage = 5;
			result = true;
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			_directionMessage = 1;
			result = true;
			break;

		case KeyEvent.KEYCODE_BUTTON_L2:
			_recordAudio.setIp(_module.getModuleIp());
			_recordAudio.setPort(_module.getControllerPort());
			_recordAudio.begin();

			_voiceTextView.setVisibility(View.VISIBLE);
			_startTime = System.currentTimeMillis();
			_voiceTextView.setText("00:00");
			result = true;
			break;

		case KeyEvent.KEYCODE_BUTTON_L1:
			boolean on = !_lightActionButton.isSelected();
			_lightActionButton.setSelected(on);
			_lightMessage = (on ? 1 : 0);
			result = true;
			break;

		case KeyEvent.KEYCODE_BUTTON_R1:
			_cameraRollMessage = 1;
			result = true;
			break;

		case KeyEvent.KEYCODE_BUTTON_R2:
			_cameraRollMessage = 2;
			result = true;
			break;

		case KeyEvent.KEYCODE_VOLUME_UP:
			_audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			updateVolume();
			result = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			_audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			updateVolume();
			result = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			result = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
			result = true;
			break;
		case KeyEvent.KEYCODE_SPACE:
			result = true;
			break;
		case KeyEvent.KEYCODE_DEL:
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;

	}

	/**
	 * While audio output is on, syncs the icon with the music volume using the same thresholds as
	 * the audio button (0, 1 to 4, 5 to 9, 10 and above), and turns output off at volume 0. When
	 * output is already off it stays off and shows the muted icon.
	 */
	private void updateVolume() {
		int volume = _audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (_player.getAudioOutput()) {
			if (volume == 0) {
				_player.setAudioOutput(false);
				_ivAudioView.setImageResource(R.drawable.voice_0);
			} else if (volume > 0 && volume < 5) {
				_player.setAudioOutput(true);
				_ivAudioView.setImageResource(R.drawable.voice_1);
			} else if (volume >= 5 && volume < 10) {
				_player.setAudioOutput(true);
				_ivAudioView.setImageResource(R.drawable.voice_2);
			} else {
				_player.setAudioOutput(true);
				_ivAudioView.setImageResource(R.drawable.voice_3);
			}
		} else{
			_player.setAudioOutput(false);
			_ivAudioView.setImageResource(R.drawable.voice_0);
		}
		
	}

	/**
	 * Shared exit path for back and both change-car buttons. The end-record sound plays if
	 * recording, then the player and voice timer are stopped before finish.
	 */
	public void close() {
		if (_recording) {
			_endRecordMediaPlayer.start();
		}
		_player.stop();
		_voiceTimer.cancel();

		finish();
	}

	/**
	 * Returns the live instance, or null before onCreate and after onDestroy.
	 */
	public static CarActivity self() {
		return _self;
	}

	/**
	 * Every second, while recording and not stopped, posts the time since _beginRecordTime to the
	 * record view. UTC keeps the local zone offset out of the elapsed value, and the hour field is
	 * the literal 00, so 75 000 ms shows 00:01:15.
	 */
	class UpdateRecordViewRunnable implements Runnable {
		private volatile boolean _stop = false;

		public void stop() {
			_stop = true;
		}

		@Override
		public void run() {
			// Ends by itself once _recording turns false, so each new recording needs a new
			// runnable.
			while (!_stop && _recording) {
				final SimpleDateFormat isoFormat = new SimpleDateFormat(
						"00:mm:ss");
				isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

				final Date date = new Date(System.currentTimeMillis()
						- _beginRecordTime);

				_mainHandler.post(new Runnable() {
					@Override
					public void run() {
						_recordView.setText(isoFormat.format(date));
					}
				});
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Control sender. It connects to the local control port and every 300 ms writes an 11-byte
	 * packet built from the shared fields, so a held direction is resent on every tick and a stop
	 * is just a packet with direction 0. Bytes 3 to 9 carry the command and byte 10 their XOR. A
	 * closed socket triggers a tunnel reopen in a helper thread while this loop keeps ticking.
	 */
	class SocketRunnable implements Runnable {
		private volatile boolean _stop = false;

		public void stop() {
			_stop = true;
		}

		@Override
		public void run() {
			try {
				// The first run uses the port from the car entity; any later run picks a random
				// one.
				if (firstSocketRun == 1) {
					firstSocketRun = 2;
				} else {
					_controlPort = genPort();
				}

				_socket = new Socket(InetAddress.getByName("127.0.0.1"),
						_controlPort);
				_socket.setKeepAlive(true);
				dataStream = new DataOutputStream(_socket.getOutputStream());

				// Packet buffer reused across ticks. Each branch rewrites only the bytes it sets,
				// so any byte it skips keeps the value from an earlier branch.
				byte[] message = { 1, 85, -110, 9, 1, 0, 0, 0, 0, 0, 8 };
				// Tick counter for diagonal driving; a stop resets it.
				int index = 0;

				while (!_stop) {
					if (_changeWheelSpeed) {
						// 强制发送 control_type 3 左轮速度(or 停止测试其中一轮马达的时候那一轮的速度),
						// 右轮速度，code_l,code_r，自动查码
						// message[n-1] 校验码

						message[4] = 3;
						// Speeds go in bytes 5 and 6, half-speeds in 7 and 8, and byte 9 is set to
						// 1. This is sent on every tick until changeWheelSpeedDone clears the
						// flag.
						message[5] = (byte) _leftWheelSpeed;
						message[6] = (byte) _rightWheelSpeed;
						message[7] = (byte) (_leftWheelSpeed / 2);
						message[8] = (byte) (_rightWheelSpeed / 2);
						message[9] = 1;
						System.out.println("2222222send auto speed");

					} else if (_changeAutoRechargeSpeed) {
						// 强制发送 control_type 4，回充速度
						System.out.println("2222222send auto speed");
						// Resent on every tick until changeAutoRechargeSpeedDone clears the flag.
						message[4] = 4;
						message[5] = 2;
						message[6] = 3;
						message[7] = (byte) _autoRechargeSpeed;
						message[8] = 0;
						message[9] = 0;

					} else if (_reChargeState && _reChargingState
							&& !_reChargeCancelState) {
						// Recharge start, sent once: clearing _reChargingState stops this branch
						// from matching on the next tick.
						message[3] = 9;
						message[4] = 4;
						message[5] = 2;
						message[6] = 1;
						message[7] = 0;
						message[8] = 0;
						message[9] = 0;

						_reChargingState = false;
						System.out.println("222222222reCharge  1");

					} else if (_reChargeState && !_reChargingState
							&& _reChargeCancelState) {
						System.out.println("222222222reCharge  2");
						// While charging is true this branch changes nothing, so the previous
						// packet is sent again unchanged on every tick.
						if (charging) {

						} else {
							// Recharge cancel, sent once, after which all three recharge flags are
							// clear.
							message[3] = 9;
							message[4] = 4;
							message[5] = 2;
							message[6] = 2;
							message[7] = 0;
							message[8] = 0;
							message[9] = 0;
							_reChargeState = false;
							_reChargeCancelState = false;
							System.out.println("222222222reCharge  3");
						}

					} else {
						// 默认控制
						message[4] = 1;
						// Turns the direction into per-wheel values in bytes 5 and 7, with camera
						// tilt in byte 6 and the light in byte 9.
						int left = 0x00;
						int right = 0x00;

						int lastDirectionMessage = _directionMessage;

						switch (_directionMessage) {// 矫正 保持直线
						case 3:
							break;
						case 7:
							break;
						case 5:
							break;
						case 1:
							break;
						case 0:
							index = 0;
							break;
						// Diagonals alternate straight and turn packets. Index 0, 1 and 2 send the
						// straight code and index 3 the turn code, then it wraps, so right-front
						// sends 3, 3, 3, 1 over each 1.2 s cycle of four 300 ms ticks.
						case 2:// 右前
							if (index == 4) {
								index = 0;
							}
							if (index <= 2) {
								lastDirectionMessage = 3;
							} else {
								lastDirectionMessage = 1;
							}
							index++;
							break;
						case 4:// 左前
							if (index == 4) {
								index = 0;
							}
							if (index <= 2) {
								lastDirectionMessage = 3;
							} else {
								lastDirectionMessage = 5;
							}
							index++;
							break;

						case 6:// 左后
							if (index == 4) {
								index = 0;
							}
							if (index <= 2) {
								lastDirectionMessage = 7;
							} else {
								lastDirectionMessage = 5;
							}
							index++;
							break;
						case 8:// 右后
							if (index == 4) {
								index = 0;
							}
							if (index <= 2) {
								lastDirectionMessage = 7;
							} else {
								lastDirectionMessage = 1;
							}
							index++;
							break;
						}

						// Code 3 sets both wheels to 1 and code 7 sets both to 2, while 5 and 1
						// give the wheels opposite values. Any other code leaves both at 0.
						switch (lastDirectionMessage) {
						case 3:
							left = 1;
							right = 1;
							break;
						case 7:
							left = 2;
							right = 2;
							break;
						case 5:
							left = 2;
							right = 1;
							break;
						case 1:
							left = 1;
							right = 2;
							break;
						}

						// While both wheels are driven, battery frames are ignored; the next stop
						// shortens the receiver's wait before it takes a battery reading again.
						if (left != 0 && right != 0) {
							_ifUpdateBattery = false;
							_stopUpdatingBattery = true;
						} else {
							_ifUpdateBattery = true;
						}

						message[5] = (byte) left;
						message[6] = (byte) _cameraRollMessage;
						message[7] = (byte) right;
						message[9] = (byte) _lightMessage;
					}

					// For the idle default, bytes 3 to 9 are 9, 1, 0, 0, 0, 0, 0, which gives 8,
					// the value the buffer starts with; with the light on, byte 9 is 1 and the
					// checksum becomes 9.
					message[10] = (byte) (message[3] ^ message[4] ^ message[5]
							^ message[6] ^ message[7] ^ message[8] ^ message[9]);// 校验码
					System.out.println("22222222222" + message[10]);
					// A failed write closes the socket and stops the receiver. The next tick then
					// sees the closed socket and starts a reconnect.
					if (!_socket.isClosed()) {
						try {
							dataStream.write(message);// 发送字节数据
						} catch (IOException e) {
							_socket.close();
							dataStream.close();
							if (_socketReceiveRunnable != null) {
								_socketReceiveRunnable.stop();
							}
						}

					} else if (reConnectState == 1) {
						// Later ticks skip this branch until the callback sets the state back to
						// 1. A failed tunnel result does that at once, so the next tick retries
						// with a new port.
						reConnectState = 2;
						new Thread(new Runnable() {

							@Override
							public void run() {
								_controlPort = genPort();
								if (_carEntity.ip.equals("127.0.0.1")) {
									_module.setControllerPort(_controlPort);
								}

								RemoteTunnel _remoteTunnel = new RemoteTunnel(getApplicationContext());
								// Tunnel id 2 forwards the new local port to port 80 on the car,
								// and its result is handled only for serverPort 2.
								_remoteTunnel.openTunnel(2, _controlPort, 80,_carEntity.id);
								_remoteTunnel.setOnResultListener(new RemoteTunnel.OnResultListener() {
									@Override
									public void onResult(int serverPort, String result) {
										if (result.equals("CONNECT_TIMEOUT") || result.equals("NTCS_CLOSED") || result.equals("NTCS_UNKNOWN") || result.equals("FAILED")) {
											reConnectState = 1;
											return;
										}

										switch (serverPort) {
										case 2:
											try {
												_socket = new Socket(InetAddress.getByName("127.0.0.1"),_controlPort);

												dataStream = new DataOutputStream(_socket.getOutputStream());
												_socketReceiveRunnable = new SocketReceiveRunnable();
												new Thread(_socketReceiveRunnable).start();
											} catch (IOException e) {
												e.printStackTrace();
											}
											// Reset whether or not the socket opened, so a failed
											// connect is retried on a later tick.
											reConnectState = 1;
											break;
										}
									}
								});
							}
						}).start();

					}
					Thread.sleep(300);

				}
				// Normal exit after stop(): closes the connection and stops the receiver as well.
				_socket.close();
				dataStream.close();
				if (_socketReceiveRunnable != null) {
					_socketReceiveRunnable.stop();
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Control receiver. It reads from the shared socket, handles only reads of exactly 9 bytes,
	 * and from them updates charging, battery level and the acknowledgements that end a speed
	 * change. time grows by 5 per pass rather than by wall time, since each read can block.
	 */
	class SocketReceiveRunnable implements Runnable {
		private volatile boolean _stop = false;

		public void stop() {
			_stop = true;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[2000];

			try {
				// A battery reading is taken only once time reaches 250, which is 50 passes after
				// the last one. After driving stops, the count restarts from 100, so only 30
				// passes are needed, and the very first frame is taken at once.
				int time = 250;

				while (!_stop) {
					int size = 0;
					if (_socket != null && _socket.isConnected()
							&& !_socket.isInputShutdown()) {
						// Reads whatever chunk arrives; any other count, including -1 at end of
						// stream, is skipped.
						size = _socket.getInputStream().read(buffer);
					}
					System.out.println("222222 size" + size);
					if (size == 9) {

						if (_ifUpdateBattery) {
							System.out.println("222222 charging 0 "
									+ buffer[0] + " 1 " + buffer[1] + " 2 "
									+ buffer[2] + " 3 " + buffer[3] + " 4 "
									+ buffer[4] + " 5 " + buffer[5] + " 6 "
									+ buffer[6] + " 7 " + buffer[7] + " 8 "
									+ buffer[8]);

							// Frames whose bytes 4 to 6 match the recharge start packet (4, 2, 1)
							// leave the charging state untouched.
							if (buffer[4] == 4 && buffer[5] == 2
									&& buffer[6] == 1) {// 判断是否属于回充
								// 回充中，不更新充电状态
							} else {
								charging = (buffer[6] == 1);// 正常充电
								_batteryView.setCharging(charging);
								// If charging starts while a recharge or its cancel is pending,
								// the flags move to the cancel state. The sender then holds that
								// state without sending the cancel packet for as long as
								// charging is true.
								if (charging) {
									if (_reChargeState
											|| _reChargeCancelState) {
										_reChargeState = true;
										_reChargingState = false;
										_reChargeCancelState = true;
									}

								}
							}

							_batteryView.postInvalidate();

							if (_stopUpdatingBattery) {
								time = 100;
								_stopUpdatingBattery = false;
							}

							if (_firstUpdatingBattery) {
								time = 250;
								_firstUpdatingBattery = false;
							}

							// Battery frame: bytes 0 to 4 must be 1, 85, 146, 7, 1, and byte 5
							// becomes the battery level. The −110 in the sent header is the same
							// byte as 146 read unsigned.
							if (time >= 250 && buffer[0] == 1
									&& buffer[1] == 85
									&& (buffer[2] & 0xFF) == 146
									&& buffer[3] == 7 && buffer[4] == 1) {
								time = 0;
								_batteryAmount = buffer[5];

								if (_batteryView != null) {
									_batteryView.setAmount(_batteryAmount);
								}
							}
						}

						// Wheel-speed acknowledgement: bytes 4 and 5 are 3 and 1, and byte 6 = 1
						// reports success.
						if (_changeWheelSpeed) {

							if (buffer[0] == 1 && buffer[1] == 85
									&& (buffer[2] & 0xFF) == 146
									&& buffer[3] == 7 && buffer[4] == 3
									&& buffer[5] == 1) {
								changeWheelSpeedDone(buffer[6] == 1);
							}
						}
						// Recharge-speed acknowledgement. Like the wheel-speed check, it runs even
						// while battery frames are being ignored.
						if (_changeAutoRechargeSpeed) {

							if (buffer[0] == 1 && buffer[1] == 85
									&& (buffer[2] & 0xFF) == 146
									&& buffer[3] == 7 && buffer[4] == 4
									&& buffer[5] == 2) {
								System.out.println("2222222get auto speed");
								changeAutoRechargeSpeedDone(buffer[6] == 1);
							}
						}

					}
					// A 5 ms pause per pass, counted into time.
					Thread.sleep(5);
					time += 5;
				}
			} catch (IOException e) {
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Starts a wheel-speed change. The sender switches to the type 3 packet until the receiver
	 * sees an acknowledgement or 10 s pass, and either path calls changeWheelSpeedDone. Speeds go
	 * out as single bytes, so 300 is sent as 44 with a half-speed byte of 150.
	 */
	public void changeWheelSpeed(int leftWheelSpeed, int rightWheelSpeed) {
		System.out.println("22222222 changeWheelSpeed");
		_leftWheelSpeed = leftWheelSpeed;
		_rightWheelSpeed = rightWheelSpeed;
		_changeWheelSpeed = true;

		_changeWheelSpeedTimeoutRunnable = new Runnable() {
			@Override
			public void run() {
				System.out.println("22222222 _changeWheelSpeedTimeoutRunnable");
				changeWheelSpeedDone(false);
			}
		};
		_mainHandler.postDelayed(_changeWheelSpeedTimeoutRunnable, 10000);

	}

	/**
	 * Ends the change, from either the receiver thread or the main-thread timeout. It drops the
	 * pending timeout, returns the sender to normal packets and, if a listener is set, reports the
	 * result on the main thread.
	 */
	private void changeWheelSpeedDone(final boolean success) {
		System.out.println("22222222 changeWheelSpeedDone");
		_mainHandler.removeCallbacks(_changeWheelSpeedTimeoutRunnable);
		_changeWheelSpeed = false;

		if (_onChangeWheelSpeedDoneListener != null) {
			_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					_onChangeWheelSpeedDoneListener.onResult(success);
				}
			});
		}
	}

	public void setOnChangeWheelSpeedDoneListener(
			OnChangeWheelSpeedDoneListener listener) {
		_onChangeWheelSpeedDoneListener = listener;
	}

	/**
	 * Same pattern for the recharge speed: the recharge-speed packet is sent on every tick until
	 * it is acknowledged or until the 10 s timeout reports failure.
	 */
	public void changeAutoRechargeSpeed(int autoRechargeSpeed) {
		System.out.println("22222222 changeWheelSpeed");
		_autoRechargeSpeed = autoRechargeSpeed;
		_changeAutoRechargeSpeed = true;

		_changeAutoRechargeSpeedTimeoutRunnable = new Runnable() {
			@Override
			public void run() {
				System.out.println("22222222 _changeWheelSpeedTimeoutRunnable");
				changeAutoRechargeSpeedDone(false);
			}
		};
		_mainHandler.postDelayed(_changeAutoRechargeSpeedTimeoutRunnable,
				10000);
	}

	private void changeAutoRechargeSpeedDone(final boolean success) {
		System.out.println("22222222 changeWheelSpeedDone");
		_mainHandler.removeCallbacks(_changeAutoRechargeSpeedTimeoutRunnable);
		_changeAutoRechargeSpeed = false;

		if (_onChangeAutoRechargeSpeedDoneListener != null) {
			_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					_onChangeAutoRechargeSpeedDoneListener.onResult(success);
				}
			});
		}
	}

	public void setOnChangeAutoRechargeSpeedDoneListener(
			OnChangeAutoRechargeSpeedDoneListener listener) {
		_onChangeAutoRechargeSpeedDoneListener = listener;
	}

	/**
	 * Result callback for changeWheelSpeed, run on the main thread. It gets false on timeout or
	 * when the acknowledgement's byte 6 is not 1.
	 */
	public static interface OnChangeWheelSpeedDoneListener {
		public void onResult(boolean success);
	}

	/**
	 * Result callback for changeAutoRechargeSpeed, with the same main-thread delivery and failure
	 * rules as the wheel-speed callback.
	 */
	public static interface OnChangeAutoRechargeSpeedDoneListener {
		public void onResult(boolean success);
	}

	/**
	 * Random local port from 5000 to 65530: Math.random() × 60531 truncates to 0..60530 before the
	 * offset is added.
	 */
	final int genPort() {
		return 5000 + (int) (Math.random() * 60531);
	}

	/**
	 * Reports whether a file with the given name exists under StudyIRcode on external storage.
	 */
	private boolean Check_IRcode_File_Exist(String FileName) {
		File sd = Environment.getExternalStorageDirectory();
		String path = sd.getPath() + "/StudyIRcode/" + FileName;

		File file = new File(path);

		return file.exists();
	}
}
