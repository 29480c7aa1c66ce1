/*
 * Keeps one process-wide tracker that samples OS traffic counters, assigns them to WiFi or mobile,
 * stores per-app and per-network counters in three stores, and builds a cached summary for
 * display. Sampling is driven by connectivity, screen and shutdown events from the event center,
 * and by a handler that re-posts itself every 60 seconds while the screen is on. Each sample goes
 * through process, which feeds the mobile cap, updates store counters and, when the hour changes,
 * writes a time boundary and may start a background purge. getData returns the cached ModelData at
 * once and rebuilds it on a background thread when it is older than 15 seconds, then sends a local
 * broadcast. The static formatters read unit strings that the constructor loads, so an instance
 * must exist before they are used.
 */
package app.usage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.ResourceIds;
import app.connect.model.ConnectivityState;
import app.events2.EventCenter;
import app.events.OMEventReceiver;
import app.net.mds.MdsUtil;
import app.wifi.WifiUtil;
import app.profile.ApplicationPrefs;
import app.profile.UserPref;
import app.usage3.NetworkUsageStore;
import app.usage3.RecentConnectionHelper;
import app.usage3.UsageByAppHelper;
import app.util.Logger;
import app.util.ModelData;
import app.util.NamedThread;
import app.util.TextUtil;

import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMShutdownEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Tracks WiFi, mobile and per-app data usage and keeps a cached summary for the usage screen.
 */
public class UsageHelper {
	/**
	 * Lazily created singleton; getInstance builds it on the first call.
	 */
	private static UsageHelper instance;

	/**
	 * Localized unit suffixes shared by the static formatters; set by the constructor and reloaded
	 * by refreshData, so they stay null until the first instance is built.
	 */
	private static String byteUnit, kilobyteUnit, megabyteUnit, gigabyteUnit, terabyteUnit, petabyteUnit, exabyteUnit,
			zetabyteUnit;

	private final Context context;
	private final UsageByAppHelper appUsageDb;
	private final NetworkUsageStore networkUsageDb;
	private final RecentConnectionHelper recentConnectionsDb;
	private UsageCap usageLimit;
	private DataUnitConverter scaleConverter;

	/**
	 * Action of the local broadcast that refreshData sends after it replaces cachedData.
	 */
	public static String usageRefreshedAction = "com.fendaTro.OpenMobile.ACTION_USAGE_DATA_REFRESHED";

	/**
	 * The "undefined" sentinel means process has not yet crossed an hour boundary; writeCounters
	 * does nothing while the date still holds it.
	 */
	private String lastCountersDate = "undefined";
	private String lastCountersHour = "undefined";
	/**
	 * Start date of the billing period seen at the last hour boundary; a change in it makes
	 * process reapply the cap parameters with a warning reset.
	 */
	private String lastBillingStartDate = "undefined";
	/**
	 * Per-app snapshot from the latest process call, kept so writeCounters can pass it to the app
	 * store at shutdown or refresh.
	 */
	private ArrayList<ProcessDataUsage> appUsageList;

	/**
	 * Set only by updateConnectionState and read by the polling path to decide whether a sample is
	 * WiFi or mobile; at most one of the two is true.
	 */
	private boolean wifiConnected = false;
	private boolean mobileConnected = false;

	/**
	 * Replaced as a whole under the instance lock by refreshData and returned by getData;
	 * dataCacheTime is its build time in milliseconds, zero meaning stale.
	 */
	private ModelData cachedData;
	private NamedThread dataRefreshThread;
	private long dataCacheTime;

	/**
	 * Network type used by the connectivity-event path (updateAndProcess, saveLastCounters), kept
	 * apart from the boolean flags used by polling.
	 */
	private String connectionType;

	private class ConnectivityListener extends OMEventReceiver<OMConnectivityEvent> {

		@Override
		public void onEvent(OMConnectivityEvent event) {
			// Connection flags are updated before the online check, so a disconnect clears them
			// even though nothing is sampled.
			if (event != null) {
				ConnectivityState state = event.getConnectionState();
				String networkType = event.getNetworkType();
				updateConnectionState(networkType, state);
				boolean wifiOn = isWifiOnline(networkType, state);
				boolean mdsOn = isMobileOnline(networkType, state);
				if (wifiOn || mdsOn) {
					// The sample is processed with the connection type from before this event,
					// because setConnectionType runs afterwards; saveLastCounters then stores the
					// same counters as the baseline for the new type.
					updateAndProcess(context);
					setConnectionType(networkType);
					saveLastCounters();
				}
			}
		}
	}

	private class ScreenListener extends OMEventReceiver<OMScreenEvent> {

		@Override
		public void onEvent(OMScreenEvent event) {
			if (event != null) {
				// Screen on takes an immediate sample and resumes the 60-second poll; screen off
				// cancels the pending poll message, so no sampling happens by polling while the
				// screen is off.
				if (event.isScreenOn()) {
					updateTrafficStats();
					startTrafficPolling();
				} else {
					stopTrafficPolling();
				}

			}
		}
	}

	private class ShutdownListener extends OMEventReceiver<OMShutdownEvent> {

		@Override
		public void onEvent(OMShutdownEvent event) {
			Logger.info("OM.UsageHelper", "write counters");
			// Flushes the last boundary data to both stores before shutdown.
			writeCounters();
		}
	}

	private ConnectivityListener connectivityListener;
	private ScreenListener screenListener;
	private ShutdownListener shutdownListener;

	private void saveLastCounters() {
		// Types that are neither WiFi nor mobile record no baseline.
		if (NetworkUtil.isWiFiType(connectionType))
			setLastWifiCounters(currentCounters);
		else if (NetworkUtil.isMobileType(connectionType))
			setLastMdsCounters(currentCounters);
	}

	private void updateAndProcess(Context context) {
		// Reads the OS totals into the shared counters first, so process sees fresh values.
		currentCounters.updateFromOs();
		if (NetworkUtil.isWiFiType(connectionType))
			process(currentCounters, null);
		else if (NetworkUtil.isMobileType(connectionType))
			process(null, currentCounters);

	}

	/**
	 * Formats a value already scaled to some unit; a zero always uses the byte suffix instead of
	 * text. Values of 100 and up are truncated to an integer, 10 to 100 get at most one decimal,
	 * below 10 up to two, and whole values print with none: 12.5 with "MB" gives "12.5MB", 250.7
	 * gives "250MB".
	 */
	public static String getBytesString(double bytes, String text) {

		if (bytes == 0)
			return String.format("%01d%s", 0, byteUnit);
		else if (bytes >= 100)
			return String.format("%03d%s", (int) bytes, text);

		double mod = bytes % 1.0d;
		if (bytes >= 10) {
			if (mod == 0)
				return String.format("%02d%s", (int) bytes, text);
			else
				return String.format("%.1f%s", bytes, text);
		} else {
			if (mod == 0)
				return String.format("%01d%s", (int) bytes, text);
			else {
				// For values below 10 with a fraction, one decimal is used when the value is a
				// whole number of tenths by floating-point remainder, otherwise two.
				mod = bytes % 0.1d;
				if (mod == 0)
					return String.format("%.1f%s", bytes, text);
				else
					return String.format("%.2f%s", bytes, text);
			}
		}
	}

	/**
	 * Divides by 1024 until the value is at most 1024 and counts the steps to pick the unit:
	 * 3221225472 bytes becomes 3.0 after three steps and prints as "3" with the gigabyte suffix,
	 * and 250000 bytes becomes about 244.1 and prints as "244" with the kilobyte suffix.
	 */
	public static String getBytesString(long bytes) {
		// round to 2 decimal
		String[] units = { byteUnit, kilobyteUnit, megabyteUnit, gigabyteUnit, terabyteUnit, petabyteUnit, exabyteUnit,
				zetabyteUnit };
		if (bytes == 0)
			return String.format("%01d%s", 0, byteUnit);

		float f = bytes;
		int i = 0;

		while (f > 1024) {
			f /= 1024;
			i++;
		}
		// The same digit rules as the double overload, applied to the scaled float.
		if (f >= 100)
			return String.format("%03d%s", (int) f, units[i]);
		else if (f >= 10) {
			if ((f % 1) == 0)
				return String.format("%02d%s", (int) f, units[i]);
			else
				return String.format("%.1f%s", f, units[i]);
		} else {// 1 <= f < 10
			if ((f % 1) == 0)
				return String.format("%01d%s", (int) f, units[i]);
			else if ((f % 0.1) == 0)
				return String.format("%.1f%s", f, units[i]);
			else
				return String.format("%.2f%s", f, units[i]);
		}
	}

	/**
	 * The context argument is used only by the first call; later calls return the existing
	 * instance.
	 */
	public static UsageHelper getInstance(Context context) {
		if (instance == null)
			instance = new UsageHelper(context);
		return instance;
	}

	/**
	 * Accepts both decimal and binary multipliers for each unit, so 1000 and 1024 both map to the
	 * kilobyte suffix; any other value yields "?", and petabyte and larger are not mapped.
	 */
	public static String getUnitString(long unit) {

		if (unit == 1)
			return byteUnit;
		else if ((unit == 1000) || (unit == 1024))
			return kilobyteUnit;
		else if ((unit == 1000000) || (unit == 1048576))
			return megabyteUnit;
		else if ((unit == 1000000000) || (unit == 1073741824))
			return gigabyteUnit;
		else if ((unit == 1000000000000L) || (unit == 1099511627776L))
			return terabyteUnit;
		else
			return "?";
	}

	/**
	 * The order matters: stores and cap exist before the initial connection check, currentCounters
	 * is created before the listeners are subscribed and before polling starts since both read it,
	 * and applyCapParams queries the network store built above.
	 */
	private UsageHelper(Context context) {
		this.context = context;
		scaleConverter = new DataUnitConverter(context);
		appUsageDb = UsageByAppHelper.getInstance(context);
		networkUsageDb = NetworkUsageStore.getInstance(context);
		recentConnectionsDb = RecentConnectionHelper.getInstance(context);
		usageLimit = new UsageCap(context);

		byteUnit = this.context.getResources().getString(ResourceIds.bite);
		kilobyteUnit = this.context.getResources().getString(ResourceIds.kilobyte);
		megabyteUnit = this.context.getResources().getString(ResourceIds.megabyte);
		gigabyteUnit = this.context.getResources().getString(ResourceIds.gigabyte);
		terabyteUnit = this.context.getResources().getString(ResourceIds.terabyte);
		petabyteUnit = this.context.getResources().getString(ResourceIds.petabyte);
		exabyteUnit = this.context.getResources().getString(ResourceIds.exabyte);
		zetabyteUnit = this.context.getResources().getString(ResourceIds.zetabyte);

		cachedData = new ModelData();

		connectionType = "";
		// A failure while probing WiFi or mobile is only logged, leaving both flags false and the
		// connection type empty until a connectivity event arrives.
		try {
			boolean wifiOnline = WifiUtil.getsInstance(context).isConnected();
			boolean mobileOnline = MdsUtil.isMdsConnected(this.context);

			if (wifiOnline) {
				setConnectionType("wifi");
				updateConnectionState("wifi", ConnectivityState.ONLINE);
			} else if (mobileOnline) {
				setConnectionType("mobile");
				updateConnectionState("mobile", ConnectivityState.ONLINE);
			}
		} catch (Exception e) {
			Logger.error("OM.UsageHelper", e.getMessage());
		}

		// Name of this app's ":remote" process, which getRunningAppUsage leaves out.
		remoteProcessName = this.context.getPackageName() + ":remote";
		currentCounters = new DataUsage();
		// Takes a first OS reading so the counters hold current values before any event or poll
		// arrives.
		currentCounters.updateFromOs();

		connectivityListener = new ConnectivityListener();
		screenListener = new ScreenListener();
		shutdownListener = new ShutdownListener();

		EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityListener);
		EventCenter.getInstance().subscribe(OMScreenEvent.class, screenListener);
		EventCenter.getInstance().subscribe(OMShutdownEvent.class, shutdownListener);

		// Loads the cap settings from user preferences with isReset false, so startup does not
		// clear existing warnings.
		applyCapParams(context);

		startTrafficPolling();
	}

	/**
	 * Runs only when the preferences report maintenance is due, and does the work on a separate
	 * named thread so the caller is not blocked; the timestamp is saved only if every step
	 * succeeds, so a SQLException leaves maintenance due for the next hour boundary.
	 */
	private void maintainDb() {
		final ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
		if (prefs.isDbMaintenanceRequired()) {
			Runnable task = new Runnable() {

				@Override
				public void run() {
					try {
						Logger.info("OM.UsageHelper", "checkDbMaintenance: purging/consolidating db");
						// Purges keep a bounded number of recent rows per store, then both usage
						// stores are consolidated up to today.
						recentConnectionsDb.purge(500);// lets keep some past
														// events
						appUsageDb.purge(40);
						networkUsageDb.purge(200);// lets keep some past events
						String currentDateString = BillingDates.getCurrentDateString();
						appUsageDb.consolidate(currentDateString);
						networkUsageDb.consolidate(currentDateString);
						prefs.setLastDbMaintenanceTs();
					} catch (SQLException e) {
						Logger.error("OM.UsageHelper", e.getMessage());
					}

				}
			};
			Thread dbMaintenanceThread = new NamedThread(task, "OM.UsageHelper.DbMaintenance");
			dbMaintenanceThread.start();
		}
	}

	/**
	 * A single DataUsage reused for every sample; each updateFromOs overwrites it with the OS
	 * totals.
	 */
	private DataUsage currentCounters;

	/**
	 * Message 1 is the poll tick: each one takes a sample and schedules the next, forming a
	 * 60-second loop until stopTrafficPolling removes the pending message.
	 */
	private Handler pollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Logger.verbose("OM.UsageHelper", "POLLING_TRAFFIC_STATS");
				updateTrafficStats();
				startTrafficPolling();
			}

		}
	};

	public void updateTrafficStats() {

		currentCounters.updateFromOs();

		// Only one network is credited per sample: WiFi wins if both flags were set, and nothing
		// is processed when neither is.
		if (wifiConnected)
			process(currentCounters, null);
		else if (mobileConnected)
			process(null, currentCounters);
	}

	public void writeCounters() {
		// Both stores get the date of the last hour boundary and the latest per-app snapshot.
		if (!lastCountersDate.equals("undefined")) {
			appUsageDb.handleTimeBoundary(lastCountersDate, appUsageList);
			networkUsageDb.handleTimeBoundary(lastCountersDate);
		}
	}

	private void stopTrafficPolling() {
		if (pollHandler != null && pollHandler.hasMessages(1)) {
			Logger.info("OM.UsageHelper", "stop poll - Traffic stats");
			pollHandler.removeMessages(1);
		}
	}

	private void startTrafficPolling() {
		Logger.info("OM.UsageHelper", "polling - Traffic stats");
		// Posting only when no tick is pending keeps a single poll chain even if screen-on events
		// and ticks overlap.
		if (pollHandler != null && !pollHandler.hasMessages(1))
			pollHandler.sendEmptyMessageDelayed(1, 60000);
	}

	private String remoteProcessName;

	/**
	 * Returns the installed app's label when it has one; a label resource of zero or an unknown
	 * package counts as no label, and the name is trimmed instead.
	 */
	private String getAppLabel(String processName) {
		ApplicationInfo appInfo = null;

		try {
			appInfo = this.context.getPackageManager().getApplicationInfo(processName, PackageManager.GET_META_DATA);
			if (appInfo.labelRes == 0)
				appInfo = null;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.verbose("OM.UsageHelper", "Exception: " + e.getMessage());
		}

		if (appInfo != null) {
			processName = appInfo.loadLabel(context.getPackageManager()).toString();
		} else {
			// no label: use the part after the last '.' and before ':'
			int i = processName.lastIndexOf('.');
			if (i == -1)
				i = 0;
			else
				i++;

			int j = processName.lastIndexOf(':');
			if (j == -1)
				j = processName.length();

			if (j > i)
				processName = processName.substring(i, j);
		}

		return processName;
	}

	private ArrayList<ProcessDataUsage> getRunningAppUsage() {

		ActivityManager am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();

		ArrayList<ProcessDataUsage> appsList = new ArrayList<ProcessDataUsage>();
		// An empty list is returned below API 8 or when the system gives no process list.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && processList != null) {
			for (int i = 0; i < processList.size(); i++) {
				ActivityManager.RunningAppProcessInfo process = processList.get(i);

				if (process == null || TextUtil.isNullOrEmpty(process.processName))
					continue;

				if (process.processName.equals(remoteProcessName))
				    continue;

				// TrafficStats values are cumulative per uid since boot, and unsupported readings
				// are negative, so a process is kept only when at least one direction is positive.
				long txb = TrafficStats.getUidTxBytes(process.uid);
				long rxb = TrafficStats.getUidRxBytes(process.uid);

				if (!(txb <= 0 && rxb <= 0)) {
					String appName = getAppLabel(process.processName);
					// Records are tagged with the date "now", since these are live totals and not
					// stored rows.
					appsList.add(new ProcessDataUsage("now", appName, process.processName, process.pid, txb, rxb));
				}
			}
		}

		return appsList;
	}

	/**
	 * Mobile counts only when ONLINE, while WiFi below also accepts CONNECTED.
	 */
	private static boolean isMobileOnline(String name, ConnectivityState state) {
		return NetworkUtil.isMobileType(name) && state == ConnectivityState.ONLINE;
	}

	private static boolean isWifiOnline(String name, ConnectivityState state) {
		return (NetworkUtil.isWiFiType(name) && (state == ConnectivityState.CONNECTED || state == ConnectivityState.ONLINE));
	}

	private class ProcessDataUsageComparator implements Comparator<ProcessDataUsage> {
		/**
		 * Orders by total bytes descending, so the largest user sorts first.
		 */
		public int compare(ProcessDataUsage o1, ProcessDataUsage o2) {
			if (o1.getTotalBytes() > o2.getTotalBytes())
				return -1;
			else if (o1.getTotalBytes() < o2.getTotalBytes())
				return 1;
			else
				return 0;
		}
	}

	/**
	 * Each of the 7 queries uses the same start and stop date, so it covers one day; offset i goes
	 * to index 6 - i, so offset 0 fills the last slot and offset 6 the first.
	 */
	private double[] getDailyUsage(String type) {
		// compute total of the day from db
		Logger.info("OM.UsageHelper", "last 7 days of " + type);
		double[] data = new double[7];
		DateDataUsage usage;

		for (int i = 0, j = 6; i < 7; i++, j--) {
			String startDate = BillingDates.getDateString(i);
			String stopDate = BillingDates.getDateString(i);
			usage = getNetworkUsage(startDate, stopDate, type);
			data[j] = usage.getTotalBytes();
		}
		return data;
	}

	private double[] getWeeklyUsage(String type) {
		// compute 7 days sum , from db
		Logger.info("OM.UsageHelper", "last 4 weeks of " + type);
		double[] data = new double[4];
		DateDataUsage usage;
		String startDate, stopDate;
		int j;
		Calendar c = Calendar.getInstance();

		// Walks back from today in 7-day steps, where each window's start date becomes the next
		// window's stop; window i goes to index 3 - i, so the current week is last.
		for (int i = 0, k = 4; i < 4; i++, k--) {
			stopDate = BillingDates.getFormattedString(c);
			c.add(Calendar.DAY_OF_MONTH, -7);
			startDate = BillingDates.getFormattedString(c);
			usage = getNetworkUsageIncludeEndOnly(startDate, stopDate, type);
			j = k - 1;
			data[j] = usage.getTotalBytes();
		}
		return data;
	}

	private double[] getBillingPeriodUsages(String type) {
		// compute per month sum from db
		Logger.info("OM.UsageHelper", "last 6 billing periods of " + type);
		double[] data = new double[6];
		DateDataUsage usage;
		String startDate;
		Calendar c;
		// Index 5 holds the current period, from the billing start date to today; indices 4 down
		// to 0 hold the five earlier periods.
		int realBillingPeriodStartDay = UserPref.getInstance(context).getMdsUsageStartDate();
		String startString = BillingDates.getStartBillingDateString(realBillingPeriodStartDay);
		String stopString = BillingDates.getCurrentDateString();
		usage = getNetworkUsage(startString, stopString, type);

		boolean onSameDay = startString.equals(stopString);
		data[5] = usage.getTotalBytes();
		Date dt = new Date();

		try {
			SimpleDateFormat givenDate = new SimpleDateFormat("yyyy-MM-dd");
			// A start string that fails to parse is logged and dt stays the current time, so the
			// earlier periods are counted back from today.
			dt = givenDate.parse(startString);
		} catch (Exception e) {
			Logger.error("OM.UsageHelper", "Exception" + e.getMessage());
		}

		c = Calendar.getInstance();
		c.setTime(dt);
		for (int i = 4; i >= 0; i--) {
			int currentMonth = c.get(Calendar.MONTH);
			// Rolling MONTH wraps within the year without changing it, so a January start first
			// rolls YEAR back by one, then moving to December lands in the prior year.
			if (currentMonth == 0)// is january
				c.roll(Calendar.YEAR, false);// rolls back by a year
			c.roll(Calendar.MONTH, false);// rolls back a by a month
			// Each earlier period begins on the configured billing day of the month reached,
			// formatted with zero padding as yyyy-MM-dd.
			startDate = String.format("%d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
					realBillingPeriodStartDay);

			// Only for the period just before the current one, and only when the current period
			// starts today, the end date is moved to the day before dt; on the year's first day
			// that means the last day of the prior year.
			if (i == 4 & onSameDay) {
				// the current period starts today, so the previous one ends on the preceding day
				Calendar c1 = Calendar.getInstance();
				c1.setTime(dt);
				int currentDayOfYear = c1.get(Calendar.DAY_OF_YEAR);
				int minimumDayOfYear = c1.getActualMinimum(Calendar.DAY_OF_YEAR);
				if (currentDayOfYear == minimumDayOfYear) {
					// get preceding date
					c1.roll(Calendar.YEAR, false);
					c1.set(Calendar.DAY_OF_YEAR, c1.getActualMaximum(Calendar.DAY_OF_YEAR));
				} else
					c1.roll(Calendar.DAY_OF_YEAR, false);
				startString = BillingDates.getFormattedString(c1);
			}

			// Each earlier period runs from its own start up to the start of the next newer
			// period, then that start becomes the end for the next step back.
			data[i] = getNetworkUsageIncludeStartOnly(startDate, startString, type).getTotalBytes();
			startString = startDate;
		}
		return data;
	}

	public DateDataUsage getNetworkUsage(String start, String stop, String type) {
		return networkUsageDb.getNetworkUsage(start, stop, type);

	}

	public DateDataUsage getNetworkUsageIncludeEndOnly(String start, String stop, String type) {
		return networkUsageDb.getNetworkUsageIncludeEndOnly(start, stop, type);

	}

	public DateDataUsage getNetworkUsageIncludeStartOnly(String start, String stop, String type) {
		return networkUsageDb.getNetworkUsageIncludeStartOnly(start, stop, type);

	}

	/**
	 * Calendar-month total from the first of this month through today.
	 */
	public long getCurrentMonthUsage(String networkType) {
		String stopDate = BillingDates.getCurrentDateString();
		String startDate = BillingDates.getFirstDayOfMonth();
		DataUsage usage = getNetworkUsage(startDate, stopDate, networkType);
		return usage.getTotalBytes();
	}

	/**
	 * Total for the whole previous calendar month.
	 */
	public long getLastMonthUsage(String networkType) {
		String stopDate = BillingDates.getPreviousMonthLastDay();
		String startDate = BillingDates.getPreviousMonthFirstDay();
		DataUsage usage = getNetworkUsage(startDate, stopDate, networkType);
		return usage.getTotalBytes();
	}

	/**
	 * Scales stored per-app bytes so their sum matches the combined mobile and WiFi totals for the
	 * same range. Example: apps summing 1000 bytes against a network total of 500 give scale 0.5,
	 * so an app with 400 sent and 200 received becomes 200 and 100. The scale can exceed 1, and
	 * when the app sum is 0 the records are returned unscaled.
	 */
	public ArrayList<ProcessDataUsage> getAppUsage(String start, String end) {
		ArrayList<ProcessDataUsage> appUsage = appUsageDb.getAppUsage(start, end);

		DataUsage mobile = getNetworkUsage(start, end, "MDS");
		DataUsage wifi = getNetworkUsage(start, end, "WiFi");
		long customNetworkTotal = (mobile != null ? mobile.getTotalBytes() : 0);
		customNetworkTotal += (wifi != null ? wifi.getTotalBytes() : 0);

		int i;
		long sum = 0;
		for (i = 0; i < appUsage.size(); i++) {
			ProcessDataUsage pdu = appUsage.get(i);
			sum += pdu.getTotalBytes();
		}
		if (sum > 0) {
			float scale = (float) customNetworkTotal / sum;
			// e.g. if customNetworkTotal is 0.5 gb and sum is 1 gb then scale
			// is 0.5
			Logger.info("OM.UsageHelper",String.format("type:app scale %f", scale));

			for (ProcessDataUsage pdu : appUsage) {
				pdu.setBytesTx((long) (pdu.getBytesTx() * scale));
				pdu.setBytesRx((long) (pdu.getBytesRx() * scale));
			}
		}
		return appUsage;
	}

	/**
	 * Keeps the first nine records in the order the store returned them and folds the rest into
	 * one row named by other. Example: twelve apps whose last three total 300, with sum exceeding
	 * the scaled total by 50, give an other row of 350.
	 */
	public ArrayList<ProcessDataUsage> getModifiedAppUsage(String start, String end, long sum, String other) {
		ArrayList<ProcessDataUsage> appUsageFull = getAppUsage(start, end);
		final int MAX_ROWS = 9;// keep 9 rows , 10th row is other

		long originalSum = 0;
		int i;
		for (i = 0; i < appUsageFull.size(); i++) {
			originalSum += appUsageFull.get(i).getTotalBytes();
		}

		long otherTotal = 0;
		for (i = MAX_ROWS; i < appUsageFull.size(); i++) {
			otherTotal += appUsageFull.get(i).getTotalBytes();
		}

		while (appUsageFull.size() > MAX_ROWS) {
			i = MAX_ROWS;
			appUsageFull.remove(i);
		}

		// Any part of the given total not covered by app records goes to the other row; a negative
		// difference is dropped.
		long difference = sum - originalSum;

		if (difference > 0) {
			otherTotal += difference;
			Logger.info("OM.UsageHelper",String.format("added %d bytes to Other", difference));
		}

		// The other row carries all its bytes as sent and is added only when positive; the final
		// sort is by size, so it need not end up last.
		if (otherTotal > 0)
			appUsageFull.add(new ProcessDataUsage("", other, "", 0, otherTotal, 0));

		Collections.sort(appUsageFull, new ProcessDataUsageComparator());

		return appUsageFull;
	}

	/**
	 * Either argument may be null; the mobile cap sees only mobile samples. Counters are written
	 * to the stores on every call, while boundary rows, the billing check and maintenance happen
	 * only when the date-hour string changes, which is always true on the first call.
	 */
	public void process(DataUsage wifiData, DataUsage mobileData) {

		if (mobileData != null)
			usageLimit.process(mobileData);

		ArrayList<ProcessDataUsage> appUsageList = getRunningAppUsage();
		// Kept so writeCounters can reuse the latest snapshot outside a sample.
		this.appUsageList = appUsageList;

		appUsageDb.updateCounters(appUsageList);
		networkUsageDb.updateCounters(wifiData, mobileData);

		String currentDateString = BillingDates.getCurrentDateString();
		String currentDateHour = BillingDates.getCurrentDateHourString();

		if (!lastCountersHour.equals(currentDateHour)) {
			Logger.info("OM.UsageHelper", "writing usage records to DB");
			// Before a real date has been recorded, the "undefined" marker is replaced by today's
			// date, so the first boundary still sets the start counters.
			String boundaryDate = lastCountersDate.equals("undefined") ? currentDateString : lastCountersDate;
			appUsageDb.handleTimeBoundary(boundaryDate, appUsageList);
			networkUsageDb.handleTimeBoundary(boundaryDate);
			lastCountersDate = currentDateString;
			lastCountersHour = currentDateHour;

			// The first boundary passes isReset false because the stored date is still
			// "undefined"; a later move to a new billing period passes true, which clears the cap
			// warnings.
			if (!lastBillingStartDate.equals(BillingDates.getStartBillingDateString(usageLimit.getStartDate()))) {
				setMdsCapParams(usageLimit.getWarn(), usageLimit.getCap(), usageLimit.getStartDate(),
						!lastBillingStartDate.equals("undefined"));
				lastBillingStartDate = BillingDates.getStartBillingDateString(usageLimit.getStartDate());
			}

			maintainDb();
		}

	}

	public void setLastWifiCounters(DataUsage lastWifi) {
		networkUsageDb.setLastWifiCounters(lastWifi);
	}

	/**
	 * The mobile baseline goes to both the network store and the cap, so the cap measures from the
	 * same point.
	 */
	public void setLastMdsCounters(DataUsage lastMds) {
		networkUsageDb.setLastMdsCounters(lastMds);

		usageLimit.setLastCounters(lastMds);
	}

	/**
	 * Setting the time to zero makes the next getData start a refresh.
	 */
	public void cleaDataCache() {
		dataCacheTime = 0;
	}

	/**
	 * Never waits for a refresh: it returns the current cache, possibly stale or empty on first
	 * use, and starts at most one refresh thread at a time. Callers learn of the new data through
	 * the usageRefreshedAction broadcast.
	 */
	public synchronized ModelData getData() {
		Logger.info("OM.UsageHelper", "getData");

		// refresh in the background when the cache is older than 15 seconds
		if (System.currentTimeMillis() - dataCacheTime > 15 * 1000
				&& (dataRefreshThread == null || !dataRefreshThread.isAlive())) {
			Logger.info("OM.UsageHelper", "getData: calling refreshData()");
			dataRefreshThread = new NamedThread(new Runnable() {

				@Override
				public void run() {
					UsageHelper.this.refreshData();

				}
			});
			dataRefreshThread.start();
		} else
			Logger.info("OM.UsageHelper", "getData: returning cache");

		return cachedData;
	}

	/**
	 * Rereads the unit strings so the formatters follow the current resource configuration.
	 */
	private void refreshByteUnits() {
		byteUnit = this.context.getResources().getString(ResourceIds.bite);
		kilobyteUnit = this.context.getResources().getString(ResourceIds.kilobyte);
		megabyteUnit = this.context.getResources().getString(ResourceIds.megabyte);
		gigabyteUnit = this.context.getResources().getString(ResourceIds.gigabyte);
		terabyteUnit = this.context.getResources().getString(ResourceIds.terabyte);
		petabyteUnit = this.context.getResources().getString(ResourceIds.petabyte);
		exabyteUnit = this.context.getResources().getString(ResourceIds.exabyte);
		zetabyteUnit = this.context.getResources().getString(ResourceIds.zetabyte);

	}

	public boolean isRecentConnectionsEmpty() {
		return (recentConnectionsDb.getRecentConnections().size() == 0);
	}

	/**
	 * Writes counters first so the queries include the latest boundary data. Each chart group
	 * picks one scale across its WiFi and mobile series, so both series share a unit.
	 */
	public void refreshData() {
		writeCounters();
		refreshByteUnits();

		long lastMonthUsage = getLastMonthUsage("WiFi");
		long currentMonthUsage = getCurrentMonthUsage("WiFi");

		double[] billingPeriodWifiUsage = getBillingPeriodUsages("WiFi");
		double[] billingPeriodMdsUsage = getBillingPeriodUsages("MDS");

		double[] dailyUsageWifi = getDailyUsage("WiFi");
		double[] dailyUsageMds = getDailyUsage("MDS");
		double[] weeklyUsageWifi = getWeeklyUsage("WiFi");
		double[] weeklyUsageMds = getWeeklyUsage("MDS");

		double[][] dailyUsage = { dailyUsageWifi, dailyUsageMds };
		double[][] weeklyUsage = { weeklyUsageWifi, weeklyUsageMds };
		double[][] billingPeriod = { billingPeriodWifiUsage, billingPeriodMdsUsage };

		String dailyScale = scaleConverter.getScaleForData(dailyUsage);
		String weeklyScale = scaleConverter.getScaleForData(weeklyUsage);
		String billingPeriodScale = scaleConverter.getScaleForData(billingPeriod);

		scaleConverter.doConversion(dailyUsage, dailyScale);
		scaleConverter.doConversion(weeklyUsage, weeklyScale);
		scaleConverter.doConversion(billingPeriod, billingPeriodScale);

		// Copies the recent connections into a new list, so the cache has its own list.
		ArrayList recentConnections = new ArrayList();
		for (Object rc : recentConnectionsDb.getRecentConnections())
			recentConnections.add(rc);

		int billingDateStart = UserPref.getInstance(context).getMdsUsageStartDate();
		String betweenStartDate = BillingDates.getStartBillingDateString(billingDateStart);
		String betweenEndDate = BillingDates.getCurrentDateString();

		DateDataUsage mdsUsage = getNetworkUsage(betweenStartDate, betweenEndDate, "MDS");
		DateDataUsage wifiUsage = getNetworkUsage(betweenStartDate, betweenEndDate, "WiFi");
		// The per-app list for the current billing period is scaled and padded to the combined
		// mobile and WiFi total, with any remainder shown under the localized other label.
		long allUsage = mdsUsage.getTotalBytes() + wifiUsage.getTotalBytes();

		ArrayList<ProcessDataUsage> modifiedAppUsage = getModifiedAppUsage(betweenStartDate, betweenEndDate, allUsage,
				context.getString(ResourceIds.app_usage_other));

		ArrayList<UsageEntry> usageEntries = new ArrayList<UsageEntry>();

		// A failure while building entries is logged and the entries built so far are kept.
		try {
			for (ProcessDataUsage pdu : modifiedAppUsage) {
				UsageEntry entry = new UsageEntry(pdu.getAppName(), pdu.getTotalBytes());
				usageEntries.add(entry);
			}
		} catch (Exception e) {
			Logger.error("OM.UsageHelper", "Exception" + e.getMessage());
		}

		// Both fields are set under the same lock that getData holds, so a reader never sees the
		// new data with the old timestamp.
		synchronized (this) {
			cachedData = new ModelData(lastMonthUsage, currentMonthUsage, dailyUsage, weeklyUsage, billingPeriod,
					dailyScale, weeklyScale, billingPeriodScale, billingPeriodWifiUsage[5], mdsUsage, wifiUsage,
					usageEntries, recentConnections);
			dataCacheTime = System.currentTimeMillis();
		}

		// Sent only after the new cache is in place.
		Intent giveBroadcast = new Intent(usageRefreshedAction);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.context);
		lbm.sendBroadcast(giveBroadcast);
	}

	public void clearDb() {
		appUsageDb.delete();
		networkUsageDb.delete();
	}

	public void clearRecentConnectionRecords() {
		recentConnectionsDb.clear();
		// Clears the cached list too, so getData reflects the removal before the next refresh.
		cachedData.neighbors.clear();
	}

	/**
	 * Returns the results of the three stores in the order app usage, network usage, recent
	 * connections.
	 */
	public int[] dumpDb() {
		int c1 = appUsageDb.dumpDb();
		int c2 = networkUsageDb.dumpDb();
		int c3 = recentConnectionsDb.dumpDb();

		return new int[] { c1, c2, c3 };
	}

	/**
	 * Only the app and network stores are imported; the array holds their results in that order.
	 */
	public int[] importDb() {

		int c1 = appUsageDb.importDb();
		int c2 = networkUsageDb.importDb();

		return new int[] { c1, c2 };
	}

	public void consolidate(String date) {
		appUsageDb.consolidate(date);
		networkUsageDb.consolidate(date);
	}

	private void setConnectionType(String something) {
		connectionType = something;
	}

	/**
	 * CONNECTED or ONLINE on WiFi or mobile makes that network the only active one, and other
	 * network types leave the flags as they are; any other state clears both flags.
	 */
	private void updateConnectionState(String name, ConnectivityState state) {

		if (state == ConnectivityState.CONNECTED || state == ConnectivityState.ONLINE) {
			if (NetworkUtil.isWiFiType(name)) {
				wifiConnected = true;
				mobileConnected = false;
			} else if (NetworkUtil.isMobileType(name)) {
				wifiConnected = false;
				mobileConnected = true;
			}
			// other network types leave the current state unchanged
			return;
		}
		wifiConnected = false;
		mobileConnected = false;
	}

	/**
	 * Sets cap params from credential store; *
	 */
	private void applyCapParams(Context context) {
		UserPref store = UserPref.getInstance(context);
		setMdsCapParams(store.isMdsUsageWarningEnabled(), store.getMdsUsageLimitBytes(), store.getMdsUsageStartDate(),
				false);
	}

	/**
	 * Usage already counted since the billing start date is passed to the cap as current usage;
	 * when the store returns null, the cap keeps its old parameters.
	 */
	public void setMdsCapParams(boolean warn, long capinbytes, int startDate, boolean isReset) {
		Logger.info("OM.UsageHelper", "setMdsCapParams");
		String startYear = BillingDates.getStartBillingDateString(startDate);
		String stopDate = BillingDates.getCurrentDateString();
		DateDataUsage mdsUsage = getNetworkUsage(startYear, stopDate, "MDS");
		if (mdsUsage != null) {
			usageLimit.setParameters(warn, capinbytes, mdsUsage.getTotalBytes(), startDate);
			if (isReset)
				usageLimit.resetWarnings();
		}

	}
}
