/*
 * A TextView with no behaviour of its own; callers set the recording time text through setText.
 */
package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the running recording time.
 */
public class RecordView extends TextView {

	public RecordView(Context context) {
		super(context);
	}

	public RecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
