/*
 * A view for freehand finger drawing. Each stroke is built in mPath and drawn live above an
 * offscreen ARGB bitmap, then painted into that bitmap when the drawing finger lifts.
 * onSizeChanged creates the bitmap and its canvas, and touch_up needs both of them; setDrawing and
 * clearDrawing do nothing until they exist. Touch handling follows one active pointer, and a new
 * finger takes over unless it lands close to another finger already down. One shared paint draws
 * both the live path and committed strokes, so the color, erase, width and shader setters affect
 * the current stroke and all later ones.
 */
package com.dorvatia.utils.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DrawingView extends View {

	public static final int DEFAULT_STROKE_WIDTH = 5;

	/**
	 * Minimum movement in pixels along either axis before touch_move extends the path; smaller
	 * jitter is dropped.
	 */
	private static final float TOUCH_TOLERANCE = 1;

	/**
	 * Size in dp, converted to pixels in ACTION_POINTER_DOWN, of the box around other fingers
	 * inside which a new pointer is ignored.
	 */
	private static final float MULTI_TOUCH_TOLERANCE = 150;

	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Path mPath;
	/**
	 * Shared by the live path in onDraw and the committed stroke in touch_up.
	 */
	private Paint mPaint = new Paint();
	private Paint mBitmapPaint;

	private float mX, mY;
	/**
	 * mActivePointerIndex is refreshed only in ACTION_MOVE, and the up handlers compare it with
	 * the lifted pointer's index.
	 */
	private int mActivePointerId = 0, mActivePointerIndex = 0;
	private ArrayList<Integer> invalidIndexes;
	/**
	 * Set false once the active stroke is committed, so later moves draw nothing until a new down.
	 */
	private boolean drawingEnabled = true;
	private boolean isErasing = false;

	public DrawingView(Context context) {
		super(context);

		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.parseColor("#000000"));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);

		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		invalidIndexes = new ArrayList<Integer>();

		// A software layer makes the eraser's CLEAR transfer mode clear this view's own layer
		// pixels when onDraw renders the live path.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.parseColor("#000000"));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);

		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		invalidIndexes = new ArrayList<Integer>();
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public DrawingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.parseColor("#000000"));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);

		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		invalidIndexes = new ArrayList<Integer>();
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new bitmap is made on every size change, so committed strokes are lost on resize;
		// createBitmap throws if w or h is not positive.
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		if (mBitmap != null)
			mCanvas = new Canvas(mBitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The committed bitmap goes first so the stroke in progress is drawn on top of it.
		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		canvas.drawPath(mPath, mPaint);
	}

	private void touch_start(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// The previous point is the control point and the midpoint is the end point, which
			// smooths corners; for example, going from (10,10) to (14,18) adds a curve controlled
			// at (10,10) that ends at (12,14).
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}

	private void touch_up() {
		// Commits the stroke into the bitmap, then resets the path so onDraw stops drawing it
		// separately.
		mCanvas.drawPath(mPath, mPaint);
		mPath.reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int action = event.getActionMasked();
		int actionIndex = event.getActionIndex();

		try {

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// first press

				drawingEnabled = true;
				mActivePointerId = event.getPointerId(actionIndex);
				float x = event.getX(actionIndex);
				float y = event.getY(actionIndex);

				touch_start(x, y);

				// move one pixel so that a single tap leaves a visible dot
				touch_move(x + 1, y + 1);
				invalidate();

				break;
			case MotionEvent.ACTION_MOVE:
				// finger moving

				if (drawingEnabled) {

					// Looked up on every move because pointer indices shift as other fingers go
					// down and up.
					mActivePointerIndex = event.findPointerIndex(mActivePointerId);

					// The int cast truncates, so move points are whole pixels while down points
					// keep their fractions.
					int xPos = (int) event.getX(mActivePointerIndex);
					int yPos = (int) event.getY(mActivePointerIndex);

					if (mPath.isEmpty()) {
						touch_start(xPos, yPos);
					}
					touch_move(xPos, yPos);

					invalidate();
				}

				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// new press

				drawingEnabled = true;

				x = event.getX(actionIndex);
				y = event.getY(actionIndex);

				boolean isValid = true;
				// ignore a new pointer that lands close to another pointer
				// already on the screen

				int xDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						MULTI_TOUCH_TOLERANCE, getResources().getDisplayMetrics());
				int yDp = xDp;

				for (int i = 0; i < event.getPointerCount(); i++) {

					// Skips the active pointer and the new one, so only other fingers already down
					// can reject the new press.
					if (i != event.findPointerIndex(mActivePointerId) && i != actionIndex) {
						int currXPos = (int) event.getX(i);
						int currYPos = (int) event.getY(i);

						// A box test, not a distance: the new press is rejected only if both axis
						// gaps are under the limit.
						if (Math.abs(x - currXPos) < xDp && Math.abs(y - currYPos) < yDp) {
							isValid = false;
							break;
						}
					}
				}

				if (isValid) {
					// The new finger becomes the active pointer; touch_start resets mPath without
					// drawing its previous contents into the bitmap.
					mActivePointerId = event.getPointerId(actionIndex);
					touch_start(x, y);
					touch_move(x + 1, y + 1);

					invalidate();
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// finger up

				if (invalidIndexes.contains(actionIndex)) {
					invalidIndexes.remove(new Integer(actionIndex));
				}

				// Only the lift of the pointer whose index was recorded in the last move commits
				// the stroke.
				if (mActivePointerIndex == actionIndex && drawingEnabled) {
					drawingEnabled = false;
					touch_up();
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				// last finger up

				if (mActivePointerIndex == actionIndex && drawingEnabled) {
					drawingEnabled = false;
					touch_up();
					invalidate();
				}
				break;

			}

		} catch (Exception e) {
			// Any failure while handling pointers is printed and the event is still consumed.
			e.printStackTrace();
		}

		// Returning true keeps this view receiving the rest of the gesture.
		return true;

	}

	public void setColor(int newColor) {
		isErasing = false;
		// Removes the eraser's transfer mode so strokes paint with the new color again.
		mPaint.setXfermode(null);
		mPaint.setColor(newColor);
	}

	public void setEraseEnabled() {
		isErasing = true;
		mPaint.setColor(Color.TRANSPARENT);
		mPaint.setAlpha(100);
		// CLEAR turns the pixels under a committed stroke transparent in the bitmap.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	public int getColor() {
		return mPaint.getColor();
	}

	/**
	 * When a shader is set, the paint takes stroke pixels from it instead of from the flat color.
	 */
	public void setShader(BitmapShader shader) {
		mPaint.setShader(shader);
	}

	public Shader getShader() {
		return mPaint.getShader();
	}

	public void setStrokeWidth(float width) {
		mPaint.setStrokeWidth(width);
	}

	public float getStrokeWidth() {
		return mPaint.getStrokeWidth();
	}

	public void saveState() {
		if (mCanvas != null) {
			mCanvas.save();
		}
	}

	public void setDrawing(Bitmap bitmap) {
		if (mCanvas != null) {
			Log.i("Rubio", "loading bitmap");
			// Draws the image unscaled at the origin, on top of the current content.
			mCanvas.drawBitmap(bitmap, 0, 0, null);
			invalidate();
		}
	}

	public void clearDrawing() {
		if (mCanvas != null) {
			// Wipes every committed pixel; a stroke in progress in mPath stays.
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			invalidate();
		}
	}

	/**
	 * Frees the bitmap's memory; onSizeChanged is the only place that creates the bitmap and
	 * canvas again.
	 */
	public void destroy() {
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		mBitmap = null;
		mCanvas = null;
	}

}
