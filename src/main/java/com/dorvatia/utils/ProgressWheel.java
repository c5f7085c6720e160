package com.dorvatia.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring showing a level's progress: a grey track with a coloured arc over it. The arc starts at the
 * top of the wheel and its sweep is the progress in degrees, 0 to 360.
 */
public class ProgressWheel extends View {

    private static final float START_ANGLE = -90;

    private int progress = 0;

    private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF bounds = new RectF();

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.parseColor("#DDDDDD"));

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#4CAF50"));
    }

    /**
     * @param degrees
     *      sweep of the arc, clamped to 0..360 (360 is a full ring)
     */
    public void setProgress(int degrees) {
        progress = Math.max(0, Math.min(degrees, 360));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0) {
            return;
        }
        // The stroke is centred on the ring, so the ring is inset by half its width to stay inside
        // the view.
        float stroke = Math.max(size / 10, 1);
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);

        float left = getPaddingLeft() + (width - size) / 2 + stroke / 2;
        float top = getPaddingTop() + (height - size) / 2 + stroke / 2;
        bounds.set(left, top, left + size - stroke, top + size - stroke);

        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        if (progress > 0) {
            canvas.drawArc(bounds, START_ANGLE, progress, false, progressPaint);
        }
    }
}
