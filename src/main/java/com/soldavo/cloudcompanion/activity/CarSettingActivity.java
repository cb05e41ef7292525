/*
 * A settings screen for one car, opened with the car entity in its extras and answering its caller
 * through result codes. It applies the stored language, then keeps a SeekBar and an EditText for
 * each wheel in step, with values from 0 to 100. Three flags stop the bar and the box from
 * updating each other without end. Speed changes go through the CarActivity instance, and password
 * changes go through the SDK Controller, whose result listener closes the screen. It also starts
 * playback and has helpers that read or set the car's record mode over HTTP.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.demo.sdk.Controller;
import com.demo.sdk.Enums;
import com.demo.sdk.Player;
import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.HeaderButtonView;
import com.soldavo.cloudcompanion.core.App;
import com.soldavo.cloudcompanion.core.Database;
import com.soldavo.cloudcompanion.entity.CarEntity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.paintss.common.Toast;
import org.paintss.util.RunUtil;

public class CarSettingActivity extends Activity{
	
	/**
	 * Taken from the App module in onCreate; the result listener set there handles the resolution
	 * and password outcomes.
	 */
	private Controller _controller;
	/**
	 * Starts as the car's stored password and is replaced by the entered text when an update is
	 * sent; it is returned in the result intent and passed to playback as "psk".
	 */
	private String _password;
	/**
	 * Its ordinal plus 10 becomes the result code after a successful resolution change.
	 */
	private Enums.Resolution _resolution;
	private CarEntity _carEntity;
	private int _autoRechargeSpeed;
	private int _type;
	private Player _player;
	
	private LinearLayout _playbackLayout;
	
	private Button _playbackButton;
	private Button _modifySpeedButton; //修改速度按钮
	
	private SeekBar _leftWheelSeekBar; //左轮速度范围
	private SeekBar _rightWheelSeekBar; //右轮速度范围
	
	private EditText _leftWheelEditText; //左轮速度输入框
	private EditText _rightWheelEditText; //右轮速度输入框
	
	private EditText _pwdEditText; //车密码更改 输入框
	private Button _modifyButton; //修改车密码按钮
		
		
	Handler handler;
	
	private HeaderButtonView _headerCloseButton; //返回按钮
	
	private ProgressDialog _progressDialog;
	
	private String _id;
	
	/**
	 * One flag serves both wheel boxes: it is set just before a watcher clears its own box, so the
	 * nested afterTextChanged caused by that setText only moves the cursor and resets the flag.
	 */
	private boolean notHandleAfterTextChangedEvent=false; //不处理afterchanged监听事件
	/**
	 * Set by a bar listener before it writes its progress into the box; the box's watcher, which
	 * runs inside that setText, clears it and skips setProgress, so the change does not bounce
	 * back.
	 */
	private boolean changeFromSeekBar = false; //标记是否是拖动SeekBar导致输入框的变化
	/**
	 * Set by a watcher before setProgress moves a bar; the bar listener clears it and returns
	 * without rewriting the text.
	 */
	private boolean changeFromEditText = false; //标记是否是输入框的文本变化引起SeekBar变化
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		// 读取语言设置
		SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE); 
		Configuration config = getResources().getConfiguration();
		DisplayMetrics dm = getResources().getDisplayMetrics();	
		// A stored "en" selects English and any other value selects Japanese; the configuration is
		// updated before setContentView, so the inflated layout uses the chosen locale.
		if (settings.getString("appLanguage", null).equals("en")) {
			config.locale = Locale.ENGLISH;
			getResources().updateConfiguration(config, dm);
		}else{
			config.locale = Locale.JAPAN;
			getResources().updateConfiguration(config, dm);
		}
			
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_setting);
		
		Bundle bundle = this.getIntent().getExtras();
		// The "car" extra must hold a CarEntity; its fields seed the state below.
		_carEntity = (CarEntity)bundle.getSerializable("car");
		
		_resolution = _carEntity.resolution;
		_password = _carEntity.password;
		_type = _carEntity.type;
		_id = _carEntity.id;
		_autoRechargeSpeed = 0;
		
		_leftWheelSeekBar = (SeekBar)findViewById(R.id.leftWheelSeekBar);
		_rightWheelSeekBar = (SeekBar)findViewById(R.id.rightWheelSeekBar);
		
		_leftWheelEditText = (EditText)findViewById(R.id.leftWheelEditText);
		_rightWheelEditText = (EditText)findViewById(R.id.rightWheelEditText);
		
		_modifySpeedButton = (Button)findViewById(R.id.modifySpeedButton);
		
		_playbackButton = (Button)findViewById(R.id.playbackButton); //回放按钮
		_playbackLayout = (LinearLayout)findViewById(R.id.linearLayout_playBack);
		
		
		_pwdEditText = (EditText)findViewById(R.id.pwdEditText);
		_modifyButton = (Button)findViewById(R.id.modifyButton);
		
		_headerCloseButton = (HeaderButtonView)findViewById(R.id.headerCloseButton);
		
		_pwdEditText.setTypeface(Typeface.DEFAULT);
		

		
		// Bundle.getInt returns 0 for a missing key, so the playback section is shown only when
		// the caller passed exactly 200.
		if(bundle.getInt("hasSDCard") != 200){
			_playbackLayout.setVisibility(View.GONE);
		}
		
		//退出按钮监听事件
		_headerCloseButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Same result code as onBackPressed, so both ways out look the same to the caller.
				setResult(14);
				finish();
			}
		});
		
		
		//左轮SeekBar监听初始化
		_leftWheelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				//如果是由于改变输入框内容导致的SeekBar的改变，那么不进行下面的处理，直接把changeFromEditText设为false
				if(changeFromEditText){
					changeFromEditText = false;
					return;
				}
				// Set before setText because the left box's watcher runs synchronously inside it
				// and must see the flag.
				changeFromSeekBar = true;
				_leftWheelSeekBar.setThumb(getResources().getDrawable(R.drawable.speedseekbar_thumb));
				_leftWheelEditText.setText(Integer.toString(progress));
				
			}
		});
		
		
		//右轮SeekBar监听初始化
		_rightWheelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Same guard as the left bar: a move caused by the right box clears the flag and
				// stops here.
				if(changeFromEditText){
					changeFromEditText = false;
					return;
				}
				changeFromSeekBar = true;
				_rightWheelSeekBar.setThumb(getResources().getDrawable(R.drawable.speedseekbar_thumb));
				_rightWheelEditText.setText(Integer.toString(progress));
			}
		});
		
		_modifySpeedButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When no CarActivity instance exists, the click does nothing.
				CarActivity carActivity = CarActivity.self();
				if(carActivity != null){
					// The listener is registered before changeWheelSpeed is called, so it is in
					// place for the reply.
					carActivity.setOnChangeWheelSpeedDoneListener(new CarActivity.OnChangeWheelSpeedDoneListener(){

						@Override
						public void onResult(boolean result) {
							_progressDialog.dismiss();
							
							Toast.show(getApplicationContext(), result ? getString(R.string.change_car_speed_success) : getString(R.string.change_car_speed_fail));
						
							if(result){
								setResult(14);
								finish();
							}
						}
						
					});
					
					// The dialog is assigned before the request is sent, so onResult finds it set
					// when it dismisses it.
					_progressDialog = ProgressDialog.show(CarSettingActivity.this, "", getString(R.string.change_car_speed_progress), true);
					
					// Sends the bars' progress rather than the box text; an empty box has already
					// driven its bar to 0.
					carActivity.changeWheelSpeed(_leftWheelSeekBar.getProgress(), _rightWheelSeekBar.getProgress());
				}
				
				
			}
		});
		
		//点击背景时让输入框失去焦点并隐藏键盘
		findViewById(R.id.bg_setSpeed).setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				// The background becomes focusable only long enough to take focus away from the
				// boxes, then is reset so later taps do not keep focusing it.
				findViewById(R.id.bg_setSpeed).setFocusable(true);
				findViewById(R.id.bg_setSpeed).setFocusableInTouchMode(true);
				findViewById(R.id.bg_setSpeed).requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager)CarSettingActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 
						InputMethodManager.HIDE_NOT_ALWAYS);
				findViewById(R.id.bg_setSpeed).setFocusable(false);
				findViewById(R.id.bg_setSpeed).setFocusableInTouchMode(false);
			}
		});
		
		_rightWheelEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Reached on the nested call made by setText("") below; it only resets the flag
				// and puts the cursor at the end.
				if(notHandleAfterTextChangedEvent){


					notHandleAfterTextChangedEvent=false;//恢复原值，接受下一次值的设定
					//将光标定位到文字的最后面，防止文字超出EditText的范围
					CharSequence charSequence = _rightWheelEditText.getText();
					if (charSequence instanceof Spannable) 
					{
						Spannable spanText = (Spannable) charSequence;
						Selection.setSelection(spanText, charSequence.length());
					}

					return;
				}

				if(s != null)
				{
					Integer num = 0;
					
					// Clearing the box makes a nested call that is skipped; num then stays 0, so
					// the bar goes to 0 while the box stays empty.
					if(s.toString().trim().equals("")){//用户清空了输入框中的所有数字
						notHandleAfterTextChangedEvent=true;//忽略下一次的值的设定
						_rightWheelEditText.setText("");//清空值
					}else{
						num = Integer.parseInt(s.toString());	
					} 

					if(num != null){
						if(num < 0)
						{
							num = 0;

							//输入值小于0时显示为0
							_rightWheelEditText.setText("0");

						}else if(num > 100)
						{
							num = 100;
							//输入值大于100时显示为100
							_rightWheelEditText.setText("100");

							//将光标定位到文字的最后面，防止文字超出EditText的范围
							CharSequence charSequence = _rightWheelEditText.getText();
							if (charSequence instanceof Spannable) 
							{
								Spannable spanText = (Spannable) charSequence;
								Selection.setSelection(spanText, charSequence.length());
							}
						}
						//判断文本更改事件是否由拖动SeekBar引起
						if(changeFromSeekBar){
							changeFromSeekBar=false;
							return;
						}
							
						// This is set before setProgress so that onProgressChanged clears it and
						// returns instead of rewriting this text; setProgress calls back only when
						// the bar moves, so it is set only then.
						if (_rightWheelSeekBar.getProgress() != num) {
							changeFromEditText = true;
						}
						_rightWheelSeekBar.setProgress(num);
						//重新设置thumb
						_rightWheelSeekBar.setThumb(getResources().getDrawable(R.drawable.speedseekbar_thumb));
						}
				}

			}
		});
		
		_leftWheelEditText.addTextChangedListener(new TextWatcher() {


			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				//跳过由清空输入框引起的这一次回调，只把光标移到末尾
				if(notHandleAfterTextChangedEvent){


					notHandleAfterTextChangedEvent=false;//恢复原值，接受下一次值的设定
					//将光标定位到文字的最后面，防止文字超出EditText的范围
					CharSequence charSequence = _leftWheelEditText.getText();
					if (charSequence instanceof Spannable) 
					{
						Spannable spanText = (Spannable) charSequence;
						Selection.setSelection(spanText, charSequence.length());
					}

					return;
				}

				if(s != null)
				{
					Integer num = 0;
					
					// Same steps as the right box: the nested call from setText("") is skipped,
					// and the bar then goes to 0.
					if(s.toString().trim().equals("")){//用户清空了输入框中的所有数字
						notHandleAfterTextChangedEvent=true;//忽略下一次的值的设定
						_leftWheelEditText.setText("");//清空值
					}else{
						num = Integer.parseInt(s.toString());	// Integer.parseInt()是将由数字组成的String转换成整数
					}

					if(num != null){
						if(num < 0)
						{
							num = 0;

							//输入值小于0时显示为0
							_leftWheelEditText.setText("0");

						}else if(num > 100)
						{
							num = 100;
							//输入值大于100时显示为100
							_leftWheelEditText.setText("100");

							//将光标定位到文字的最后面，防止文字超出EditText的范围
							CharSequence charSequence = _leftWheelEditText.getText();
							if (charSequence instanceof Spannable) 
							{
								Spannable spanText = (Spannable) charSequence;
								Selection.setSelection(spanText, charSequence.length());
							}
						}

						//判断文本更改事件是否由拖动SeekBar引起
						if(changeFromSeekBar){
							changeFromSeekBar=false;
							return;
						}

						// Same rule as the right box: the flag is set only when setProgress will
						// really move the bar and call back.
						if (_leftWheelSeekBar.getProgress() != num) {
							changeFromEditText = true;
						}
						_leftWheelSeekBar.setProgress(num);
						//重新设置thumb
						_leftWheelSeekBar.setThumb(getResources().getDrawable(R.drawable.speedseekbar_thumb));

					}
				}

			}
		});

		
		// The controller and player come from the shared App module and are fetched once per
		// screen.
		com.demo.sdk.Module module = ((App)getApplication()).getModule();
		_controller = module.getController();
		_player = module.getPlayer();
		

		// One listener handles both controller replies; any other action falls through the switch.
		_controller.setOnResultListener(new Controller.OnResultListener() {			
			@Override
			public void onResult(Enums.Action action, boolean result) {
				switch(action){
				case CHANGE_VIDEO_RESOLUTION:
					if(result){
						// Example: a resolution with ordinal 2 returns result code 12.
						setResult(_resolution.ordinal() + 10);
						Runnable task = new Runnable() {						
							@Override
							public void run() {
								_progressDialog.dismiss();
								finish();
							}
						};
						// On success, the dialog is dismissed and the screen closed only after a
						// five-second delay through RunUtil.
						RunUtil.delayRun(task, 5, TimeUnit.SECONDS);
					}else{
						Toast.show(getApplicationContext(), getString(R.string.chnage_resolution_err));
						_progressDialog.dismiss();
					}
					break;
				case UPDATE_PASSWORD:
					Toast.show(getApplicationContext(),  result ? getString(R.string.change_car_pwd_success) : getString(R.string.change_car_pwd_fail));
					_progressDialog.dismiss();
					if(result){
						// Removes the stored entry keyed "carpwd_" plus the car id, e.g.
						// "carpwd_7" for id "7", then returns code 13 with the new password under
						// "password".
						Database db = new Database(getApplicationContext());	
						db.del("carpwd_" + _id);
						db.close();
						
						Intent intent = new Intent();
						intent.putExtra("password" ,_password);
						setIntent(intent);
						setResult(13, intent);
						
						finish();
					}
				break;
				}
								
			}
		});
		
		_modifyButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String password = _pwdEditText.getText().toString();
				
				// matches("") is true only for an empty string, so a password made only of spaces
				// is still sent.
				if(password.matches("")){
					Toast.show(getApplicationContext(),getString(R.string.car_pwd_err));
				}else{
					_progressDialog = ProgressDialog.show(CarSettingActivity.this, "",getString(R.string.change_car_pwd_progress), true);
					// Stored before the request, so _password holds the new text whether or not
					// the update succeeds.
					_password = password;
					_controller.updatePassword(_password);
				}
			}
		});
		
		_playbackButton.setOnClickListener(new View.OnClickListener() { //按钮监听事件
			
			
			@Override
			public void onClick(View v) {
				//按钮点击之后发送消息
				handler=((App)getApplication()).getHandler();
				Message msg=new Message();
				msg.what=1;
				handler.sendMessage(msg);
				
				Intent intent = new Intent();
				intent.putExtra("ip", _carEntity.ip);
				intent.putExtra("psk", _password);
				intent.setClass(CarSettingActivity.this, PlayBackActivity.class);
				// Request code 1; onActivityResult checks only the result code, not this request
				// code.
				startActivityForResult(intent, 1);
			}
		});
		
		
		
	}
	
	/**
	 * Posts get_record_mode to the car's server.command at its IP, with basic credentials for any
	 * scope. It reads the whole body, parses a top-level JSON object and returns its "value". Any
	 * exception returns 0, so a failure cannot be told apart from a reply of 0. It blocks until
	 * the response is read.
	 */
	private int getVideoSaveType(){
		String strurl = "http://"+_carEntity.ip+"/server.command?command=get_record_mode&pipe=0"+"&type=h264";
		int _getStrType = 0;
		
		try {
			HttpPost httpRequest = new HttpPost(strurl);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			BasicCredentialsProvider bcp = new BasicCredentialsProvider();
			String user_name = "admin";
			String pwd = "admin";
			
			bcp.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user_name, pwd));  
			httpclient.setCredentialsProvider(bcp);  
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			StringBuilder result = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			String line = reader.readLine();   
			while (line != null){
			    result.append(line);
			    line = reader.readLine();
			} 
			
			String responseStr = result.toString();
			
			JSONTokener  jsonTokener = new JSONTokener (responseStr);  
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();  
			_getStrType = jsonObject.getInt("value");
		}catch(Exception e){
			//通信异常  
		}
		
		return  _getStrType;
	}
	/**
	 * Posts set_record_mode with the given value. For example, 3 gives a URL ending in "value=3".
	 * It returns 202 only when the reply's "value" is 0; any other reply or any exception returns
	 * 0.
	 */
	private int changeVideoSaveType(int _saveStatus){
		
		int result = 0;
		String strType = ""+_saveStatus;
		String strurl = "http://"+_carEntity.ip+"/server.command?command=set_record_mode&pipe=0&type=h264&value="+strType;
		
		try {
			HttpPost httpRequest = new HttpPost(strurl);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			BasicCredentialsProvider bcp = new BasicCredentialsProvider();
			String user_name = "admin";
			String pwd = "admin";
			
			bcp.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user_name, pwd));  
			httpclient.setCredentialsProvider(bcp);  
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			
			StringBuilder stringBuilder = new StringBuilder();		
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(httpResponse.getEntity().getContent()));  
			String line = bufferedReader.readLine();   
			while (line != null){
			    stringBuilder.append(line);
			    line = bufferedReader.readLine();
			} 
			
			String responseStr = stringBuilder.toString();
			JSONTokener  jsonTokener = new JSONTokener (responseStr);  
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();  
			int successSign = jsonObject.getInt("value");
		
			if(successSign == 0){
				result = 202;
			}
		}catch(Exception e){
			//通信异常  
		}
		
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result code 16 from the playback screen is passed on to this screen's caller, and this
		// screen closes too.
		if(resultCode == 16){
			setResult(16);
			finish();
		}
		
	}
	
	@Override
	public void onBackPressed(){
		setResult(14);
		finish();
	}
}
