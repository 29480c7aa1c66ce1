/*
 * Draws the bar through ProgressBar, then paints the indicator drawable, if one was set, at the
 * horizontal spot matching getProgress over getMax, centered vertically.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar that also draws an indicator at the current progress position.
 */
public class ProgressBarEx extends ProgressBar {
	private Drawable progressIndicator;

	public ProgressBarEx(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public void setProgressIndicator(Drawable indicator) {
		progressIndicator = indicator;
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A max of 0 would divide by zero below, so no indicator is drawn then.
		if (progressIndicator != null && getMax() > 0) {
			// The indicator's size comes from its own bounds, so the drawable needs bounds set
			// before it shows with a nonzero size.
			int width = progressIndicator.getBounds().width();
			int available = getWidth() - getPaddingLeft() - getPaddingRight() - width;
			// The width left after padding and the indicator's width is scaled by progress/max,
			// and the long product keeps large max values from overflowing int. With width 200,
			// padding 10 on each side, an indicator 20 wide and progress 50 of 100: available is
			// 160 and left is 10 + 80 = 90.
			int left = getPaddingLeft() + (int) ((long) available * getProgress() / getMax());
			// save and restore undo the translate, so later drawing on this canvas is not shifted.
			canvas.save();
			canvas.translate(left, (getHeight() - progressIndicator.getBounds().height()) / 2f);
			progressIndicator.draw(canvas);
			canvas.restore();
		}
	}
}
