/*
 * Forwards a click on the Japanese flag to the owning settings screen's changeLanguage with the
 * code "ja".
 */
package com.soldavo.cloudcompanion.activity;

import android.view.View;

class JapaneseLanguageClickListener implements View.OnClickListener {
	final SettingActivity activity;

	JapaneseLanguageClickListener(SettingActivity settingActivity) {
		activity = settingActivity;
	}

	@Override
	public void onClick(View view) {
		activity.changeLanguage("ja");
	}

}
