// Stand-in for com.demo.sdk.DisplayView (the camera module's SDK): the view the Player draws frames on.
package com.demo.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DisplayView extends ImageView {

	public DisplayView(Context context) {
		super(context);
	}

	public DisplayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
