package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.soldavo.cloudcompanion.R;

/**
 * An action button that shows its selected, pressed and disabled states through the
 * action_button state list.
 */
public class ActionButtonView extends Button {

	public ActionButtonView(Context context) {
		super(context);
		setBackgroundResource(R.drawable.action_button);
	}

	public ActionButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.action_button);
	}
}
