package com.ixvirio.hotspot.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.os.Environment;
import android.telephony.PhoneStateListener;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
	static Context mContext = null;
	int EWFN_CPID;
	private HotspotSessionReporter mSessionReporter;
	private Thread mServiceThread = null;
	Hotspot mHotspot = null;
	private HotspotScheduler mHotspotScheduler = null;
	HotspotRadioControl mHotspotRadioControl = null;
	WiFiManager mWm = null;
	private LocationManager mLm = null;
	private Timer mLocTimer = null;
	Location mLastFix = null;
	HotspotStatistics mHotspotStatistics = null;

	public boolean mEulaNoticeDisplayed = false; // true -> displayed; false
													// otherwise

	AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	Timer mConnectToTimer = null;

	private HotspotConnectivityStateStore mConnStore = null;
	HotspotOftSeenStore mOftSeenStore = null;
	private String mCurrentSsid = null;
	private String mCurrentBssid = null;
	private String mTCSsid = null;
	private String mTCBssid = null;
	Thread mAutoSignupThread = null;

	private boolean mRegistrationResultPending = false;
	HotspotPolicy mHotspotPolicy = null;
	Geocoder mGeocoder = null;
	private final boolean mNewScheduler;
	private HotspotNetworkCallback mNetworkCallback = null;
	private final PhoneStateListener mPhoneStateListener = new HotspotPhoneStateListener(this);

	private LocationListener mLocListener = new HotspotLocationListener(this);
	boolean mLoginSuccess = false;
	final Object wifiNetworkLock = new Object();

	final Object cellularLock = new Object();
	SchedulerForScanList mScanListScheduler = new SchedulerForScanList(false);

	private final UpdateDbMonitor updateDbMonitor = new UpdateDbMonitor();
	private final Object UPDATE_LOCK = new Object();
	SchedulerForPeriodicLogin mPeriodicLoginScheduler = new SchedulerForPeriodicLogin(false);

	public HotspotService() {
			mNewScheduler = false;

	}

	/**
	 * Connects to the given hotspot.
	 *
	 * @param ssid
	 *            the hotspot's SSID
	 * @param bssid
	 *            the hotspot's BSSID
	 * @param bypassBlacklist
	 *            true if we should make this connect attempt by bypassing
	 *            blacklist false otherwise
	 */
	final void _connectTo(String ssid, String bssid, boolean bypassBlacklist) {
		Hotspot.hotspotLog("HotspotService", "connectTo " + ssid + " " + bssid);

		if (ssid == null) {
			Hotspot.hotspotLog("HotspotService", "connectTo ssid is null!");
			return;
		}

		if (bssid == null) {
			Hotspot.hotspotLog("HotspotService", "connectTo bssid is null!");
			return;
		}

		List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();
		if (configuredNets == null) {
			Hotspot.hotspotLog("HotspotService", "connectTo configuredNets is null!");
			return;
		}

		// The bypass flag and the connection timer are set before the blacklist entry is removed
		// and the network is enabled.
		setBypassBlacklist(bypassBlacklist);
		startConnectionTimer(ssid, bssid);

		// If the connectTo is for the network selected for TC handling,
		// hide the TC notification.
		if (mTCSsid != null && mTCBssid != null) {
			// After hiding the T&C notice, control falls through so the blacklist entry is still
			// cleared for this BSS.
			if (ssid.equals(mTCSsid) && bssid.equals(mTCBssid)) {
				Hotspot.hotspotLog("HotspotService", "hideTCNotification 1");
				HotspotNotificationManager.getInstance().hideTCNotification();

				// Fall through to clear blacklist entry for this bss so we are
				// able to join
			}
		}

		if (isInBlacklist(ssid, bssid)) {
			Hotspot.hotspotLog("HotspotService", "connectTo removing from blacklist");
			deleteFromBlacklist(ssid, bssid);
		}

		// For a configured network, the first matching configuration is enabled with disableOthers
		// set to true, and the method returns.
		if (isNetworkConfigured(ssid)) {
			for (WifiConfiguration wc : configuredNets) {
				if (wc == null || com.ixvirio.hotspot.core.SSID == null) {
					continue;
				}

				String wcssid = HotspotUtil.hexSSID(com.ixvirio.hotspot.core.SSID);
				if (ssid.equals(wcssid)) {
					Hotspot.hotspotLog("HotspotService", "AC auto connect start connecting to " + ssid + " " + bssid);
					mWm.enableNetwork(wc.networkId, true);
					return;
				}
			}
		} else {
			// An unconfigured network only gets a new profile entry here. It is not enabled in
			// this call.
			HotspotProfile profile = new HotspotProfile();
			profile.ssid = ssid;
			HotspotRadioControl.addNetworkEntry(mContext, profile, true);
			Hotspot.hotspotLog("HotspotService", "connectTo: network not configured");
		}
	}

	/**
	 * Marks the network given as permanently blacklisted. If it is a
	 * configured network, removes it and reconnects.
	 *
	 * If the network is the current Terms & Conditions network, clears
	 * the corresponding state (hide notification and clear internal tracking).
	 *
	 * @param ssid hotspot's SSID
	 * @param bssid the hotspot's BSSID
	 */
	final void _disableNetwork(String ssid, String bssid, boolean isGlobalTCood) {
		// The network is marked permanently blacklisted even when the list of configured networks
		// cannot be read.
		getScanList().setBlacklistedPermanently(new SSID(ssid), bssid);

		List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();
		if (configuredNets == null) {

			// No configured nets to evaluate
			Hotspot.hotspotLog("HotspotService", "No configured nets!?");
			return;
		}

		// If we receive a disable network that matches the TC network,
		// then hide the TC notification and clear its state.
		boolean exists = false;
		// For a global T&C request, the T&C notice and its state are left untouched.
		if (!isGlobalTCood) {
			if (mTCSsid != null && ssid != null) {
				if (mTCSsid.equals(ssid)) {
					Hotspot.hotspotLog("HotspotService", "hideTCNotification 2");
					HotspotNotificationManager.getInstance().hideTCNotification();

					// Reset our temp state on the TC network
					setTCNetwork(null, null, null, 0);
				}
			}
		}

		// Check if this is a configured network. If it is, remove it
		for (WifiConfiguration wifiConfiguration : configuredNets) {
			if (wifiConfiguration == null) {
				continue;
			}
			if (com.ixvirio.hotspot.core.SSID != null) {
				String wifiConfigSsid = HotspotUtil.hexSSID(com.ixvirio.hotspot.core.SSID);
				// Every configuration whose SSID matches is removed, not just the first one.
				if (ssid.equals(wifiConfigSsid)) {
					exists = true;

					// Blitz network configuration
					removeNetwork(wifiConfiguration, true);
				}
			}
		}

		// A reconnect happens only if at least one configuration was removed.
		if (exists) {
			reconnect();
		}
	}

	private void addPermissionsInfo(AnalyticsEvent event) {
		event.addAttribute("permission_coarse_location", permissionState(Manifest.permission.ACCESS_COARSE_LOCATION));
		event.addAttribute("permission_fine_location", permissionState(Manifest.permission.ACCESS_FINE_LOCATION));
		event.addAttribute("permission_phone_state", permissionState(Manifest.permission.READ_PHONE_STATE));
	}

	private String appInstaller() {
		String result = "unavailable";
		try {
			Context context = getApplicationContext();
			String thisPackage = context.getPackageName();
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(thisPackage, 0 /* no flags */);

			// Updated system apps also carry FLAG_SYSTEM, so the updated case must be tested
			// first.
			if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
				// This is a system app that has been updated
				result = "updated-system";
			} else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				// This is a system app
				result = "system";
			} else {
				String installer = pm.getInstallerPackageName(thisPackage);
				// A null or empty installer name is reported as side-loaded.
				if (installer != null && installer.length() > 0) {
					result = "installed-by:" + installer;
				} else {
					// No installer package name: treated as side-loaded
					result = "side-loaded";
				}
			}
			return result;
		} catch (Exception ex) {
			// No action
		}
		// Any failure in the lookup returns "unavailable".
		return result;
	}

	private String atSDRoot(String item) {
		// The item name is appended to the external storage root with the platform separator.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + item;
	}

	private void bootStrapSchedulerTasks() {
		// Nothing is scheduled at startup when auto-connect is disabled.
		if (autoConnectEnabled()) {

			HotspotScheduler.HotspotSchedulableTask task = new HotspotStatsUpdateTask(this);
			if (task != null) {
				long nextScheduleTime = task.getNextScheduleTime();
				// Tasks that report INVALID_SCHEDULE_TIME are not scheduled.
				if (nextScheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
					HotspotScheduler.HotspotSchedulerItem schedItem = task.getSchedulerItem();
					mHotspotScheduler.rescheduleItem(schedItem, nextScheduleTime);
					Hotspot.hotspotLog("HotspotService",
							"bootStrapSchedulerTasks scheduling " + task.getType() + " for " + schedItem.getScheduledTime());
				}
			}

			if (mHotspotPolicy.getValueBoolean("network-throughput-test-enabled")) {
				mHotspotStatistics.scheduleThroughputTest();
			}

			task = new HotspotHNDTask(this);
			if (task != null) {
				long nextScheduleTime = task.getNextScheduleTime();
				if (nextScheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
					HotspotScheduler.HotspotSchedulerItem schedItem = task.getSchedulerItem();
					mHotspotScheduler.rescheduleItem(schedItem, nextScheduleTime);
					Hotspot.hotspotLog("HotspotService",
							"bootStrapSchedulerTasks scheduling " + task.getType() + " for " + schedItem.getScheduledTime());
				}
			}

			task = new ServiceHealthCheckTask(this);
			if (task != null) {
				long nextScheduleTime = task.getNextScheduleTime();
				if (nextScheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
					HotspotScheduler.HotspotSchedulerItem schedItem = task.getSchedulerItem();
					mHotspotScheduler.rescheduleItem(schedItem, nextScheduleTime);
					Hotspot.hotspotLog("HotspotService",
							"bootStrapSchedulerTasks scheduling " + task.getType() + " for " + schedItem.getScheduledTime());
				}
			}
		}
	}

	/**
	 * Construct a String representation of the scan results and submit to hotspot.
	 */

	private void buildLocationReport(List<ScanEntry> sl) {
		if (sl == null) {
			return;
		}

		if (!haveLocationPermission()) {
			Hotspot.hotspotLog("HotspotService", "buildLocationReport: no location permission");
			return;
		}

		SharedPreferences pref = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		// Location reporting is on by default and is turned off only when the preference is
		// explicitly false.
		boolean reportLocation = pref.getBoolean("report-locations", true);
		if (!reportLocation)
			return;

		// If mLastFix doesn't have accuracy, then its pretty much useless
		if (!mLastFix.hasAccuracy())
			return;

		// A fix whose accuracy radius is larger than the policy's "gps-min-accuracy" is rejected,
		// so a bigger number here means a worse fix.
		if (mLastFix.getAccuracy() > mHotspotPolicy.getValueInteger("gps-min-accuracy"))
			return;
		String bssscanlist = "";

		// We have a valid location fix and a list of hotspots to report. Stop
		// any further location updates and proceed to send the report to
		// hotspot.
		// Remove updates from location provider.
		mLm.removeUpdates(mLocListener);

		// The counter is decremented only when a location timer actually existed. The field is
		// then cleared so the next call cannot decrement it a second time.
		if (mLocTimer != null) {
			try {
				mLocTimer.cancel();
				mOutstandingThreads.decrementAndGet();
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "Exception canceling location timer: " + e.toString());
			}
			mLocTimer = null;
		}

		int sz = sl.size();
		for (int i = 0; i < sz; i++) {
			ScanEntry sr = sl.get(i);
			// Entries are joined with ':' after every entry except the last. Each entry reads
			// "ssid,bssid,rssi,secure", where secure is 1 or 0. For two entries this gives
			// "A,b1,-60,1:" followed by "B,b2,-70,0".
			boolean isend = (i + 1 == sz) ? true : false;

			String bssid = "";
			if (!isend) {
				bssid += ":"; // separator
			}

			boolean secure = CoreUtils.hasSecureCapabilities(sr.capabilities);

			// An entry with a null field is logged and skipped, and the rest of the list is still
			// built.
			try {
				bssscanlist += sr.ssid.getString() + "," + sr.bssid + "," + sr.rssi + "," + (secure ? 1 : 0) + bssid;
			} catch (NullPointerException e) {
				Hotspot.hotspotLog("HotspotService", "Null pointer processing scan list entry (skipping)");
			}
		}

		try {
			long lut = lastUpdateTime();
			// A stored time of 0 means no report has been sent yet. Otherwise a report goes out
			// only after 300000 ms (five minutes) have passed since the last one. For example,
			// with lut = 1000000, the next report can go out once the clock passes 1300000.
			if (lut == 0 || System.currentTimeMillis() > lut + 300000L) {
				Hotspot.hotspotLog("HotspotService", "location report from " + mLastFix + " with list " + bssscanlist + " ssid " + mCurrentSsid + " bssid " + mCurrentBssid);
				mHotspot.hotspotLocationUpdate(mLastFix.getLatitude(), mLastFix.getLongitude(),
						mLastFix.getAltitude(), mLastFix.getAccuracy(), bssscanlist, new SSID(mCurrentSsid), mCurrentBssid);
				setLastUpdateTime(System.currentTimeMillis());
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "location report exception: " + e);
		}
	}

	private void cancelConnectionTimer() {
		if (mConnectToTimer != null) {
			try {
				Hotspot.hotspotLog("HotspotService", "connectTo() canceling previous timer");
				mConnectToTimer.cancel();
			} catch (Exception e) {
				// do nothing
			} finally {
				mConnectToTimer = null;
				mOutstandingThreads.decrementAndGet();
			}
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void cancelEULANoticeAlarm() {
		SharedPreferences pref = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// The value -1 marks that no EULA notice is scheduled. The preference is committed before
		// the alarm itself is pushed out.
		editor.putLong("next-eula-notification-time", -1);
		editor.commit();

		PendingIntent pi = getEULANoticePendingIntent();
		cancelEULANoticeAlarm(pi);
	}

	private void cancelEULANoticeAlarm(PendingIntent pi) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Push the alarm out to the far future
		alarmManager.set(AlarmManager.RTC, Long.MAX_VALUE, pi);
	}

	private void cancelSchedulerAlarm() {
		PendingIntent pi = getAlarmPendingIntent();
		cancelSchedulerAlarm(pi);
	}

	private void cancelSchedulerAlarm(PendingIntent pi) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Push the alarm out to the far future
		alarmManager.set(AlarmManager.RTC, Long.MAX_VALUE, pi);
	}

	/**
	 * This method will either trigger regular auto-sign (if it looks like we have not signed up
	 * yet) or validation of CPID.
	 */
	private synchronized void checkAutoSignup() {
		// Nothing is done in airplane mode, neither signup nor the CPID check.
		if (HotspotRadioControl.isAirplaneMode(mContext)) {
			// if mode is in airplane mode then do nothing.
			return;
		}
		Boolean autoSignup = ResourceHelper.getBoolean(mContext, "auto_signup");
		// A null "auto_signup" resource counts as disabled. A new signup thread starts only when
		// none exists and no registration result is pending.
		if (!isSignupComplete(mContext) && autoSignup != null && autoSignup && (mAutoSignupThread == null)
				&& !mRegistrationResultPending) {
			mAutoSignupThread = new AutoSignupThread(this);
			// The counter is raised before start() so the thread cannot decrement it before it has
			// been counted.
			mOutstandingThreads.incrementAndGet();
			mAutoSignupThread.start();
		} else {
			// If CPID has changed, we need to do it all over again:
			if (cpidChanged()) {
				handleCpidChange();
			}
		}
	}

	/**
	 * Determine if any RC wifi triggers should be activated. For now, only
	 * screen re-lock.
	 *
	 * This is expected to be run each time we have user activity.
	 */
	private void checkRCWifiTiggers() {

		// If screen lock is on and wifi is off, re-enable wifi
		if (mHotspotRadioControl.isRadioControlScreenLockingEnabled()) {
			if (mWm == null || !mWm.isWifiEnabled()) {
				Hotspot.hotspotLog("HotspotService", "X-Radio Enabled WiFi - user activity");
				// Scan counts are reset only when the trigger actually re-enabled wifi.
				if (mHotspotRadioControl.triggerEnableWifi(1 /* WIFI_TRIGGER_USER_ACTIVITY */, false)) {
					// One scan fewer than the two hysteresis limits added together. For example, a
					// valid limit of 3 and a missed limit of 2 give 4 scans.
					int screenUnlockScans = mHotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit")
							+ mHotspotPolicy.getValueInteger("scan-list-hysteresis-missed-limit") - 1;
					mHotspotRadioControl.setRemainingScreenUnlockScans(screenUnlockScans);
					mHotspotRadioControl.initializeRadioControlScans();
				}
			}
		}
	}

	/**
	 * Starts a new service thread if none is running.
	 */
	final synchronized void checkServiceThread() {
		// A thread that has finished is replaced, so there is at most one live service thread from
		// this method.
		if (mServiceThread == null || !mServiceThread.isAlive()) {
			mServiceThread = new ServiceThread(this);
			mServiceThread.start();
		}
	}

	/**
	 * Forgets the T&C network state if the given SSID (and BSSID, when not
	 * null) match it.
	 */
	private void clearTCStateIfMatch(String ssid, String bssid) {
		Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch " + ssid + " " + bssid);
		if (ssid == null) {
			return;
		}
		// With no BSSID, the T&C state is matched on SSID alone. With a BSSID, both must match.
		if (bssid == null) {
			if (mTCSsid != null && mTCSsid.equals(ssid)) {
				Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs with bssid null");
				HotspotNotificationManager.getInstance().hideTCNotification();

				// The blacklist entry is removed before the T&C fields are reset, because it is
				// keyed on them.
				deleteFromBlacklist(mTCSsid, mTCBssid);
				setTCNetwork(null, null, null, 0);
			}
		} else {
			if (mTCSsid != null && mTCBssid != null && mTCSsid.equals(ssid) && mTCBssid.equals(bssid)) {
				Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs");
				HotspotNotificationManager.getInstance().hideTCNotification();

				deleteFromBlacklist(mTCSsid, mTCBssid);
				setTCNetwork(null, null, null, 0);
			}
		}
	}

	private void completeOnCreate() {
		SharedPreferences pref = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

		mConnStore = new HotspotConnectivityStateStore(mContext);
		// mConnStore is left null when the database cannot be opened, so every user of it must
		// check for null.
		if (!mConnStore.dbOpen()) {
			mConnStore = null;
		}

		mOftSeenStore = HND.getInstance().getStore();

		// If the EULA notice message can be cleared and a notification is
		// needed, reset the displayed state.
		if (ResourceHelper.getBoolean(mContext, "eula_notification_clearable")) {
			// The displayed flag is reset and persisted only when the notice is clearable and a
			// notice is still needed.
			if (HotspotNotificationManager.getInstance().eulaNotifyNeeded()) {
				mEulaNoticeDisplayed = false;
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("eula-notice-displayed", mEulaNoticeDisplayed);
				editor.commit();
			}
		}

		mGeocoder = new Geocoder(mContext);

		boolean connected = CoreUtils.isWifiConnected(mContext, null);
		boolean autoConnectEnabled = autoConnectEnabled();

		// Schedule scans only if auto-connect is enabled and device is not
		// connected to a network.
		if ((mWm != null) && mWm.isWifiEnabled() && !connected && autoConnectEnabled) {

			Hotspot.hotspotLog("HotspotService", "onCreate scheduling scanning");

			scheduleScanTask(true);
		} else {

			// When already connected, a single scan is started instead of the scheduled task.
			if (connected) {
				initWifiScan();
			}
			Hotspot.hotspotLog("HotspotService", String.format("onCreate not scheduling scanning (wifi %s, autoconnect %s)", connected ? "connected" : "disconnected", autoConnectEnabled ? "enabled" : "disabled"));

		}
	}

	@SuppressLint("CommitPrefEdits")
	final boolean cpidChanged() {
		SharedPreferences pref = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		// The value -1 means no CPID has been stored yet. On that first call the current CPID is
		// saved and the method reports no change.
		int oCpid = pref.getInt("cpid", -1);
		// If no CPID has been stored yet, store the current one
		if (oCpid == -1) {
			oCpid = EWFN_CPID;
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("cpid", EWFN_CPID);
			editor.commit();
		}

		if (oCpid == EWFN_CPID) {
			return false;
		}
		return true;
	}

	private void doAlarmTask(Intent intent) {
		String task = intent.getStringExtra("task");
		Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "doAlarmTask: " + task + " called");

		// First check if feature has been disabled since alarms is fired off
		// can't easily cancel all future alarm schedules
		if (!UsageSummary.isFeatureEnabled(this)) {
			Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "Usage Summary notifications: Old Alarm fired but now feature disabled");
			return;
		} else {
			// Now check if it was "None" for frequency when started
			SharedPreferences pref = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			// If the summary was started with frequency "None", every alarm is ignored.
			boolean started_none = pref.getBoolean("usage_summary_none", false);
			if (started_none) {
				Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "Usage Summary notifications: None started");
				return;
			}
		}

		if (task.equals("usageSummary.Day")) {
			if (UsageSummary.getDailyEnabled()) {
				Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "Usage Summary notifications: Show Daily");
				HotspotNotificationManager.getInstance().sendUsageSummaryDailyUpdateNotification(mSessionReporter);

				// After the notification is sent, schedule another alarm to
				// maintain the chain
				scheduleDailyAlarm();
			} else {
				Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "Usage Summary notifications: Daily suppressed");
			}
		} else if (task.equals("usageSummary.Week")) {
			if (UsageSummary.getWeeklyEnabled()) {
				Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "Usage Summary notifications: Show Weekly");
				HotspotNotificationManager.getInstance().sendUsageSummaryWeeklyUpdateNotification(mSessionReporter);

				// After the notification is sent, schedule another alarm to
				// maintain the chain
				scheduleWeeklyAlarm();
			} else {
				Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "Usage Summary notifications: Weekly suppressed");
			}
		} else if (task.equals("usageSummary.Month")) {
			if (UsageSummary.getMonthlyEnabled()) {
				Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "Usage Summary notifications: Show Monthly");
				HotspotNotificationManager.getInstance().sendUsageSummaryMonthlyUpdateNotification(mSessionReporter);

				// After the notification is sent, schedule another alarm to
				// maintain the chain
				scheduleMonthlyAlarm();
			} else {
				Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "Usage Summary notifications: Monthly suppressed");
			}
		} else {
			Hotspot.hotspotLog("HotspotService", android.util.Log.INFO, "Usage Summary notifications: All false?");
		}
	}

	final void doAutoSignup() {
		// Without global T&C acceptance, registration runs only when the state is already 153, and
		// the external database is kept.
		if (!getGlobalTCAccepted()) {
			if (getRegState() == 153) {
				doHotspotRegister(153);
			}

			return;
		}

		Hotspot.hotspotLog("HotspotService", "Begin signup");
		// The external database is deleted before registering.
		HotspotDB.deleteExternalDb(mContext);
		Hotspot.hotspotLog("HotspotService", "doAccountSetup 1");
		doHotspotRegister(153);

	}

	final void doConnectTo(String ssid, String bssid, boolean bypassblacklist) {
		Thread connectToThread = new ConnectToThread(this, ssid, bssid, bypassblacklist);
		// The count is taken before start() so the worker's own decrement always follows it.
		mOutstandingThreads.incrementAndGet();
		connectToThread.start();
	}

	final void doDisableNetwork(String ssid, String bssid) {
		Thread disableNetwork = new DisableNetworkThread(this, ssid, bssid);
		// The count is raised before start(), matching the other worker threads.
		mOutstandingThreads.incrementAndGet();
		disableNetwork.start();
	}

}
