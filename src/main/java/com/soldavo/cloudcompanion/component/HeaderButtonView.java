package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button of the screen headers (back, close, refresh, help...).
 */
public class HeaderButtonView extends Button {

	public HeaderButtonView(Context context) {
		super(context);
	}

	public HeaderButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
