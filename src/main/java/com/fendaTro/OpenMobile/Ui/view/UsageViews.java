/*
 * Pages horizontally through usage screens, each inflated into one row inside this scroll view and
 * as wide as the display. setViews builds the pages and installs a touch listener that snaps to
 * the nearest page on release. A fling detector moves one page at a time. Both paths update
 * currentPage and the ViewIndicator, and pass the new page's root id to the ViewChangeListener.
 * Touch handling stays off until setViewIndicator supplies an indicator.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.usage.UsageHelper;
import app.util.Logger;

import com.fendaTro.OpenMobile.R;

import java.util.ArrayList;

public class UsageViews extends HorizontalScrollView {

	private ViewIndicator indicator;
	private int currentPage = 0;
	private GestureDetector gestureDetector;
	private ViewChangeListener viewChangeListener;
	/**
	 * Page roots in display order, so an index here matches both a scroll position and a dot in
	 * the indicator.
	 */
	private ArrayList<ViewGroup> pages = null;

	public UsageViews(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface ViewChangeListener {
		public void onViewChanged(int viewId);
	}

	/**
	 * Inflates a layout as one page of the given width and records it in pages, keeping the list
	 * order equal to the row order.
	 */
	private void addPage(LinearLayout container, int layoutId, int width) {
		ViewGroup view = (ViewGroup) View.inflate(getContext(), layoutId, null);
		pages.add(view);
		container.addView(view, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setViewChangeListener(ViewChangeListener viewChangeListener) {
		this.viewChangeListener = viewChangeListener;
	}

	public void setViewIndicator(ViewIndicator indicator) {
		this.indicator = indicator;
	}

	/**
	 * Builds the page row, shows or hides headers inside the inflated pages, and wires up touch
	 * and fling handling.
	 */
	public void setViews(boolean wifiOnly, boolean isBluetoothSupported, double wifiUsage, String themeColor) {
		ViewGroup root = new LinearLayout(getContext());
		root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		((LinearLayout) root).setOrientation(LinearLayout.HORIZONTAL);
		addView(root);

		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;

		pages = new ArrayList<ViewGroup>();

		// Pages are added in order, so indexes in pages follow this order.
		if (!wifiOnly) {
			addPage((LinearLayout) root, R.layout.data_usage_dashboard, width);
			addPage((LinearLayout) root, R.layout.usage_activity, width);
		}

		// The connections page is added only below Android 10 (API level Q).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			addPage((LinearLayout) root, R.layout.usage_connections, width);
		}

		// These lookups run after the pages are added, so findViewById finds the header and text
		// views inside the inflated pages. The Bluetooth branch shows the formatted wifi usage.
		// Otherwise the usage heading is shown and the wifi-only header is hidden. When wifiOnly
		// is true, neither branch runs.
		if (isBluetoothSupported && !wifiOnly) {
			findViewById(R.id.wifi_only_header).setVisibility(View.VISIBLE);
			String str = UsageHelper.getBytesString(wifiUsage, themeColor);
			((TextView) findViewById(R.id.wifi_data)).setText(str);
		} else if (!wifiOnly) {
			findViewById(R.id.usage_heading).setVisibility(View.VISIBLE);
			findViewById(R.id.wifi_only_header).setVisibility(View.GONE);
		}

		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (indicator == null) {
					return false;
				}

				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}

				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					int scrollX = getScrollX();
					int featureWidth = v.getMeasuredWidth();
					// Rounds to the nearest page. A scrollX of 1000 with 720-pixel pages gives
					// (1000 + 360) / 720 = 1, so the view snaps to 720.
					currentPage = (scrollX + (featureWidth / 2)) / featureWidth;
					indicator.setCurrentView(currentPage);
					int scrollTo = currentPage * featureWidth;
					smoothScrollTo(scrollTo, 0);
					if (viewChangeListener != null) {
						ViewGroup page = pages.get(currentPage);
						viewChangeListener.onViewChanged(page.getId());
					}
					return true;
				} else {
					return false;
				}

			}
		});
		// The detector is created after the touch listener is set, and the listener calls it on
		// each touch, so touches reaching the listener before this line would find no detector.
		gestureDetector = new GestureDetector(new SwipeGestureListener());
	}// setViews

	class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if (indicator == null) {
					return false;
				}
				int swipe = 0;
				// If e1 minus e2 exceeds 5 pixels, the finger moved left, which advances to the
				// next page (swipe 2). The opposite movement goes back a page (swipe 1). Both need
				// a horizontal speed above 300 pixels per second.
				if (e1.getX() - e2.getX() > 5 && Math.abs(velocityX) > 300) { // right
					// to
					// left
					swipe = 2;
				} else if (e2.getX() - e1.getX() > 5 && Math.abs(velocityX) > 300) {// left
					// to
					// right
					swipe = 1;
				}
				if (swipe != 0) {

					int featureWidth = getMeasuredWidth();
					if (swipe == 1) {
						// Going back stops at page 0.
						currentPage = currentPage > 0 ? currentPage - 1 : 0;
					} else {
						// Clamped to the range 0..pages.size()-1.
						currentPage = currentPage < (pages.size() - 1) ? currentPage + 1 : (pages.size() - 1);
					}
					indicator.setCurrentView(currentPage);
					int scrollTo = currentPage * featureWidth;
					smoothScrollTo(scrollTo, 0);
					if (viewChangeListener != null) {
						ViewGroup page = pages.get(currentPage);
						viewChangeListener.onViewChanged(page.getId());
					}
					return true;
				}
			} catch (Exception e) {
				Logger.e("OM.UsageViews", e.getMessage());
			}
			return false;
		}

	}// gesture listener
}
