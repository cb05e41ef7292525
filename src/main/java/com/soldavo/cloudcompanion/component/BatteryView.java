/*
 * Holds the amount and charging flag in volatile fields, and each setter queues a redraw with
 * postInvalidate. onDraw then paints the outline, the tip and a fill whose width and colour come
 * from those two fields.
 */
package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the car's battery: an outline, a fill proportional to the amount (green, red when low,
 * yellow while charging). The setters may be called from any thread.
 */
public class BatteryView extends View {

	private volatile int _amount = 0;
	private volatile boolean _charging = false;
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BatteryView(Context context) {
		super(context);
	}

	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAmount(int amount) {
		// Clamped to 0..100, e.g. 130 gives 100 and -5 gives 0.
		_amount = Math.max(0, Math.min(100, amount));
		postInvalidate();
	}

	public void setCharging(boolean charging) {
		_charging = charging;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		// At least 2 px thick, e.g. h = 48 gives a stroke of 4.
		float stroke = Math.max(2, h / 12);
		float tip = w / 10;
		float body = w - tip;
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(stroke);
		_paint.setColor(Color.WHITE);
		canvas.drawRect(stroke / 2, stroke / 2, body - stroke / 2, h - stroke / 2, _paint);
		_paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(body, h / 3, w, h * 2 / 3, _paint);
		// Charging wins over low charge, and 20 still counts as low.
		_paint.setColor(_charging ? Color.YELLOW : (_amount <= 20 ? Color.RED : Color.GREEN));
		float inner = body - 4 * stroke;
		// For example, w = 100, h = 48 and amount 50 give body 90, inner 74, and a fill from x = 8
		// to 8 + 37 = 45.
		canvas.drawRect(2 * stroke, 2 * stroke, 2 * stroke + inner * _amount / 100, h - 2 * stroke, _paint);
	}
}
