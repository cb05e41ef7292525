/*
 * Lets the user close the settings screen, open the help and folder screens, and pick one of seven
 * app languages from a row of flag buttons. A flag click runs changeLanguage, which stores the
 * code, switches the resource locale and re-reads the three visible labels. setLanguage applies
 * whatever code is stored, first seeding it from the system language when none exists. onCreate
 * must find every button before setLanguage runs, since both language methods repaint all seven
 * flags. Each flag has a plain drawable and a highlighted one, and exactly one is highlighted
 * after either method finishes.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.HeaderButtonView;

import java.util.Locale;

/**
 * Settings screen with header, help and folder links, and seven language buttons. The chosen code is
 * kept under "appLanguage" in the private "data" preferences.
 */
public class SettingActivity extends Activity {
	private HeaderButtonView _headerCloseButton;
	private TextView _headerTextView;
	private Button _helpButton;
	private Button _folderButton;
	/**
	 * Bar holding the flag buttons; onCreate resizes it to the screen width.
	 */
	private LinearLayout linearLayout_ChangeLanguageBtn;
	/**
	 * Flag buttons whose clicks pass the codes zh, hk, en, es, ko, ru and ja, in field order, to
	 * changeLanguage.
	 */
	private ImageButton _imageBtnChangeLanguageZH;
	private ImageButton _imageBtnChangeLanguageHK;
	private ImageButton _imageBtnChangeLanguageEN;
	private ImageButton _imageBtnChangeLanguageES;
	private ImageButton _imageBtnChangeLanguageKO;
	private ImageButton _imageBtnChangeLanguageRU;
	private ImageButton _imageBtnChangeLanguageJA;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		linearLayout_ChangeLanguageBtn = (LinearLayout) findViewById(R.id.linearLayout_logoAndChangeLanguageBtn);
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// size the language bar to the screen width
		LinearLayout.LayoutParams laParams =  (LinearLayout.LayoutParams) linearLayout_ChangeLanguageBtn.getLayoutParams();
		// The height is one eighth of the width, so a 1080-pixel-wide display gives a 1080 by 135
		// bar. setLayoutParams below hands the edited params back so the new size takes effect.
		laParams.width=wm.getDefaultDisplay().getWidth();
		laParams.height=wm.getDefaultDisplay().getWidth()/8;
		linearLayout_ChangeLanguageBtn.setLayoutParams(laParams);
		
		_headerTextView = (TextView) findViewById(R.id.headerTextView);
		_headerCloseButton = (HeaderButtonView) findViewById(R.id.headerCloseButton);
		_helpButton = (Button) findViewById(R.id.helpButton);
		_folderButton = (Button) findViewById(R.id.folderButton);
		_imageBtnChangeLanguageZH= (ImageButton) findViewById(R.id.imageBtn_changeLanguage_ZH_rCN);
		_imageBtnChangeLanguageHK= (ImageButton) findViewById(R.id.imageBtn_changeLanguage_ZH_rHK);
		_imageBtnChangeLanguageEN= (ImageButton) findViewById(R.id.imageBtn_changeLanguage_EN);
		_imageBtnChangeLanguageES= (ImageButton) findViewById(R.id.imageBtn_changeLanguage_ES);
		_imageBtnChangeLanguageKO= (ImageButton) findViewById(R.id.imageBtn_changeLanguage_KO);
		_imageBtnChangeLanguageRU= (ImageButton) findViewById(R.id.imageBtn_changeLanguage_RU);
		_imageBtnChangeLanguageJA= (ImageButton) findViewById(R.id.imageBtn_changeLanguage_JA);
	
		
		
		// Close only finishes, returning to whichever screen started this one.
		_headerCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Help and folder each open a new screen on top, leaving this one in the back stack.
		_helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,
						HelpActivity.class);
				startActivity(intent);
			}
		});
		_folderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, FolderActivity.class);
				startActivity(intent);
			}
		});
		//change language setting
		_imageBtnChangeLanguageZH.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				changeLanguage("zh");
			}
			
		});
		_imageBtnChangeLanguageHK.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				changeLanguage("hk");
			}
			
		});
		_imageBtnChangeLanguageEN.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				changeLanguage("en");
			}
			
		});
		_imageBtnChangeLanguageES.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				changeLanguage("es");
			}
			
		});
		_imageBtnChangeLanguageKO.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				changeLanguage("ko");
			}
			
		});
		
		_imageBtnChangeLanguageRU.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				changeLanguage("ru");
			}
			
		});
		// Japanese uses a separate listener class, which calls the same changeLanguage with "ja".
		_imageBtnChangeLanguageJA.setOnClickListener(new JapaneseLanguageClickListener(this));
		// Must run after every flag button is found, because it repaints all seven; on first
		// launch it also seeds the stored code.
		setLanguage();

	}
	//change language method
	public void changeLanguage(String country){
		
		// Switches the app to the code given by a flag: reset all flags to the plain drawable,
		// highlight the chosen one, commit the code under appLanguage, and push the matching
		// Locale into the Resources configuration. country must not be null, since equals is
		// called on it. Any code other than en, ru, ko, hk, es or ja, including zh, lands in the
		// final branch and is stored as zh with Simplified Chinese.
		SharedPreferences.Editor spEditor = getSharedPreferences("data", MODE_PRIVATE).edit();
		//change language
		Configuration config = getResources().getConfiguration();
		// The display metrics are passed back unchanged; updateConfiguration needs them alongside
		// the new locale.
		DisplayMetrics dm = getResources().getDisplayMetrics();


		//set all the language button to another color            
		_imageBtnChangeLanguageZH.setBackgroundResource(R.drawable.china_w);
		_imageBtnChangeLanguageHK.setBackgroundResource(R.drawable.china_hk_w);
		_imageBtnChangeLanguageEN.setBackgroundResource(R.drawable.america_w);
		_imageBtnChangeLanguageES.setBackgroundResource(R.drawable.spain_w);
		_imageBtnChangeLanguageKO.setBackgroundResource(R.drawable.korea_w);
		_imageBtnChangeLanguageRU.setBackgroundResource(R.drawable.russia_w);
		_imageBtnChangeLanguageJA.setBackgroundResource(R.drawable.japan_w);
		if(country.equals("en")){ 
			_imageBtnChangeLanguageEN.setBackgroundResource(R.drawable.america);

			//app language
			spEditor.putString("appLanguage","en");
			// commit writes synchronously, so a setLanguage or onResume that reads right after
			// sees the new code.
			spEditor.commit();
			config.locale = Locale.ENGLISH; // 英语
			getResources().updateConfiguration(config, dm);
			
		}else if(country.equals("ru")){ 
			_imageBtnChangeLanguageRU.setBackgroundResource(R.drawable.russia);
			//app language
			spEditor.putString("appLanguage","ru");
			spEditor.commit();
			config.locale = new Locale("ru"); // 俄语
			getResources().updateConfiguration(config, dm);
			
		}else  if(country.equals("ko")) { 
			_imageBtnChangeLanguageKO.setBackgroundResource(R.drawable.korea);
			//app language
			spEditor.putString("appLanguage","ko");
			spEditor.commit();
			config.locale = Locale.KOREA; // 韩语
			getResources().updateConfiguration(config, dm);
			
		}else  if(country.equals("hk")) { 
			_imageBtnChangeLanguageHK.setBackgroundResource(R.drawable.china_hk);
			//app language
			spEditor.putString("appLanguage","hk");
			spEditor.commit();
			// hk is the stored code for Traditional Chinese, and setLanguage maps it back the same
			// way.
			config.locale = Locale.TRADITIONAL_CHINESE;  // 繁体中文
			getResources().updateConfiguration(config, dm);

		}else  if(country.equals("es")) { 
			_imageBtnChangeLanguageES.setBackgroundResource(R.drawable.spain);
			
			//app language
			spEditor.putString("appLanguage","es");
			spEditor.commit();
			config.locale = new Locale("es"); // 西班牙语
			getResources().updateConfiguration(config, dm);

		}else  if(country.equals("ja")) { 
			_imageBtnChangeLanguageJA.setBackgroundResource(R.drawable.japan);
			spEditor.putString("appLanguage","ja");
			spEditor.commit();
			config.locale = Locale.JAPAN;
			getResources().updateConfiguration(config, dm);

		} else{ 
			_imageBtnChangeLanguageZH.setBackgroundResource(R.drawable.china);
			//app language
			spEditor.putString("appLanguage","zh");
			spEditor.commit();
			config.locale = Locale.SIMPLIFIED_CHINESE; // 中文
			getResources().updateConfiguration(config, dm);
		}  
		// Views already on screen keep their old text until it is set again, so the three labels
		// are re-read under the new locale. Other views on this screen are not refreshed here.
		_headerTextView.setText(R.string.setting);
		_helpButton.setText(R.string.help);
		_folderButton.setText(R.string.folder);

	}
	//judge language
	public void setLanguage(){
		//system language
		Locale locale = getResources().getConfiguration().locale;
		// Applies the stored language to the flags and the resource locale without changing the
		// stored value, except on first use. The system language only seeds the store; for
		// example, a device set to French stores fr.
		String sysLanguage = locale.getLanguage();
		//app language
		SharedPreferences sp = getSharedPreferences("data",MODE_PRIVATE);
		String appLanguage = sp.getString("appLanguage",null);
		if(appLanguage == null){
			// No stored value means first use: store the system code so every later read,
			// including onResume's, finds a non-null string.
			SharedPreferences.Editor spEditor = getSharedPreferences("data", MODE_PRIVATE).edit();
			spEditor.putString("appLanguage", sysLanguage);
			spEditor.commit();
		}
		// using selected language to display the page
		Configuration config = getResources().getConfiguration();
		DisplayMetrics dm = getResources().getDisplayMetrics();

		//set all the language button color            
		_imageBtnChangeLanguageZH.setBackgroundResource(R.drawable.china_w);
		_imageBtnChangeLanguageHK.setBackgroundResource(R.drawable.china_hk_w);
		_imageBtnChangeLanguageEN.setBackgroundResource(R.drawable.america_w);
		_imageBtnChangeLanguageES.setBackgroundResource(R.drawable.spain_w);
		_imageBtnChangeLanguageKO.setBackgroundResource(R.drawable.korea_w);
		_imageBtnChangeLanguageRU.setBackgroundResource(R.drawable.russia_w);
		_imageBtnChangeLanguageJA.setBackgroundResource(R.drawable.japan_w);
		
		// sp already holds any value committed just above, so getString is not null here.
		if(sp.getString("appLanguage",null).equals("en")){ 
			_imageBtnChangeLanguageEN.setBackgroundResource(R.drawable.america); //set current language to another button color
			config.locale = Locale.ENGLISH; // 英语
			getResources().updateConfiguration(config, dm);
		}else if(sp.getString("appLanguage",null).equals("ru")){ 
			_imageBtnChangeLanguageRU.setBackgroundResource(R.drawable.russia); //set current language to another button color
			config.locale = new Locale("ru"); // 俄语
			getResources().updateConfiguration(config, dm);
		}else  if(sp.getString("appLanguage",null).equals("ko")) { 
			_imageBtnChangeLanguageKO.setBackgroundResource(R.drawable.korea); //set current language to another button color
			config.locale = Locale.KOREA; // 韩语
			getResources().updateConfiguration(config, dm);
		}else  if(sp.getString("appLanguage",null).equals("hk")) { 
			_imageBtnChangeLanguageHK.setBackgroundResource(R.drawable.china_hk);//set current language to another button color
			config.locale = Locale.TRADITIONAL_CHINESE;  // 繁体中文
			getResources().updateConfiguration(config, dm);
		}else  if(sp.getString("appLanguage",null).equals("es")) { 
			_imageBtnChangeLanguageES.setBackgroundResource(R.drawable.spain);//set current language to another button color
			config.locale = new Locale("es");   // 西班牙语
			getResources().updateConfiguration(config, dm);
		}else  if(sp.getString("appLanguage",null).equals("ja") || sp.getString("appLanguage",null).equals("jp")) { 
			_imageBtnChangeLanguageJA.setBackgroundResource(R.drawable.japan);
			config.locale = Locale.JAPAN;
			getResources().updateConfiguration(config, dm);
		} else { 
			// Any other stored code, such as zh or a seeded system code like fr, shows Simplified
			// Chinese but stays stored as it is.
			_imageBtnChangeLanguageZH.setBackgroundResource(R.drawable.china);//set current language to another button color
			config.locale = Locale.SIMPLIFIED_CHINESE; // 中文
			getResources().updateConfiguration(config, dm);
		}
	}
	/**
	 * Reapplies the stored language each time the screen returns, for example after a language
	 * change made elsewhere. For en the locale is set directly and the flags are left untouched;
	 * every other code goes through setLanguage, which also repaints them. getString is not null
	 * here because setLanguage in onCreate has already seeded the store.
	 */
	@Override
	protected void onResume(){
		// using selected language to display the page
		SharedPreferences sp = getSharedPreferences("data",MODE_PRIVATE);
		Configuration config = getResources().getConfiguration();
		DisplayMetrics dm = getResources().getDisplayMetrics();   
		if(sp.getString("appLanguage",null).equals("en")){
			config.locale = Locale.ENGLISH; // 英语
			getResources().updateConfiguration(config, dm);
		}else{
			setLanguage();
		}
		super.onResume();
		
	}
	

}
