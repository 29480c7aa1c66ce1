package com.solravia.wonderlist.slidinglayer;

import android.view.View;

/**
 * Base class for transforms applied to a sliding layer.
 */
public abstract class SlidingLayerTransform {

	/**
	 * The empty public constructor
	 */
	public SlidingLayerTransform() {}

	/**
	 * Measures the content view at the given index.
	 *
	 * @param contentView The view to be layed out
	 * @param index The index of the view
	 */
	protected abstract void onMeasure(View contentView, int index);
	
	/**
	 * Transform the sliding layer depending on the position that the view should have
	 * on the screen.
	 *
	 * @param contentView The view being transformed
	 * @param position The position of the layout
	 * @param positionOffset An offset that can be applied to fine tune the transition
	 * @param positionOffsetPixels An offset based on pixels
	 */
	protected abstract void internalTransform(View contentView, float position, float positionOffset, int positionOffsetPixels);

}
