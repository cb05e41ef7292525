/*
 * A single screen with no state of its own. The layout supplies the help content, and the only
 * behaviour is the header button's click, which finishes it.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.HeaderButtonView;

/**
 * Shows the help text; the back button closes it.
 */
public class HelpActivity extends Activity {

	private HeaderButtonView _backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		_backButton = (HeaderButtonView) findViewById(R.id.headerBackButton);
		_backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing returns to whichever screen lies below in the back stack.
				finish();
			}
		});
	}
}
