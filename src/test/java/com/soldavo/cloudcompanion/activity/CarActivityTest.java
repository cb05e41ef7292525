/*
 * Drives CarActivity, reached through the real list and password screens, against the car that
 * CarHost.start() serves, and checks what reaches that car. Each outgoing control packet is
 * recorded in _car.packets(). The helpers mark, since, driving and await read those packets by
 * byte index: 5 and 7 are the wheels, 6 the camera and 9 the light. CarHost.idleUntil polls each
 * condition while background work runs. tearDown walks the controllers that a test opened, in
 * _screen and _connect, back down.
 */
package com.soldavo.cloudcompanion.activity;

import static android.media.AudioManager.STREAM_MUSIC;
import static android.os.Looper.getMainLooper;
import static android.view.KeyEvent.*;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.demo.sdk.Enums.Resolution;
import com.demo.sdk.Enums.State;
import com.demo.sdk.Module;
import com.soldavo.cloudcompanion.CarHost;
import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.BatteryView;
import com.soldavo.cloudcompanion.core.App;
import com.soldavo.cloudcompanion.core.Database;
import com.soldavo.cloudcompanion.core.PCMA2PCM;
import com.soldavo.cloudcompanion.entity.CarEntity;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCar;

@RunWith(RobolectricTestRunner.class)
public class CarActivityTest {

	/**
	 * The car whose packets() list grows with each control packet it receives; tests also set its
	 * battery level, its charging flag and read audioBytes() from it.
	 */
	private StandInCar _car;
	private File _dir;
	/**
	 * These controllers stay null unless the test opened that screen; carIntent fills _connect,
	 * and open or the test itself fills _screen.
	 */
	private ActivityController<ConnectCarActivity> _connect;
	private ActivityController<CarActivity> _screen;

	@Before
	public void setUp() throws Exception {
		_car = CarHost.start();
		// Photos, videos and voice.tmp are expected in this folder; assertSaved and the
		// hold-to-talk test read it.
		_dir = new File(Environment.getExternalStorageDirectory(), "runninglivecamera");
		// Forces English before any screen opens, so the toast prefixes that assertSaved reads
		// come from the en strings.
		app().getSharedPreferences("data", 0).edit().putString("appLanguage", "en").commit();
	}

	@After
	public void tearDown() {
		// Puts back the level and charging flag that tests change on _car.
		_car.setBattery(80);
		_car.setCharging(false);
		if (_screen != null) {
			// Back comes first, which the list tests show stops the player and closes the tunnels,
			// then the lifecycle runs down to destroy.
			_screen.get().onBackPressed();
			_screen.pause().stop().destroy();
		}
		if (_connect != null) {
			_connect.pause().stop().destroy();
		}
	}

	// Live view: the player plays and its first frame enables the controls.
	@Test
	public void liveViewFirstFrameEnablesControls() throws Exception {
		// Only create() here, so the controls can be seen disabled before start and resume let the
		// player deliver its first frame.
		_screen = Robolectric.buildActivity(CarActivity.class, carIntent(0)).create();
		CarActivity a = _screen.get();
		int[] controls = { R.id.lightActionButton, R.id.gravityActionButton, R.id.cameraPhotographActionButton,
				R.id.cameraShootingActionButton, R.id.cameraUpActionButton, R.id.voiceButton, R.id.joystickView };
		for (int id : controls) {
			assertFalse(v(a, id).isEnabled());
		}
		_screen.start().resume().visible();
		assertEquals(State.PLAYING, module().getPlayer().getState());
		assertNotNull(((ImageView) v(a, R.id.displayView)).getDrawable());
		for (int id : controls) {
			assertTrue(v(a, id).isEnabled());
		}
		assertEquals(View.INVISIBLE, v(a, R.id.videoProgressBar).getVisibility());
	}

	// Driving: joystick, direction pad, D-pad keys and tilt (gravity on) set the wheels sent to the car; gravity off frees the pad.
	@Test
	public void drivingReachesTheWheels() throws Exception {
		CarActivity a = open(0);
		View joystick = v(a, R.id.joystickView);
		View pad = v(a, R.id.directionControlView);
		// mark() is taken before each gesture, so await only looks at packets sent after it. The
		// joystick pressed at its bottom centre (.5, 1) must give 2 on both wheels.
		int n = mark();
		touch(joystick, ACTION_DOWN, .5f, 1);
		await(n, wheels(2, 2));
		touch(joystick, ACTION_UP, .5f, 1);
		n = mark();
		// The pad pressed at its left middle (0, .5) gives left 2, right 1; the D-pad right key
		// further down gives 1, 2.
		touch(pad, ACTION_DOWN, 0, .5f);
		await(n, wheels(2, 1));
		touch(pad, ACTION_UP, 0, .5f);
		n = mark();
		key(a, ACTION_DOWN, KEYCODE_DPAD_RIGHT);
		await(n, wheels(1, 2));
		key(a, ACTION_UP, KEYCODE_DPAD_RIGHT);
		// With gravity on, the joystick is disabled, and an accelerometer reading of (0, -5, 8)
		// must drive 1 on both wheels.
		v(a, R.id.gravityActionButton).performClick();
		assertFalse(joystick.isEnabled());
		n = mark();
		a.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 0, -5, 8 }).build());
		await(n, wheels(1, 1));
		v(a, R.id.gravityActionButton).performClick();
		n = mark();
		touch(pad, ACTION_DOWN, 0, .5f);
		await(n, wheels(2, 1));
	}

	// Driving: light and camera up/down set their bytes; the car's answers show its battery level and charging.
	@Test
	public void lightCameraAndBattery() throws Exception {
		// These are set before the screen opens, so the car's answers already carry level 37 and
		// charging.
		_car.setBattery(37);
		_car.setCharging(true);
		CarActivity a = open(0);
		View light = v(a, R.id.lightActionButton);
		light.performClick();
		touch(v(a, R.id.cameraUpActionButton), ACTION_DOWN, .5f, .5f);
		// Light on and camera up give byte 9 = 1 and byte 6 = 1; camera down gives 6 = 2; the
		// second light click, with nothing held, gives 0 in both.
		await(mark(), p -> p[9] == 1 && p[6] == 1);
		touch(v(a, R.id.cameraUpActionButton), ACTION_UP, .5f, .5f);
		touch(v(a, R.id.cameraDownActionButton), ACTION_DOWN, .5f, .5f);
		await(mark(), p -> p[9] == 1 && p[6] == 2);
		touch(v(a, R.id.cameraDownActionButton), ACTION_UP, .5f, .5f);
		light.performClick();
		await(mark(), p -> p[9] == 0 && p[6] == 0);
		BatteryView battery = (BatteryView) v(a, R.id.batteryView);
		// The view's fill must equal a fresh BatteryView drawn at 37 while charging; polling
		// allows the answer to arrive after the screen opens.
		CarHost.idleUntil(() -> drawing(battery).equals(drawn(battery, 37, true)));
	}

	// Photo: the button and gamepad X save a JPEG under runninglivecamera and the toast says where.
	@Test
	public void photoByButtonAndGamepadX() throws Exception {
		CarActivity a = open(0);
		v(a, R.id.cameraPhotographActionButton).performClick();
		File photo = assertSaved(a, R.string.photo_save_to, ".jpeg", 1);
		// The pause separates the two shots in time; the second check expects two distinct .jpeg
		// files in _dir.
		Thread.sleep(5);
		key(a, ACTION_UP, KEYCODE_BUTTON_X);
		assertSaved(a, R.string.photo_save_to, ".jpeg", 2);
		byte[] jpeg = Files.readAllBytes(photo.toPath());
		// -1 and -40 are 0xFF 0xD8 as signed bytes, the marker that opens every JPEG file.
		assertEquals("-1,-40", jpeg[0] + "," + jpeg[1]);
	}

	// Video: the button and gamepad Y start and end an .mp4 recording, the timer shows meanwhile.
	@Test
	public void videoByButtonAndGamepadY() throws Exception {
		CarActivity a = open(0);
		View button = v(a, R.id.cameraShootingActionButton);
		// Each run presses twice, to start and then stop a recording; the gamepad run expects a
		// second .mp4 next to the first.
		record(a, () -> button.performClick(), 1);
		record(a, () -> key(a, ACTION_UP, KEYCODE_BUTTON_Y), 2);
	}

	// Sound: the speaker icon turns the output on and off; the volume keys change the volume and the icon.
	@Test
	public void soundIconAndVolumeKeys() throws Exception {
		CarActivity a = open(0);
		ImageView icon = (ImageView) v(a, R.id.iv_audio);
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		// At volume 7, turning the output on shows voice_2; three volume-up presses reach 10,
		// which shows voice_3.
		audio.setStreamVolume(STREAM_MUSIC, 7, 0);
		icon.performClick();
		assertSound(icon, true, R.drawable.voice_2);
		for (int i = 0; i < 3; i++) {
			key(a, ACTION_DOWN, KEYCODE_VOLUME_UP);
		}
		assertEquals(10, audio.getStreamVolume(STREAM_MUSIC));
		assertSound(icon, true, R.drawable.voice_3);
		icon.performClick();
		assertSound(icon, false, R.drawable.voice_0);
	}

	// Hold to talk: pressing records the microphone, releasing uploads the u-law file to the car's /audio.input.
	@Test
	public void holdToTalkUploadsToTheCar() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					// The bytes 0x34 and 0xFF alternate, so each little-endian 16-bit sample reads
					// 0xFF34, which is -204.
					data[offset + i] = (byte) (i % 2 == 0 ? 0x34 : 0xFF);
				}
				try {
					// Sleeps one millisecond per 32 bytes requested, so reads are paced instead of
					// returning at once.
					Thread.sleep(size / 32);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		CarActivity a = open(0);
		View voice = v(a, R.id.voiceButton);
		touch(voice, ACTION_DOWN, .5f, .5f);
		assertEquals(View.VISIBLE, v(a, R.id.voiceTextView).getVisibility());
		Thread.sleep(400);
		touch(voice, ACTION_UP, .5f, .5f);
		assertEquals(View.GONE, v(a, R.id.voiceTextView).getVisibility());
		File file = new File(_dir, "voice.tmp");
		// Waits until voice.tmp has content and the car has received exactly as many bytes as the
		// file holds.
		CarHost.idleUntil(() -> file.length() > 0 && _car.audioBytes() == file.length());
		for (byte b : Files.readAllBytes(file.toPath())) {
			// Every sample is -204, so each byte must be its u-law code, which is 0x6A in
			// ulawOfKnownSamples.
			assertEquals((byte) PCMA2PCM.linear2ulaw(-204), b);
		}
	}

	// Hold to talk: a microphone read that fails ends the recording, and what it has is still uploaded.
	@Test
	public void failedMicrophoneReadEndsTheRecording() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Every read fails at once, so no sample is ever captured; the car's byte count
				// after the release is then checked against zero.
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		CarActivity a = open(0);
		View voice = v(a, R.id.voiceButton);
		touch(voice, ACTION_DOWN, .5f, .5f);
		Thread.sleep(100);
		touch(voice, ACTION_UP, .5f, .5f);
		CarHost.idleUntil(() -> _car.audioBytes() == 0);
	}

	// Pipe switch on a local car: 720p/VGA changes the pipe image and the player's resolution; the next frame enables the controls.
	@Test
	public void pipeSwitchOnLocalCar() throws Exception {
		CarActivity a = open(0);
		ImageView pipe = (ImageView) v(a, R.id.iV_changePipe);
		View photo = v(a, R.id.cameraPhotographActionButton);
		pipe.performClick();
		// Right after the click, the controls are disabled and the icon already shows VGA; idling
		// the main looper delivers the next frame, which enables them again.
		assertFalse(photo.isEnabled());
		assertIcon(pipe, R.drawable.bg_changepipe_vga);
		shadowOf(getMainLooper()).idle();
		assertTrue(photo.isEnabled());
		assertEquals(Resolution.RES_640X320, module().getPlayer().getResolution());
		// back from the settings (14) with the player stopped: it plays the pipe now chosen
		v(a, R.id.settingActionButton).performClick();
		Intent setting = shadowOf(a).getNextStartedActivity();
		// The player is stopped before the result arrives, so the return path has to start it
		// again, and the resolution shows which pipe it chose.
		module().getPlayer().stop();
		shadowOf(a).receiveResult(setting, 14, null);
		assertEquals(Resolution.RES_640X320, module().getPlayer().getResolution());
		pipe.performClick();
		shadowOf(getMainLooper()).idle();
		assertIcon(pipe, R.drawable.bg_changepipe_720p);
		assertEquals(Resolution.RES_1280X720, module().getPlayer().getResolution());
	}

	// Pipe switch on a remote car (saved, not found by the scan): the video plays again through a new tunnel, and once
	// the control channel is back the battery follows the car's answers again.
	@Test
	public void pipeSwitchOnRemoteCarOpensNewTunnel() throws Exception {
		Database db = new Database(app());
		// Saves a second car whose address is loopback; open(1) picks the second list row, which
		// the ip and tunnel checks below expect to be this saved car.
		db.putJson("car_RLC-000009", new CarEntity("RLC-000009", "127.0.0.1", "000009", true, false));
		db.close();
		CarActivity a = open(1);
		assertEquals("127.0.0.1", module().getModuleIp());
		int old = module().getPlayerPort();
		// The control socket opens in the background, so the test waits for it before keeping a
		// reference.
		CarHost.idleUntil(() -> a._socket != null);
		Socket control = a._socket;
		v(a, R.id.iV_changePipe).performClick();
		int port = module().getPlayerPort();
		// On this car, the pipe switch reopens the video through a tunnel on a new port, so the
		// player port must change.
		assertNotEquals(old, port);
		View photo = v(a, R.id.cameraPhotographActionButton);
		assertFalse(photo.isEnabled());
		CarHost.idleUntil(() -> photo.isEnabled());
		assertEquals(Resolution.RES_640X320, module().getPlayer().getResolution());
		// One connection to the new tunnel port, then the old control socket must close; after
		// that, a new level set on the car must reach the battery view.
		new Socket("127.0.0.1", port).close();
		CarHost.idleUntil(control::isClosed);
		_car.setBattery(23);
		BatteryView battery = (BatteryView) v(a, R.id.batteryView);
		CarHost.idleUntil(() -> drawing(battery).equals(drawn(battery, 23, false)));
	}

	// Control channel: when the control tunnel can't be reopened (no car address), it is tried again until it is.
	@Test
	public void controlReconnectsAfterFailedTunnel() throws Exception {
		CarActivity a = open(0);
		CarHost.idleUntil(() -> a._socket != null);
		Socket control = a._socket;
		String host = System.getProperty("car.host");
		// Without car.host, reopening the control tunnel fails; the finally block puts the value
		// back so that the retries can succeed.
		System.clearProperty("car.host");
		try {
			ConnectCarActivity.self().closeTunnels();
			CarHost.idleUntil(control::isClosed);
			// One second without an address gives the reconnect loop time to fail at least once.
			Thread.sleep(1000);
		} finally {
			System.setProperty("car.host", host);
		}
		int n = mark();
		// New packets reaching the car show that the control channel came back.
		CarHost.idleUntil(() -> mark() > n);
	}

	// Rotation rebuilds the views and keeps the three sounds; the rebuilt controls drive.
	@Test
	public void rotationKeepsSounds() throws Exception {
		AtomicInteger sounds = new AtomicInteger();
		// The provider is asked once per media source prepared, so the counter shows how many
		// sounds were loaded.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.incrementAndGet();
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		CarActivity a = open(0);
		assertEquals(3, sounds.get());
		Configuration land = new Configuration(a.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Swaps the width and height in dp and marks the orientation as landscape.
		land.screenWidthDp = land.screenHeightDp;
		land.screenHeightDp = a.getResources().getConfiguration().screenWidthDp;
		_screen.configurationChange(land);
		// The same instance means the activity handled the change itself; the count staying at 3
		// means no sound was loaded again.
		assertSame(a, _screen.get());
		assertEquals(3, sounds.get());
		shadowOf(getMainLooper()).idle();
		int n = mark();
		// findViewById on the same activity now returns the rebuilt pad, which must still drive 2,
		// 1.
		touch(v(a, R.id.directionControlView), ACTION_DOWN, 0, .5f);
		await(n, wheels(2, 1));
	}

	// VR: both views show the frame, gamepad keys there act on the car screen, back returns 15 and rebinds the live view.
	@Test
	public void vrShowsFramePassesKeysAndReturns() throws Exception {
		CarActivity a = open(0);
		v(a, R.id.iV_changeVR).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(VRActivity.class.getName(), intent.getComponent().getClassName());
		VRActivity vr = Robolectric.buildActivity(VRActivity.class, intent).setup().get();
		assertNotNull(((ImageView) v(vr, R.id.vrView1)).getDrawable());
		assertNotNull(((ImageView) v(vr, R.id.vrView2)).getDrawable());
		int n = mark();
		// L1 pressed in the VR screen reaches the car as light on and also selects the light
		// button on the car screen.
		key(vr, ACTION_DOWN, KEYCODE_BUTTON_L1);
		await(n, p -> p[9] == 1);
		assertTrue(v(a, R.id.lightActionButton).isSelected());
		ImageView live = (ImageView) v(a, R.id.displayView);
		// The live view is cleared, so that a drawable after the result proves the rebind set it
		// again.
		live.setImageDrawable(null);
		vr.onBackPressed();
		assertEquals(15, shadowOf(vr).getResultCode());
		shadowOf(a).receiveResult(intent, 15, shadowOf(vr).getResultIntent());
		assertNotNull(live.getDrawable());
	}

	// Checksum (XOR of bytes 3..9) on every packet, diagonals alternate 3,3,3,1 (code 2), release stops.
	@Test
	public void packetChecksumDiagonalAndStop() throws Exception {
		CarActivity a = open(0);
		View joystick = v(a, R.id.joystickView);
		View camera = v(a, R.id.cameraDownActionButton);
		v(a, R.id.lightActionButton).performClick();
		int n = mark();
		touch(camera, ACTION_DOWN, .5f, .5f);
		// Camera down and joystick at the top-right corner (1, 0) are held together; driving()
		// keeps only the packets with byte 4 = 1 and a nonzero left wheel.
		touch(joystick, ACTION_DOWN, 1, 0);
		CarHost.idleUntil(() -> driving(n).size() >= 8);
		List<byte[]> d = driving(n);
		for (int i = 0; i < 8; i++) {
			// The pattern repeats every four packets: ticks 0, 1 and 2 give 1,1 and tick 3 gives
			// 1,2.
			assertEquals("tick " + i, i % 4 == 3 ? "1,2" : "1,1", d.get(i)[5] + "," + d.get(i)[7]);
		}
		assertStops(() -> {
			touch(joystick, ACTION_UP, 1, 0);
			touch(camera, ACTION_UP, .5f, .5f);
		});
		key(a, ACTION_DOWN, KEYCODE_DPAD_UP);
		await(mark(), wheels(1, 1));
		assertStops(() -> key(a, ACTION_UP, KEYCODE_DPAD_UP));
		for (byte[] p : since(n)) {
			assertEquals("1,85,-110,9", p[0] + "," + p[1] + "," + p[2] + "," + p[3]);
			// For example, bytes 3 to 9 of 9,1,1,0,1,0,1 give 9^1^1^0^1^0^1 = 9 in byte 10.
			assertEquals(p[3] ^ p[4] ^ p[5] ^ p[6] ^ p[7] ^ p[8] ^ p[9], p[10]);
		}
	}

	// The battery shows 100 until a type-1 answer with the right header; other answers leave the level.
	@Test
	public void batteryLevelNeedsHeaderAndType() throws Exception {
		Intent intent = carIntent(0);
		LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();
		AtomicInteger count = new AtomicInteger();
		// Listens on a free loopback port with a backlog of 1 in place of the car's control port,
		// so the test chooses every answer.
		try (ServerSocket fake = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread thread = new Thread(() -> {
				try (Socket s = fake.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					// Reads whole 11-byte packets and counts each one; it ends when readFully
					// throws because the socket closed.
					for (byte[] p = new byte[11];; count.incrementAndGet()) {
						in.readFully(p);
						byte[] answer = answers.poll();
						// At most one queued answer is written per packet received.
						if (answer != null) {
							s.getOutputStream().write(answer);
						}
					}
				} catch (IOException e) {
				}
			});
			// A daemon thread, so it does not hold the JVM open if the socket never closes.
			thread.setDaemon(true);
			thread.start();
			CarEntity car = (CarEntity) intent.getSerializableExtra("car");
			// The car's controlPort is pointed at this socket before the screen opens.
			car.controlPort = fake.getLocalPort();
			intent.putExtra("car", car);
			_screen = Robolectric.buildActivity(CarActivity.class, intent).setup();
			BatteryView battery = (BatteryView) v(_screen.get(), R.id.batteryView);
			// Each of these changes one of bytes 0 to 4 of the default answer, so none of them may
			// change the level.
			answers.addAll(List.of(answer(4, 3), answer(0, 2), answer(1, 86), answer(2, 0x93), answer(3, 8)));
			CarHost.idleUntil(() -> answers.isEmpty());
			int c = count.get();
			// The queue being empty only means the last answer was written; two more packets give
			// the app time to handle it.
			CarHost.idleUntil(() -> count.get() > c + 1);
			assertEquals(drawn(battery, 100, false), drawing(battery));
			// A default answer carries 42 in byte 5, and the view must follow.
			answers.add(answer(5, 42));
			CarHost.idleUntil(() -> drawing(battery).equals(drawn(battery, 42, false)));
		}
	}

	// Volume 0 turns the output off and it stays off; 1..4, 5..9 and 10 up show voice_1, voice_2, voice_3.
	@Test
	public void volumeIconSteps() throws Exception {
		CarActivity a = open(0);
		ImageView icon = (ImageView) v(a, R.id.iv_audio);
		((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(STREAM_MUSIC, 1, 0);
		icon.performClick();
		assertSound(icon, true, R.drawable.voice_1);
		// At volume 0, pressing down turns the output off; from 2, pressing down leaves it off.
		volume(a, 0, KEYCODE_VOLUME_DOWN);
		assertSound(icon, false, R.drawable.voice_0);
		volume(a, 2, KEYCODE_VOLUME_DOWN);
		assertSound(icon, false, R.drawable.voice_0);
		icon.performClick();
		// Traced from each set volume: 4 up is 5 (voice_2), 10 down is 9 (voice_2), 9 up is 10
		// (voice_3), 5 down is 4 (voice_1).
		int[][] steps = { { 4, KEYCODE_VOLUME_UP, R.drawable.voice_2 }, { 10, KEYCODE_VOLUME_DOWN, R.drawable.voice_2 },
				{ 9, KEYCODE_VOLUME_UP, R.drawable.voice_3 }, { 5, KEYCODE_VOLUME_DOWN, R.drawable.voice_1 } };
		for (int[] s : steps) {
			volume(a, s[0], s[1]);
			assertSound(icon, true, s[2]);
		}
	}

	// U-law encoding of known 16-bit samples.
	@Test
	public void ulawOfKnownSamples() {
		int[][] cases = { { 0, 0xFF }, { 100, 0xF2 }, { -204, 0x6A }, { 1000, 0xCE }, { -1000, 0x4E }, { 8000, 0xA0 },
				{ -8000, 0x20 }, { 32767, 0x80 }, { -32768, 0x00 } };
		for (int[] c : cases) {
			assertEquals("sample " + c[0], c[1], PCMA2PCM.linear2ulaw(c[0]));
		}
	}

	private static App app() {
		return (App) RuntimeEnvironment.getApplication();
	}

	private static Module module() {
		return app().getModule();
	}

	// CarListActivity -> tap the car at the position -> ConnectCarActivity (password, OK) -> the CarActivity intent.
	private Intent carIntent(int position) throws Exception {
		CarListActivity list = Robolectric.buildActivity(CarListActivity.class).setup().get();
		ListView cars = (ListView) v(list, R.id.carListView);
		CarHost.idleUntil(() -> cars.getCount() > 1);
		cars.performItemClick(null, position, 0);
		_connect = Robolectric.buildActivity(ConnectCarActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		ConnectCarActivity c = _connect.get();
		((EditText) v(c, R.id.connectPwdEditText)).setText("pw");
		v(c, R.id.connectOkButton).performClick();
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the one-element array keeps the
		// first one seen; a lambda cannot assign a local.
		CarHost.idleUntil(() -> next[0] != null || (next[0] = shadowOf(c).getNextStartedActivity()) != null);
		return next[0];
	}

	private CarActivity open(int position) throws Exception {
		_screen = Robolectric.buildActivity(CarActivity.class, carIntent(position)).setup();
		return _screen.get();
	}

	private int mark() {
		// The current packet count, used as the starting index for since, driving and await.
		return _car.packets().size();
	}

	private List<byte[]> since(int from) {
		List<byte[]> p = _car.packets();
		return p.subList(from, p.size());
	}

	private List<byte[]> driving(int from) {
		// Keeps the packets with byte 4 = 1 and a nonzero left-wheel byte.
		return since(from).stream().filter(p -> p[4] == 1 && p[5] != 0).collect(Collectors.toList());
	}

	private void await(int from, Predicate<byte[]> match) throws Exception {
		CarHost.idleUntil(() -> since(from).stream().anyMatch(match));
	}

	private static Predicate<byte[]> wheels(int left, int right) {
		// Byte 5 is the left wheel and byte 7 the right.
		return p -> p[5] == left && p[7] == right;
	}

	// After the release, every packet past the one on the wire stops wheels and camera.
	private void assertStops(Runnable release) throws Exception {
		release.run();
		int m = mark();
		CarHost.idleUntil(() -> mark() > m + 2);
		// The packet at index m may have been built before the release, so checking starts at m +
		// 1; waiting for more than m + 2 packets ensures at least two are checked.
		for (byte[] p : since(m + 1)) {
			assertEquals("0,0,0", p[5] + "," + p[6] + "," + p[7]);
		}
	}

	private static View v(Activity a, int id) {
		return a.findViewById(id);
	}

	private static void touch(View v, int action, float x, float y) {
		// x and y are fractions of the view's size; for example (1, 0) is the top-right corner.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * v.getWidth(), y * v.getHeight(), 0));
	}

	private static void key(Activity a, int action, int code) {
		a.dispatchKeyEvent(new KeyEvent(action, code));
	}

	// Sets the music volume, then presses the volume key (the host's volume stays within 1..max on keys).
	private static void volume(Activity a, int volume, int key) {
		((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(STREAM_MUSIC, volume, 0);
		key(a, ACTION_DOWN, key);
	}

	private static void assertIcon(ImageView view, int drawable) {
		// Compares the resource id the shown drawable was created from.
		assertEquals(drawable, shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	private void assertSound(ImageView icon, boolean on, int drawable) {
		assertEquals(on, module().getPlayer().getAudioOutput());
		assertIcon(icon, drawable);
	}

	// The toast names the saved file; it lies in runninglivecamera with the others of its kind.
	private File assertSaved(Activity a, int text, String kind, int count) {
		String prefix = a.getString(text);
		String toast = ShadowToast.getTextOfLatestToast();
		// The toast must be the saved-to prefix followed by a path under _dir that ends with the
		// kind.
		assertTrue(toast, toast.startsWith(prefix + _dir.getPath() + "/") && toast.endsWith(kind));
		File file = new File(toast.substring(prefix.length()));
		assertTrue(file.length() > 0);
		// Counts every file of that kind in _dir, so earlier saves in the same test count too.
		assertEquals(count, _dir.listFiles((dir, name) -> name.endsWith(kind)).length);
		return file;
	}

	private void record(CarActivity a, Runnable press, int count) throws Exception {
		TextView timer = (TextView) v(a, R.id.recordView);
		Thread.sleep(5);
		press.run();
		// Waits for the timer to appear and show under ten seconds; the second press stops the
		// recording, and idling the main looper lets the screen hide the timer.
		CarHost.idleUntil(() -> timer.getVisibility() == View.VISIBLE && timer.getText().toString().startsWith("00:00:0"));
		press.run();
		shadowOf(getMainLooper()).idle();
		assertEquals(View.INVISIBLE, timer.getVisibility());
		assertSaved(a, R.string.video_save_to, ".mp4", count);
	}

	private static byte[] answer(int index, int value) {
		// A 9-byte default answer; one byte is overwritten with the given value.
		byte[] a = { 1, 85, (byte) 0x92, 7, 1, 42, 0, 0, 0 };
		a[index] = (byte) value;
		return a;
	}

	// BatteryView has no getters: its last drawn rect (the fill: width by level, colour by charging) shows its state.
	private static String drawing(View view) {
		Canvas canvas = new Canvas();
		view.draw(canvas);
		// Only the last rect drawn is kept, which is the fill, together with its paint colour.
		ShadowCanvas.RectPaintHistoryEvent fill = shadowOf(canvas).getLastDrawnRect();
		return fill.rect + " " + fill.paint.getColor();
	}

	private static String drawn(View like, int amount, boolean charging) {
		BatteryView view = new BatteryView(like.getContext());
		// Laid out at the same size as the view on screen, so that the two fill rects can be
		// compared directly.
		view.layout(0, 0, like.getWidth(), like.getHeight());
		view.setAmount(amount);
		view.setCharging(charging);
		return drawing(view);
	}
}
