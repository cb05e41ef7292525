/*
 * Shows the cars found by a network scan, merged with cars saved in the database, and switches the
 * app between English and Japanese. The chosen language is kept in the "data" shared preferences
 * under "appLanguage". onCreate sizes the bottom bar from the screen width, wires the buttons and
 * creates a Scanner whose listener builds the list. onResume reapplies the stored locale and calls
 * loadCars, which shows a progress dialog and starts scanAll. The listener's onResult fills the
 * list view, re-enables refresh and dismisses the dialog. changeLanguage stores a new choice and
 * then runs the same reload.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.demo.sdk.Scanner;
import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.CarListView;
import com.soldavo.cloudcompanion.component.HeaderButtonView;
import com.soldavo.cloudcompanion.core.Database;
import com.soldavo.cloudcompanion.core.ExitApplication;
import com.soldavo.cloudcompanion.entity.CarEntity;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.paintss.util.NetworkUtil;

public class CarListActivity extends Activity {
	/**
	 * Set in onCreate and returned by self(), so it holds the most recently created instance.
	 */
	private static CarListActivity _self;
	/**
	 * Rebuilt on each scan result in this order: scanned cars that are not saved, then saved cars,
	 * then an optional "add car" placeholder.
	 */
	private ArrayList<CarEntity> _carData = new ArrayList<CarEntity>();
	private CarListView _carListView;
	private HeaderButtonView _refreshButton;
	private HeaderButtonView _helpButton;
	private RelativeLayout _tipView;
	private TextView _headerTextView;
	private TextView _tipTextView;
	private Scanner _scanner;
	private ProgressDialog _progressDialog;

	// 设置页面上的更改语言按钮
	private RelativeLayout relalayout_ChangeLanguageBtn;
	private ImageButton _imageBtnChangeLanguage;
	// 简体中文
	private ImageButton _imageBtnChangeLanguageZH;
	// 香港中文
	private ImageButton _imageBtnChangeLanguageHK;
	// 英文
	private ImageButton _imageBtnChangeLanguageEN;
	// 西班牙文
	private ImageButton _imageBtnChangeLanguageES;
	// 韩文
	private ImageButton _imageBtnChangeLanguageKO;
	// 俄文
	private ImageButton _imageBtnChangeLanguageRU;

	private TextView _wwwTextView; // 官网

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		_self = this;
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_car_list);

		_carListView = (CarListView) findViewById(R.id.carListView);
		_refreshButton = (HeaderButtonView) findViewById(R.id.refreshButton);
		_tipView = (RelativeLayout) findViewById(R.id.tipView);
		_headerTextView = (TextView) findViewById(R.id.headerTextView);
		_tipTextView = (TextView) findViewById(R.id.tipTextView);
		_wwwTextView = (TextView) findViewById(R.id.www);
		_helpButton = (HeaderButtonView) findViewById(R.id.helpButton);

		relalayout_ChangeLanguageBtn = (RelativeLayout) findViewById(R.id.relalayout_logoAndChangeLanguageBtn);
		_imageBtnChangeLanguageZH = (ImageButton) findViewById(R.id.imageBtn_changeLanguage_ZH_rCN); // 中文
		_imageBtnChangeLanguageHK = (ImageButton) findViewById(R.id.imageBtn_changeLanguage_ZH_rHK); // 繁体中文
		_imageBtnChangeLanguageEN = (ImageButton) findViewById(R.id.imageBtn_changeLanguage_EN); // 英文
		_imageBtnChangeLanguageES = (ImageButton) findViewById(R.id.imageBtn_changeLanguage_ES); // 西班牙文
		_imageBtnChangeLanguageKO = (ImageButton) findViewById(R.id.imageBtn_changeLanguage_KO); // 韩语
		_imageBtnChangeLanguageRU = (ImageButton) findViewById(R.id.imageBtn_changeLanguage_RU); // 俄语
		_imageBtnChangeLanguage = (ImageButton) findViewById(R.id.imageBtn_changeLanguage);
		// 设置语言
		setLanguage();

		// ----更改语言按钮满屏幕设置----------begin-------------------
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) relalayout_ChangeLanguageBtn
				.getLayoutParams();
		// Every size in this bar comes from the display width. For a width of 1080 the bar and the
		// website text are 135 high, the text's left margin is 54 and its bottom margin is 36.
		laParams.width = wm.getDefaultDisplay().getWidth();
		laParams.height = wm.getDefaultDisplay().getWidth() / 8; // relalayout_ChangeLanguageBtn高
		laParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // 必须放在any_container内部的底部
		relalayout_ChangeLanguageBtn.setLayoutParams(laParams);

		RelativeLayout.LayoutParams laParams1 = (RelativeLayout.LayoutParams) _wwwTextView.getLayoutParams();
		laParams1.height = wm.getDefaultDisplay().getWidth() / 8; // 官网文字高
		laParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // 必须放在any_container内部的底部
		laParams1.leftMargin = wm.getDefaultDisplay().getWidth() / 20; // 左边距
		laParams1.bottomMargin = wm.getDefaultDisplay().getWidth() / 30;
		_wwwTextView.setLayoutParams(laParams1);
		
		_wwwTextView.setVisibility(View.INVISIBLE);

		RelativeLayout.LayoutParams laParams2 = (RelativeLayout.LayoutParams) _imageBtnChangeLanguage
				.getLayoutParams();
		// The toggle is a square one eighth of the screen width, anchored bottom-right. For a
		// width of 1080 it is 135 by 135, with a right margin of 54 and a bottom margin of 36.
		laParams2.width = wm.getDefaultDisplay().getWidth() / 8; // 按钮宽度为屏幕1/8
		laParams2.height = wm.getDefaultDisplay().getWidth() / 8; // 按钮高度为屏幕1/8
		laParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // 必须放在any_container内部的底部
		laParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // 必须放在any_container内部的右侧
		laParams2.rightMargin = wm.getDefaultDisplay().getWidth() / 20;
		laParams2.bottomMargin = wm.getDefaultDisplay().getWidth() / 30;
		_imageBtnChangeLanguage.setLayoutParams(laParams2);
		// ----更改语言按钮满屏幕设置----------end-------------------

		_helpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(CarListActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});

		_refreshButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The spin stops only when the scan listener calls clearAnimation after a result
				// arrives.
				Animation rotateAnimation = AnimationUtils.loadAnimation(CarListActivity.this, R.anim.rotate);
				_refreshButton.startAnimation(rotateAnimation);
				loadCars();
			}
		});

		// 选择语言按钮
		_imageBtnChangeLanguageZH.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeLanguage("zh");
			}
		});
		_imageBtnChangeLanguageHK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeLanguage("hk");
			}
		});
		_imageBtnChangeLanguageEN.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeLanguage("en");
			}
		});
		_imageBtnChangeLanguageES.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeLanguage("es");
			}
		});
		_imageBtnChangeLanguageKO.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				changeLanguage("ko");
			}
		});
		_imageBtnChangeLanguageRU.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				changeLanguage("ru");
			}
		});
		_imageBtnChangeLanguage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
				String appLanguage = sp.getString("appLanguage", null);
				// Toggles between the two supported languages. This relies on setLanguage, run
				// earlier in onCreate, having already stored a value.
				if (appLanguage.equals("en")) {
					changeLanguage("jp");
				} else {
					changeLanguage("en");
				}
			}
		});
		// The six per-language buttons are hidden, so the single toggle is the only visible
		// language control.
		_imageBtnChangeLanguageZH.setVisibility(View.INVISIBLE);
		_imageBtnChangeLanguageHK.setVisibility(View.INVISIBLE);
		_imageBtnChangeLanguageEN.setVisibility(View.INVISIBLE);
		_imageBtnChangeLanguageES.setVisibility(View.INVISIBLE);
		_imageBtnChangeLanguageKO.setVisibility(View.INVISIBLE);
		_imageBtnChangeLanguageRU.setVisibility(View.INVISIBLE);

		_scanner = new Scanner(this);

		_scanner.setOnScanOverListener(new Scanner.OnScanOverListener() {
			@Override
			public void onResult(Map<InetAddress, String> data, InetAddress inetAddress) {
				// Scanned cars are keyed by the id the scanner reports as the map value. A
				// duplicate id keeps the last entry the iterator returns.
				Map<String, CarEntity> scanedCars = new HashMap<String, CarEntity>();

				// With null data, nothing counts as scanned, and the list is built from saved cars
				// only.
				if (data != null) {
					Iterator<Map.Entry<InetAddress, String>> it = data.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<InetAddress, String> entry = it.next();
						String id = entry.getValue();
						String ip = entry.getKey().getHostAddress();
						String name = CarEntity.getCarNameFromId(id);
						scanedCars.put(id, new CarEntity(id, ip, name, false, ip.matches("192.168.100.1")));
					}
				}

				_carData.clear();

				Database db = new Database(getApplicationContext());
				// Saved cars are read from the keys that findKeys returns for "car_". Keys that
				// fail to load as a CarEntity are skipped.
				String[] keys = db.findKeys("car_");

				Map<String, CarEntity> savedCars = new HashMap<String, CarEntity>();

				if (keys != null) {
					for (String key : keys) {
						CarEntity car = db.getJson(key, CarEntity.class);
						if (car != null) {
							savedCars.put(car.id, car);
						}
					}
				}

				db.close();

				// A saved car first defaults to remote at loopback. If the scan also saw its id,
				// the car takes the scanned ip and direct flag and is marked local. It is then
				// removed from scanedCars so it is not added twice.
				for (Map.Entry<String, CarEntity> pairs : savedCars.entrySet()) {
					String id = pairs.getKey();
					CarEntity car = pairs.getValue();
					car.remote = true;
					car.ip = "127.0.0.1";

					CarEntity scanedCar = scanedCars.get(id);
					if (scanedCar != null) {
						car.remote = false;
						car.ip = scanedCar.ip;
						car.direct = scanedCar.direct;
						scanedCars.remove(id);
					}

					_carData.add(car);
				}

				// The scanned cars still left are new and unsaved, and they are placed ahead of
				// the saved ones.
				_carData.addAll(0, scanedCars.values());

				boolean connectedToCar = false;
				String ip = NetworkUtil.getGatewayAddress(getApplicationContext());
				for (CarEntity car : _carData) {
					if (car.ip.equals(ip)) {
						connectedToCar = true;
						break;
					}
				}

				// This is checked before the placeholder is appended, so the tip shows whenever no
				// real car was found.
				_tipView.setVisibility(_carData.size() == 0 ? View.VISIBLE : View.GONE);

				if (!connectedToCar) {
					// Placeholder row built from its label alone, offering to add a car.
					_carData.add(new CarEntity(getString(R.string.add_car)));
				}

				_carListView.setData(_carData);
				// These lines undo what loadCars set up: refresh is enabled again, the spin stops
				// and the dialog is closed.
				_refreshButton.setEnabled(true);
				_refreshButton.clearAnimation();

				_headerTextView.setVisibility(View.VISIBLE);

				if (_progressDialog != null && _progressDialog.isShowing()) {
					_progressDialog.dismiss();
				}
			}
		});
	}

	@Override
	protected void onResume() {// 当Activity成为在屏幕最前面，与用户可以交互时调用
		// The locale is reapplied on every resume. Any stored value other than "en", including
		// "ja" and "jp", selects Japanese.
		SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE); // 取出上一次保存的语言信息
		Configuration config = getResources().getConfiguration();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		String appLanguage = sp.getString("appLanguage", null);
		if (appLanguage.equals("en")) {
			config.locale = Locale.ENGLISH; // 设置为英语
			getResources().updateConfiguration(config, metrics);
		} else {
			config.locale = Locale.JAPAN; // 设置为日语
			getResources().updateConfiguration(config, metrics);
		}
		super.onResume();
		// A fresh scan starts each time the activity comes to the front.
		loadCars();
	}

	/**
	 * Returns null until some instance has run onCreate.
	 */
	public static CarListActivity self() {
		return _self;
	}

	/**
	 * Shows a progress dialog, in place of one still showing, and disables refresh. Both are
	 * undone only in the scan listener, once scanAll reports a result.
	 */
	public void loadCars() {
		_headerTextView.setText(R.string.choose_car);
		// Closing the earlier dialog first keeps repeated refreshes from stacking dialogs.
		if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.dismiss();
		}
		_progressDialog = ProgressDialog.show(this, "", getString(R.string.get_car_list), true);
		_refreshButton.setEnabled(false);
		// The result arrives in the OnScanOverListener set in onCreate, which builds the list.
		_scanner.scanAll();
	}

	// 选择语言按钮方法
	public void changeLanguage(String country) { // 传入语言缩写,例如日文:jp 中:zh
		// ---添加语言保存和显示设置 ---begin
		SharedPreferences.Editor spEditor = getSharedPreferences("data", Context.MODE_PRIVATE).edit();

		// Only "en" and "jp" match a branch. Any other code, such as those from the hidden
		// buttons, changes neither the flag, the preference nor the locale, and only resets the
		// header and rescans.
		Configuration config = getResources().getConfiguration(); // 获取设置对象
		DisplayMetrics metrics = getResources().getDisplayMetrics(); // 获取屏幕参数：获取分辨率显示标准
		if (country.equals("en")) {// "en"表示英文
			_imageBtnChangeLanguage.setBackgroundResource(R.drawable.america);
			spEditor.putString("appLanguage", "en");
			// commit writes synchronously, so the next reads in onResume or the toggle see the new
			// value.
			spEditor.commit();
			config.locale = Locale.ENGLISH; // 设置为英语
			getResources().updateConfiguration(config, metrics);
		}

		if (country.equals("jp")) {// "jp"表示日文
			_imageBtnChangeLanguage.setBackgroundResource(R.drawable.japan);
			spEditor.putString("appLanguage", "jp");
			spEditor.commit();
			config.locale = Locale.JAPAN; // 设置为日语
			getResources().updateConfiguration(config, metrics);
		}
		_headerTextView.setText(R.string.choose_car);
		// Starts a new scan so the list and dialog are shown under the newly applied locale.
		loadCars();
	}

	// 主界面设置语言
	public void setLanguage() {
		SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE); // 取出上一次保存的语言信息
		String appLanguage = sp.getString("appLanguage", null);
		// On first run the preference is seeded with Locale.JAPAN.getLanguage(), which is "ja",
		// not the "jp" that changeLanguage writes. Both values fall into the Japanese branch
		// below.
		if (appLanguage == null) {// 表明第一次启动程序，此时没有上次选择语言记录，默认为日文
			SharedPreferences.Editor spEditor = getSharedPreferences("data", Context.MODE_PRIVATE).edit(); // 默认日文
			spEditor.putString("appLanguage", Locale.JAPAN.getLanguage());
			spEditor.commit();

		}

		Configuration config = getResources().getConfiguration();
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Reads from the same preferences after the commit above, so on first run it sees the
		// seeded value rather than null.
		if (sp.getString("appLanguage", null).equals("en")) {// 如果保存的设置中是英语，则用英语
			_imageBtnChangeLanguage.setBackgroundResource(R.drawable.america);
			config.locale = Locale.ENGLISH; // 设置为英语
			getResources().updateConfiguration(config, metrics);
		} else {// 否则就用日语
			_imageBtnChangeLanguage.setBackgroundResource(R.drawable.japan);
			config.locale = Locale.JAPAN; // 设置为日语
			getResources().updateConfiguration(config, metrics);
		}

		_headerTextView.setText(R.string.choose_car);
		// Both texts are set after the locale update, so they resolve in the chosen language.
		_tipTextView.setText(R.string.tip_first_car);
		// 设置结束
	}

}
