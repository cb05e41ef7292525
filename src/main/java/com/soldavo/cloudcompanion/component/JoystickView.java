/*
 * Turns each down or move into an offset from the centre, clamps it to the ring, and derives
 * angle, power and an eight-way direction. It stores the clamped offset for onDraw and reports the
 * three values on every event. Release recentres the knob and reports zeros.
 */
package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round joystick. Touches report the angle (degrees, 0 = right, counter-clockwise), the power
 * (0..100, distance from the centre) and a direction code: 0 stop, 3 up, 2 up-right, 1 right,
 * 8 down-right, 7 down, 6 down-left, 5 left, 4 up-left. Releasing reports 0.
 */
public class JoystickView extends View {

	public interface OnJoystickMoveListener {
		void onValueChanged(int angle, int power, int direction);
	}

	private static final int DEAD_ZONE = 20; // power below which the direction is 0

	private OnJoystickMoveListener _onJoystickMoveListener;
	private boolean _useSensor = false;
	private float _knobX, _knobY; // knob offset from the centre
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public JoystickView(Context context) {
		super(context);
	}

	public JoystickView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void set_onJoystickMoveListener(OnJoystickMoveListener listener) {
		_onJoystickMoveListener = listener;
	}

	public void setUseSensor(boolean useSensor) {
		_useSensor = useSensor;
	}

	/**
	 * Seventy percent of half the shorter side, e.g. a 200 × 300 view gives 70.
	 */
	private float radius() {
		return Math.min(getWidth(), getHeight()) / 2f * 0.7f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		int angle = 0, power = 0, direction = 0;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - getWidth() / 2f;
			float dy = getHeight() / 2f - event.getY(); // up is positive
			float r = radius();
			double dist = Math.sqrt(dx * dx + dy * dy);
			// Touches outside the ring are scaled back onto it, so the knob stays on the rim and
			// power tops out at 100.
			if (dist > r) {
				dx = (float) (dx * r / dist);
				dy = (float) (dy * r / dist);
				dist = r;
			}
			_knobX = dx;
			// Negated back to screen coordinates, where y grows downward, for drawing.
			_knobY = -dy;
			// atan2 gives -180..180, and adding 360 modulo 360 maps it to 0..360. A value just
			// under 360 rounds to 360.
			angle = (int) Math.round((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
			power = (int) Math.round(dist * 100 / r);
			// Below 20, angle and power are still reported, but direction stays 0. For example, r
			// = 70 and dist = 10 give power 14.
			if (power >= DEAD_ZONE) {
				// Each 45° sector centred on a compass point gets one code. For example, angle 100
				// gives round(2.22) = 2, so code 3 (up); 350 gives round(7.78) = 8, and 8 % 8 + 1
				// = 1 (right).
				direction = (int) Math.round(angle / 45.0) % 8 + 1;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// angle, power and direction keep their initial 0, so release reports (0, 0, 0).
			_knobX = 0;
			_knobY = 0;
			break;
		default:
			return true;
		}
		// Unlike DirectionControlView, every down or move is reported, even when nothing changed.
		invalidate();
		if (_onJoystickMoveListener != null) {
			_onJoystickMoveListener.onValueChanged(angle, power, direction);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
		// Translucent white fill: 0x80 alpha is about half opacity, and 0x40 about a quarter when
		// disabled.
		_paint.setColor(isEnabled() ? 0x80FFFFFF : 0x40FFFFFF);
		canvas.drawCircle(cx, cy, r, _paint);
		_paint.setColor(isEnabled() ? Color.DKGRAY : Color.GRAY);
		canvas.drawCircle(cx + _knobX, cy + _knobY, r * 0.4f, _paint);
	}
}
