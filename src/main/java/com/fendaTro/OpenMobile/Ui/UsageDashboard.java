/*
 * Shows the user's mobile data usage, recent connections and per-app usage on swipeable pages,
 * filled from a ModelData snapshot. The snapshot comes from the launching intent in onCreate, and
 * again from UsageHelper.getData() on each onResume and on each usage-refreshed local broadcast.
 * showUsage rebuilds the pages and hands the snapshot to the graph, meter, app list and connection
 * list. The totals field is set inside showUsage and read later by getUsagePercent, so the meter
 * must be drawn after it is assigned. onViewChanged and onClear track one clear item in the
 * options menu through shownMenuItem.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.profile.ApplicationPrefs;
import app.profile.UserPref;
import app.profile.WifiNetworkInfo;
import app.usage.BillingDates;
import app.usage.DataUsage;
import app.usage.DateDataUsage;
import app.usage.UsageEntry;
import app.usage.UsageHelper;
import app.util.DateUtil;
import app.util.ModelData;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoButtonView;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.fendaTro.OpenMobile.Ui.view.ConnectionAdapter;
import com.fendaTro.OpenMobile.Ui.view.UsageAppAdapter;
import com.fendaTro.OpenMobile.Ui.view.UsageGraphView;
import com.fendaTro.OpenMobile.Ui.view.UsageMeterView;
import com.fendaTro.OpenMobile.Ui.view.UsageViews;
import com.fendaTro.OpenMobile.Ui.view.ViewIndicator;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UsageDashboard extends BaseActivity implements UsageViews.ViewChangeListener {
	
	/**
	 * Home-network usage from the latest snapshot's firstLocation; it stays null until showUsage
	 * has run with a non-null snapshot.
	 */
	private DateDataUsage totals;

	/**
	 * False when the device is Wi-Fi only, in which case the meter region is hidden instead of
	 * drawn.
	 */
	private boolean meterVisible = true;
	/**
	 * Returns home usage as a percent of the byte cap, e.g. 512 MiB used of a 1024 MiB cap gives
	 * 50.0. Roaming bytes are not counted here. A zero cap returns 0 rather than dividing by zero.
	 */
	private double getUsagePercent() {
		double usage = totals.getTotalBytes();
		double capBytes = UserPref.getInstance(getApplicationContext()).getMdsUsageLimitBytes();
		if (capBytes == 0) {
			return 0;
		}
		return (usage / capBytes) * 100;
	}
	
	/**
	 * Treats a default display shorter than 400 pixels as small, which hides the page indicator.
	 */
	private boolean isSmallScreen() {
		int screenHeight = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		return screenHeight < 400;
	}
	
	/**
	 * Rebuilds every usage page from one snapshot and can run several times: once from onCreate,
	 * on each onResume and on each refresh broadcast. A null snapshot returns before any view is
	 * touched, so the previous content stays on screen.
	 */
	private void showUsage(ModelData modelData) {
	
		if (modelData == null){
		    return; 
		}
		
		ApplicationPrefs prefs = ApplicationPrefs.getInstance(getApplicationContext());
		// Chart type 1 is used for Wi-Fi-only devices and 2 otherwise; the same flag decides
		// meterVisible.
		int chartType = 1;

		if (prefs.isWiFiOnly()) {
			meterVisible = false;
		} else {
			meterVisible = true;
			chartType = 2;
		}

		UsageViews usageViews = (UsageViews)findViewById(R.id.usage_views);
		// Clears the pages before setViews adds them again, so repeated calls do not stack
		// duplicate pages.
		usageViews.removeAllViews();
		double[][] means = new double[2][7];
		double[][] variances = new double[2][4];
        double[][] weights = new double[2][6];
		ArrayList<WifiNetworkInfo> connections = new ArrayList<WifiNetworkInfo>();	
        ArrayList<UsageEntry> applications = new ArrayList<UsageEntry>();
        
		double score = modelData.score;
		means = modelData.means;
		variances = modelData.variances;
		weights = modelData.weights;
		connections = modelData.neighbors;
		String locationName = modelData.locationName;
		String network = modelData.networkName;
		String cellId = modelData.cellId;
        applications = modelData.accessPoints;
        // Must be assigned before getUsagePercent runs further down, since that method reads this
        // field.
        totals = modelData.firstLocation;
        DataUsage roamingTotals = modelData.secondLocation;
		
		usageViews.setViews(prefs.isPreFroyo(), prefs.isWiFiOnly(), score, cellId);
		usageViews.setViewChangeListener(this);
		usageViews.setHorizontalScrollBarEnabled(false);
		usageViews.setVerticalScrollBarEnabled(false);
		
		ViewIndicator indicator = (ViewIndicator)findViewById(R.id.usage_view_indicator);
		
		// The indicator is hidden on a small screen or a pre-Froyo device, and it is linked to the
		// pages only when neither holds.
		if (isSmallScreen()) {
			indicator.setVisibility(View.GONE);
		}
		
		// On pre-Froyo devices the graph, meter and app usage are skipped, and only the connection
		// list below is filled.
		if (prefs.isPreFroyo()) {
			indicator.setVisibility(View.GONE);
		} else {
			if (!isSmallScreen()) {
				usageViews.setViewIndicator(indicator);
			}
		
			UsageGraphView graphView = (UsageGraphView)findViewById(R.id.usage_graph);
			graphView.initView(chartType, 0);
			RobotoButtonView OneWeekBtn = (RobotoButtonView) findViewById(R.id.btn_oneWeek);
			if (OneWeekBtn != null) {
				OneWeekBtn.setSelected(true);
			}
		}
		// The cap label is the limit with one decimal place followed by the unit text, e.g. 2.0
		// and the gigabyte label.
		if (!prefs.isPreFroyo()) {
			String capValueStr = String.format("%.1f", UserPref.getInstance(getApplicationContext()).
					getMdsUsageLimit()) + UsageHelper.getUnitString(UserPref.getInstance(getApplicationContext()).getMdsUsageUnit());

			// The app list total adds roaming bytes, while usageStr and the meter percent use home
			// bytes only.
			long usageBytes = totals.getTotalBytes() + roamingTotals.getTotalBytes();
			String usageStr = UsageHelper.getBytesString(totals.getTotalBytes());

			Date billingDate = BillingDates.getBillingDate(getApplicationContext());
			Date nextBillingDate = BillingDates.getCurrentMonthLastDay(getApplicationContext());

			if (meterVisible) {
				showMeter(usageStr, capValueStr, getUsagePercent(), billingDate, nextBillingDate);
			} else {
				findViewById(R.id.usage_meter_region).setVisibility(View.GONE);
			}
	
			Date today = new Date();
			UsageGraphView graphView = (UsageGraphView)findViewById(R.id.usage_graph);
			graphView.setUsageData(today, means, variances, weights, locationName, network, cellId);
			showAppUsage(billingDate, applications, usageBytes);
		}
		// Runs on every code path that got past the null check, including pre-Froyo devices.
		showConnections(connections);
	}
	
	
	/**
	 * Binds the app list to the snapshot's entries and the combined byte total. It writes that
	 * total, and a subheading with the billing date in medium date format, into the text views.
	 */
	private void showAppUsage(Date billingDate, ArrayList<UsageEntry> accessPoints, long usageBytes) {
		
		/* Usage by App */
		ListView appList = (ListView)findViewById(R.id.usage_app_list);
		UsageAppAdapter appListAdapter = new UsageAppAdapter(accessPoints, this, usageBytes);
		appList.setAdapter(appListAdapter);
		
		String SubHeading = String.format(getResources().getString(R.string.usage_meter_sub_heading), DateFormat.getDateInstance(DateFormat.MEDIUM).format(billingDate));
		TextView totalTxt = (TextView)findViewById(R.id.total_usage);
		totalTxt.setText(UsageHelper.getBytesString(usageBytes));
		
		TextView appUsageSubHeading = (TextView)findViewById(R.id.app_usage_subheading);
		appUsageSubHeading.setText(SubHeading);
	}
	
	/**
	 * The connection list may be absent from the layout, so the adapter is set only when the view
	 * exists.
	 */
	private void showConnections(ArrayList<WifiNetworkInfo> connections) {
		
		/* Recent Connections */
		ListView connectionList = (ListView)findViewById(R.id.usage_connection_list);
		ConnectionAdapter connectionListAdapter;
		if (connectionList != null) {
			connectionListAdapter = new ConnectionAdapter(connections, this);
			connectionList.setAdapter(connectionListAdapter);	
		}
		
	}
	
	/**
	 * Fills the meter's texts and sets its dial. The days-remaining count runs from today to the
	 * last day of the current month.
	 */
	private void showMeter(String usage, String limit, double percentage, Date billingDate, Date nextBillingDate) {
		Resources resource = getResources();
		Date today = new Date();
		int days = DateUtil.daysBetween(today, nextBillingDate);
		RobotoTextView SubHeading = (RobotoTextView)findViewById(R.id.usage_meter_sub_heading_id);
		RobotoTextView usagetext = (RobotoTextView)findViewById(R.id.usage_meter_usage_id);
		RobotoTextView limittext = (RobotoTextView)findViewById(R.id.usage_meter_limit_id);
		RobotoTextView remainingtext = (RobotoTextView)findViewById(R.id.usage_meter_remaining_id);
		String tempBillingDate = String.format(resource.getString(R.string.usage_meter_sub_heading), DateFormat.getDateInstance(DateFormat.MEDIUM).
				format(billingDate));
		// The count both chooses the plural form and fills the number in the text.
		String remaining = resource.getQuantityString(R.plurals.usage_meter_days_remaining, days, days);
		SubHeading.setText(tempBillingDate);
		usagetext.setText(usage);
		limittext.setText(limit);
		remainingtext.setText(remaining);

		UsageMeterView usageMeterView = (UsageMeterView)findViewById(R.id.usage_meter);
		// The meter takes a fraction, so a percent of 50 becomes 0.5.
		usageMeterView.setPercentage(percentage/100, true);

	}
	
	/**
	 * Id of the menu item now shown, MENU_CLEAR_USAGE or MENU_CLEAR_CONNECTIONS, or 0 when none,
	 * so it can be hidden when the page changes.
	 */
	private int shownMenuItem = 0;

	/**
	 * Deletes the stored connection records, then detaches the adapter so the list on screen
	 * empties too.
	 */
	public void clearRecentConnections() {
		UsageHelper.getInstance(getApplicationContext()).clearRecentConnectionRecords();
		ListView connectionList = (ListView)findViewById(R.id.usage_connection_list);
		connectionList.setAdapter(null);
	}

	/**
	 * After clearing, the list is empty, so the clear item (MENU_CLEAR_CONNECTIONS) is hidden.
	 */
	@Override
 	protected void onClear() {
		clearRecentConnections();
		hideMenuItem(MENU_CLEAR_CONNECTIONS);
		shownMenuItem = 0;
	}

	/**
	 * The intent's "data" extra gives a first render, and onResume then renders again from
	 * UsageHelper's current data.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.option_usage_meter);
		setContentView(R.layout.data_usage_main);
		ApplicationPrefs prefs = ApplicationPrefs.getInstance(getApplicationContext());
		// Clear usage is offered only when the device is not Wi-Fi only, matching onViewChanged.
		if (!prefs.isWiFiOnly()) {
			shownMenuItem = MENU_CLEAR_USAGE;
			show(MENU_CLEAR_USAGE);
		}

		Intent data = getIntent();
		if (data != null) {
			ModelData modelData = 
					(ModelData)data.getSerializableExtra("data");
			if (modelData != null) {
				showUsage(modelData);
			}
		}

	}

	/**
	 * Unregisters the receiver that onResume registered, so refresh broadcasts are not handled
	 * while paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(usageReceiver);
	}

	/**
	 * Registers for usage-refreshed broadcasts, then draws the current data at once rather than
	 * waiting for the next broadcast.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter refreshFilter = new IntentFilter(UsageHelper.usageRefreshedAction);
		Context context = getApplicationContext();
		LocalBroadcastManager.getInstance(context).registerReceiver(usageReceiver, refreshFilter);
		UsageHelper usageHelper = UsageHelper.getInstance(context);
		ModelData modelData = usageHelper.getData();
		showUsage(modelData);
	}

	/**
	 * Redraws from UsageHelper's current data whenever a usage-refreshed broadcast arrives while
	 * the activity is resumed.
	 */
	private BroadcastReceiver usageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(UsageHelper.usageRefreshedAction)) {
				UsageHelper usageHelper = UsageHelper.getInstance(getApplicationContext());
				ModelData modelData = usageHelper.getData();
				showUsage(modelData);
			}
		}
	};

	/**
	 * Click handler for the four period buttons: the graph switches chart by the clicked view,
	 * then only that button is marked selected. A click from any other view leaves the selection
	 * as it was, and nothing happens when the graph view is absent.
	 */
	public void onUsageClick(View v) {
		
		Button oneWeekBtn = (RobotoButtonView) findViewById(R.id.btn_oneWeek);
		Button fourWeekBtn = (RobotoButtonView) findViewById(R.id.btn_fourWeeks);
		Button threeMonthsBtn = (RobotoButtonView) findViewById(R.id.btn_threeMonths);
		Button sixMonthsBtn = (RobotoButtonView) findViewById(R.id.btn_sixMonths);
		
		UsageGraphView graphView = (UsageGraphView)findViewById(R.id.usage_graph);

		if (graphView != null) {
			graphView.updateChartType(v);
			
			if(oneWeekBtn == v) {
				oneWeekBtn.setSelected(true);
				fourWeekBtn.setSelected(false);
				threeMonthsBtn.setSelected(false);
				sixMonthsBtn.setSelected(false);
			} else if(fourWeekBtn == v) {
				oneWeekBtn.setSelected(false);
				fourWeekBtn.setSelected(true);
				threeMonthsBtn.setSelected(false);
				sixMonthsBtn.setSelected(false);
			} else if(threeMonthsBtn == v) {
				oneWeekBtn.setSelected(false);
				fourWeekBtn.setSelected(false);
				threeMonthsBtn.setSelected(true);
				sixMonthsBtn.setSelected(false);
			} else if(sixMonthsBtn == v) {
				oneWeekBtn.setSelected(false);
				fourWeekBtn.setSelected(false);
				threeMonthsBtn.setSelected(false);
				sixMonthsBtn.setSelected(true);
			}
		}
	}

	/**
	 * Sets the title and the menu item for the page now in view: MENU_CLEAR_USAGE on the dashboard,
	 * none on the app page, and MENU_CLEAR_CONNECTIONS on connections only when there are records.
	 */
	@Override
	public void onViewChanged(int viewId) {
		int titleId = R.string.option_usage_meter;
		ApplicationPrefs prefs;
		
		if (viewId == R.id.data_usage_dashboard_layout) {
			prefs = ApplicationPrefs.getInstance(getApplicationContext());
			if (!prefs.isWiFiOnly()) {
				shownMenuItem = MENU_CLEAR_USAGE;
				show(MENU_CLEAR_USAGE);
			}
		} else if (viewId == R.id.usage_activity_layout) {
			titleId = R.string.app_usage_heading;
			//Hide clear option for apps
			if (shownMenuItem != 0) {
				hideMenuItem(shownMenuItem);
				shownMenuItem = 0;
			}
		} else if (viewId == R.id.usage_connections_layout) {
			titleId = R.string.recent_connection_heading;
			// Show the clear option only when there are recent connections
			if (!UsageHelper.getInstance(getApplicationContext()).isRecentConnectionsEmpty()) {
				shownMenuItem = MENU_CLEAR_CONNECTIONS;
				show(MENU_CLEAR_CONNECTIONS);
			}
		}
		setTitle(titleId);		
	}
}
