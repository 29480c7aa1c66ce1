/*
 * Shows a row of dots, one per view, with the current dot drawn with the on image. The dot count
 * comes from the num_views attribute at construction. Each dot is tagged with its index, and
 * setCurrentView finds dots by that tag to move the on image.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fendaTro.OpenMobile.R;

public class ViewIndicator extends LinearLayout {
	private int numViews = 1, currentIndex = 0;
	private Context context;
	
	public ViewIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		this.numViews = getNumberOfViews(attrs);
		
		createDots();
		
	}
	
	private void createDots() {
		for (int index = 0; index < numViews; index++) {
			ImageView temp = new ImageView(context);
			// findViewWithTag matches this Integer tag through equals, so setCurrentView can find
			// a dot by its index.
			temp.setTag(index);
			temp.setImageDrawable((index == currentIndex) ? getResources().getDrawable(
					R.drawable.dot_on) : getResources().getDrawable(R.drawable.dot_off));

			addView(temp, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
	
	public int getNumberOfViews(AttributeSet attrs) {

		// An absent attribute keeps the default of 1.
		int numViewsResource = attrs.getAttributeResourceValue(
				"http://schemas.android.com/apk/res-auto", "num_views", 0);
		if (numViewsResource > 0) {
			return getResources().getInteger(numViewsResource);
		} else {
			return numViews;
		}
	}	

	
	/**
	 * Passing the current index does nothing. Otherwise the old dot is switched to the off image
	 * and the new one to the on image.
	 */
	public void setCurrentView(int currentIndex) {
		if (currentIndex == this.currentIndex) {
			return;
		}

		ImageView lastLayout = (ImageView) findViewWithTag(this.currentIndex);
		lastLayout.setImageDrawable(getResources().getDrawable(R.drawable.dot_off));

		this.currentIndex = currentIndex;
		ImageView nextLayout = (ImageView) findViewWithTag(this.currentIndex);
		nextLayout.setImageDrawable(getResources().getDrawable(R.drawable.dot_on));

	}
	
}
