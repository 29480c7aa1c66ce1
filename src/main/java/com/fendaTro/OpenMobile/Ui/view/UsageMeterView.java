/*
 * Draws a horizontal meter: a rectangle from the left edge that fills percentage of the view's
 * laid-out width, in a color chosen by setPercentage. setPercentage stores the fraction and the
 * fill color, onLayout records the width, and onDraw combines them on the next draw.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.fendaTro.OpenMobile.R;

public class UsageMeterView extends RelativeLayout {

	private int barWidth;
	private double percentage;
	private int normalColor, warnColor, alertColor; 
	private boolean showAlert = true;

	public UsageMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		loadColors();
	}
	
	private void loadColors() {
		alertColor = getResources().getColor(R.color.use_bar_fill_color_alert);
		warnColor = getResources().getColor(R.color.use_bar_fill_color_warn);
		normalColor = getResources().getColor(R.color.use_bar_fill_color_normal);
		setBackgroundColor(getResources().getColor(R.color.use_bar_background));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// A percentage of 0.25 on a 400-pixel width fills 100 pixels. Before the first layout,
		// barWidth is 0 and nothing is filled.
		int barWidthPx = (int)(barWidth * percentage);
		int barHeightPx = getHeight();
		
		Paint paint = new Paint();
		paint.setColor(normalColor);
		canvas.drawRect(0, 0, barWidthPx, barHeightPx, paint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Resolve width
		barWidth = right - left;
	}

	/**
	 * With colorize, the fill turns to the alert color above 0.9 and the warning color above 0.75,
	 * but only while showAlert is true. So 0.8 gives the warning color, and 0.95 with alerts off
	 * gives the normal color. Without colorize, the default fill color is used. The chosen color
	 * is stored in normalColor, which onDraw paints with.
	 */
	public void setPercentage(double percentage, boolean colorize) {
		this.percentage = percentage;
		
		int color = this.normalColor;
		
		if (colorize) {
			if (this.percentage > 0.9 && showAlert) {
				color = this.alertColor;
			} else
			if (this.percentage > 0.75 && showAlert) {
				color = this.warnColor;
			} else {
				color = getResources().getColor(R.color.use_bar_fill_color_normal);
			}
		} else {
			color = getResources().getColor(R.color.use_bar_fill_color_default);
		}
		normalColor = color;
	}
	
	/**
	 * This affects the color only if called before setPercentage, since the color is chosen there.
	 */
	public void setShowAlert(boolean showAlert) {
		this.showAlert = showAlert;
	}
}
