/*
 * Draws a 270-degree gray track and, over it, a colored arc whose sweep grows with the rate given
 * to setTargetDataRate, while setFocus only changes the arc's color. Both setters store their
 * value and call invalidate, so the next onDraw picks up the change; the drawing reads the fields
 * and keeps no other state.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dial of the speed test: an arc filled in proportion to the data rate (in kbps), on a log scale
 * up to 1 Gbps. The arc is drawn brighter while the gauge has the focus (a transfer is running).
 */
public class GaugeView extends View {
	/**
	 * Full scale of the dial in kbps; rates at or above it fill the whole arc.
	 */
	private static final double MAX_KBPS = 1000000;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private double targetDataRate;
	private boolean focus;

	public GaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(12);
		trackPaint.setColor(Color.LTGRAY);
		valuePaint.setStyle(Paint.Style.STROKE);
		valuePaint.setStrokeWidth(12);
	}

	public double getTargetDataRate() {
		return targetDataRate;
	}

	public void setTargetDataRate(double kbps) {
		// Negative rates are stored as 0, which draws an empty arc.
		targetDataRate = Math.max(0, kbps);
		invalidate();
	}

	public void setFocus(boolean focus) {
		this.focus = focus;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Insetting the bounds by the stroke width keeps the 12-pixel stroke, which is centered on
		// the arc's path, from being clipped at the view's edges.
		float inset = trackPaint.getStrokeWidth();
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		// Angles run clockwise from the 3 o'clock direction, so starting at 135 and sweeping 270
		// leaves a 90-degree gap centered at the bottom.
		canvas.drawArc(bounds, 135, 270, false, trackPaint);
		// Adding 1 keeps log10 defined at 0 kbps. For example 1000 kbps gives
		// log10(1001)/log10(1000001), about 3.0/6.0 = 0.5, so the arc sweeps about 135 degrees; 10
		// kbps gives about 0.17.
		double fraction = Math.min(1.0, Math.log10(1 + targetDataRate) / Math.log10(1 + MAX_KBPS));
		valuePaint.setColor(focus ? Color.rgb(0, 150, 220) : Color.rgb(90, 120, 140));
		canvas.drawArc(bounds, 135, (float) (270 * fraction), false, valuePaint);
	}
}
