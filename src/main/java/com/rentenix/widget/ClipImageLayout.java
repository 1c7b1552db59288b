/*
 * One Matrix maps bitmap pixels to view coordinates, and frame holds the square in view
 * coordinates. fit() sets both once there is a bitmap and a size; pinches and one-finger drags
 * then change the matrix, and keep_covering moves the photo back after each change. clip() inverts
 * the matrix to carry the frame back into bitmap pixels. fitted gates every step, so touches and
 * clip() do nothing before the first fit.
 */
package com.rentenix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

/**
 * Crop view: shows a photo under a centred square frame; one finger moves it, two fingers scale
 * it. The photo always covers the frame, so clip() returns a full square of the photo's own pixels.
 */
public class ClipImageLayout extends RelativeLayout {
	private static final float FRAME_MARGIN_DP = 20;
	/**
	 * Zoom runs from min_scale, the covering scale, up to four times it.
	 */
	private static final float MAX_SCALE = 4;

	private Bitmap bitmap;
	private final Matrix matrix = new Matrix();
	private final RectF frame = new RectF();
	private boolean fitted = false;
	private float min_scale = 1;
	private float last_x, last_y;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final ScaleGestureDetector scale_detector;

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		scale_detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				scale_by(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	/** Shows a photo (again after a rotation), fitted to the frame. */
	public void set_image(Bitmap bitmap) {
		this.bitmap = bitmap;
		// Resetting fitted makes fit() recompute for the new bitmap; before layout fit() returns
		// early and onSizeChanged does the work.
		fitted = false;
		fit();
		invalidate();
	}

	/** The part of the photo inside the frame, or null when there is none to give. */
	public Bitmap clip() {
		fit();
		if (!fitted) return null;
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		RectF src = new RectF(frame);
		inverse.mapRect(src);
		// A 600px frame at scale 2 maps to 300 bitmap pixels; rounding may pass the bitmap edge by
		// a pixel, so start and size are clamped.
		int x = Math.max(0, Math.round(src.left)), y = Math.max(0, Math.round(src.top));
		int size = Math.round(Math.min(src.width(), src.height()));
		size = Math.min(size, Math.min(bitmap.getWidth() - x, bitmap.getHeight() - y));
		if (size <= 0) return null;
		return Bitmap.createBitmap(bitmap, x, y, size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The frame moves with the size, so zoom and position are reset to the fitted state.
		fitted = false;
		fit();
	}

	// Places the frame in the middle of the view and the photo centred under it, just covering it.
	private void fit() {
		if (fitted || bitmap == null || getWidth() == 0 || getHeight() == 0) return;
		float margin = FRAME_MARGIN_DP * getResources().getDisplayMetrics().density;
		float side = Math.min(getWidth(), getHeight()) - 2 * margin;
		float l = (getWidth() - side) / 2, t = (getHeight() - side) / 2;
		frame.set(l, t, l + side, t + side);

		float bw = bitmap.getWidth(), bh = bitmap.getHeight();
		// The larger ratio makes the shorter photo side fill the frame: a 1000×500 photo under a
		// 400px frame gets 0.8, becoming 800×400 and overflowing left and right.
		min_scale = Math.max(side / bw, side / bh);
		matrix.reset();
		matrix.postScale(min_scale, min_scale);
		matrix.postTranslate(frame.centerX() - bw * min_scale / 2, frame.centerY() - bh * min_scale / 2);
		fitted = true;
	}

	private float current_scale() {
		float[] v = new float[9];
		matrix.getValues(v);
		// Only scales and translations reach the matrix, so MSCALE_X is the whole current scale.
		return v[Matrix.MSCALE_X];
	}

	private void scale_by(float factor, float fx, float fy) {
		if (!fitted) return;
		float scale = current_scale();
		// factor is recomputed from the clamped target, so a pinch past either limit stops there.
		float target = Math.max(min_scale, Math.min(min_scale * MAX_SCALE, scale * factor));
		factor = target / scale;
		matrix.postScale(factor, factor, fx, fy);
		keep_covering();
		invalidate();
	}

	// Moves the photo back so that it covers the whole frame.
	private void keep_covering() {
		RectF img = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(img);
		float dx = 0, dy = 0;
		// The photo is never smaller than the frame, so at most one edge per axis can lie inside
		// it and one shift per axis is enough.
		if (img.left > frame.left) dx = frame.left - img.left;
		else if (img.right < frame.right) dx = frame.right - img.right;
		if (img.top > frame.top) dy = frame.top - img.top;
		else if (img.bottom < frame.bottom) dy = frame.bottom - img.bottom;
		matrix.postTranslate(dx, dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!fitted) return true;
		scale_detector.onTouchEvent(event);
		int action = event.getActionMasked();
		float x = event.getX(), y = event.getY();
		// Re-reading the position on every change in pointers keeps the next drag from jumping by
		// the distance between fingers.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_UP
				|| action == MotionEvent.ACTION_POINTER_DOWN) {
			// The first pointer stays the reference point when fingers come and go.
			last_x = x;
			last_y = y;
		} else if (action == MotionEvent.ACTION_MOVE && !scale_detector.isInProgress()
				&& event.getPointerCount() == 1) {
			// Drags are ignored during a pinch or with several fingers, so one event never both
			// moves and scales the photo.
			matrix.postTranslate(x - last_x, y - last_y);
			keep_covering();
			last_x = x;
			last_y = y;
			invalidate();
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null || !fitted) return;
		canvas.drawBitmap(bitmap, matrix, paint);
		// Dims what lies outside the frame, then draws the frame's border.
		Paint shade = new Paint();
		shade.setColor(0x99000000);
		canvas.drawRect(0, 0, getWidth(), frame.top, shade);
		canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shade);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
		canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shade);
		Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
		border.setStyle(Paint.Style.STROKE);
		border.setColor(Color.WHITE);
		border.setStrokeWidth(getResources().getDisplayMetrics().density);
		canvas.drawRect(frame, border);
	}
}
