/*
 * Draws usage history as a stacked bar chart for one of four ranges, indexed by chartType: 0 is
 * one week, 1 four weeks, 2 three months and 3 six months. initView must run first: it records the
 * screen width, series count and colors, and adds the legend. setUsageData then builds one
 * AChartEngine dataset per range plus the Y titles, and draws. updateChartType switches the range
 * from a button id and redraws. Each draw rebuilds the renderer, renders the chart off screen to a
 * bitmap and shows it in an ImageView with id 1000, to which the legend aligns.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.usage.BillingDates;
import app.util.Logger;
import app.profile.UserPref;

import com.fendaTro.OpenMobile.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class UsageGraphView extends RelativeLayout {

	private int wifiColor, cellColor, backgroundColor, foregroundColor;
	private int seriesCount;
	private XYMultipleSeriesRenderer chartRenderer;
	private int chartType;
	private XYMultipleSeriesDataset oneWeekSeries, fourWeeksSeries, threeMonthsSeries, sixMonthsSeries;
	private String[] axisTitles;
	private ImageView chartImageView;
	private int screenWidth;
	private Date startDate;
	private Context context;

	/**
	 * These defaults hold until loadDimens overwrites them from resources. Because they are
	 * static, the last constructed view's values apply to all instances.
	 */
	private static int titleTextSize = 16, labelTextSize = 10, legendTextSize = 11;

	public UsageGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		loadDimens();
	}

	/**
	 * Bars sit at x = 1..n, so the axis runs from 0.5 to n + 0.5 to center each bar. One week has
	 * 7 bars, giving 7.5. An unknown type yields 0.
	 */
	private double xAxisMax(int type) {
		switch (type) {
		case 0:
			return 7.5;
		case 1:
			return 4.5;
		case 2:
			return 3.5;
		case 3:
			return (6.5);
		}

		return 0;
	}

	/**
	 * Rounds the highest Y value of all series up to a neat step. 37 uses step 10 and becomes 40,
	 * 2500 uses 1000 and becomes 3000, and 0.42 uses 0.1 and becomes about 0.5. At 10000 and above
	 * the step is 1, so only fractions are rounded up. A null or empty dataset gives 0.
	 */
	private double computeYMax(XYMultipleSeriesDataset seriesList) {
		if (seriesList == null)
			return 0;

		double yMax = 0;
		for (int index = 0; index < seriesList.getSeriesCount(); index++) {
			yMax = Math.max(yMax, seriesList.getSeriesAt(index).getMaxY());
		}
		double multiplier = 1000;
		if (yMax < 1) {
			multiplier = 0.1;
		} else if (yMax < 10) {
			multiplier = 1;
		} else if (yMax < 100) {
			multiplier = 10;
		} else if (yMax < 1000) {
			multiplier = 100;
		} else if (yMax < 10000) {
			multiplier = 1000;
		} else {
			multiplier = 1;
		}

		return Math.ceil(yMax / multiplier) * multiplier;
	}

	private boolean isWideScreen() {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		return (width > 480);
	}

	/**
	 * Converts dp to pixels, rounded to the nearest pixel: 15 dp at density 1.5 gives 22.5 + 0.5 =
	 * 23.
	 */
	private int toPixels(int dpValue) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Picks the dataset for chartType and rebuilds the renderer for it. It then replaces the
	 * previous chart image so that only one view carries id 1000.
	 */
	private void refreshChart() {
		XYMultipleSeriesDataset series = null;

		switch (chartType) {
		case 0:
			series = oneWeekSeries;
			break;
		case 1:
			series = fourWeeksSeries;
			break;
		case 2:
			series = threeMonthsSeries;
			break;
		case 3:
			series = sixMonthsSeries;
			break;
		}

		setRenderer(series);
		if (chartImageView != null) {
			removeView(chartImageView);
		}

		GraphicalView aChart = null;
		try {
			aChart = ChartFactory.getBarChartView(context, series, chartRenderer, BarChart.Type.STACKED);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// If the chart could not be built, the view falls back to the one-week range and redraws.
		if (aChart == null) {
			chartType = 0;
			refreshChart();
			return;
		}

		int sl = getResources().getConfiguration().screenLayout;
		double scale = 0.6;
		int marginPx = 10;
		if ((sl & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			scale = 0.45;
			marginPx = -5;
		}
		// The chart is laid out off screen at full screen width, with a height of 0.6 of that
		// width, or 0.45 on small screens. A 720-pixel width gives 432 pixels, and toBitmap then
		// captures the chart at that size.
		aChart.layout(0, 0, screenWidth, (int) (screenWidth * scale));
		chartImageView = new ImageView(context);
		chartImageView.setImageBitmap(aChart.toBitmap());
		chartImageView.setScaleType(ImageView.ScaleType.FIT_END);
		// The legend views added in initView align their top to id 1000, so this id ties them to
		// the chart.
		chartImageView.setId(1000);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		// On small screens the negative margin pulls the chart up by 5 dp.
		params.topMargin = toPixels(marginPx);
		params.leftMargin = toPixels(15);
		params.rightMargin = toPixels(15);
		params.bottomMargin = toPixels(2);

		addView(chartImageView, params);
	}

	/**
	 * Fills the static text sizes from integer resources. Wide screens, above 480 pixels, then
	 * override the label size with 14.
	 */
	private void loadDimens() {
		getResources().getInteger(R.integer.ugv_view_mode_text_size);
		legendTextSize = getResources().getInteger(R.integer.ugv_legend_text_size);
		labelTextSize = getResources().getInteger(R.integer.ugv_label_text_size);
		titleTextSize = getResources().getInteger(R.integer.ugv_title_text_size);

		if (isWideScreen()) {
			labelTextSize = 14;
		}

	}

	/**
	 * Adds one text label per bar, rightmost first. Weekly ranges start at startDate and step back
	 * one day per bar for one week, or seven days per bar for four weeks. For one week, x = 7
	 * shows startDate and x = 1 shows a date six days earlier.
	 */
	private void addDateLabels(XYMultipleSeriesRenderer renderer, int chartType) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		int step = 1;
		String formatStr = getResources().getString(R.string.day_month_format);

		// fmt is built from the day-month resource before formatStr changes below, so the month
		// labels use this format too. The yyyy-MM-dd pattern only parses the billing start date.
		SimpleDateFormat fmt = new SimpleDateFormat(formatStr);
		switch (chartType) {
		case 0:
		case 1:
			int numDays = 4;
			if (chartType == 0) {
				numDays = 7;
				step = -1;
			} else {
				numDays = 4;
				step = -7;
			}

			for (int index = numDays; index > 0; index--) {
				renderer.addXTextLabel(index, fmt.format(cal.getTime()));
				cal.add(Calendar.DATE, step);
			}
			break;

		case 2:
		case 3:
			formatStr = "yyyy-MM-dd";
			// The monthly ranges are labelled from the billing start date held in user
			// preferences, not from startDate.
			String startDateStr = BillingDates.getStartBillingDateString(UserPref.getInstance(getContext().getApplicationContext()).getMdsUsageStartDate());
			Date mDate = new Date();
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
				mDate = sdf.parse(startDateStr);
			} catch (Exception e) {
				Logger.e("UsageGraphView", "Exception"+e.getMessage());
			}

			Calendar mCal = Calendar.getInstance();
			mCal.setTime(mDate);
			int numMons = 3;
			if (chartType != 2) {
				numMons = 6;
			}

			// Labels are placed at x = numMons down to 1, and the month field is rolled back by
			// one at each step.
			while (numMons > 0) {
				renderer.addXTextLabel(numMons, fmt.format(mCal.getTime()));
				mCal.roll(Calendar.MONTH, false);
				numMons--;
			}

			break;
		}
	}

	/**
	 * Builds a new renderer on each draw. Series renderers are added in dataset order, so the
	 * first series is drawn in wifiColor and the second, when seriesCount is 2, in cellColor.
	 */
	private void setRenderer(XYMultipleSeriesDataset seriesList) {
		chartRenderer = new XYMultipleSeriesRenderer();

		chartRenderer.setShowGrid(true);
		chartRenderer.setShowLegend(false);
		chartRenderer.setAxisTitleTextSize(toPixels(titleTextSize));
		chartRenderer.setLabelsTextSize(toPixels(labelTextSize));
		chartRenderer.setLabelsColor(foregroundColor);
		chartRenderer.setBackgroundColor(backgroundColor);
		chartRenderer.setMarginsColor(getResources().getColor(R.color.ugv_margin_background_color));
		chartRenderer.setAxesColor(foregroundColor);
		chartRenderer.setGridColor(getResources().getColor(R.color.ugv_grid_color));
		chartRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		chartRenderer.setApplyBackgroundColor(true);
		chartRenderer.setPanEnabled(false, false);
		chartRenderer.setZoomEnabled(false);
		chartRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);

		XYSeriesRenderer wifiRenderer = new XYSeriesRenderer();
		wifiRenderer.setColor(wifiColor);
		wifiRenderer.setDisplayChartValues(false);
		chartRenderer.addSeriesRenderer(wifiRenderer);
		if (seriesCount == 2) {
			XYSeriesRenderer cellRenderer = new XYSeriesRenderer();
			cellRenderer.setColor(cellColor);
			cellRenderer.setDisplayChartValues(false);
			chartRenderer.addSeriesRenderer(cellRenderer);
		}

		// This check keeps the index within the four titles set in setUsageData.
		if (chartType > -1 && chartType < axisTitles.length) {
			chartRenderer.setYTitle(axisTitles[chartType]);
		}

		double xMax = xAxisMax(chartType);
		double yMax = computeYMax(seriesList);
		chartRenderer.setXAxisMin(0.5);
		chartRenderer.setXAxisMax(xMax);
		chartRenderer.setYAxisMin(0.0);
		chartRenderer.setYAxisMax(yMax);
		chartRenderer.setBarSpacing(0.1);

		// Setting zero numeric X labels leaves only the date text labels added by addDateLabels.
		chartRenderer.setXLabels(0);
		chartRenderer.setYLabels(6);

		addDateLabels(chartRenderer, chartType);

		chartRenderer.setMargins(new int[] { toPixels(10), toPixels(50), toPixels(15), toPixels(5) });
	}

	/**
	 * Must run before setUsageData: screenWidth sizes the chart bitmap, and seriesCount decides
	 * how datasets and renderers are built.
	 */
	public void initView(int seriesCount, int chartType) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;

		this.seriesCount = seriesCount;
		this.chartType = chartType;

		wifiColor = getResources().getColor(R.color.ugv_wifi_color);
		cellColor = getResources().getColor(R.color.ugv_cell_color);
		backgroundColor = getResources().getColor(R.color.ugv_background_color);
		foregroundColor = getResources().getColor(R.color.ugv_foreground_color);

		// This is the legend swatch for the first series: a 12 dp square in wifiColor whose top
		// aligns with the chart (id 1000).
		ImageView wifiBackView = new ImageView(context);
		wifiBackView.setBackgroundColor(wifiColor);
		wifiBackView.setId(1001);
		RelativeLayout.LayoutParams wifiBackViewParams = new RelativeLayout.LayoutParams(
				toPixels(12), toPixels(12));
		wifiBackViewParams.addRule(RelativeLayout.ALIGN_TOP, 1000);
		wifiBackViewParams.leftMargin = toPixels(10);
		addView(wifiBackView, wifiBackViewParams);

		TextView wifiLabel = new TextView(context);
		wifiLabel.setId(1003);
		wifiLabel.setGravity(Gravity.LEFT);
		wifiLabel.setTextColor(foregroundColor);
		wifiLabel.setTextSize(legendTextSize);
		wifiLabel.setText(getResources().getString(R.string.usage_chart_wifi_label));

		RelativeLayout.LayoutParams wifiLabelParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		wifiLabelParams.addRule(RelativeLayout.ALIGN_BOTTOM, wifiBackView.getId());
		wifiLabelParams.addRule(RelativeLayout.RIGHT_OF, wifiBackView.getId());
		wifiLabelParams.leftMargin = toPixels(5);

		addView(wifiLabel, wifiLabelParams);

		if (this.seriesCount == 2) {
			ImageView cellBackView = new ImageView(context);
			cellBackView.setBackgroundColor(cellColor);
			cellBackView.setId(1002);
			RelativeLayout.LayoutParams cellBackViewParams = new RelativeLayout.LayoutParams(
					toPixels(12), toPixels(12));
			cellBackViewParams.addRule(RelativeLayout.ALIGN_TOP, 1000);
			// The second swatch sits 25 dp to the right of the first label (id 1003), so both
			// legend entries share one row.
			cellBackViewParams.addRule(RelativeLayout.RIGHT_OF, 1003);
			cellBackViewParams.leftMargin = toPixels(25);
			addView(cellBackView, cellBackViewParams);

			TextView cellLabel = new TextView(context);
			cellLabel.setId(1004);
			cellLabel.setGravity(Gravity.LEFT);
			cellLabel.setTextColor(foregroundColor);
			cellLabel.setTextSize(legendTextSize);
			cellLabel.setText(getResources().getString(R.string.usage_chart_cell_label));

			RelativeLayout.LayoutParams cellLabelParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			cellLabelParams.addRule(RelativeLayout.ALIGN_BOTTOM, cellBackView.getId());
			cellLabelParams.addRule(RelativeLayout.RIGHT_OF, cellBackView.getId());
			cellLabelParams.leftMargin = toPixels(5);

			addView(cellLabel, cellLabelParams);
		}
	}

	/**
	 * Each array holds one row per series and one column per bar. Row 0 is the first series and
	 * row 1 the second when seriesCount is 2. toXYSeries numbers values from 1, so column i
	 * becomes bar x = i + 1.
	 */
	public void setUsageData(Date startDate, double[][] oneWeek, double[][] fourWeeks, double[][] sixMonths,
			String oneWeekStr, String fourWeekStr, String sixMonthsStr) {

		this.startDate = startDate;

		oneWeekSeries = new XYMultipleSeriesDataset();
		fourWeeksSeries = new XYMultipleSeriesDataset();
		threeMonthsSeries = new XYMultipleSeriesDataset();
		sixMonthsSeries = new XYMultipleSeriesDataset();

		for (int i = 0; i < 4; i++) {
			CategorySeries wifiData = null;
			CategorySeries cellData = null;
			double[][] usageData = null;
			XYMultipleSeriesDataset series = null;
			int startIndex = 0;

			switch (i) {
			case 0:
				series = oneWeekSeries;
				usageData = oneWeek;
				break;

			case 1:
				series = fourWeeksSeries;
				usageData = fourWeeks;
				break;

			case 2:
				series = threeMonthsSeries;
				// The three-month view reuses the six-month data starting at column 3. With six
				// columns, that is the last three, shown as bars 1 to 3.
				startIndex = 3;
				usageData = sixMonths;
				break;

			case 3:
				series = sixMonthsSeries;
				usageData = sixMonths;
				break;
			}

			if (seriesCount == 2) {
				wifiData = new CategorySeries("");
				cellData = new CategorySeries("");

				for (int index = startIndex; index < usageData[0].length; index++) {
					// Stacked bars overlap from zero. The first series therefore carries row 0
					// plus row 1 as the full height, and the second, drawn over it, shows row 1.
					// Values of 3 and 2 give a bar of 5 whose lower 2 is drawn in cellColor.
					wifiData.add(usageData[0][index] + usageData[1][index]);
					cellData.add(usageData[1][index]);
				}

				series.addSeries(wifiData.toXYSeries());

				XYSeries cdSeries = cellData.toXYSeries();
				series.addSeries(cdSeries);
			} else {
				wifiData = new CategorySeries("");
				for (int index = startIndex; index < usageData[0].length; index++) {
					wifiData.add(usageData[0][index]);
				}
				XYSeries wdSeries = wifiData.toXYSeries();
				series.addSeries(wdSeries);
			}
		}

		// The three-month view shares the six-month axis title.
		axisTitles = new String[4];
		axisTitles[0] = oneWeekStr;
		axisTitles[1] = fourWeekStr;
		axisTitles[2] = sixMonthsStr;
		axisTitles[3] = sixMonthsStr;

		refreshChart();
	}

	/**
	 * Maps a range button to chartType. Any other id keeps the current range but still redraws.
	 */
	public void updateChartType(View view) {

		switch (view.getId()) {
		case R.id.btn_oneWeek:
			chartType = 0;
			break;

		case R.id.btn_fourWeeks:
			chartType = 1;
			break;

		case R.id.btn_threeMonths:
			chartType = 2;
			break;

		case R.id.btn_sixMonths:
			chartType = 3;
			break;
		}

		refreshChart();
	}
}
