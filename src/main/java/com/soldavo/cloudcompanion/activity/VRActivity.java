/*
 * Shows the player's stream on two display views in a fullscreen landscape window that keeps the
 * screen on. Remote or gamepad keys become messages on the application's Handler. Key-up messages
 * carry the Android key code itself (DPAD_UP is 19, BUTTON_X is 99). Key-down messages carry the
 * key code times 100, so a receiver can tell a press from a release. Leaving by the header back
 * button or the system back key sets result code 15 with an empty intent before finishing.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.demo.sdk.DisplayView;
import com.demo.sdk.Enums;
import com.demo.sdk.Player;
import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.HeaderButtonView;
import com.soldavo.cloudcompanion.core.App;

public class VRActivity extends Activity {

	private Player _player;
	private String _ip;
	private int _port;
	private String _psk;
	private RelativeLayout _vrView;
	private DisplayView _vrView1;
	private DisplayView _vrView2;
	private HeaderButtonView _vrBack;
	Handler handler;
	private Enums.Pipe _pipe = Enums.Pipe.H264_PRIMARY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_vr);
		// The handler and the player are taken from the App object; this activity only borrows
		// them.
		handler = ((App) getApplication()).getHandler();
		_vrView = (RelativeLayout) findViewById(R.id.vrView);
		_vrBack = (HeaderButtonView) findViewById(R.id.vrBack);
		_vrView1 = (DisplayView) findViewById(R.id.vrView1);
		_vrView2 = (DisplayView) findViewById(R.id.vrView2);
		Intent intent = getIntent();
		_ip = intent.getStringExtra("ip");
		// The port falls back to 554 when the extra is absent.
		_port = intent.getIntExtra("port", 554);
		_psk = intent.getStringExtra("psk");
		Log.e("====>", _ip + _port +_psk);
		_vrBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				VRActivity.this.setIntent(intent);
				VRActivity.this.setResult(15, intent);
				VRActivity.this.finish();
			}
		});

		_player = ((App) getApplication()).getModule().getPlayer();
		// Binds the player's output to both display views at once.
		_player.setDisplayView(getApplication(), _vrView1, _vrView2, 0);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Handled keys return true so the system does not act on them. SPACE, DEL and MENU are
		// consumed with no message, and any other key defers to the default behavior.
		boolean isInterceptEvent = true;
		Message msg = new Message();
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			msg.what = 19;
			handler.sendMessage(msg);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			msg.what = 20;
			handler.sendMessage(msg);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			msg.what = 21;
			handler.sendMessage(msg);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			msg.what = 22;
			handler.sendMessage(msg);
			break;
		case KeyEvent.KEYCODE_SPACE:
			break;
		case KeyEvent.KEYCODE_DEL:
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		// X, Y, R1, L2 and R2 send their own key codes (99, 100, 103, 104, 105) on release; L1
		// sends nothing on release.
		case KeyEvent.KEYCODE_BUTTON_X:
			msg.what = 99;
			handler.sendMessage(msg);
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
			msg.what = 100;
			handler.sendMessage(msg);
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
			msg.what = 103;
			handler.sendMessage(msg);
			break;

		case KeyEvent.KEYCODE_BUTTON_L2:
			msg.what = 104;
			handler.sendMessage(msg);
			break;
		case KeyEvent.KEYCODE_BUTTON_R2:
			msg.what = 105;
			handler.sendMessage(msg);
			break;
		default:
			isInterceptEvent = super.onKeyUp(keyCode, event);
		}
		return isInterceptEvent;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Presses send the key code times 100, so DPAD_LEFT 21 becomes 2100 and L1 102 becomes
		// 10200. X and Y are consumed with no message, since they are sent on release only.
		boolean isInterceptEvent = true;
		Message msg = new Message();
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			msg.what = 1900;
			handler.sendMessage(msg);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			msg.what = 2000;
			handler.sendMessage(msg);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			msg.what = 2100;
			handler.sendMessage(msg);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			msg.what = 2200;
			handler.sendMessage(msg);
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
			msg.what = 10300;
			handler.sendMessage(msg);
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			break;
		case KeyEvent.KEYCODE_BUTTON_L2:
			msg.what = 10400;
			handler.sendMessage(msg);
			break;
		case KeyEvent.KEYCODE_BUTTON_R2:
			msg.what = 10500;
			handler.sendMessage(msg);
			break;
		case KeyEvent.KEYCODE_BUTTON_L1:
			msg.what = 10200;
			handler.sendMessage(msg);
			break;
		case KeyEvent.KEYCODE_SPACE:
			break;
		case KeyEvent.KEYCODE_DEL:
			break;
		default:
			isInterceptEvent = super.onKeyDown(keyCode, event);
		}
		return isInterceptEvent;
	}

	@Override
	public void onBackPressed() {

		// Gives the same result as the header back button, result code 15 with an empty intent, so
		// the caller sees one outcome either way.
		Intent intent = new Intent();
		VRActivity.this.setIntent(intent);
		VRActivity.this.setResult(15, intent);
		finish();
	}

}
