package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image the user can drag with one finger and pinch-zoom with two. The image starts fitted
 * to the view.
 */
public class MatrixImageView extends ImageView {

	private final Matrix _matrix = new Matrix();
	private ScaleGestureDetector _scaleDetector;
	private float _lastX, _lastY;
	private int _lastCount;

	public MatrixImageView(Context context) {
		super(context);
		init(context);
	}

	public MatrixImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float f = detector.getScaleFactor();
				_matrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(_matrix);
				return true;
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0) {
			_matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
			setImageMatrix(_matrix);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		_scaleDetector.onTouchEvent(event);
		int count = event.getPointerCount();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			count = 1;
			break;
		case MotionEvent.ACTION_MOVE:
			// drag only while one finger was down on the previous event too, so lifting a
			// finger after a pinch does not make the image jump
			if (count == 1 && _lastCount == 1) {
				_matrix.postTranslate(event.getX() - _lastX, event.getY() - _lastY);
				setImageMatrix(_matrix);
			}
			break;
		default:
			count = 0;
			break;
		}
		_lastX = event.getX();
		_lastY = event.getY();
		_lastCount = count;
		return true;
	}
}
