/*
 * Converts each touch into one of four codes by comparing its offset from the view centre on both
 * axes. The code is kept in _direction and reported only when it changes. onDraw paints one arrow
 * and rotates it to the four sides, highlighting the arrow whose code matches _direction.
 */
package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A cross of four arrows. Holding up, down, left or right reports 3, 7, 5 or 1; releasing
 * reports 0.
 */
public class DirectionControlView extends View {

	public interface OnDirectionUpdateListener {
		void onValueChanged(int direction);
	}

	private OnDirectionUpdateListener _onDirectionUpdateListener;
	private int _direction = 0;
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path _path = new Path();

	public DirectionControlView(Context context) {
		super(context);
	}

	public DirectionControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnDirectionUpdateListener(OnDirectionUpdateListener listener) {
		_onDirectionUpdateListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false when disabled leaves the touch to other views.
		if (!isEnabled()) {
			return false;
		}
		int direction;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - getWidth() / 2f;
			float dy = event.getY() - getHeight() / 2f;
			// The larger offset picks the axis, and a tie goes to vertical. For example, dx = 30,
			// dy = -10 gives 1 (right), and dx = 10, dy = -30 gives 3 (up, because screen y grows
			// downward).
			if (Math.abs(dx) > Math.abs(dy)) {
				direction = dx > 0 ? 1 : 5;
			} else {
				direction = dy < 0 ? 3 : 7;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			direction = 0;
			break;
		default:
			// Other actions, such as extra pointers, are consumed without changing the direction.
			return true;
		}
		// Moves within the same quadrant send nothing, so the listener sees only transitions such
		// as 0 → 3 → 0.
		if (direction != _direction) {
			_direction = direction;
			invalidate();
			if (_onDirectionUpdateListener != null) {
				_onDirectionUpdateListener.onValueChanged(direction);
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// s is half the shorter side, so the arrows fit the smaller dimension.
		float cx = getWidth() / 2f, cy = getHeight() / 2f, s = Math.min(cx, cy);
		// arrows pointing up, right, down, left: rotate one arrow by 90 degrees each time
		int[] codes = { 3, 1, 7, 5 };
		for (int i = 0; i < 4; i++) {
			_path.reset();
			// The tip sits at the top edge and the base at 45% of s above the centre, so the arrow
			// points up before rotation.
			_path.moveTo(cx, cy - s);
			_path.lineTo(cx + s * 0.3f, cy - s * 0.45f);
			_path.lineTo(cx - s * 0.3f, cy - s * 0.45f);
			_path.close();
			// Gray when disabled overrides the yellow highlight.
			_paint.setColor(!isEnabled() ? Color.GRAY : (_direction == codes[i] ? Color.YELLOW : Color.WHITE));
			canvas.save();
			// Positive canvas rotation is clockwise, which turns the up arrow to right, down and
			// left in step with the codes array.
			canvas.rotate(90 * i, cx, cy);
			canvas.drawPath(_path, _paint);
			canvas.restore();
		}
	}
}
