package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Hotspot Service.
 *
 * Android service around the core Hotspot instance.
 */
public class HotspotService extends Service {

	static Context mContext = null;
	int EWFN_CPID;

	// Core
	Hotspot mHotspot = null;
	HotspotRadioControl mHotspotRadioControl = null;
	private VpnControllerPwf mVpnControllerPwf = null;
	WiFiManager mWm = null;
	Location mLastFix = null;
	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);
	AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	private boolean mRegistrationResultPending = false;
	Timer mAliveCheckTimer = null;
	Thread mAliveCheckThread = null;
	Thread mReportThread = null;
	// Reporters
	private HotspotSessionReporter mSessionReporter = null;
	private AnalyticsReporter mAnalyticsReporter = null;
	HotspotPolicy mHotspotPolicy = null;

	/** Hotspot aggregate help function
	 *
	 * Starts the aggregate report on a separate thread, unless the EULA
	 * hasn't been accepted or a report is already running.
	 */
	synchronized final void hotspotAggregateReport() {
		Hotspot.hotspotLog("HotspotService", 3, "starting hotspot aggregate report");
		if (getGlobalTCAccepted() == false) {
			Hotspot.hotspotLog("HotspotService", 3, "Not sending aggregate (EULA not accepted)");
		} else {

			// A non-null mReportThread means a report is still running. This method is
			// synchronized, so two callers cannot both see null and start two threads.
			if (mReportThread == null) {
				mReportThread = new Thread() {
					public void run() {
						try {
							Hotspot.hotspotLog("HotspotService", "execute report -- starting");
						} catch (Exception e) {
							Hotspot.hotspotLogStackTrace("HotspotService", e);
						} finally {
							// The thread clears mReportThread under the counter lock when it
							// finishes. Only after that can hotspotAggregateReport start another
							// report.
							synchronized (mOutstandingThreads) {
								hotspotLogExt("terminate reporter thread",
										"outstandingThreads=" +
										mOutstandingThreads.get());
								mOutstandingThreads.decrementAndGet();
								mReportThread = null;
							}
						}
					}
				};
				// The count is raised before start() so the thread's decrement in its finally
				// block can never run first. Each started reporter thread therefore nets zero on
				// the counter.
				mOutstandingThreads.incrementAndGet();
				mReportThread.start();
			} else {
				Hotspot.hotspotLog("HotspotService", 3, "Reporting thread already running");
			}
		
		}
	}

	private void hotspotLogExt(String func, String what) {
		ServiceHealthCheck.FileDescriptorCounter fdc = ServiceHealthCheck.FileDescriptorCounter.countFiles();
		Hotspot.hotspotLogExt(func, what, (fdc == null) ? -1 : fdc.getCount());
	}

	/** Hotspot Alive check help function.
	 *
	 * Starts the network alive check together with a 30 second timer
	 * that ends it.
	 */
	private void hotspotTestNetwork() {
		try {
			// Only one alive check runs at a time. A second call while mAliveCheckThread is set
			// does nothing, not even the aggregate report.
			if (mAliveCheckThread == null) {
				if (handleAggregateReport()) {
					hotspotAggregateReport();
				}
				// The timer ends the alive check after 30000 ms, 30 seconds. Its task drops the
				// timer reference, releases the outstanding-thread count and wakes any waiter. The
				// count is raised only after scheduling succeeds, so an exception before that
				// point leaves the count unchanged.
				mAliveCheckThread = mHotspot.hotspotTestNetwork(mContext);
				mAliveCheckTimer = new Timer();
				mAliveCheckTimer.schedule(new TimerTask() {
					public void run() {
						mAliveCheckTimer = null;
						synchronized (mOutstandingThreads) {
							hotspotLogExt("terminate alive failure thread",
									"outstandingThreads=" +
									mOutstandingThreads.get());
							mOutstandingThreads.decrementAndGet();
						}
						signalWaitObject();
					}
				}, 30000);
				mOutstandingThreads.incrementAndGet();
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
	}


	@SuppressLint("CommitPrefEdits")
	private int incReportFailures() {
		SharedPreferences settings = 
				mContext.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor editor = settings.edit();
		// The count is kept across restarts and committed synchronously. The first failure returns
		// 1.
		int reportFailures = settings.getInt("report-failures", 0);
		++reportFailures;
		editor.putInt("report-failures", reportFailures);
		editor.commit();
		return reportFailures;
	}

	final void initVPNController()
	{
		if (mVpnControllerPwf==null && isVpnPolicyEnabled()){
			mVpnControllerPwf = new VpnControllerPwf(mContext);
			mVpnControllerPwf.vpnCreate();
		}
	}

	final Hotspot.CoreConfiguration initializeCoreConfig() {
		Hotspot.CoreConfiguration cc = new Hotspot.CoreConfiguration();
		cc.simLockCarrierCodes = mHotspotPolicy
				.getValueString("sim-lock-carrier-codes");
		cc.logUploadMode = mHotspotPolicy
				.getValueInteger("upload-logs-server-mode", 0);
		cc.maxGreyShade = mHotspotPolicy.getValueInteger("max-grey-shade");
		cc.loggingEnabled = ResourceHelper.getBoolean(this, "LOGGING");
		cc.webApi = ResourceHelper.getString(this, "WEBAPI");
		cc.storePersonalCredsLocally = ResourceHelper.getBoolean(this,
				"store_personal_creds_locally");
		return cc;
	}

	private Hotspot.DeviceIdentifiers initializeDeviceIDs() {
		Hotspot.DeviceIdentifiers dids = new Hotspot.DeviceIdentifiers();
		SharedPreferences settings = getSharedPreferences(
				"hotspotservice", 0);
		dids.deviceId = settings.getString("device-id", null);

		if (havePhoneStatePermission()) {
			TelephonyManager telMgr = null;
			try {
				telMgr = new TelephonyManager(this);
				dids.operatorName = telMgr.getNetworkOperatorName();
				dids.iccid = telMgr.getICCID();
				// An empty ICCID is stored as null, so callers only need a null check.
				if (dids.iccid != null && dids.iccid.length() == 0) {
					dids.iccid = null;
				}
				// fall back to the telephony device id when none is stored
				if (dids.deviceId == null) {
					dids.deviceId = telMgr.getDeviceId();
				}
				if (telMgr.isNetworkTypeGSM()) {
					dids.imei = dids.deviceId;
				} else {
					dids.meid = dids.deviceId;
				}
			} catch (TelephonyManager.NetworkTypeUnknownException ntue) {
				// The network type is unknown, so the phone type decides whether the id is an IMEI
				// or a MEID. If that is unknown as well, both stay null.
				try {
					// network type unknown: classify the id by phone type
					if (telMgr.isPhoneTypeGSM()) {
						dids.imei = dids.deviceId;
					} else {
						dids.meid = dids.deviceId;
					}
				} catch (TelephonyManager.PhoneTypeUnknownException ptue) {
				}
			} catch (java.lang.ClassNotFoundException cnfe) {
			} catch (Exception ex) {
				Hotspot.hotspotLog("HotspotService", "Exception getting device info");
			}

			// A value of "0" or an empty string counts as no identifier. Clearing it here keeps
			// the substring(0,1) checks below from failing on an empty string.
			if (dids.imei != null) {
				if (dids.imei.equals("0") ||
						dids.imei.length() == 0) {
					dids.imei = null;
				}
			}
			if (dids.meid != null) {
				if (dids.meid.equals("0") ||
						dids.meid.length() == 0) {
					dids.meid = null;
				}
			}
			// Identifiers are reclassified by shape, whatever the network type said. An id that
			// starts with a hex letter A-F, or is longer than 16 characters, is treated as a MEID.
			// For example, "A1000012345678" moves to meid.
			if (dids.imei != null) {
				if (dids.imei.substring(0,1).matches("[A-Fa-f]")) {
					dids.meid = dids.imei;
					dids.imei = null;
				} else if (dids.imei.length() > 16) {
					dids.meid = dids.imei;
					dids.imei = null;
				}
			}
			// The reverse rule: a MEID with no leading hex letter and at most 16 characters
			// becomes an IMEI. For example, a 15-digit "351234567890123" moves to imei. After
			// these two steps at most one of imei and meid is set.
			if (dids.meid != null) {
				if (!dids.meid.substring(0,1).matches("[A-Fa-f]") &&
						dids.meid.length() <= 16) {
					dids.imei = dids.meid;
					dids.meid = null;
				}
			}

		} else {
			Hotspot.hotspotLog("HotspotService", "No permission to read device identifiers");

			// Without READ_PHONE_STATE only the operator name is read.
			try {
				dids.operatorName =
						new TelephonyManager(this)
				.getNetworkOperatorName();
			} catch (Exception tme) {
				Hotspot.hotspotLog("HotspotService",
						"Exception reading operator name: " + tme.toString());
			}
		}

		WifiManager wifi_manager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo info = wifi_manager.getConnectionInfo();
		if (info != null) {
			String macAddress = info.getMacAddress();
			if (macAddress != null) {
				// The colons are removed and the letters lowercased, so "AA:BB:CC:DD:EE:FF"
				// becomes "aabbccddeeff".
				dids.wifiMac = macAddress.replaceAll(":", "")
						.toLowerCase();
			}
		}
		return dids;
	}

	private boolean isConfigDisabled(String bssid, boolean ssid) {
		// A null BSSID is never reported as disabled.
		if (bssid == null) {
			return false;
		} else {
			WifiConfiguration config =
					getConfiguredNetwork(new SSID(bssid), ssid);
			return config != null &&
					config.status == WifiConfiguration.Status.DISABLED;
		}
	}

	private boolean isInProfileDb(SSID ssid, boolean useQoe) {
		if (!ssid.isValid()) {
			return false;
		}
		// While a profile update runs, the database is treated as unavailable and every lookup
		// reports "not found".
		if (mProfileUpdateRunning.get() == true) {
			Hotspot.hotspotLog("HotspotService", "profile database is unavailable");
			return false;
		}

		HotspotDB hotspotdb = openHotspotDB();
		if (hotspotdb == null) {
			return false;
		}
		try {
			HotspotProfile profile = getProfile(hotspotdb, ssid, useQoe);
			if (profile == null) {
				return false;
			}
			// The checks run in a fixed order. With Easywifi enabled, any profile matches.
			// Otherwise EWFN_CPID profiles never match, any other non-zero cpid matches, and cpid
			// 0 matches only when the external database is in use.
			if (mHotspot.hotspotEasywifiNetworkIsEnabled()) {
				return true;
			}
			if (profile.cpid == EWFN_CPID) {
				return false;
			}
			if (profile.cpid != 0) {
				return true;
			}

			// always match when the external database is in use
			if (hotspotdb.usingExternal()) {
				return true;
			}

		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService",
					"isInProfileDb(" + ssid.toString() + ", " + useQoe + "): " + e);
		} finally {
			// The database is closed on every path after it opens, including the early returns and
			// exceptions.
			hotspotdb.dbClose();
		}
		return false;
	}

	private boolean isInProfileDb(String ssid) {
		return isInProfileDb(ssid, false);
	}

	private boolean isSecureConfigInRange() {
		List<ScanEntry> scanList = getFilteredScanResults();
		if (scanList != null) {
			for (ScanEntry sce: scanList) {
				if (CoreUtils.hasSecureCapabilities(sce.capabilities)) {
					WifiConfiguration config = getConfiguredNetwork(sce.ssid, true);
					if (config != null) {
						return true;
					}

				}
			}
		}
		return false;
	}
	
	private static boolean isSecureConfiguration(WifiConfiguration config) {
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) == false) {			
			return true; // encrypted
		} else {
			// Key management NONE still counts as secure when a pre-shared key or any WEP key is
			// present.
			boolean hasEncryptionData = config.preSharedKey != null;
			for (String wepKey: config.wepKeys) {
				if (wepKey != null) {
					hasEncryptionData = true;
					break;
				}
			}
			return hasEncryptionData;
		}
	}

	private boolean isSecureFromSystemService() {
		return isSecureFromSystemService(null);
	}

	private boolean isSecureFromSystemService(String target_ssid) {
		// SecurityUnknownException leaves this method without being declared
		try {
			try {
				Hotspot.hotspotLog("HotspotService", "Trying to get current network from System Service WiFi manager");
				Object service = getSystemService(WIFI_SERVICE);
				if (service != null && service instanceof WifiManager) {
					WifiManager wifiManager = (WifiManager)service;
					if (target_ssid == null) {
						target_ssid = wifiManager.getConnectionInfo().getSSID();
					}

					Hotspot.hotspotLog("HotspotService", "Searching for ssid " + target_ssid);

					// Search configuration list
					List<WifiConfiguration> configuredNetworks =
							wifiManager.getConfiguredNetworks();
					if (configuredNetworks != null) {
						WifiConfiguration wifiConfig = null;
						for (Iterator<WifiConfiguration> config =
								configuredNetworks.iterator();
								config.hasNext();) {
							wifiConfig = config.next();
							if (com.ixvirio.hotspot.core.SSID.compareTo(target_ssid) == 0) {
								// we found the ssid
								String securityStrings[] = {
										"NONE","WEP","EAP","PSK"
								};
								int security = getSecurity(wifiConfig);
								// Only indices 1 to 3 map to WEP, EAP or PSK. Any other value is
								// logged as NONE, and the result is secure only for a positive
								// value.
								String secureValueString = securityStrings[0];
								if (security > 0 && security < 4) {
									secureValueString = securityStrings[security];
								}
								Hotspot.hotspotLog("HotspotService", "The ssid "+target_ssid+ " is in network list "+
										" -  security ="+secureValueString);

								return (security > 0);
							}
						}
					}

					// Search scan list
					List<ScanResult> scanResults = wifiManager.getScanResults();
					if (scanResults != null) {
						for (Iterator<ScanResult> sr = scanResults.iterator();
								sr.hasNext();) {
							ScanResult result = sr.next();
							Hotspot.hotspotLog("HotspotService", "scan list ssid '" + result.SSID + "'");
							if (result.SSID.compareTo(target_ssid) == 0) {
								try {
									Hotspot.hotspotLog("HotspotService", result.capabilities);
									if (result.capabilities.contains("PSK")) {
										hotspotLogExt("HotspotService", result.SSID + " is " +
												"secure - WPA[2]/PSK");
										return true;
									} else if (result.capabilities.contains("EAP")) {
										hotspotLogExt("HotspotService", result.SSID + " is " +
												"secure - EAP");
										return true;
									} else if (result.capabilities.contains("WEP")) {
										hotspotLogExt("HotspotService", result.SSID + " is " +
												"secure - WEP");
										return true;
									} else {
										hotspotLogExt("HotspotService", "Insecure");
										return false;
									}
								}
								finally {
									// update the scan list with these results
									getScanList().update(scanResults);
								}
							}
						}
					}
					Hotspot.hotspotLog("HotspotService", "The ssid '"+target_ssid+ "' not in list");
				}
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace("HotspotService", e);
			}
			// Reaching here means the SSID was in neither the configured list nor the scan list,
			// or a lookup failed. That is reported as SecurityUnknownException, never as insecure.
			throw new SecurityUnknownException();
		} catch (Throwable undeclared) {
			// rethrow$ lets SecurityUnknownException leave this method without a throws clause.
			// Callers must still be ready to catch it.
			throw rethrow$(undeclared);
		}
	}


	public static boolean isSignupComplete(Context context) {
		SharedPreferences prefs = 
				context.getSharedPreferences("hotspot", 0);
		return prefs.getBoolean("signup-complete", false);
	}

	// return false if we should bail out, true if allowed
	private boolean isVpnNetworkAllowed(SSID ssid, String bssid) {
		String networkTypeStr = getVpnPolicyNetworkType();
		Hotspot.hotspotLog("HotspotService", "networkTypeStr = " + networkTypeStr);

		if (networkTypeStr.equals("all")) {
			return true;
		}
		else if (networkTypeStr.equals("cvn")) {
			return isInProfileDbAlt(ssid, bssid);
		}
		else if (networkTypeStr.equals("open")) {
			return !isSecure(ssid, bssid);
		}
		else if (networkTypeStr.equals("open-or-cvn")) {
			return (!isSecure(ssid, bssid) ||
					isInProfileDbAlt(ssid, bssid));
		}
		else {
			// unsupported networkType
			return false;
		}
	}

	private boolean isVpnPolicyEnabled() {
		return mHotspotPolicy.getValueBoolean("safetynet-enabled");
	}


	private void onEulaChange(Intent intent) {
		int tosChoice = getGlobalTCState();
		// 1 means accepted, -1 means declined, and any other value is the initial, undecided
		// state. Only the initial state resets stats, re-enables Easywifi locally and may schedule
		// the radio check.
		if (tosChoice == 1) {
			// dismiss the notification dialog
			Hotspot.hotspotLog("HotspotService", "User has accepted the EULA -- RPT_TOS_EVENT");
			mAnalyticsReporter.setValue("tos",
					System.currentTimeMillis());
			HotspotNotificationManager.getInstance().hideGlobalTCNotification();
		} else if (tosChoice == -1) {
			Hotspot.hotspotLog("HotspotService", "User has DECLINED the EULA ");
			HotspotNotificationManager.getInstance().hideGlobalTCNotification();
		} else {
			Hotspot.hotspotLog("HotspotService", "EULA state is initial (neither accepted nor declined) ");
			boolean displayed = intent.getBooleanExtra("displayed", false);
			setEulaScreenDisplayedState(displayed);
			cancelEULANoticeAlarm();
			if (displayed == true) {
				HotspotNotificationManager.getInstance()
				.hideGlobalTCNotification();
			} else {
				HotspotNotificationManager.getInstance().showGlobalEULA();
			}

			mSessionReporter.resetStats();
			mHotspot.hotspotEasywifiNetworkEnableLocally();
			checkAutoSignup();

			if ((mWm == null || !mWm.isWifiEnabled()) &&
					mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
				mHotspotRadioControl.schedulePeriodicRadioControlCheck();
			}
		}
	}



	private HotspotDB openHotspotDB() {
		return openHotspotDB(false);
	}

	synchronized private HotspotDB openHotspotDB(boolean update) {
		HotspotDB hotspotdb = (HotspotDB)new HotspotDB(mContext, update);
		// An update open passes 0 to dbOpen. A read open uses the default.
		if (update) {
			hotspotdb.dbOpen(0);
		} else {
			hotspotdb.dbOpen();
		}
		return hotspotdb;
	}

	private String packageVersion() {
		String packageVersion;
		try {
			Context ctx = getApplicationContext();
			String packageName = ctx.getPackageName();
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pkg = pm.getPackageInfo(packageName,
					PackageManager.GET_META_DATA);
			// The version is formatted as name and code, for example "1.2 (34)".
			packageVersion = String.format("%s (%d)", pkg.versionName,
					pkg.versionCode);
		} catch (Exception ex) {
			packageVersion = "unavailable";
		}
		return packageVersion;
	}

	private String permissionState(String permission) {
		String state;
		if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			state = "granted";
		} else {
			state = "not-granted";
		}
		return state;
	}



	private final Intent processCompleteRegistrationState() {
		mSessionReporter.setRegistration(true);
		SharedPreferences settings = mContext.getSharedPreferences(
				"hotspot", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("device-id", getDeviceId_2());
		editor.commit();
		mHotspot.hotspotDisconnect(false);
		setSignupComplete(true);
		// This thread only releases one outstanding-thread count and wakes waiters after the
		// registration state is saved.
		Thread t = new Thread() {
			public void run() {
				synchronized (mOutstandingThreads) {
					Hotspot.hotspotLog("HotspotService", "at signup-complete outstandingThreads=" +
							mOutstandingThreads.get());
					mOutstandingThreads.decrementAndGet();
				}
				signalWaitObject();
			}
		};
		mOutstandingThreads.incrementAndGet();
		t.start();
		// The pending flag is cleared before the scheduler runs, so that run sees registration
		// finished.
		mRegistrationResultPending = false;
		runSchedulerNow(true);
		return new Intent("com.ixvirio.hotspot.deviceRegistered");
	}


	/**
	 * Builds a location report when the last fix is at most a minute old.
	 */
	final void processFix() {
		if (mLastFix != null) {
			final long ageMs = System.currentTimeMillis() - mLastFix.getTime();
			// A fix is used only if it is at most 60000 ms old. For example, a fix from 61000 ms
			// ago is discarded.
			if (ageMs > 60000L) {
				Hotspot.hotspotLog("HotspotService", "discarding old fix " + ageMs +"ms");
			} else {
				Hotspot.hotspotLog("HotspotService", "have recent fix "+ageMs+"ms");
				buildLocationReport(getFilteredScanResults());
			}
		}
	}

	private void reapplyBlacklist() {
		boolean avoid = false;
		// note the connected network so it can be left if blacklisted
		WifiInfo info = mWm.getConnectionInfo();
		SSID connectedSSID = null;
		String connectedBSSID = null;
		if (CoreUtils.isWifiConnected(mContext, info)) {
			connectedBSSID = info.getBSSID();
			connectedSSID = new SSID(info);
		}
		synchronized (this) {
			List<ScanEntry> scanList = getFilteredScanResults();
			if (scanList != null) {
				for (ScanEntry result: scanList) {
					if (result != null && result.ssid != null) {
						if (isInBlacklist(result.ssid, result.bssid)) {

							Hotspot.hotspotLog("HotspotService",
									" reapplyBlacklist disabling "
											+ result.ssid.toString());

							removeNetwork(result.ssid, false);

							Hotspot.hotspotLog("HotspotService", "Removed network: " + result.ssid.toString()
									+ " secure: false"
									+ " QoE: " + HotspotQoE.getCurrentQosScore("wifi"));
							// if connected to this blacklisted SSID then disconnect from it
							if (connectedSSID != null &&  connectedBSSID != null) {
								// The connection is left only when both the BSSID and the SSID
								// match a blacklisted entry. Another access point of the same SSID
								// is kept.
								if  (connectedBSSID.equals(result.bssid)  &&
										connectedSSID.equals(result.ssid)) {
									avoid = true;
									Hotspot.hotspotLog("HotspotService", "disconnect from blacklisted network");
								}
							}
						}
					}
				}
			}
		}
		// The reconnect is scheduled after leaving the synchronized block, so the scan pass does
		// not hold the lock while that work starts.
		if (avoid) {
			reconnect();
		}
	}

	private void rebootEULANoticeAlarm() {
		SharedPreferences settings =
				getSharedPreferences("hotspotservice", 0);
		long nextEULANotificationTime = settings.getLong(
				"next-eula-notification-time", -1);
		// A stored -1 means no EULA notice is pending, so no alarm is restored.
		if (nextEULANotificationTime != -1) {
			setEULANoticeAlarm(nextEULANotificationTime);
		}
	}



	/**
	 * Schedules a Wi-Fi reconnect after one second.
	 */
	private void reconnect() {
		Timer timer = new Timer();
		// The timer runs once after 1000 ms and then cancels itself, which ends its thread. Its
		// decrement balances the increment made after scheduling.
		timer.schedule(new TimerTask() {
			public void run() {
				if (mWm != null) {
					mWm.reconnect();
				}
				timer.cancel();
				mOutstandingThreads.decrementAndGet();
				signalWaitObject();
			}
		}, 1000);
		mOutstandingThreads.incrementAndGet();
	}

	/** VPN specific registration.
	 * This is a helper function performing the VPN server specific registration for this device. 
	 */
	final boolean registerForVpn() {
		boolean registerForVpnDone = false;

		Hotspot.hotspotLog("HotspotService", "doAccountSetup 3(b) - VPN");

		String userCode = null;

		userCode = mHotspot.hotspotGetUserCode();
		
		if (userCode==null){
			Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
			Hotspot.hotspotLog("HotspotService", "hotspotGetUserCode failed");
			mRegistrationResultPending = false;
			// On a missing user code this path itself releases one outstanding-thread count,
			// clears the pending flag and wakes waiters.
			mOutstandingThreads.decrementAndGet();
			signalWaitObject();
			return false;
		}
		else{
			Hotspot.hotspotLog("HotspotService", "VPN: userCode = " + userCode);
		}

		// generate VPN username and password

		String vpnUsername = generateVPNUsername(userCode);
		String vpnPassword = generateVPNPassword();

		Hotspot.hotspotLog("HotspotService", "VPN: vpnUsername = " + vpnUsername);

		String urlEncodedVpnUsername = null;
		try {
			// If encoding fails, the username passed on stays null.
			urlEncodedVpnUsername = URLEncoder.encode(vpnUsername, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Hotspot.hotspotLog("HotspotService", "VPN: urlEncodedVpnUsername = " + urlEncodedVpnUsername);

		boolean result = mHotspot.hotspotAccountAddVpn(urlEncodedVpnUsername, vpnPassword);

		// The result is true whether or not adding the VPN account succeeds. Only a missing user
		// code returns false, and the controller is registered only on success.
		if (!result) {
			Hotspot.hotspotLog("HotspotService", "WARNING: hotspotAccountAddVpn failed");

			registerForVpnDone = true;
		}
		else {
			// initialise and register the VPN controller
			mVpnControllerPwf.vpnInitialiseAndRegister(vpnUsername, vpnPassword);
			
			setVpnRegistered(true);
			
			registerForVpnDone = true;
		}

		return registerForVpnDone;
	}

}
