package com.ixvirio.hotspot.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.Hotspot.CoreConfiguration;
import com.ixvirio.hotspot.core.Hotspot.DeviceIdentifiers;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.TrafficStats;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android service that runs the Hotspot engine.
 */
public class HotspotService extends Service {
	private Thread mServiceThread = null;
	Hotspot mHotspot = null;
	static Context mContext = null;
	HotspotConnectionHistory mHotspotConnectionHistory = null;
	private HotspotScheduler mHotspotScheduler = null;
	HotspotRadioControl mHotspotRadioControl = null;
	static HotspotService mServiceContext = null;
	private Handler mHandler = null;
	private VpnControllerPwf mVpnControllerPwf = null;
	private HotspotBroadcastReceiver mBroadcastReceiver;
	private boolean mServiceStopRequested = false;
	static boolean mIsScanning = true;
	public boolean mDoQoSCheckAtLoginComplete = false;
	WiFiManager mWm = null;
	private LocationManager mLm = null;
	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);
	HotspotStatistics mHotspotStatistics = null;
	IntelligentNetworkManager mIntelligentNetworkManager = null;
	private HysteresisHelper mWifiConnectivityOverride = null;
	HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;
	private HotspotQoE mHotspotQoE = null;
	AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	private HotspotConnectivityStateStore mConnStore = null;
	HotspotOftSeenStore mOftSeenStore = null;
	private boolean mEvalModeAvailable = false;
	private boolean stopFlag = false;
	private HotspotAnalytics mAnalytics = null;
	private AnalyticsReporter mAnalyticsReporter = null;
	HotspotPolicy mHotspotPolicy = null;
	private Thread mMessageQueueThread = null;
	HotspotMQueue mMq = null;

	private HotspotSessionReporter mSessionReporter;

	private Alarm mUsageSummaryDailyUpdateAlarm;
	private Alarm mUsageSummaryMonthlyUpdateAlarm;
	private Alarm mUsageSummaryWeeklyUpdateAlarm;

    int EWFN_CPID;

    private final PhoneStateListener mPhoneStateListener;

	/**
	 * Tests if a wifi network using a given profile is currently enabled.
	 * 
	 * @param ssid
	 *            the network SSID
	 * @param secure
	 *            true if and only if the network is secure
	 * @return true if and only if the network is known and enabled.
	 */
	public boolean isNetworkAlreadyEnabled(SSID ssid, boolean secure) {
		// A null configured-network list means nothing is enabled.
		List<WifiConfiguration> wc = mWm.getConfiguredNetworks();
		if (null != wc) {
			for (WifiConfiguration c : wc) {
				// Only entries whose status is not DISABLED count.
				if (null != c && null != com.ixvirio.hotspot.core.SSID
						&& c.status != WifiConfiguration.Status.DISABLED
						&& ssid.equals(HotspotUtil.hexSSID(com.ixvirio.hotspot.core.SSID))) {
					// The secure flag must match, so an open and a secure network with the same
					// SSID are told apart.
					if(HotspotService.isSecureConfiguration(c) == secure) {
						//be sure not to match an open network if we asked for secure or vice versa
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Tests if a wifi network using a given profile is currently configured.
	 * 
	 * @param ssid
	 *            the network SSID
	 * @param secure
	 *            true if and only if the network is secure
	 * @return true if and only if the network is known.
	 */
	public boolean isNetworkConfigured(SSID ssid, boolean secure) {
		// Any exception while reading configurations is logged, and the network counts as not
		// configured.
		try {
			List<WifiConfiguration> wc = mWm.getConfiguredNetworks();
			if (null == wc) {
				return false;
			}
			for (WifiConfiguration c : wc) {
				if (null != c && null != com.ixvirio.hotspot.core.SSID
						&& ssid.equals(HotspotUtil.hexSSID(com.ixvirio.hotspot.core.SSID)))
				{
					if(HotspotService.isSecureConfiguration(c) == secure) {
						//be sure not to match an open network if we asked for secure or vice versa
						return true;
					}
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
		return false;
	}

	/**
	 * Matches on SSID alone, whatever the security.
	 */
	boolean isNetworkConfigured(String ssid) {
		try {
			List<WifiConfiguration> wc = mWm.getConfiguredNetworks();
			if (null == wc) {
				return false;
			}
			for (WifiConfiguration c : wc) {
				if (null != c && null != com.ixvirio.hotspot.core.SSID
						&& ssid.equals(HotspotUtil.hexSSID(com.ixvirio.hotspot.core.SSID)))
					return true;
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
		return false;
	}
	
	/**
	 * Checks if the network passed as parameter is secure
	 * 
	 * @param ssid
	 *            the network SSID
	 * @param bssid
	 *            BSSID
	 */
	public boolean isSecure(SSID ssid, String bssid) {
		try {
			ScanList mSL = getScanList();
			Hotspot.hotspotLog("HotspotService", "verifying if "+ssid+"/"+bssid+" is secure");
			if(isCarrierPreferred(ssid)) {
				Hotspot.hotspotLog("HotspotService", 4, "Network " + ssid + "Carrier Preferred - assumed open");
				return false;
			}
			ScanEntry se = mSL.entry(ssid, bssid);

			if (null != se)
				return se.isSecure();
			else
				Hotspot.hotspotLog("HotspotService", "isSecure("+ssid.toString()+", "+bssid+") - network not found");

		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
		return isSecureFromSystemService(ssid.toString());
	}

	/**
	 * Checks if the network passed as parameter is secure
	 * 
	 * @param ssid
	 *            the network SSID
	 * @param bssid
	 *            BSSID
	 */
	public boolean isSecure(String ssid, String bssid) {
		return isSecure(new SSID(ssid),bssid);
	}

	public boolean isProfileUpdateRunning() {
		return mProfileUpdateRunning.get();
	}

	public boolean isScanning() {
		return mIsScanning;
	}

	/**
	 * Static, so one analytics manager is shared by every instance of the service.
	 */
	private static MobileAnalyticsManager mAwsAnalytics;

	public long lastUpdateTime() {
		// Returns 0 if no update time has been stored.
		return mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE)
				.getLong("last-update-time", 0);
	}

	public boolean manualConnect() {
		return mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE)
				.getBoolean("manual-connect", false);
	}

	/**
	 * Moves a log under the SD root only when the old file exists and the new one does not, so an
	 * existing target is never overwritten.
	 */
	void moveLogInSDRoot(String oldPath, String newPath) {
		File oldHLog = new File(atSDRoot(oldPath));
		File newHLog = new File(atSDRoot(newPath));

		if (!oldHLog.exists())
			return;

		if (newHLog.exists())
			return;

		// The delete runs only after a successful rename.
		if (oldHLog.renameTo(newHLog))
			oldHLog.delete();
	}


	@Override
	public IBinder onBind(Intent intent) {
		if (mHotspot == null) {
			Hotspot.hotspotLog("HotspotService", "onBind: service not initialized");
			return null;
		}
		if(selectWiFiManager()==false) {
			Hotspot.hotspotLog("HotspotService", "onBind: unable to obtain wifi manager");

			return null;
		}
		// Every binder handed out is counted in mOutstandingThreads, so a successful bind always
		// increments it; an early null return never does.
		mOutstandingThreads.incrementAndGet();
		return new HotspotBinder(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();

		initLog();

		stopFlag = false;
		mDoQoSCheckAtLoginComplete = false;

		mEvalModeAvailable = isEvalModeSupported();


		//attempt to successfully open the wifi manager.
		if(selectWiFiManager()==false) {
			Hotspot.hotspotLog("HotspotService", "onCreate unable to set WiFiManager: stopFlag set");
			stopFlag = true;
			stopSelf();
			return;
		}

		// mServiceContext is published before the policy, scheduler and connection history are
		// created, and the connection history is later built with it.
		mServiceContext = this;
		setHotspotServiceCreationTime((new Date()).getTime());
		setHotspotServiceAccumulatedWaitTime(0);

		mHotspotPolicy = new HotspotPolicy(this);

		mAnalyticsReporter = new AnalyticsReporter(this);
		// Initialize Amazon Mobile Analytics
		try
		{
			String appId = ResourceHelper.getString(this, "aws_analytics_app_id");
			String poolId = ResourceHelper.getString(this, "aws_analytics_pool_id");
			// Analytics starts only when both the app id and the pool id are non-empty; otherwise
			// mAwsAnalytics is reset to null.
			if ((null != appId) && (appId.length() > 0) && (null != poolId) && (poolId.length() > 0))
			{
				Hotspot.hotspotLog("HotspotService", "AWS Analytics "+appId+" / "+poolId);
				mAwsAnalytics = MobileAnalyticsManager.getOrCreateInstance(
						getApplicationContext(),
						appId, // The Amazon App ID for your app.
						poolId // The Amazon Pool ID
				);
				if (null != mAwsAnalytics)
					Hotspot.hotspotLog("HotspotService", "Analytics configured & ready");
				else
					Hotspot.hotspotLog("HotspotService", "Analytics configuration failed; check the appId/poolId");
			}
			else
			{
				Hotspot.hotspotLog("HotspotService", "Analytics not configured - check resource settings");
				mAwsAnalytics = null;
			}
		}
		catch (InitializationException e)
		{
			Hotspot.hotspotLog("HotspotService", "Failed to initialize Amazon Mobile Analytics: "+e.toString());
		}

		mHotspotRadioControl = new HotspotRadioControl(this, mAnalyticsReporter);

		mSessionReporter = new HotspotSessionReporter(this, isSignupComplete(this), mAnalyticsReporter);

		mHotspotScheduler = new HotspotScheduler(this);
		
		EWFN_CPID = mHotspotPolicy.getValueInteger("ewfn-cpid");

		TrafficStats.setMobileInterfaces(mHotspotPolicy.getValueString("mobile-interfaces"));
		TrafficStats.setAllStatsPolicies(mHotspotPolicy.getDictOfDicts("traffic-stats"));
		
		// System applications disable the wifi watchdog
		ApplicationInfo info = mContext.getApplicationInfo();
		if(info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM){
			HotspotRadioControl.disableWifiWatchdog(mContext);
		}
		
		// Saved state is restored before passiveMode() is read, so the mode chosen below can
		// depend on what was restored.
		restoreStateOnCreate();

		final boolean passiveMode = passiveMode();

		// Retrieve server info from the config resources
		try
		{
			final String devApiDomain = ResourceHelper.getString(mContext, "DEVAPI");	// required
			final String wsApiDomain = ResourceHelper.getString(mContext, "WEBAPI");
			final String dnsDomain = ResourceHelper.getString(mContext, "DNSDOMAIN");
			String curationDomain = ResourceHelper.getString(mContext, "CURATIONDOMAIN");
			String profileDomain = ResourceHelper.getString(mContext, "PROFILE");
			String mapDomain = ResourceHelper.getString(mContext, "MAPAPI");
			String echoDomain = ResourceHelper.getString(mContext, "ECHO");
			final String licenseTag = ResourceHelper.getString(mContext, "LICENSE");	// required

			// Absent optional domains still take their slot, e.g. a null WEBAPI gives
			// "https|dev.example|null|dns|cur", so the field positions stay fixed.
			final String domainDescription = "https|"+devApiDomain+"|"+wsApiDomain+"|"+dnsDomain+"|"+curationDomain;
			// A missing or empty license tag or DEVAPI domain throws a RuntimeException that the
			// IllegalStateException handler below does not catch, so onCreate fails instead of
			// stopping quietly.
			if ((null == licenseTag) || (licenseTag.isEmpty()) || (null == devApiDomain) || (devApiDomain.isEmpty()))
				throw new RuntimeException("license or server domain absent. Have you placed the config file in assets/config?");
	
			DeviceIdentifiers deviceInfo = initializeDeviceIDs();
			CoreConfiguration coreConfig = initializeCoreConfig();
			mHotspot = new Hotspot(mContext, licenseTag, deviceInfo, coreConfig, domainDescription, passiveMode);
			
			// commit() writes the device id to disk synchronously, before startup goes on.
			SharedPreferences.Editor e = getSharedPreferences("hotspotservice",
					MODE_PRIVATE).edit();
			e.putString("device-id", deviceInfo.deviceId);
			e.commit();
	
			Hotspot.hotspotLog("HotspotService", "onCreate called");
			Hotspot.hotspotLog("HotspotService", String.format("Configured Servers:\n\nDomain: %s\nWSAPI: %s\nDNS: %s\nCuration: %s\nProfile: %s\nMap: %s\nEcho: %s\n", devApiDomain, wsApiDomain, dnsDomain, curationDomain, profileDomain, mapDomain, echoDomain));
		}
		catch (IllegalStateException e)
		{
			Hotspot.hotspotLog("HotspotService", "IllegalStateException creating Hotspot object: "+e);
			mHotspot = null;
			stopSelf();
			return;
		}

		mAnalytics = HotspotUtil.selectHotspotAnalytics(mContext);

		// The range is taken from policy only while both limits read 1, so a range that is already
		// set is never overwritten here.
		if ((mHotspotRadioControl.getRssiMin() == 1)
				&& (mHotspotRadioControl.getRssiMax() == 1)) {
			mHotspotRadioControl.setRssiRange(
					mHotspotPolicy.getValueInteger("rssi-limit-min"),
					mHotspotPolicy.getValueInteger("rssi-limit-max"));
		}
		
		mLm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		setPassiveMode(passiveMode);
		
		if (passiveMode){
			Hotspot.hotspotLog("HotspotService", "Passive mode");			
			mHotspotRadioControl.turnRadioControl(false);
		}
		
		mBroadcastReceiver = new HotspotBroadcastReceiver(this);
		mBroadcastReceiver.register();

		// Create the HotspotMQueue object and start Message Queue Thread
		mMq = new HotspotMQueue();
		mMessageQueueThread = new Thread(new MessageQueueRunnable(this));
		mMessageQueueThread.start();

		// Connection history is kept only while the policy enables it and location permission is
		// granted; otherwise its database is removed, so turning either off also erases the stored
		// history.
		if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled()
				&& haveLocationPermission()) {
			Hotspot.hotspotLog("HotspotService", "enabling HotspotConnectionHistory");
			int cap = mHotspotPolicy
					.getValueInteger("connection-history-capacity");
			mHotspotConnectionHistory = new HotspotConnectionHistory(
					mServiceContext, cap, cap, false,
					false, Hotspot.deviceId());
			// With CVN disabled, the history is given a null connection state once at startup.
			if (cvnDisabled()) {
				handleConnectionHistoryConnectionStateChange(null);
			}
			mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
			mHotspotConnectionHistory
					.clearWifiEnableBackoffPeriod();
		} else {
			if (mHotspotConnectionHistory != null) {
				mHotspotConnectionHistory.setDisabled(true);
				mHotspotConnectionHistory.removeDatabase();
			} else {
				HotspotConnectionHistory.removeDatabase(mServiceContext);
			}
		}
		if (!cvnDisabled()) {
			Hotspot.hotspotLog("HotspotService", "CVN enabled");
		} else {
			Hotspot.hotspotLog("HotspotService", "CVN disabled");
		}
		Hotspot.hotspotLog("HotspotService", mHotspotPolicy.dumpDefaultClientPolicy());
		
		initVPNController();

		
		handleDefaultStartupValues();
		updateSliderPolicy();

		if (mHotspotPolicy
				.getValueBoolean("connection-history-location-use-gps"))
			Hotspot.hotspotLog("HotspotService", "GPS available for use");
		else
			Hotspot.hotspotLog("HotspotService", "GPS NOT available for use");

		mHandler = new Handler();

		mHotspotStatistics = new HotspotStatistics();
		mHotspotQoE = new HotspotQoE(this);
		mWifiQoEOverride = new HotspotQoE.WifiQoEOverride();
		// Each override gets its policy values before it is added to mHotspotPolicy.
		mWifiQoEOverride.updatePolicy();
		mHotspotPolicy.addOverride(mWifiQoEOverride);

		mIntelligentNetworkManager = new IntelligentNetworkManager(this);
		mIntelligentNetworkManager.updatePolicy();
		mHotspotPolicy.addOverride(mIntelligentNetworkManager);
		
		// The previous run time is recorded before the alarm is set, and the next run time is
		// computed after it.
		mHotspotScheduler.setPreviousSchedulerRunTime();
		setSchedulerAlarm();
		mHotspotScheduler.setNextSchedulerRunTime();
		bootStrapSchedulerTasks();

		// Failing to register the call state listener is only logged and does not stop startup.
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null)
			{
				telephonyManager
						.listen(mPhoneStateListener,
								PhoneStateListener.LISTEN_CALL_STATE);
			}
			else
				Hotspot.hotspotLog("HotspotService", "Null Telephony Manager");
		}
		catch (Throwable e)
		{
			Hotspot.hotspotLog("HotspotService", "Throwable registering call state listener");
		}

	    Blackhole.getInstance().init(mContext, mHotspotPolicy);


		mUsageSummaryDailyUpdateAlarm = new Alarm(this, "usageSummary.Day");
		mUsageSummaryWeeklyUpdateAlarm = new Alarm(this, "usageSummary.Week");
		mUsageSummaryMonthlyUpdateAlarm = new Alarm(this, "usageSummary.Month");
				
		initUsageSummary();
		
	}

	/**
	 * Resources are released in a fixed order: listeners and receiver first, then stores, wifi,
	 * analytics, and last the Hotspot state save and deinit.
	 */
	@Override
	public void onDestroy() {
		Hotspot.hotspotLog("HotspotService","onDestroy");

		Blackhole.getInstance().destroy();

		try
		{
			TelephonyManager telephonyManager = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null)
			{
				// LISTEN_NONE removes the listener registered in onCreate.
				telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
			else
				Hotspot.hotspotLog("HotspotService", "Null Telephony Manager");
		}
		catch (Throwable e)
		{
			Hotspot.hotspotLog("HotspotService", "Exception unregistering call state listener");
		}

		// disable Broadcast receiver
		if (mBroadcastReceiver != null) {
			mBroadcastReceiver.unregister();
			mBroadcastReceiver = null;
		}
		// End service thread
		if (mServiceThread != null) {
			// Setting the stop request before signalling lets the service thread see the flag as
			// soon as it wakes from its wait; in the other order it could go back to waiting.
			mServiceStopRequested = true;
			signalWaitObject();
		}

		if (mConnStore != null) {
			mConnStore.dbClose();
			mConnStore = null;
		}

		if (mOftSeenStore != null) {
			mOftSeenStore.dbClose();
			mOftSeenStore = null;
		}
		// Shut down the Wifi manager
		if (mWm != null) {
			mWm.terminate();
			mWm = null;
		}
		// Shut-down Hotspot Analytics
		if (mAnalytics != null) {
			mAnalytics.endSession();
		}

		if (mAwsAnalytics != null)
		{
			Hotspot.hotspotLog("HotspotService", "Pausing AWS Analytics");
			// The AWS session is paused and queued events are submitted, so events recorded before
			// shutdown can still be sent.
			mAwsAnalytics.getSessionClient().pauseSession();
			mAwsAnalytics.getEventClient().submitEvents();
		}

		if (mHotspot != null) {
			// State is saved before deinit, while the engine is still running.
			mHotspot.hotspotSaveState();
			mHotspot.hotspotDeinit();
		}

        if (null !=  mHotspotConnectionHistory)
        {
    		mHotspotConnectionHistory.close();
    		mHotspotConnectionHistory = null;
        }

        if (null != mHotspotScheduler)
		{
			// The alarm is cancelled before the schedule is saved, so no scheduler run is
			// triggered while it is being written.
			cancelSchedulerAlarm();
			mHotspotScheduler.saveSchedule(true);
			mHotspotScheduler = null;
		}

		if (null !=  mHotspotRadioControl)
		{
			mHotspotRadioControl = null;
		}

		// Interrupting the message queue thread asks it to stop; onDestroy does not wait for it to
		// end.
		if (mMessageQueueThread != null) {
			mMessageQueueThread.interrupt();
		}

		if (null !=  mIntelligentNetworkManager)
		{
			mIntelligentNetworkManager = null;
		}

		if (null !=  mWifiConnectivityOverride)
		{
			mWifiConnectivityOverride = null;
		}

		if (null !=  mHotspotPolicy)
		{
			mHotspotPolicy = null;
		}
		
		if (null != mVpnControllerPwf) {
			mVpnControllerPwf.endVpnService();
		}

		// mServiceContext is cleared last, after every step that might use it.
		mServiceContext = null;
		super.onDestroy();
	}
}
